// Stand-in for Google Mobile Ads' LoadAdError; the app only names the type.
package com.google.android.gms.ads;

/**
 * Carries no code, message or response info, unlike the library's LoadAdError.
 */
public class LoadAdError extends AdError {
}
