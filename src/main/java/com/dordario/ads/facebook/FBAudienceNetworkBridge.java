/*
 * Keeps one Facebook interstitial per placement id in a static map shared by every call, so Unity
 * can load ads, later reload those not yet filled (as the activity's resume does in the tests),
 * and destroy them all. destroyInterstitials empties the map, so a refresh after it finds nothing.
 */
package com.dordario.ads.facebook;

import com.facebook.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/** Static bridge called from Unity. Keeps the game's interstitials, one per placement id. */
public class FBAudienceNetworkBridge {
    private static final Map<String, InterstitialAd> interstitials = new HashMap<>();

    public static void loadInterstitial(String placementId) {
        InterstitialAd interstitial = new InterstitialAd(UnityPlayer.currentActivity, placementId);
        // A second load for the same id replaces the stored ad, so only the newest one is
        // refreshed or destroyed.
        interstitials.put(placementId, interstitial);
        interstitial.loadAd();
    }

    public static void refreshInterstitials() {
        for (InterstitialAd interstitial : interstitials.values()) {
            if (!interstitial.isAdLoaded()) {
                interstitial.loadAd();
            }
        }
    }

    public static void destroyInterstitials() {
        for (InterstitialAd interstitial : interstitials.values()) {
            interstitial.destroy();
        }
        interstitials.clear();
    }
}
