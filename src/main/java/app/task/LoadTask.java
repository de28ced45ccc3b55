/*
 * Runs a TaskBody on an AsyncTask background thread and routes the outcome to onSuccess or onError
 * on the main thread.
 */
package app.task;

import android.os.AsyncTask;
import android.util.Log;

abstract class LoadTask<T> extends AsyncTask<Void, Void, T> {

  private TaskBody<T> body;

  private Exception error;

  LoadTask(TaskBody<T> body) {
    this.body = body;
  }

  @Override
  protected final T doInBackground(Void... params) {
    try {
      return body.compute();
    } catch (Exception e) {
      // Kept for onPostExecute, because a null result alone cannot tell a failure from a null
      // value.
      error = e;
      return null;
    }
  }

  protected abstract void onSuccess(T result);

  protected abstract void onError(Exception error);

  @Override
  protected final void onPostExecute(T result) {
    // A cancelled task reports neither outcome.
    if (!isCancelled()) {
      if (error == null) {
        onSuccess(result);
      } else {
        Log.w(this.getClass().getSimpleName(), error);
        onError(error);
      }
    }
  }

}
