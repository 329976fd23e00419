// Stand-in for AppLovin MAX's MaxAdView: no ad network here; the banner loads blank and earns
// nothing, so no revenue event fires.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdRevenueListener;

public class MaxAdView extends FrameLayout {
    private static final String TAG = "AppLovinMax";

    public MaxAdView(Context context) {
        super(context);
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoRefresh() {
        // A blank banner has nothing to refresh.
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        // A blank banner earns nothing, so the listener is never called.
    }

    public void loadAd() {
        Log.i(TAG, "No ad network here: blank banner loaded");
    }

    public void destroy() {
        Log.i(TAG, "Banner destroyed");
    }
}
