/*
 * LoadTask that hands its outcome to a ContextCallback, holding the Context only weakly so a
 * pending task does not keep it alive.
 */
package app.task;

import android.content.Context;

import java.lang.ref.WeakReference;

class ContextLoadTask<T> extends LoadTask<T> {

  private WeakReference<Context> contextRef;

  private ContextCallback<T> callback;

  ContextLoadTask(Context ctx, TaskBody<T> task, ContextCallback<T> callback) {
    super(task);
    this.contextRef = new WeakReference<>(ctx);
    this.callback = callback;
  }

  @Override
  protected void onError(Exception error) {
    Context ctx = contextRef.get();
    // The outcome is dropped when no callback was given or the Context has been collected.
    if (callback != null && ctx != null) {
      callback.onError(ctx, error);
    }
  }

  @Override
  protected void onSuccess(T result) {
    Context ctx = contextRef.get();
    if (callback != null && ctx != null) {
      callback.onSuccess(ctx, result);
    }
  }
}
