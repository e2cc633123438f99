// Stand-in for the Google Mobile Ads SDK's AdListener: the ad service is not rebuilt here, so no
// callback is ever made by the stand-in itself.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
