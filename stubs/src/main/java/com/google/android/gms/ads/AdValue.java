// Stand-in for Google Mobile Ads' AdValue, the value a paid event reports; no ad here earns, so
// none is reported.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;

    public AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
