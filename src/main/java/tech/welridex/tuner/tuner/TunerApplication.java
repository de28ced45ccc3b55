/*
 * Keeps one AppOpenManager for the whole process in a static field, created when the application
 * starts and reachable by any class.
 */
package tech.welridex.tuner.tuner;

import android.app.Application;

import tech.welridex.tuner.tuner.utils.AppOpenManager;

/**
 * The application: it creates the app-open ad manager that MainActivity reports its starts to.
 */
public class TunerApplication extends Application {

  public static AppOpenManager activityTracker;

  @Override
  public void onCreate() {
    super.onCreate();
    activityTracker = new AppOpenManager(this);
  }
}
