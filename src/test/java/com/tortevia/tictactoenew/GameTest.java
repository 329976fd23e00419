/*
 * Plays whole games on the game screen, against the phone and between two players. It checks the
 * labels, the end-of-game pop-up, the drawn scores, touch handling and undo, then calls the rule
 * code directly for the phone's move choice and for win and draw detection. The helpers read what
 * the screen shows: the pop-up text, the texts the result view draws, and how many cells hold a
 * given mark.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.idle;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static com.tortevia.tictactoenew.TestSupport.startGame;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static com.tortevia.tictactoenew.TestSupport.text;
import static com.tortevia.tictactoenew.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Games against the phone and between two players, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void setUp() {
        // As the splash and the main screen leave things for the play-mode screen.
        setUpAsLaunched();
    }

    static String popUp() {
        // This reads the most recent dialog, so it means something only after a game has ended and
        // shown its pop-up.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.gameStatusMessage)).getText().toString();
    }

    /** The texts the result view draws: each player's name and score. */
    static List<String> results(GameActivity game) {
        Canvas canvas = new Canvas();
        // Draws the result view onto a bare canvas. Under Robolectric's legacy graphics the canvas
        // shadow records each drawText call, and the texts are read back here in drawing order.
        game.findViewById(R.id.resultView).draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static int count(int mark, GameActivity game) {
        // Cell states are 0 for crosses, 1 for circles and -1 for empty.
        return Utils.getCellPositions(mark, game.getCellStates()).size();
    }

    @Test
    public void gameAgainstThePhonePlaysToTheEndAndStartsTheNext() {
        GameActivity game = startGame(R.id.singlePlayerButton, R.id._3x3RB, "Ann").get();
        GameView board = game.findViewById(R.id.gameView);
        String phone = Datastore.getInstance().getPlayerName("player2");

        tap(board, 4);
        assertEquals("3x3 Circles to play", text(game, R.id.gameTypeLabel));
        // After the wait the phone's reply is on the board: one circle, and crosses to play again.
        idle(1000);
        assertEquals(1, count(1, game));
        assertEquals("3x3 Crosses to play", text(game, R.id.gameTypeLabel));

        while (game.getGameStatus() == GameStatus.GAME_IN_PLAY) {
            // Ann takes the first empty cell each time. The test idles only while the game is
            // still on, so the later animation timing is measured from the game's end.
            tap(board, Utils.getCellPositions(-1, game.getCellStates()).get(0));
            if (game.getGameStatus() == GameStatus.GAME_IN_PLAY) {
                idle(1000);
            }
        }
        // The game has just ended, whoever won or in a draw: the status shows in the label and
        // the pop-up, and the set holds one point in all.
        String status = text(game, R.id.gameStatus);
        assertFalse(status.isEmpty());
        assertTrue(popUp().contains(status));
        BigDecimal ann = Datastore.getInstance().getWinCount("player1");
        BigDecimal other = Datastore.getInstance().getWinCount("player2");
        // A win gives 1 point and a draw gives 0.5 to each player, so the sum is one either way.
        // compareTo ignores scale, whereas equals would tell 1.0 from 1.
        assertEquals(0, ann.add(other).compareTo(BigDecimal.ONE));
        // Each score is drawn after the name and three spaces.
        assertEquals(Arrays.asList("Ann   " + ann, phone + "   " + other), results(game));

        // 2600 ms after the end the board is animating, and one second later it has stopped.
        idle(2600);
        assertTrue(board.isAnimate());
        idle(1000);
        assertFalse(board.isAnimate());

        // The next game is the phone's to start.
        game.findViewById(R.id.startGameButton).performClick();
        // The new game clears the status and the board, and the phone, moving first, places one
        // circle.
        assertEquals("", text(game, R.id.gameStatus));
        assertEquals(0, count(0, game) + count(1, game));
        idle(1000);
        assertEquals(1, count(1, game));
    }

    @Test
    public void twoPlayersOnOneDeviceOn5x5() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._5x5RB, "Ann", "Bob").get();
        GameView board = game.findViewById(R.id.gameView);
        // Moves alternate from crosses, so crosses take 0, 1 and 2 and circles take 5, 6 and 7.
        tap(board, 0, 5, 1, 6, 2, 7);
        assertEquals(1, game.getCellStates()[5]);
        assertEquals("5x5 Crosses to play", text(game, R.id.gameTypeLabel));
        // Cell 3 gives crosses 0 to 3, which is four in a row on the top line of the 5x5 board.
        tap(board, 3);

        assertEquals("Ann won!", text(game, R.id.gameStatus));
        assertTrue(popUp().contains("Ann won!"));
        assertEquals(Arrays.asList("Ann   1.0", "Bob   0.0"), results(game));
    }

    @Test
    public void aFingerDraggedAcrossTheBoardPlaysOnlyWhereItWentDown() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB, "Ann", "Bob").get();
        GameView board = game.findViewById(R.id.gameView);
        // The finger goes down over cell 0, moves over 1 and lifts over 2, and only the cell under
        // ACTION_DOWN gets a mark.
        touch(board, MotionEvent.ACTION_DOWN, 0);
        touch(board, MotionEvent.ACTION_MOVE, 1);
        touch(board, MotionEvent.ACTION_UP, 2);
        assertArrayEquals(new int[] {0, -1, -1, -1, -1, -1, -1, -1, -1}, game.getCellStates());
    }

    @Test
    public void drawGivesEachHalfAPointAndUndoTakesBackOneMoveAtATime() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB, "Ann", "Bob").get();
        // Crosses take 0, 8, 7, 2 and 3 and circles take 4, 1, 6 and 5; the ninth move fills the
        // board with no line made.
        tap(game.findViewById(R.id.gameView), 0, 4, 8, 1, 7, 6, 2, 5, 3);
        assertEquals("It's a draw!", text(game, R.id.gameStatus));
        assertEquals(Arrays.asList("Ann   0.5", "Bob   0.5"), results(game));

        // Undoing the last move reopens the game and takes the halves back; its maker moves again.
        game.findViewById(R.id.undoButton).performClick();
        // Undo clears crosses' last move at 3 and takes back the half points, so crosses move
        // again.
        assertEquals(-1, game.getCellStates()[3]);
        assertEquals("", text(game, R.id.gameStatus));
        assertEquals(Arrays.asList("Ann   0.0", "Bob   0.0"), results(game));
        assertEquals("3x3 Crosses to play", text(game, R.id.gameTypeLabel));

        game.findViewById(R.id.undoButton).performClick();
        // The next undo clears circles' 5 and hands the turn to circles.
        assertEquals(-1, game.getCellStates()[5]);
        assertEquals("3x3 Circles to play", text(game, R.id.gameTypeLabel));
    }

    @Test
    public void undoAgainstThePhoneTakesBackItsReplyToo() {
        GameActivity game = startGame(R.id.singlePlayerButton, R.id._3x3RB, "Ann").get();
        tap(game.findViewById(R.id.gameView), 4);
        idle(1000);
        // One undo takes back both Ann's centre move and the phone's reply, which leaves an empty
        // board, nothing more to undo and an empty stored game state.
        game.findViewById(R.id.undoButton).performClick();

        assertEquals(0, count(0, game) + count(1, game));
        assertFalse(game.findViewById(R.id.undoButton).isEnabled());
        assertEquals("", Datastore.getInstance().getGameSetDetails().getCurrentGameDetails().getGameState());
    }

    static int phoneMove(boolean expert, int lines, int[] phone, int[] human) {
        Datastore.getInstance().setNumOfLines(lines);
        int[] cells = new int[lines * lines];
        Arrays.fill(cells, -1);
        // The phone is circles (1) and the human is crosses (0), and getPosition is asked for
        // circles' move against crosses.
        for (int cell : phone) cells[cell] = 1;
        for (int cell : human) cells[cell] = 0;
        return PhonePlayerFactory.getPlayer(expert).getPosition(cells, 1, 0);
    }

    @Test
    public void phoneTakesAWinInOneBeforeBlockingAndElseBlocksALossInOne() {
        for (boolean expert : new boolean[] {false, true}) {
            // The phone, on 0 and 1, wins at 2 even though crosses threaten 5 along 3, 4, 5.
            assertEquals(2, phoneMove(expert, 3, new int[] {0, 1}, new int[] {3, 4, 8}));
            // Crosses on 0 and 4 threaten 8, and the phone has no win of its own, so it blocks.
            assertEquals(8, phoneMove(expert, 3, new int[] {1}, new int[] {0, 4}));
            // On 5x5, cell 3 completes 0 to 3, which comes before blocking the threat at 8 from
            // crosses' 5, 6, 7.
            assertEquals(3, phoneMove(expert, 5, new int[] {0, 1, 2}, new int[] {5, 6, 7, 24}));
            // Crosses on 6, 7 and 8 can complete row 1 only at 5, because the phone holds 9.
            assertEquals(5, phoneMove(expert, 5, new int[] {9, 24}, new int[] {6, 7, 8}));
        }
    }

    /** x is 0 (crosses), o is 1 (circles), . is empty. */
    static int[] board(String cells) {
        // Any other character, such as '.', becomes -1.
        return cells.chars().map(c -> c == 'x' ? 0 : c == 'o' ? 1 : -1).toArray();
    }

    @Test
    public void winAndDrawRules() {
        Datastore.getInstance().setNumOfLines(3);
        // Crosses hold the diagonal 0, 4, 8, while circles have no line.
        assertTrue(Utils.checkIfGameIsWon(0, board("xo." + ".xo" + "..x")));
        assertFalse(Utils.checkIfGameIsWon(1, board("xo." + ".xo" + "..x")));
        // Circles hold column a at 0, 3 and 6.
        assertTrue(Utils.checkIfGameIsWon(1, board("ox." + "ox." + "o.x")));
        assertFalse(Utils.areAllCellsFilled(board("xoxxooox.")));
        assertTrue(Utils.areAllCellsFilled(board("xoxxoooxx")));
        // A full board with no line counts as filled and as won by neither side.
        assertFalse(Utils.checkIfGameIsWon(0, board("xoxxoooxx")) || Utils.checkIfGameIsWon(1, board("xoxxoooxx")));

        // 5x5 takes four in a row, on any line including the short diagonals.
        Datastore.getInstance().setNumOfLines(5);
        assertFalse(Utils.checkIfGameIsWon(0, board("xxx.." + "ooo.." + "....." + "....." + ".....")));
        // Cells 1 to 4 are four in a row and win, while three in a row in the line before did not.
        assertTrue(Utils.checkIfGameIsWon(0, board(".xxxx" + "ooo.." + "....." + "....." + ".....")));
        // Circles' 1, 7, 13, 19 is a diagonal of four that is shorter than the board.
        assertTrue(Utils.checkIfGameIsWon(1, board(".o..." + "..o.." + "...o." + "....o" + "xxx..")));
        // A draw is called once no line is left open to either side, empty cells or not.
        String blocked = ".x.o." + "o..xo" + "xxo.x" + ".oxxo" + "..xo.";
        assertTrue(Utils.isGameGoingTowardsADraw(board(blocked)));
        // Emptying the centre, cell 12, which holds an o, opens a line again, so no draw is
        // called.
        assertFalse(Utils.isGameGoingTowardsADraw(board(blocked.substring(0, 12) + "." + blocked.substring(13))));
    }
}
