// Stand-in for Google Mobile Ads' FullScreenContentCallback: told on the main looper when a blank
// interstitial is closed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
