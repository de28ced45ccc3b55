/*
 * Receives a background task's result or error along with a live Context.
 */
package app.task;

import android.content.Context;

public interface ContextCallback<T> {

  void onSuccess(Context ctx, T result);

  void onError(Context ctx, Exception error);

}
