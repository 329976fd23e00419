package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openGame;
import static com.tortevia.tictactoenew.TestSupport.saved;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import stubs.gameserver.GameServerStandIn;

/**
 * Subscribe with Google sign-in and unsubscribe, from the game screen's subscribe button.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GameActivity game;
    /**
     * Null unless started in this test; startStandIn also returns null when the port is already
     * taken.
     */
    private GameServerStandIn standIn;

    @Before
    public void setUp() {
        // Remote-config defaults and the Datastore must be set up before the game screen is built.
        setUpAsLaunched();
        game = openGame();
    }

    /** Other test classes expect no server there, as with no network. */
    @After
    public void stopStandIn() {
        TestSupport.stopStandIn(standIn);
    }

    /** Clicks subscribe and answers the sign-in screen the app starts for result 9001. */
    private void subscribe(int resultCode, Intent result) {
        game.findViewById(R.id.subscribeButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(game).receiveResult(signIn.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String buttonText() {
        return ((TextView) game.findViewById(R.id.subscribeButton)).getText().toString();
    }

    @Test
    public void signInWithoutPlayServicesEndsInTheFailureMessage() {
        // A cancelled sign-in with no data is how sign-in ends where Play services are missing.
        subscribe(Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.subscriptionFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(Datastore.getInstance().isSubscribed());
        assertEquals(context.getString(R.string.subscribeButton), buttonText());
    }

    @Test
    public void signedInUserIsSubscribedWithPublicProfileSavedThenUnsubscribes() throws Exception {
        standIn = TestSupport.startStandIn();
        // The account JSON gives a given name containing a tab, and a photo URL; these are the two
        // parts of the public profile checked below.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"42\",\"email\":\"ann@example.com\","
                + "\"givenName\":\"Alexandrina\\tVictoria\",\"photoUrl\":\"https://example.com/ann.png\","
                + "\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"42\",\"grantedScopes\":[]}");
        // The result intent carries the account under the googleSignInAccount extra.
        subscribe(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals(context.getString(R.string.subscriptionSuccessful), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.subscribedButton), buttonText());
        Properties saved = saved();
        assertEquals("true", saved.getProperty("subscribed"));
        // the given name is cut to 13 characters, a tab becoming a space
        assertEquals("Alexandrina V", saved.getProperty("publicFirstName"));
        assertEquals("https://example.com/ann.png", saved.getProperty("publicPhotoUrl"));
        // The loop waits at most ten seconds, sleeping 50 ms between tries and idling the looper
        // each time, until the TicTacToe log shows the save.
        boolean onServer = false;
        // the answer comes back on the main looper
        for (long end = System.currentTimeMillis() + 10000; !onServer && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            onServer = ShadowLog.getLogsForTag("TicTacToe").stream()
                    .anyMatch(log -> "Successfully saved user to the server".equals(log.msg));
        }
        assertTrue(onServer);

        // A second click, made while subscribed, unsubscribes.
        game.findViewById(R.id.subscribeButton).performClick();
        assertEquals(context.getString(R.string.unsubscribedSuccessful), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.subscribeButton), buttonText());
        // The file is read again to see that the flag was rewritten.
        assertEquals("false", saved().getProperty("subscribed"));
    }
}
