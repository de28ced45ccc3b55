// Stand-in for Google Mobile Ads' AdError (ad services are not rebuilt here); the app only names the type.
package com.google.android.gms.ads;

public class AdError {
}
