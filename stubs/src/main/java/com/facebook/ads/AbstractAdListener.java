// Stand-in for Meta Audience Network's AbstractAdListener: told on the main looper when a blank
// interstitial is closed.
package com.facebook.ads;

public abstract class AbstractAdListener {

    public void onInterstitialDismissed(Ad ad) {
    }
}
