/*
 * Checks what the game's chatter box says: a fun fact after the opening move, the tutor's verdict
 * on a reply, the chatter switch, the tutor's message types for set positions, and the rotation of
 * fun facts. Chatter messages are keys whose part before the first colon is a string resource id;
 * text() turns a key into its app string, so the screen texts can be compared with keys.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.startGame;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tutor's messages and fun facts in the game's chatter box, and the chatter switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatterTest {

    private static String text(Resources resources, String message) {
        // Only the number before the first colon is parsed, so a key without a numeric prefix
        // throws here instead of giving text.
        return resources.getString(Integer.parseInt(message.split(":")[0]));
    }

    @Before
    public void forgetShownFacts() {
        // The record of recently shown facts is static and outlives a single test, so without this
        // step facts shown in an earlier test would be held back.
        FunFactProvider.recentlyUsedFunFacts.clear();
    }

    @Test
    public void chatterTellsAFactThenTutorsUntilSwitchedOff() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB).get();
        GameView board = game.findViewById(R.id.gameView);
        TextView chatter = game.findViewById(R.id.chatterMessage);

        tap(board, 4);
        String fact = chatter.getText().toString();
        // startsWith is used because the shown fact can carry more text after its resource string.
        assertTrue(fact, FunFactProvider.OPENING_3x3_FUN_FACTS.stream()
                .anyMatch(f -> fact.startsWith(text(game.getResources(), f))));

        // A side reply to the centre opening is the bad defence; the corners are named.
        tap(board, 1);
        // The reply at b1 (cell 1) is a side. The tutor addresses circles' player by name and
        // lists the corners a1, c1, a3 and c3, which are cells 0, 2, 6 and 8.
        String tutor = chatter.getText().toString();
        assertTrue(tutor, tutor.startsWith(Datastore.getInstance().getPlayerName("player2") + ", "));
        assertTrue(tutor, tutor.contains(game.getString(R.string.FIRST_MOVE_BAD_DEFENCE_1))
                || tutor.contains(game.getString(R.string.FIRST_MOVE_BAD_DEFENCE_2)));
        assertTrue(tutor, tutor.endsWith("\n\nBest moves: a1 c1 a3 c3 "));

        // Switching chatter off is saved in the store and resets the box to its first message,
        // which then stays through the next move.
        game.findViewById(R.id.chatter).performClick();
        assertFalse(Datastore.getInstance().isChatter());
        assertEquals(game.getString(R.string.initialChatterMsg), chatter.getText().toString());
        tap(board, 0);
        assertEquals(game.getString(R.string.initialChatterMsg), chatter.getText().toString());
    }

    private static String tutor(String board, int move) {
        // indexOf maps x to 0, o to 1 and any other character to -1; crosses ends as the count of
        // x minus the count of o.
        int[] cells = new int[board.length()];
        int crosses = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = "xo".indexOf(board.charAt(i));
            crosses += cells[i] == 0 ? 1 : cells[i] == 1 ? -1 : 0;
        }
        Datastore.getInstance().setNumOfLines(cells.length == 9 ? 3 : 5);
        // If crosses are ahead, circles move; otherwise crosses move. For "....x...." crosses is
        // 1, so circles (1) move against crosses (0).
        int mover = crosses > 0 ? 1 : 0;
        // With null resources the expected results are message type names followed by any
        // suggested cells, not app text.
        return new Tutor().getMessage(cells, move, mover, 1 - mover, null);
    }

    @Test
    public void tutorNamesWhatTheMoveDid() {
        // 3x3 cells: a1 b1 c1 / a2 b2 c2 / a3 b3 c3; the checks run in the tutor's order.
        assertEquals("FirstMoveBestDefence\n\nOther good moves: c1 a3 c3 ", tutor("....x....", 0));
        // x is on a1 and o on c3, so crosses is 0 and crosses move: a3 (cell 6) sets up a fork,
        // and c1 would have done so as well.
        assertEquals("ForkSetupCreated\n\nOther good move: c1 ", tutor("x.......o", 6));
        assertEquals("Victory", tutor("xx.oo....", 2));
        assertEquals("MissedOpportunity\n\nBest move: c1 ", tutor("xx.oo....", 5));
        // Circles on b1 and b2 threaten b3, and crosses' a3 leaves that threat open.
        assertEquals("ThreatNotNeutralized\n\nBest move: b3 ", tutor("xo..o...x", 6));
        assertEquals("CounterForkCreated", tutor("x...o.o.x", 2));
        assertEquals("", tutor("x...o....", 8));
        // 5x5, four in a row: inner corners b2 d2 b4 d4 answer the centre.
        assertEquals("FirstMoveBadDefence\n\nBest moves: b2 d2 b4 d4 ", tutor("............x............", 7));
        // Crosses on 6 and 7 play 8, which makes three in row 1 with both 5 and 9 still empty, so
        // there are two ways to complete four.
        assertEquals("ForkCreated", tutor("......xx....oo...........", 8));
        // Playing a2 (cell 5) instead gives up that fork; d2 (cell 8) was the move.
        assertEquals("ForkMissed\n\nBest move: d2 ", tutor("......xx....oo...........", 5));
    }

    @Test
    public void everyChatterMessageIsAString() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> messages = new ArrayList<>(FunFactProvider.GENERAL_3x3_FUN_FACTS);
        messages.addAll(FunFactProvider.GENERAL_5x5_FUN_FACTS);
        messages.addAll(FunFactProvider.OPENING_3x3_FUN_FACTS);
        messages.addAll(FunFactProvider.OPENING_5x5_FUN_FACTS);
        messages.add(FunFactProvider.BOW_AND_ARROW_DRAW_POSITION_3x3);
        messages.add(FunFactProvider.Y_AND_U_DRAW_POSITION_3x3);
        Tutor.messageTypeVsMessagesMap.values().forEach(messages::addAll);
        for (String message : messages) {
            // A key whose id has no string throws in getString, and an empty string fails here.
            assertFalse(message, text(resources, message).isEmpty());
        }
    }

    @Test
    public void factsFitTheBoardAndDoNotRepeatTooSoon() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Datastore.getInstance().setNumOfLines(3);
        // In mid-game, from a fresh record, all eight general facts come before any comes again.
        int[] midGame = {0, 1, -1, -1, -1, -1, -1, -1, -1};
        Set<String> shown = new HashSet<>();
        // With null resources getFunFact returns keys, so the set can be compared with the key
        // list. Since the eight keys must all appear within the reuse distance, a repeat inside
        // that span would leave the set short.
        for (int i = 0; i < FunFactProvider.FUN_FACT_REUSE_DISTANCE; i++) {
            shown.add(FunFactProvider.getFunFact(midGame, 4, 0, 1, null));
        }
        assertEquals(new HashSet<>(FunFactProvider.GENERAL_3x3_FUN_FACTS), shown);

        // Crosses' last move makes the bow-and-arrow draw.
        int[] lastMove = {1, 0, 0, 0, 1, 1, 0, 1, -1};
        // With real resources the fact comes back as its text followed by a smiley and a space.
        assertEquals(text(resources, FunFactProvider.BOW_AND_ARROW_DRAW_POSITION_3x3) + " 😊 ",
                FunFactProvider.getFunFact(lastMove, 8, 0, 1, resources));
    }
}
