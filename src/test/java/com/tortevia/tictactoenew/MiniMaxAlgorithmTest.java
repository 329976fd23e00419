package com.tortevia.tictactoenew;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Map;

public class MiniMaxAlgorithmTest {

    /**
     * Cells as "outcome initial + move count" in ascending order, e.g. "2=W1 5=D5".
     */
    static String results(int gameTurnToPlay, int[] cellStates, int moveDepth) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, MiniMaxAlgorithm.MiniMaxResult> entry :
                MiniMaxAlgorithm.getMiniMaxResultMap(gameTurnToPlay, cellStates, moveDepth).entrySet()) {
            sb.append(sb.length() == 0 ? "" : " ").append(entry.getKey()).append('=')
                    .append(entry.getValue().outcome.name().charAt(0)).append(entry.getValue().moveDepth);
        }
        return sb.toString();
    }

    @Test
    public void emptyBoardIsADrawForEveryFirstMove() {
        int[] empty = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        assertEquals("0=D9 1=D9 2=D9 3=D9 4=D9 5=D9 6=D9 7=D9 8=D9", results(0, empty, 9));
    }

    @Test
    public void winnerTakesTheQuickestWinAndLoserHoldsOutLongest() {
        // Cross to move with a line to finish at 2; circle threatens 5.
        int[] crossCanWin = {0, 0, -1,
                             1, 1, -1,
                             -1, -1, -1};
        assertEquals("2=W1 5=D5 6=L2 7=L2 8=L2", results(0, crossCanWin, 9));

        // Circle to move: a corner lets cross fork and win on the fourth move, a side draws.
        int[] circleToMove = {0, -1, -1,
                              -1, 1, -1,
                              -1, -1, 0};
        assertEquals("1=D6 2=L4 3=D6 5=D6 6=L4 7=D6", results(1, circleToMove, 9));
    }

    @Test
    public void outcomesBeyondTheDepthAreUnknown() {
        int[] crossCanWin = {0, 0, -1,
                             1, 1, -1,
                             -1, -1, -1};
        assertEquals("2=W1 5=U0 6=U0 7=U0 8=U0", results(0, crossCanWin, 1));
        assertEquals("2=W1 5=U0 6=L2 7=L2 8=L2", results(0, crossCanWin, 2));
    }

    @Test
    public void fiveByFiveGameIsDrawnOnceNoLineCanBeWon() {
        // Cross's last open line is 6, 12, 18, 24; circle taking 6 ends the game, 22 lets cross
        // finish it.
        int[] board = {1, 0, 1, 0, 1,
                       0, -1, 0, 1, 1,
                       1, 1, 0, 0, 0,
                       0, 1, 1, 0, 1,
                       0, 0, -1, 1, 0};
        assertEquals("6=D1 22=L2", results(1, board, 4));
    }
}
