// Stand-in for AppLovin MAX's MaxError: loads here always give a blank ad, so none is made.
package com.applovin.mediation;

public interface MaxError {
}
