// Stand-in for Google Mobile Ads' AppOpenAd; no ad service is reached and nothing is drawn. load
// answers on the main looper with an ad; show reports it shown, then dismissed, on the main looper.
// It keeps a record of what it was asked, for the tests to read.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppOpenAd {

  public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

  /** What was asked, oldest first: a load adds its ad unit id, a show the activity it shows on. */
  public static final List<Object> asked = new CopyOnWriteArrayList<>();

  public abstract static class AppOpenAdLoadCallback {
    public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
    }

    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
    }
  }

  private AppOpenAd() {
  }

  /**
   * Context, request and orientation are ignored, and load never reports a failure, unlike the
   * library, which can call onAppOpenAdFailedToLoad.
   */
  public static void load(Context context, String adUnitId, AdRequest request, int orientation,
      AppOpenAdLoadCallback callback) {
    asked.add(adUnitId);
    new Handler(Looper.getMainLooper()).post(() -> callback.onAppOpenAdLoaded(new AppOpenAd()));
  }

  public void show(Activity activity, FullScreenContentCallback callback) {
    asked.add(activity);
    Handler main = new Handler(Looper.getMainLooper());
    main.post(callback::onAdShowedFullScreenContent);
    main.post(callback::onAdDismissedFullScreenContent);
  }
}
