// Stand-in for Google Mobile Ads' FullScreenContentCallback, told what a shown ad did.
package com.google.android.gms.ads;

/**
 * Lacks the library's onAdImpression and onAdClicked callbacks.
 */
public abstract class FullScreenContentCallback {

  public void onAdDismissedFullScreenContent() {
  }

  public void onAdFailedToShowFullScreenContent(AdError adError) {
  }

  public void onAdShowedFullScreenContent() {
  }
}
