/*
 * Checks that saving preferences writes them to appPreferences.txt and, on first launch, also gets
 * the nickname to the game server. The first test goes through MainActivity's consent dialog, then
 * polls the server with TicTacToeRestClient while idling the Robolectric main looper. The second
 * test writes, reinitialises the Datastore and writes again, showing that a save from a default
 * store keeps the file's values. It then reloads through TestSupport.loadPreferences to show that
 * newly set values replace the file's.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.loadPreferences;
import static com.tortevia.tictactoenew.TestSupport.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Properties;

import stubs.gameserver.GameServerStandIn;

/**
 * Preferences go to appPreferences.txt and to the game server, and a save merges with
 * what the file already holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the first test sets this; in the second test it stays null when stopStandIn runs.
     */
    private GameServerStandIn standIn;

    /** Other test classes expect no server there, as with no network. */
    @After
    public void stopStandIn() {
        TestSupport.stopStandIn(standIn);
    }

    @Test
    public void firstLaunchSavesPreferencesLocallyAndOnTheServer() throws Exception {
        standIn = TestSupport.startStandIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.secondButton).performClick();
        // not under 13
        consent.findViewById(R.id.firstButton).performClick();

        String nickName = Datastore.getInstance().getNickName();
        // The launch must have given the Datastore a non-empty nickname before its saved copy is
        // compared.
        assertTrue(nickName.length() > 0);
        assertEquals(nickName, saved().getProperty("nickName"));
        // the save is sent without waiting for it; its answers come through the main looper
        String[] onServer = {null};
        // Starts true so the first pass sends a request; each reply sets it back to true, so at
        // most one getClientApp call is outstanding at a time.
        boolean[] answered = {true};
        // Polls for up to 10 seconds until the server's record carries the same nickname. The save
        // may not have arrived by the first query, so a null or different answer just leads to
        // another request.
        for (long end = System.currentTimeMillis() + 10000; !nickName.equals(onServer[0]) && System.currentTimeMillis() < end; ) {
            if (answered[0]) {
                answered[0] = false;
                TicTacToeRestClient.getInstance().getClientApp(Datastore.getInstance().getAppUuid(), (ok, clientApp) -> {
                    answered[0] = true;
                    onServer[0] = clientApp == null ? null : clientApp.getNickName();
                });
            }
            Thread.sleep(10);
            // Replies are delivered only when the main looper is idled here; without this the
            // callback never runs and the loop waits out its 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(nickName, onServer[0]);
    }

    @Test
    public void aSaveNeverLosesProgressOrSavedNames() throws IOException {
        Datastore.init(context);
        Datastore store = Datastore.getInstance();
        store.setUnlockedPuzzleLevel(7);
        store.setAllPuzzlesSolved(true);
        store.putPlayerName("player1", "Ann");
        store.putPlayerName("player2", "Bob");
        store.setNickName("Nick");
        // Puts level 7, the solved flag, both player names and the nickname into the file before
        // the store is reset.
        store.writeAppPreferencesToLocalFile(context, false);

        // a fresh store holds the defaults: level 1, not all solved, no names
        Datastore.init(context);
        // A save from the fresh default store must keep the earlier file values: level 7 stays 7
        // rather than dropping back to 1.
        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        Properties saved = saved();
        assertEquals("7", saved.getProperty("unlockedPuzzleLevel"));
        assertEquals("true", saved.getProperty("allPuzzlesSolved"));
        assertEquals("Ann", saved.getProperty("player1Name"));
        assertEquals("Bob", saved.getProperty("player2Name"));
        assertEquals("Nick", saved.getProperty("nickName"));

        // Changed values must replace the file's: level 9 and Cid overwrite 7 and Ann, while
        // allPuzzlesSolved, player2 and the nickname, left untouched, keep their saved values.
        Datastore.getInstance().setUnlockedPuzzleLevel(9);
        Datastore.getInstance().putPlayerName("player1", "Cid");
        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        // The instance is fetched again after loading, so the checks read what the file gives
        // back.
        loadPreferences();
        store = Datastore.getInstance();
        assertEquals(9, store.getUnlockedPuzzleLevel());
        assertTrue(store.isAllPuzzlesSolved());
        assertEquals("Cid", store.getPlayerName("player1"));
        assertEquals("Bob", store.getPlayerName("player2"));
        assertEquals("Nick", store.getNickName());
    }
}
