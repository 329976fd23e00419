// Stand-in for AppLovin MAX's MaxInterstitialAd: no ad network here; a load gives a blank ad, ready
// on the main looper, which closes as soon as it is shown, and the listener hears of that on the
// main looper. It earns nothing, so no revenue event fires.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private static final String TAG = "AppLovinMax";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready = false;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        Log.i(TAG, "No ad network here: blank interstitial loaded for " + adUnitId);
        handler.post(() -> ready = true);
    }

    public boolean isReady() {
        return ready;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        // A blank ad earns nothing, so the listener is never called.
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i(TAG, "Blank interstitial shown and closed for " + adUnitId);
        handler.post(() -> {
            if (listener != null) {
                listener.onAdHidden(() -> 0.0);
            }
        });
    }
}
