// Stand-in for Google Mobile Ads' AdRequest: no ad network here; a request carries nothing to a server.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Takes the extras for a mediation adapter (such as "npa"); with no ad server here they go
         * nowhere.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
