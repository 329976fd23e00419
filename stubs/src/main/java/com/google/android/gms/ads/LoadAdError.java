// Stand-in for Google Mobile Ads' LoadAdError: loads here always give a blank ad, so none is made.
package com.google.android.gms.ads;

public class LoadAdError {
}
