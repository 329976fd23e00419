/*
 * Drives the game's AI's-mind dialog under Robolectric and checks what it draws on each free cell.
 * openDialog clicks the insideAIsMind view, and settle pumps the main looper until the dialog's
 * update label is hidden. insights then draws the dialog's board, pairs each outcome image in the
 * legacy canvas record with its text, and maps the pairs onto the free cells of a board snapshot.
 * The tests compare those maps after opening the dialog, after a move made inside it, after Back,
 * on larger screens and at a deeper search.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.draw;
import static com.tortevia.tictactoenew.TestSupport.startGame;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The AI's-mind dialog shows, for each free cell, the minimax outcome at the chosen depth.
 * The board is read as the user sees it: what GameView draws (legacy canvas records it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class InsideAIsMindTest {

    /**
     * Opens the dialog from the game screen and returns it only once its first search has been
     * drawn.
     */
    private static Dialog openDialog(GameActivity game) throws InterruptedException {
        game.findViewById(R.id.insideAIsMind).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without settling, the first read could see the board before the background search has
        // filled it in.
        settle(dialog);
        return dialog;
    }

    /** Lets the background computation finish and its result reach the board. */
    private static void settle(Dialog dialog) throws InterruptedException {
        // The wait is capped at 20 s. On timeout the loop just ends, and the later assertions
        // report the stale board.
        long deadline = System.currentTimeMillis() + 20000;
        // The do-while idles the looper at least once, even when the label is already hidden.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The short real sleep lets the background thread post its result to the main looper.
            Thread.sleep(10);
        } while (dialog.findViewById(R.id.updateLabel).getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < deadline);
    }

    /** Each free cell of board, in order, with the insight drawn on it, e.g. "2=win 1 move". */
    private static Map<Integer, String> insights(Dialog dialog, int[] board) {
        ShadowCanvas canvas = shadowOf(draw(dialog.findViewById(R.id.gameView)));
        List<String> images = new ArrayList<>();
        for (String line : canvas.getDescription().split("\n")) {
            // Only bitmap draws name a drawable resource. The 9 skips "drawable/" itself, and
            // dropping "_insight" leaves the outcome name, such as "win".
            if (line.contains("drawable/")) {
                images.add(line.substring(line.indexOf("drawable/") + 9).replace("_insight", ""));
            }
        }
        // The row and column labels come first.
        int labels = 2 * Datastore.getInstance().getNumOfLines();
        Map<Integer, String> shown = new LinkedHashMap<>();
        // Images follow the free cells in board order, so cell advances every step but i only on
        // free cells. After taps 0, 3, 1, 4 on 3x3, the first image lands on cell 2 and pairs with
        // text event 6, after the 6 labels.
        for (int cell = 0, i = 0; i < images.size(); cell++) {
            if (board[cell] == -1) {
                shown.put(cell, images.get(i) + " " + canvas.getDrawnTextEvent(labels + i).text);
                i++;
            }
        }
        // Each image must have exactly one text after the labels; an extra or missing text would
        // shift every pair.
        assertEquals(labels + images.size(), canvas.getTextHistoryCount());
        return shown;
    }

    @Test
    public void dialogShowsEachFreeCellsOutcomeWithMovesAndBack() throws Exception {
        // Taps alternate marks starting with cross, so cross holds cells 0 and 1 and circle holds
        // 3 and 4.
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB).get();
        tap(game.findViewById(R.id.gameView), 0, 3, 1, 4);
        // The snapshot is kept apart from the game's own array so that the final check can compare
        // the two.
        int[] board = game.getCellStates().clone();

        Dialog dialog = openDialog(game);
        String before = "{2=win 1 move, 5=draw 5 moves, 6=lose 2 moves, 7=lose 2 moves, 8=lose 2 moves}";
        assertEquals(before, insights(dialog, board).toString());
        assertEquals(game.getString(R.string.moveTurnCross), ((TextView) dialog.findViewById(R.id.moveTurn)).getText().toString());
        // Nothing has been played in the dialog yet, so Back starts disabled.
        assertFalse(dialog.findViewById(R.id.backButton).isEnabled());

        // Crosses block on c2 inside the dialog: circle must block c1 in turn or lose.
        tap(dialog.findViewById(R.id.gameView), 5);
        settle(dialog);
        int[] blocked = board.clone();
        // 0 marks the cross just placed, so insights skips cell 5 when pairing images.
        blocked[5] = 0;
        assertEquals(game.getString(R.string.moveTurnCircle), ((TextView) dialog.findViewById(R.id.moveTurn)).getText().toString());
        assertEquals("{2=draw 4 moves, 6=lose 2 moves, 7=lose 2 moves, 8=lose 2 moves}", insights(dialog, blocked).toString());
        assertTrue(dialog.findViewById(R.id.backButton).isEnabled());

        dialog.findViewById(R.id.backButton).performClick();
        settle(dialog);
        assertEquals(before, insights(dialog, board).toString());
        // The move made in the dialog did not reach the game, whose board still equals the
        // snapshot.
        assertArrayEquals(board, game.getCellStates());

        dialog.findViewById(R.id.dismissButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogOpensOnMidSizeAndLargeScreensToo() throws Exception {
        // Sets the qualifiers for a 600dp-wide and an 800dp-wide screen before each fresh game, so
        // each layout's dialog is inflated.
        for (String screen : new String[] {"w600dp-h960dp", "w800dp-h1280dp"}) {
            RuntimeEnvironment.setQualifiers(screen);
            GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB).get();
            Dialog dialog = openDialog(game);
            // A fresh 3x3 game has all 9 cells free, so each one needs an image and a text.
            assertEquals(9, insights(dialog, game.getCellStates()).size());
            dialog.findViewById(R.id.dismissButton).performClick();
        }
    }

    @Test
    public void deeperSearchResolvesWhatTheShallowOneLeavesToTheScore() throws Exception {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._5x5RB).get();
        tap(game.findViewById(R.id.gameView), 8, 16, 11, 24);
        // Four taps leave 21 of the 25 cells free, the count checked below.
        int[] board = game.getCellStates();

        // Depth 4, the first offered: nothing is decided, each cell shows the amateur's score.
        Dialog dialog = openDialog(game);
        Map<Integer, String> shallow = insights(dialog, board);
        assertEquals(21, shallow.size());
        // At depth 4 each outcome is unknown, and the text shows a score instead of a move count.
        shallow.values().forEach(insight -> assertTrue(insight, insight.matches("unknown Score \\d+")));

        // Depth 6: crosses on d3 win in five moves.
        ((Spinner) dialog.findViewById(R.id.moveDepthDropdown)).setSelection(2);
        // Changing the depth starts a new search, so the dialog must settle again.
        settle(dialog);
        assertEquals("win 5 moves", insights(dialog, board).get(13));
    }
}
