// Stand-in for AppLovin MAX's MaxAd, the ad a revenue event reports; no ad here earns, so none is
// reported.
package com.applovin.mediation;

public interface MaxAd {
    double getRevenue();
}
