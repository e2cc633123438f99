// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it reaches no server, so no ad ever
// loads, isLoaded() stays false and show() has nothing to show. It keeps the listener last set and
// the request last sent; it never calls the listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
