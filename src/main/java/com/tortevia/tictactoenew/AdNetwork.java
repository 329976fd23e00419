/*
 * Names three ad networks as fixed choices for other code to pick between.
 */
package com.tortevia.tictactoenew;

public enum AdNetwork {
    GOOGLE_AD_MOB,
    META_AUDIENCE_NETWORK,
    APP_LOVIN_MAX_ADS;
}
