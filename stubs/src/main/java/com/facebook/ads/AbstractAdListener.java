// Stand-in for Meta Audience Network's AbstractAdListener: told on the main looper when a blank
// interstitial is closed. A blank ad always loads, so onError is never called.
package com.facebook.ads;

public abstract class AbstractAdListener {

    public void onInterstitialDismissed(Ad ad) {
    }

    public void onError(Ad ad, AdError adError) {
    }
}
