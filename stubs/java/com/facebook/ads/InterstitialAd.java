package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook Audience Network's interstitial: there is no ad server, so no load fills. */
public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * Only logs here, where the real loadAd requests an ad over the network.
     */
    public void loadAd() { Log.i("InterstitialAd", "loadAd " + placementId); }

    public boolean isAdLoaded() { return false; }

    public void destroy() { Log.i("InterstitialAd", "destroy " + placementId); }
}
