package com.tortevia.tictactoenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Checks the win lines against the game's geometry and every opening table entry against the
 * rules: MiniMaxAlgorithm for who wins, Utils for what is a fork setup.
 */
public class ConstantsTest {

    private static final List<Integer> ALL_3x3 = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8);
    private static final List<Integer> INNER_SQUARE_5x5 = Arrays.asList(6, 7, 8, 11, 12, 13, 16, 17, 18);

    @Test
    public void winStatesAreEveryStraightRunOfThreeOn3x3AndFourOn5x5() {
        assertStraightRuns(Constants.getWinStates(GameType.THREE_CROSS_THREE), 3, 3, 8);
        assertStraightRuns(Constants.getWinStates(5), 5, 4, 28);
        // puzzle 4 finishes this row
        assertTrue(Constants.getWinStates(GameType.FIVE_CROSS_FIVE).contains(Arrays.asList(6, 7, 8, 9)));
    }

    @Test
    public void tablesOn3x3ListTheRepliesThatHoldAndTheMovesThatWin() {
        Datastore.getInstance().setNumOfLines(3);
        for (Integer corner : Constants.CORNER_POSITIONS_FOR_3x3) {
            for (Integer otherCorner : Constants.CORNER_POSITIONS_FOR_3x3) {
                if (!otherCorner.equals(corner)) {
                    assertWinningForkSetups(Constants.CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3
                            .get(corner).get(otherCorner), 3, 9, corner, otherCorner);
                }
            }
            for (Integer side : Constants.SIDE_POSITIONS_FOR_3x3) {
                assertWinningForkSetups(Constants.CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3
                        .get(corner).get(side), 3, 9, corner, side);
            }
        }
        for (Integer side : Constants.SIDE_POSITIONS_FOR_3x3) {
            assertWinningForkSetups(Constants.CENTER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.get(side),
                    3, 9, Constants.CENTER_POSITION_FOR_3x3, side);
            assertDefences(Constants.SIDE_POSITION_FIRST_DEFENCE_MAP_3x3.get(side),
                    Constants.SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.get(side), ALL_3x3, 3, 9, 9, side);
        }
    }

    @Test
    public void tablesOn5x5ListTheRepliesThatHoldAndTheWinningForkSetupsOfTheInnerSquare() {
        Datastore.getInstance().setNumOfLines(5);
        // Each depth is the longest forced win in its table: the fork setups here win by the
        // seventh, ninth or eleventh move, and every losing reply in the inner square by the ninth.
        for (Integer corner : Constants.INNER_CORNER_POSITIONS_FOR_5x5) {
            for (Integer otherCorner : Constants.INNER_CORNER_POSITIONS_FOR_5x5) {
                if (!otherCorner.equals(corner)) {
                    assertWinningForkSetups(Constants.INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5
                            .get(corner).get(otherCorner), 5, 7, corner, otherCorner);
                }
            }
            for (Integer side : Constants.INNER_SIDE_POSITIONS_FOR_5x5) {
                assertWinningForkSetups(Constants.INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5
                        .get(corner).get(side), 5, 9, corner, side);
            }
        }
        for (Integer side : Constants.INNER_SIDE_POSITIONS_FOR_5x5) {
            assertWinningForkSetups(Constants.CENTER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.get(side),
                    5, 11, Constants.CENTER_POSITION_FOR_5x5, side);
            assertDefences(Constants.INNER_SIDE_POSITION_FIRST_DEFENCE_MAP_5x5.get(side),
                    Constants.INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.get(side),
                    INNER_SQUARE_5x5, 5, 9, 11, side);
        }
    }

    /**
     * Every line has the given length, steps one cell at a time in one direction without
     * wrapping, and appears once; with as many lines as the board holds, no line is missing.
     */
    private static void assertStraightRuns(List<List<Integer>> winStates, int numOfLines, int lineLength, int count) {
        assertEquals(count, new HashSet<>(winStates).size());
        assertEquals(count, winStates.size());
        for (List<Integer> line : winStates) {
            assertEquals(line.toString(), lineLength, line.size());
            int rowStep = line.get(1) / numOfLines - line.get(0) / numOfLines;
            int colStep = line.get(1) % numOfLines - line.get(0) % numOfLines;
            // across, down, down-right or down-left
            assertTrue(line.toString(), Arrays.asList("0 1", "1 0", "1 1", "1 -1").contains(rowStep + " " + colStep));
            for (int i = 1; i < line.size(); i++) {
                assertEquals(line.toString(), rowStep, line.get(i) / numOfLines - line.get(i - 1) / numOfLines);
                assertEquals(line.toString(), colStep, line.get(i) % numOfLines - line.get(i - 1) % numOfLines);
                assertTrue(line.toString(), line.get(i) >= 0 && line.get(i) < numOfLines * numOfLines);
            }
        }
    }

    /**
     * listed must be exactly the moves for cross, after cross opened at opener and circle replied
     * at reply, that win within depth and leave a fork one move away.
     */
    private static void assertWinningForkSetups(List<Integer> listed, int numOfLines, int depth, int opener, int reply) {
        int[] cells = board(numOfLines, opener, reply);
        List<Integer> crossPositions = Utils.getCellPositions(0, cells);
        List<Integer> emptyPositions = Utils.getCellPositions(-1, cells);
        Set<Integer> winningForkSetups = new TreeSet<>();
        for (Integer move : winningMoves(cells, depth)) {
            if (Utils.isThereAForkOneMoveAway(crossPositions, emptyPositions, move)) {
                winningForkSetups.add(move);
            }
        }
        assertEquals("opener " + opener + ", reply " + reply, winningForkSetups, new TreeSet<>(listed));
    }

    /**
     * Within the cells, a reply to opener is a listed defence exactly when cross has no winning
     * move after it, and the bad defence table holds every other reply with its winning fork
     * setups.
     */
    private static void assertDefences(List<Integer> defences, Map<Integer, List<Integer>> badDefences,
                                       List<Integer> cells, int numOfLines, int defenceDepth, int forkDepth,
                                       int opener) {
        List<Integer> losingReplies = new ArrayList<>();
        for (Integer reply : cells) {
            if (!reply.equals(opener) && !winningMoves(board(numOfLines, opener, reply), defenceDepth).isEmpty()) {
                losingReplies.add(reply);
            }
        }
        List<Integer> otherReplies = new ArrayList<>(cells);
        otherReplies.remove(Integer.valueOf(opener));
        otherReplies.removeAll(losingReplies);
        assertEquals("opener " + opener, otherReplies, defences);
        assertEquals("opener " + opener, new TreeSet<>(losingReplies), new TreeSet<>(badDefences.keySet()));
        for (Map.Entry<Integer, List<Integer>> badDefence : badDefences.entrySet()) {
            assertWinningForkSetups(badDefence.getValue(), numOfLines, forkDepth, opener, badDefence.getKey());
        }
    }

    private static List<Integer> winningMoves(int[] cells, int depth) {
        List<Integer> moves = new ArrayList<>();
        for (Map.Entry<Integer, MiniMaxAlgorithm.MiniMaxResult> entry :
                MiniMaxAlgorithm.getMiniMaxResultMap(0, cells, depth).entrySet()) {
            if (entry.getValue().outcome == MiniMaxOutcome.WIN) {
                moves.add(entry.getKey());
            }
        }
        return moves;
    }

    private static int[] board(int numOfLines, int cross, int circle) {
        int[] cells = new int[numOfLines * numOfLines];
        Arrays.fill(cells, -1);
        cells[cross] = 0;
        cells[circle] = 1;
        return cells;
    }
}
