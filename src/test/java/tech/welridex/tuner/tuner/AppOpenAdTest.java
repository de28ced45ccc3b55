/*
 * Starts activities under Robolectric and reads the static list AppOpenAd.asked, where a load is
 * recorded as a String and a show as the Activity it was asked on. Each test clears that list and
 * creates the manifest's content providers first, so that components set up by providers, such as
 * the process lifecycle, exist. After each test the activity is torn down, the main looper runs
 * past the process lifecycle's stop delay, and the manager is removed as an observer. Without that
 * removal, the manager created in one test would still receive lifecycle events in the next.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.appopen.AppOpenAd;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tech.welridex.tuner.tuner.activity.LaunchActivity;

/** What the app's ad manager asked of the ad stand-in: its loads, and its shows on which activity. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

  /**
   * The activity whose teardown endTheProcess runs, so every test must assign it, or the teardown
   * fails.
   */
  private ActivityController<? extends Activity> started;

  /** Creates the providers that the manifest declares, as Android does and Robolectric does not. */
  @Before
  public void installManifestProviders() throws Exception {
    // The list is static and keeps the previous test's entries until it is cleared here.
    AppOpenAd.asked.clear();
    String app = RuntimeEnvironment.getApplication().getPackageName();
    ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
        .getPackageInfo(app, PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo provider : providers) {
      // Each declared provider class is instantiated and attached under its own authority.
      Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
          provider.authority);
    }
  }

  /**
   * Stops the process as Android does once its last activity has gone, and ends it: the process
   * lifecycle outlives a test here, so this test's manager leaves it.
   */
  @After
  public void endTheProcess() {
    started.pause().stop().destroy();
    // One second of looper time runs the delayed callback after which ProcessLifecycleOwner
    // reports the process as stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ProcessLifecycleOwner.get().getLifecycle().removeObserver(TunerApplication.activityTracker);
  }

  private static List<Object> shows() {
    // Only show requests hold an Activity, so loads, which are Strings, drop out.
    return AppOpenAd.asked.stream().filter(asked -> asked instanceof Activity).collect(Collectors.toList());
  }

  @Test
  public void startingMainShowsOneAdOnItAndLoadsTheNextAfterDismissal() {
    started = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();

    // Exactly one show, and it is on this MainActivity.
    assertEquals(List.of(started.get()), shows());
    // The entries recorded after that show; a String among them means a load was asked for once
    // the ad had been shown.
    List<Object> afterShow = AppOpenAd.asked.subList(AppOpenAd.asked.indexOf(started.get()) + 1, AppOpenAd.asked.size());
    assertTrue(afterShow.stream().anyMatch(asked -> asked instanceof String));
  }

  @Test
  public void aProcessStartWithNoAdShowsNothingAndAsksForOne() {
    started = Robolectric.buildActivity(LaunchActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();

    // A first start with no ad held records a single request, a load.
    assertEquals(1, AppOpenAd.asked.size());
    assertTrue(shows().isEmpty());
  }

  @Test
  public void anAdHeldWhenTheProcessStartsAgainIsShownOnce() {
    ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    // Ending the launch activity and running past the stop delay puts the process in the
    // background. Starting MainActivity next then counts as a new process start while the ad
    // loaded earlier is still held.
    launch.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    started = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of(started.get()), shows());
  }
}
