/*
 * Robolectric tests of the score history. A set played through the settings and game screens is
 * saved when the next game starts, and it then shows in the history screen opened from the game
 * menu. Other tests cover how the persistence provider reads and trims score_history.txt, and how
 * the history screen pages through saved sets. Before each test, setUp reads the Datastore
 * preferences and sets two-player mode.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.loadPreferences;
import static com.tortevia.tictactoenew.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

/**
 * A finished set is saved when the next game starts, and the game menu's score history
 * lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreHistoryTest {

    /**
     * The Robolectric application, whose files directory holds score_history.txt.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        loadPreferences();
        Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
    }

    @Test
    public void finishedSetIsListedFromTheGameMenu() {
        GameSettingsActivity settings = Robolectric.buildActivity(GameSettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.player1NameTB)).setText("Ann");
        ((TextView) settings.findViewById(R.id.player2NameTB)).setText("Bob");
        ((RadioGroup) settings.findViewById(R.id.gametypeRadioGroup)).check(R.id._3x3RB);
        settings.findViewById(R.id.play).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Cells count row by row from 0, as the shared tap helper's geometry shows. The first
        // player takes 0, 1 and 2 and the second takes 3 and 4, so Ann wins on the fifth move.
        for (int cell : new int[] {0, 3, 1, 4, 2}) {
            game.updateCellState(cell);
        }
        // Starting the next game is what saves the finished set. Idling the main looper runs any
        // work that the click posted, before the menu is used.
        game.findViewById(R.id.startGameButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(game).clickMenuItem(R.id.gameScoreHistory);
        ScoreHistoryActivity history = Robolectric.buildActivity(ScoreHistoryActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.row1).getVisibility());
        assertEquals("Ann", text(history, R.id.cell12));
        assertEquals("Bob", text(history, R.id.cell13));
        assertEquals("1.0/0.0", text(history, R.id.cell14));
        assertEquals(View.INVISIBLE, history.findViewById(R.id.row2).getVisibility());
    }

    @Test
    public void fileKeepsTheNewestFiftySetsOldestFirstAndSkipsMalformedLines() throws IOException {
        GameSetDetails kept = set("Kept");
        // The file holds a garbage line, a valid set, and a copy of that set with Amateur changed
        // to Master. The read must give back only the unchanged set.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "score_history.txt"))) {
            writer.write("not a game set\n" + kept + "\n" + kept.toString().replace("Amateur", "Master") + "\n");
        }
        List<GameSetDetails> read = ScoreHistoryPersistenceProvider.getGameSetDetailsListFromLocalFile(context);
        assertEquals(1, read.size());
        assertEquals(kept.toString(), read.get(0).toString());

        GameSetDetails last = null;
        // With Kept already stored, fifty more sets make fifty-one. The file keeps the newest
        // fifty, so Kept drops out, P1 is the oldest at index 0 and P50 the newest at index 49.
        for (int i = 1; i <= 50; i++) {
            last = set("P" + i);
            ScoreHistoryPersistenceProvider.persistToLocalFile(context, last);
        }
        // the same set again replaces its line
        last.setPlayer1Score(new BigDecimal("2.5"));
        // Persisting a stored set again with a new score keeps the count at fifty and leaves that
        // set last, now holding 2.5.
        ScoreHistoryPersistenceProvider.persistToLocalFile(context, last);
        read = ScoreHistoryPersistenceProvider.getGameSetDetailsListFromLocalFile(context);
        assertEquals(ScoreHistoryPersistenceProvider.MAX_GAME_SET_DETAILS_SCORE_HISTORY_FILE, read.size());
        assertEquals("P1", read.get(0).getPlayer1Name());
        assertEquals("P50", read.get(49).getPlayer1Name());
        assertEquals(new BigDecimal("2.5"), read.get(49).getPlayer1Score());
    }

    @Test
    public void pagesShowFourSetsNewestFirst() {
        // Nothing is saved yet in this test, so the screen shows the no-history message and hides
        // the table header.
        ScoreHistoryActivity history = Robolectric.buildActivity(ScoreHistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.noScoreHistory).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.tableHeader).getVisibility());

        for (int i = 1; i <= 4; i++) {
            ScoreHistoryPersistenceProvider.persistToLocalFile(context, set("P" + i));
        }
        // P1 to P4 are saved in two-player mode and P5 in single-player mode: five sets, one more
        // than a page of four.
        Datastore.getInstance().setPlayMode(PlayMode.SINGLE_PLAYER);
        ScoreHistoryPersistenceProvider.persistToLocalFile(context, set("P5"));
        history = Robolectric.buildActivity(ScoreHistoryActivity.class).setup().get();
        View back = history.findViewById(R.id.scoreHistoryBackButton);
        View next = history.findViewById(R.id.scoreHistoryNextButton);
        // The first page lists the newest set first, from P5 in row 1 to P2 in row 4. P5, saved in
        // single-player mode, shows its second player as Bob*.
        assertEquals("P5", text(history, R.id.cell12));
        assertEquals("Bob*", text(history, R.id.cell13));
        assertEquals("P2", text(history, R.id.cell42));
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // The second page holds only the fifth set, P1, so row 2 is hidden and the two buttons
        // swap visibility.
        next.performClick();
        assertEquals("P1", text(history, R.id.cell12));
        assertEquals(View.INVISIBLE, history.findViewById(R.id.row2).getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        back.performClick();
        assertEquals("P5", text(history, R.id.cell12));
        assertEquals(View.VISIBLE, history.findViewById(R.id.row4).getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    /**
     * Puts the names into the Datastore before building the set, since the name assertions show
     * the set takes them from there.
     */
    private static GameSetDetails set(String player1Name) {
        Datastore.getInstance().putPlayerName("player1", player1Name);
        Datastore.getInstance().putPlayerName("player2", "Bob");
        return new GameSetDetails();
    }
}
