/*
 * Drives the app under Robolectric and checks the analytics events it logs under the
 * FirebaseAnalytics tag: a game set's start, a finished game, an abandoned purchase and a puzzle
 * left unsolved. Each test reads the last matching log line through event() and looks for
 * parameter text in it, so the checks depend on the log format "Event <name> <parameters>".
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openGame;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The analytics events of a game set, its games, a puzzle and an in-app purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        setUpAsLaunched();
    }

    /** The last event of that name the app logged, with its parameters. */
    private static String event(String name) {
        String last = "";
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The space after the name stops a longer event name with the same start from
            // matching. With no match the result stays the empty string, and every contains check
            // on it then fails.
            if (log.msg.startsWith("Event " + name + " ")) {
                last = log.msg;
            }
        }
        return last;
    }

    @Test
    public void gameSetGameAndPurchaseEvents() {
        Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
        Datastore.getInstance().setGameType(GameType.THREE_CROSS_THREE);
        GameActivity game = openGame();
        String uuid = "AppUuid=" + Datastore.getInstance().getAppUuid();
        assertTrue(event("GameSetStartEvent").contains(uuid));
        assertTrue(event("GameSetStartEvent").contains("playMode=TWO_PLAYERS"));

        // crosses take the top row, then a new game
        for (int cell : new int[]{0, 3, 1, 4, 2}) {
            // Moves alternate from crosses, so crosses get 0, 1 and 2 and circles get 3 and 4; the
            // fifth move completes the top row.
            game.updateCellState(cell);
        }
        // The update is read after the restart, and it must carry crosses' win, player 1's single
        // point and the same app id as the set start.
        game.findViewById(R.id.startGameButton).performClick();
        String update = event("GameSetGameUpdateEvent");
        assertTrue(update, update.contains("gameStatus=CROSS_WINNER"));
        assertTrue(update, update.contains("player1Score=1"));
        assertTrue(update, update.contains(uuid));

        game.findViewById(R.id.buyProButton).performClick();
        // Runs the tasks the purchase click posted to the main looper, so the purchase event is in
        // the log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event("InAppPurchaseEvent").contains("inAppPurchaseState=Abandoned"));
    }

    @Test
    public void leavingAPuzzleLogsItsAttempt() {
        // Creating the puzzle screen and destroying it at once leaves level 1 unsolved, and that
        // must still log a puzzle event.
        Robolectric.buildActivity(PuzzleActivity.class, new Intent(context, PuzzleActivity.class)).setup().destroy();
        String puzzle = event("PuzzleEvent");
        assertTrue(puzzle, puzzle.contains("puzzleLevel=1"));
        assertTrue(puzzle, puzzle.contains("puzzleStatus=puzzleNotSolved"));
    }
}
