/*
 * Loads and shows banner and interstitial ads for the game screen through one of three networks.
 * The network is read on each call from the activity's getBannerAdNetwork or
 * getInterstitialAdNetwork. Loading and showing return early for pro users. Loads are spaced by
 * timestamps kept in Datastore, compared against gaps read from Firebase Remote Config. Each
 * interstitial network uses a staging field that a load fills; showInterstitialAd moves it into
 * the shown field and clears staging so the next load can start. The beforeAd and closeAd
 * runnables stored by loadInterstitialAd run when an ad is shown and when it ends.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class GameActivityAdHelper {

    private final GameActivity gameActivity;
    /**
     * The shown AdMob ad and the loaded one waiting to be shown; staging becomes non-null only in
     * onAdLoaded, and is cleared when the ad is shown or the load fails.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = null;
    private com.google.android.gms.ads.interstitial.InterstitialAd stagingInterstitialAd = null;
    /**
     * For this pair, staging is assigned as soon as a load starts, not when it finishes, so
     * showMANInterstitialAd also checks isAdLoaded.
     */
    private com.facebook.ads.InterstitialAd manInterstitialAd;
    private com.facebook.ads.InterstitialAd manStagingInterstitialAd;
    /**
     * The AppLovin pair is likewise assigned when a load starts, and isReady is checked before
     * showing.
     */
    private MaxInterstitialAd maxInterstitialAd;
    private MaxInterstitialAd maxStagingInterstitialAd;

    /**
     * Set before the network call and never reset here, so each helper instance requests a banner
     * at most once, whatever the load's result.
     */
    private boolean isBannerAdLoaded = false;

    /**
     * Built once in the constructor from the ad unit id strings and attached when an ad is loaded
     * or shown.
     */
    private OnPaidEventListener adMobBannerPaidEventListener;
    private OnPaidEventListener adMobInterstitialPaidEventListener;
    private MaxAdRevenueListener maxAdBannerRevenueListener;
    private MaxAdRevenueListener maxAdInterstitialRevenueListener;

    /**
     * Assigned by each loadInterstitialAd call that gets past the pro check, even one that then
     * returns early for spacing; the listeners read the fields when an ad closes, so the latest
     * runnables are used.
     */
    private Runnable closeAd;
    private Runnable beforeAd;

    /**
     * Builds the revenue listeners at once, so the activity's context and resources must be
     * available when the helper is created.
     */
    public GameActivityAdHelper(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
        initAdRevenueListeners();
    }

    public void loadBannerAd() {

        if (Datastore.getInstance().isProVersion()) {
            return;
        }

        if (isBannerAdLoaded) {
            return;
        }

        // Example: if Remote Config gives 30000 ms and the last request was 20000 ms ago, the call
        // returns; at 30001 ms it saves the new time before requesting the ad.
        long currentTimeInMs = System.currentTimeMillis();
        if ((currentTimeInMs - Datastore.getInstance().getLastBannerAdRequestMadeTimeInMs()) <= FirebaseRemoteConfig.getInstance().getLong("banner_ad_time_gap_ms")) {
            return;
        } else {
            Datastore.getInstance().setLastBannerAdRequestMadeTimeInMs(currentTimeInMs);
        }

        // Set before dispatch, so a network that none of the branches handle still counts as
        // loaded.
        isBannerAdLoaded = true;
        final AdNetwork bannerAdNetwork = gameActivity.getBannerAdNetwork();

        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            loadGoogleAdMobBannerAd();
        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            loadMANBannerAd();
        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            loadAppLovinMaxAds();
        }

    }

    /**
     * Each listener gets a Banner or Interstitial label and the ad unit id string of its format
     * and network.
     */
    private void initAdRevenueListeners() {
        Context applicationContext = gameActivity.getApplicationContext();
        Resources resources = gameActivity.getResources();

        adMobBannerPaidEventListener = Utils.buildOnPaidEventListener(applicationContext, "Banner", resources.getString(R.string.banner_ad_unit_id));
        adMobInterstitialPaidEventListener = Utils.buildOnPaidEventListener(applicationContext, "Interstitial", resources.getString(R.string.interstitial_ad_unit_id));

        maxAdBannerRevenueListener = Utils.buildMaxAdRevenueListener(applicationContext, "Banner", resources.getString(R.string.app_lovin_banner_ad_unit_id));
        maxAdInterstitialRevenueListener = Utils.buildMaxAdRevenueListener(applicationContext, "Interstitial", resources.getString(R.string.app_lovin_interstitial_ad_unit_id));
    }

    // banner ads //////////////////////////////////////////////////////////////////////////////////////////////////////
    private void loadGoogleAdMobBannerAd() {
        // Reuses the adView from the layout; the paid listener is attached before loadAd.
        AdView adView = gameActivity.findViewById(R.id.adView);
        adView.setOnPaidEventListener(adMobBannerPaidEventListener);

        final boolean optOutOfPersonalisedAds = Datastore.getInstance().isOptOutOfPersonalisedAds();
        AdRequest adRequest;
        if (optOutOfPersonalisedAds) {
            // The npa extra requests non-personalised ads from AdMob when the user has opted out;
            // otherwise a plain request is built.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder adMobBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = adMobBuilder.build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(adRequest);
    }

    private void loadMANBannerAd() {
        // A new banner view is created and added to manAdContainer on each call; destroyBannerAds
        // later reads child 0 of that container.
        final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(gameActivity, gameActivity.getResources().getString(R.string.man_game_view_banner_placement_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = gameActivity.findViewById(R.id.manAdContainer);
        adContainer.addView(adView);
        adView.loadAd();
    }

    private void loadAppLovinMaxAds() {
        final MaxAdView adView = gameActivity.findViewById(R.id.maxAdView);
        // With auto-refresh on, the SDK reloads this banner itself; loadBannerAd's gap limits only
        // this first request.
        adView.startAutoRefresh();
        adView.setRevenueListener(maxAdBannerRevenueListener);
        adView.loadAd();
    }

    /**
     * Reads the network again, so it finds the right view only if getBannerAdNetwork still returns
     * the one used for loading; it has no pro check.
     */
    public void destroyBannerAds() {
        final AdNetwork bannerAdNetwork = gameActivity.getBannerAdNetwork();

        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            AdView adView = gameActivity.findViewById(R.id.adView);
            adView.destroy();
        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            LinearLayout manAdContainer = gameActivity.findViewById(R.id.manAdContainer);
            // Child 0 is null when no banner view was ever added, which the next check covers.
            com.facebook.ads.AdView adView = (com.facebook.ads.AdView) manAdContainer.getChildAt(0);
            if (adView != null) {
                adView.destroy();
            }
        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            final MaxAdView adView = gameActivity.findViewById(R.id.maxAdView);
            adView.destroy();
        }
    }

    // interstitial ads //////////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadInterstitialAd(Runnable beforeAd, Runnable closeAd) {

        if (Datastore.getInstance().isProVersion()) {
            return;
        }

        final AdNetwork interstitialAdNetwork = gameActivity.getInterstitialAdNetwork();

        // passed in from game activity
        this.beforeAd = beforeAd;
        this.closeAd = closeAd;

        long currentTimeInMs = System.currentTimeMillis();
        // With delay_first_interstitial_ad on, a stored time of 0 makes this call only record the
        // current time, so the first load waits a full gap.
        if (FirebaseRemoteConfig.getInstance().getBoolean("delay_first_interstitial_ad")) {
            if (Datastore.getInstance().getLastAdRequestMadeTimeInMs() == 0) {
                Datastore.getInstance().setLastAdRequestMadeTimeInMs(currentTimeInMs);
                return;
            }
        }
        // Loads are spaced by interstitial_ad_time_gap_ms from the last request; a network loader
        // updates that time only when it actually starts a load.
        if ((currentTimeInMs - Datastore.getInstance().getLastAdRequestMadeTimeInMs()) <= FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_time_gap_ms")) {
            return;
        }

        if (interstitialAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            loadGoogleAdMobInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            loadMANInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            loadAppLovinMaxInterstitialAd();
        }

    }

    private void loadGoogleAdMobInterstitialAd() {
        // An ad already waiting is kept, and the timestamp is left unchanged.
        if (stagingInterstitialAd != null) {
            return;
        }
        AdRequest adRequest;

        final boolean optOutOfPersonalisedAds = Datastore.getInstance().isOptOutOfPersonalisedAds();
        if (optOutOfPersonalisedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder adMobBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = adMobBuilder.build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // The callback runs later, so the staged ad can be shown only by a showInterstitialAd call
        // made after loading completes.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(gameActivity, gameActivity.getResources().getString(R.string.interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd staggingInterstitialAd) {
                        GameActivityAdHelper.this.stagingInterstitialAd = staggingInterstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        GameActivityAdHelper.this.stagingInterstitialAd = null;
                    }
                }
        );
        // Recorded when the request is sent, not when it completes, so a failed load still waits a
        // full gap before the next try.
        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    private void loadMANInterstitialAd() {
        if (manStagingInterstitialAd != null) {
            return;
        }

        // Assigned before loading, so a second call while this load is still running returns at
        // the check above.
        manStagingInterstitialAd = new com.facebook.ads.InterstitialAd(gameActivity, gameActivity.getResources().getString(R.string.man_game_view_interstitial_placement_id));

        // This listener handles dismissal and errors only; beforeAd is run from
        // showMANInterstitialAd.
        final AbstractAdListener interstitialAdListener = new AbstractAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The closeAd field is read at dismissal, so the runnable from the most recent
                // loadInterstitialAd call runs.
                closeAd.run();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Clearing the failed ad lets the next loadInterstitialAd retry.
                manStagingInterstitialAd = null;
            }
        };

        manStagingInterstitialAd.loadAd(
                manStagingInterstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    private void loadAppLovinMaxInterstitialAd() {
        if (maxStagingInterstitialAd != null) {
            return;
        }

        maxStagingInterstitialAd = new MaxInterstitialAd(gameActivity.getResources().getString(R.string.app_lovin_interstitial_ad_unit_id), gameActivity);
        maxStagingInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // As with the other network, the current closeAd field runs when the ad is hidden.
                closeAd.run();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Clearing the failed ad lets the next loadInterstitialAd retry.
                maxStagingInterstitialAd = null;
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // closeAd also runs when the ad fails to display, just as on hide.
                closeAd.run();
            }
        });
        maxStagingInterstitialAd.loadAd();
        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    /**
     * Returns false for pro users, when no staged ad is ready, or for a network that no branch
     * handles. Each show increments the stored count and writes the preferences file at once.
     */
    public boolean showInterstitialAd() {
        if (Datastore.getInstance().isProVersion()) {
            return false;
        }

        final AdNetwork interstitialAdNetwork = gameActivity.getInterstitialAdNetwork();
        boolean isInterstitialAdShown = false;

        if (interstitialAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            isInterstitialAdShown = showGoogleAdMobInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            isInterstitialAdShown = showMANInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            isInterstitialAdShown = showAppLovinMaxInterstitialAd();
        }

        if (isInterstitialAdShown) {
            Datastore.getInstance().setInterstitialAdShownCount(Datastore.getInstance().getInterstitialAdShownCount() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(gameActivity);
        }

        return isInterstitialAdShown;
    }

    private boolean showGoogleAdMobInterstitialAd() {
        if (stagingInterstitialAd != null) {
            interstitialAd = stagingInterstitialAd;
            interstitialAd.setOnPaidEventListener(adMobInterstitialPaidEventListener);
            // beforeAd runs right after show is called; the full-screen callback is attached after
            // that, and closeAd runs on dismissal or on a failure to show.
            interstitialAd.show(gameActivity);
            beforeAd.run();
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    closeAd.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    closeAd.run();
                }
            });
            // Clearing staging lets the next loadInterstitialAd start a new request, while
            // interstitialAd keeps the ad on screen.
            this.stagingInterstitialAd = null;
            return true;
        }
        return false;
    }

    private boolean showMANInterstitialAd() {
        if (manStagingInterstitialAd != null && manStagingInterstitialAd.isAdLoaded()) {
            // The previously shown ad is destroyed only when a new one replaces it.
            if (manInterstitialAd != null) {
                manInterstitialAd.destroy();
            }
            manInterstitialAd = manStagingInterstitialAd;
            manInterstitialAd.show();
            beforeAd.run();
            this.manStagingInterstitialAd = null;
            return true;
        }
        return false;
    }

    private boolean showAppLovinMaxInterstitialAd() {
        // isReady rejects an ad whose load has started but not finished, since staging is assigned
        // when loading begins.
        if (maxStagingInterstitialAd != null && maxStagingInterstitialAd.isReady()) {
            maxInterstitialAd = maxStagingInterstitialAd;
            maxInterstitialAd.setRevenueListener(maxAdInterstitialRevenueListener);
            maxInterstitialAd.showAd();
            beforeAd.run();
            this.maxStagingInterstitialAd = null;
            return true;
        }
        return false;
    }

}
