/*
 * Robolectric tests that open GameActivity, press its start-game button and idle the main looper,
 * then read counters and timestamps from the shared Datastore singleton and the saved properties.
 * Elapsed time is simulated by moving the stored last-request times back. Ad networks are picked
 * by writing values straight into the FirebaseRemoteConfig singleton's defaults map, which the
 * After method reloads so no planted value carries into the next test.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openGame;
import static com.tortevia.tictactoenew.TestSupport.saved;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdValue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Banner and interstitial ads through the network remote config names, their time gaps,
 * and paid events adding to the ad revenue.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Used to build the revenue listeners and to look up ad unit ids.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private static Datastore store() {
        return Datastore.getInstance();
    }

    @Before
    public void setUp() {
        setUpAsLaunched();
        store().setPlayMode(PlayMode.TWO_PLAYERS);
    }

    @After
    public void restoreRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /** A value as fetched from the config server, which the remote-config stand-in never reaches. */
    @SuppressWarnings("unchecked")
    private static void fetched(String key, String value) throws Exception {
        // Reflection reaches the private map inside the config singleton, so the game sees the
        // planted value when it reads the key.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    private void newGame(GameActivity game) {
        game.findViewById(R.id.startGameButton).performClick();
        // Idling runs the work the click posted to the main looper, so the assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialWaitsOutTheFirstSessionAndTheGapThenShowsAtANewGame() throws Exception {
        GameActivity game = openGame();
        shadowOf(Looper.getMainLooper()).idle();
        // the first session only starts the clock
        long clockStarted = store().getLastAdRequestMadeTimeInMs();
        assertTrue(clockStarted > 0);
        newGame(game);
        // An unchanged time means this new game made no request.
        assertEquals(clockStarted, store().getLastAdRequestMadeTimeInMs());
        assertEquals(0, store().getInterstitialAdShownCount());

        // three minutes on, a new game requests one, and the next shows it
        store().setLastAdRequestMadeTimeInMs(System.currentTimeMillis() - 181_000);
        // 181 s is just past three minutes: this game makes the request, so nothing is shown yet.
        newGame(game);
        assertEquals(0, store().getInterstitialAdShownCount());
        newGame(game);
        assertEquals(1, store().getInterstitialAdShownCount());
        // The count is also saved as a string property.
        assertEquals("1", saved().getProperty("interstitialAdShownCount"));
    }

    @Test
    public void closingAnAppLovinInterstitialGivesTheGameItsTrackBack() throws Exception {
        // The config holds the enum's ordinal as text, so reordering AdNetwork changes which
        // network a stored number names.
        fetched("interstitial_ad_network", Integer.toString(AdNetwork.APP_LOVIN_MAX_ADS.ordinal()));
        // Each data source gets a 30000 ms track with no preparation delay, so created players can
        // be started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every created player is recorded; the last one created is the one checked for playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Set before the game opens, so the gap has already passed when the first new game starts
        // and one game is enough to show the ad.
        store().setLastAdRequestMadeTimeInMs(System.currentTimeMillis() - 181_000);
        GameActivity game = openGame();
        shadowOf(Looper.getMainLooper()).idle();
        newGame(game);
        assertEquals(1, store().getInterstitialAdShownCount());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void bannerRequestsKeepTheirGap() {
        GameActivity game = openGame();
        // Opening shows the AdMob banner and stamps the banner request time.
        assertEquals(View.VISIBLE, game.findViewById(R.id.adView).getVisibility());
        assertTrue(store().getLastBannerAdRequestMadeTimeInMs() > 0);

        // 30 s ago is inside the banner gap, so the new game leaves the time as it was.
        long halfMinuteAgo = System.currentTimeMillis() - 30_000;
        store().setLastBannerAdRequestMadeTimeInMs(halfMinuteAgo);
        game = openGame();
        newGame(game);
        assertEquals(halfMinuteAgo, store().getLastBannerAdRequestMadeTimeInMs());
        // 61 s is past the gap, so the next new game requests again and moves the time forward.
        store().setLastBannerAdRequestMadeTimeInMs(System.currentTimeMillis() - 61_000);
        newGame(game);
        assertTrue(store().getLastBannerAdRequestMadeTimeInMs() > halfMinuteAgo);
    }

    @Test
    public void remoteConfigNamesTheNetworkButChildrenAndOptedOutGetAdMob() throws Exception {
        // A Meta banner goes into manAdContainer as one child view while the AdMob adView is
        // hidden.
        fetched("banner_ad_network", Integer.toString(AdNetwork.META_AUDIENCE_NETWORK.ordinal()));
        fetched("interstitial_ad_network", Integer.toString(AdNetwork.APP_LOVIN_MAX_ADS.ordinal()));
        GameActivity game = openGame();
        LinearLayout manBanner = game.findViewById(R.id.manAdContainer);
        assertEquals(View.VISIBLE, manBanner.getVisibility());
        assertEquals(1, manBanner.getChildCount());
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        assertEquals(AdNetwork.APP_LOVIN_MAX_ADS, game.getInterstitialAdNetwork());

        // A child gets AdMob for both ads even though the remote config names other networks.
        store().setChild(true);
        game = openGame();
        assertEquals(View.VISIBLE, game.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.manAdContainer).getVisibility());
        assertEquals(AdNetwork.GOOGLE_AD_MOB, game.getInterstitialAdNetwork());

        store().setChild(false);
        // Opting out of personalised ads forces AdMob as well.
        store().setOptOutOfPersonalisedAds(true);
        game = openGame();
        assertEquals(View.VISIBLE, game.findViewById(R.id.adView).getVisibility());
        assertEquals(AdNetwork.GOOGLE_AD_MOB, game.getInterstitialAdNetwork());
    }

    @Test
    public void paidEventsAddToTheSavedAdRevenue() throws Exception {
        // the listeners GameActivityAdHelper registers on AdMob and AppLovin MAX ads, called as the
        // SDKs call them: AdMob in micros, MAX in currency units
        Utils.buildOnPaidEventListener(context, "Banner", context.getString(R.string.banner_ad_unit_id))
                .onPaidEvent(new AdValue(2500));
        Utils.buildMaxAdRevenueListener(context, "Interstitial", context.getString(R.string.app_lovin_interstitial_ad_unit_id))
                .onAdRevenuePaid(() -> 0.0025);
        // Revenue is kept in micros: 2500 micros from AdMob plus 0.0025 currency units from MAX,
        // which is 2500 micros, gives 5000.
        assertEquals(5000, store().getAdRevenue());
        // The total is also saved as a string property.
        assertEquals("5000", saved().getProperty("adRevenue"));
    }
}
