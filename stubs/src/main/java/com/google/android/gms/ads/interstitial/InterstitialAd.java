// Stand-in for Google Mobile Ads' InterstitialAd: no ad network here; a load gives a blank ad, which
// closes as soon as it is shown. It earns nothing, so no paid event fires.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;

public class InterstitialAd {
    private static final String TAG = "GoogleMobileAds";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The blank ad is handed to the callback on the main looper, as a finished load would be.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        Log.i(TAG, "No ad network here: blank interstitial loaded for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        // A blank ad earns nothing, so the listener is never called.
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    /**
     * The blank ad is closed at once: the dismissal reaches the callback set by then on the main
     * looper.
     */
    public void show(Activity activity) {
        Log.i(TAG, "Blank interstitial shown and closed for " + adUnitId);
        handler.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
