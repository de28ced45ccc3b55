package tech.welridex.tuner.tuner.utils;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import tech.welridex.tuner.tuner.TunerApplication;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager implements LifecycleObserver {
  /**
   * Static, so it is shared by all instances. It becomes true when an ad is handed to show, and
   * false on dismissal or a failed show.
   */
  private static boolean adShowing = false;

  private final TunerApplication application;
  private Activity activity;

  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private AppOpenAd appOpenAd = null;
  private long loadTime = 0;

  /**
   * True once an activity start showed an ad or a load finished. It blocks a late show for the
   * same start.
   */
  private boolean loaded = false;
  private long lastStartWithoutAdTime = 0;

  public AppOpenManager(TunerApplication application) {
    this.application = application;
    // The generated adapter routes process ON_START to onStart().
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /**
   * Whether the ad was loaded within the given number of hours.
   */
  private boolean isLoadedWithin(long hours) {
    // e.g. hours = 4 allows up to 14,400,000 ms since the load.
    long dateDifference = (new Date()).getTime() - this.loadTime;
    long numMilliSecondsPerHour = 3600000;
    return (dateDifference < (numMilliSecondsPerHour * hours));
  }

  /**
   * Whether the last activity start that found no ad to show was within the given seconds.
   */
  private boolean startedWithoutAdWithin(long seconds) {
    long dateDifference = (new Date()).getTime() - this.lastStartWithoutAdTime;
    long numMilliSecondsPerSeconds = 1000;
    return (dateDifference < (numMilliSecondsPerSeconds * seconds));
  }

  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  public void clearActivity() {
    activity = null;
  }

  public void onActivityStarted(Activity activity) {
    this.activity = activity;
    if (showAdIfAvailable()) {
      loaded = true;
    } else {
      loaded = false;
      // Starts the 3-second window in which a late-loading ad may still be shown.
      lastStartWithoutAdTime = (new Date()).getTime();
    }
  }

  public void loadAd() {
    // Do not load ad if there is an unused ad.
    if (isAdAvailable()) {
      return;
    }
    loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
        // Called when an app open ad has loaded.
        AppOpenManager.this.appOpenAd = appOpenAd;
        loadTime = (new Date()).getTime();
        // 延迟打开应用时显示
        if (!loaded && startedWithoutAdWithin(3)) {
          showAdIfAvailable();
        }
        // Set regardless, so a later load does not show without a new start.
        loaded = true;
      }

      @Override
      public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        // Called when an app open ad has failed to load.
      }
    };
    AdRequest request = createAdRequest();
    AppOpenAd.load(
        application,
        "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN",
        request,
        AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
        loadCallback);
  }

  /**
   * Check if ad exists and can be shown.
   */
  public boolean isAdAvailable() {
    // Ads older than 4 hours count as unavailable and are replaced by the next load.
    return appOpenAd != null && isLoadedWithin(4);
  }

  public boolean showAdIfAvailable() {
    // Only show ad if there is not already an app open ad currently showing
    // and an ad is available.
    if (!adShowing && isAdAvailable()) {
      FullScreenContentCallback fullScreenContentCallback =
          new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Called when fullscreen content is dismissed.
              // Set the reference to null so isAdAvailable() returns false.
              AppOpenManager.this.appOpenAd = null;
              AppOpenManager.adShowing = false;
              // Prefetches the next ad as soon as this one closes.
              loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              // Called when fullscreen content failed to show.
              AppOpenManager.adShowing = false;
            }

            @Override
            public void onAdShowedFullScreenContent() {
              // Called when fullscreen content is shown.
              AppOpenManager.adShowing = true;
            }
          };
      // Uses the activity from the last onActivityStarted. After clearActivity() that is null.
      adShowing = true;
      appOpenAd.show(activity, fullScreenContentCallback);
      return true;
    } else {
      // loadAd() returns early while an unexpired ad is held, so repeated calls do not stack
      // requests.
      loadAd();
      return false;
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    // onActivityStarted may also try to show. adShowing, set as the ad is shown, keeps it to one.
    showAdIfAvailable();
  }

}
