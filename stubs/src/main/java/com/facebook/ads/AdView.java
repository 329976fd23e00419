// Stand-in for Meta Audience Network's banner AdView: no ad network here; the banner is a blank
// strip of its size's height and earns nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = "MetaAudienceNetwork";

    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight(Math.round(adSize.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        Log.i(TAG, "No ad network here: blank banner loaded for " + placementId);
    }

    public void destroy() {
        Log.i(TAG, "Banner destroyed for " + placementId);
    }
}
