/*
 * Covers the pro-version purchase from GameActivity and how the game screen looks with and without
 * pro. With billing unavailable, the purchase dialog changes from its opening text to a failure
 * text and then closes, and the Datastore stays non-pro. The second test sets pro directly and
 * checks that the screen then hides the buy button and ads. Each test starts from
 * TestSupport.setUpAsLaunched and opens the game through openGame.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openGame;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The pro version through Play Billing. With no Play Store here the real BillingClient
 * 4.0.0 answers BILLING_UNAVAILABLE, so a purchase ends unpaid and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        setUpAsLaunched();
    }

    @Test
    public void buyProWithNoStoreEndsUnpaidAndSaysSo() {
        GameActivity game = openGame();
        game.findViewById(R.id.buyProButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView body = dialog.findViewById(R.id.dialogBody);
        assertEquals(context.getString(R.string.proVersionPurchaseDialogBody), body.getText().toString());

        // The billing result arrives through the main looper, so the body keeps its opening text
        // until this idle runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.proVersionPurchaseFailed), body.getText().toString());
        // Moving the clock on two seconds lets the dialog's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());

        assertFalse(Datastore.getInstance().isProVersion());
        // An unpaid ending leaves the buy button shown and the pro mode view hidden.
        assertEquals(View.VISIBLE, game.findViewById(R.id.buyProButton).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.proMode).getVisibility());
    }

    @Test
    public void proVersionShowsProModeWithoutBuyButtonOrAds() {
        // pro set by the test only: what a finished purchase leaves
        Datastore.getInstance().setProVersion(true);
        // The flag is set before openGame, so the screen is laid out in pro mode from the start.
        GameActivity game = openGame();
        assertEquals(View.VISIBLE, game.findViewById(R.id.proMode).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.buyProButton).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        // Both request times are zero, showing that opening the game in pro mode made no ad
        // request of either kind.
        assertEquals(0, Datastore.getInstance().getLastBannerAdRequestMadeTimeInMs());
        assertEquals(0, Datastore.getInstance().getLastAdRequestMadeTimeInMs());
        assertTrue(Datastore.getInstance().isProVersion());
    }
}
