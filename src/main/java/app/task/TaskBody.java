package app.task;

/**
 * work that is run on a background thread; its result or failure is passed to a ContextCallback.
 */
public interface TaskBody<T> {

  /**
   * Runs off the main thread. Any thrown Exception is passed to onError.
   */
  T compute();

}
