// Stand-in for Google Mobile Ads' AdView: no ad network here; the banner loads blank and earns nothing,
// so no paid event fires.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = "GoogleMobileAds";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        // A blank banner earns nothing, so the listener is never called.
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "No ad network here: blank banner loaded");
    }

    public void destroy() {
        Log.i(TAG, "Banner destroyed");
    }
}
