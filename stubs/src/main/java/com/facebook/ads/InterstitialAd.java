// Stand-in for Meta Audience Network's InterstitialAd: no ad network here; a load gives a blank ad,
// loaded on the main looper, which closes as soon as it is shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "MetaAudienceNetwork";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AbstractAdListener adListener;
    private boolean adLoaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig loadAdConfig) {
        adListener = loadAdConfig.adListener;
        Log.i(TAG, "No ad network here: blank interstitial loaded for " + placementId);
        handler.post(() -> adLoaded = true);
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * The blank ad is closed at once: the listener hears of it on the main looper.
     */
    public boolean show() {
        if (!adLoaded) {
            return false;
        }
        adLoaded = false;
        Log.i(TAG, "Blank interstitial shown and closed for " + placementId);
        handler.post(() -> {
            if (adListener != null) {
                adListener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        adListener = null;
        adLoaded = false;
    }

    public static class LoadConfigBuilder {
        private AbstractAdListener adListener;

        public LoadConfigBuilder withAdListener(AbstractAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(adListener);
        }
    }

    public static class LoadAdConfig {
        private final AbstractAdListener adListener;

        private LoadAdConfig(AbstractAdListener adListener) {
            this.adListener = adListener;
        }
    }
}
