// Stand-in for Google Mobile Ads' OnPaidEventListener; no ad here earns, so it is never called.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
