/*
 * Starts a TaskBody as a ContextLoadTask whose outcome reaches a ContextCallback. From Honeycomb
 * on, the three-argument form runs tasks on AsyncTask's shared thread pool, so several can run in
 * parallel; earlier versions use plain execute.
 */
package app.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public final class TaskRunner {

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static <T> void execute(Context ctx, TaskBody<T> body, ContextCallback<T> callback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      execute(ctx, body, callback, AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      ContextLoadTask<T> task = new ContextLoadTask<>(ctx, body, callback);
      task.execute();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static <T> void execute(Context ctx, TaskBody<T> body, ContextCallback<T> callback, Executor executor) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ContextLoadTask<T> task = new ContextLoadTask<>(ctx, body, callback);
      task.executeOnExecutor(executor);
    } else {
      // Older versions have no executeOnExecutor, so a custom executor is refused with an
      // exception.
      throw new RuntimeException("you cannot use a custom executor on pre honeycomb devices");
    }
  }

}
