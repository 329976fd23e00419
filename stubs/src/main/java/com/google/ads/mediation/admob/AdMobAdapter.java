// Stand-in for the AdMob mediation adapter: only its class names whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
