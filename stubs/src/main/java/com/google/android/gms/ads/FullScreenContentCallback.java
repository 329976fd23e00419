// Stand-in for Google Mobile Ads' FullScreenContentCallback: told on the main looper when a blank
// interstitial is closed. A blank ad always shows, so a failure to show is never reported.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
