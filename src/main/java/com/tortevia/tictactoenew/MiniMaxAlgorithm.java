package com.tortevia.tictactoenew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Depth-limited minimax with alpha-beta pruning. For every free cell it tells the player to move
 * what taking that cell leads to with best play by both sides, and in how many moves, counting
 * the move itself as the first. The winner takes the quickest win and the loser holds out the
 * longest. A game ends on a completed line or a full board and, on 5x5 as in GameActivity, as a
 * draw once neither side can complete any line.
 */
public class MiniMaxAlgorithm {

    /**
     * moveDepth is 0 for UNKNOWN.
     */
    public static class MiniMaxResult {
        public final MiniMaxOutcome outcome;
        public final int moveDepth;

        MiniMaxResult(MiniMaxOutcome outcome, int moveDepth) {
            this.outcome = outcome;
            this.moveDepth = moveDepth;
        }
    }

    // A win at move p scores WIN - p for the winner, so a quicker win scores higher. Draws score
    // within MAX_MOVES of 0, and a position left open at the depth limit scores +-HORIZON.
    private static final int WIN = 1000;
    private static final int MAX_MOVES = 100;
    private static final int HORIZON = 2000;
    private static final int INFINITY = 3000;

    private final int[] lineMasks;
    private final int allCells;
    private final boolean drawWhenNoLineLeft;
    private final int[] cellOrder;
    private final int maxLinesThroughCell;

    private MiniMaxAlgorithm(int numOfCells) {
        int numOfLines = (int) Math.round(Math.sqrt(numOfCells));
        List<List<Integer>> winStates = Constants.getWinStates(numOfLines);
        lineMasks = new int[winStates.size()];
        int[] linesThroughCell = new int[numOfCells];
        for (int i = 0; i < lineMasks.length; i++) {
            for (Integer cell : winStates.get(i)) {
                lineMasks[i] |= 1 << cell;
                linesThroughCell[cell]++;
            }
        }
        allCells = (1 << numOfCells) - 1;
        drawWhenNoLineLeft = numOfLines != 3;
        int max = 0;
        for (int count : linesThroughCell) {
            max = Math.max(max, count);
        }
        maxLinesThroughCell = max;

        // Of equally promising cells, the one on more lines is tried first.
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < numOfCells; i++) {
            cells.add(i);
        }
        Collections.sort(cells, (c1, c2) -> linesThroughCell[c2] - linesThroughCell[c1]);
        cellOrder = new int[numOfCells];
        for (int i = 0; i < numOfCells; i++) {
            cellOrder[i] = cells.get(i);
        }
    }

    /**
     * cellStates holds -1 for an empty cell, 0 for a cross and 1 for a circle; gameTurnToPlay is
     * the symbol to move. Keys are the free cells in ascending order.
     */
    public static Map<Integer, MiniMaxResult> getMiniMaxResultMap(int gameTurnToPlay, int[] cellStates, int moveDepth) {
        MiniMaxAlgorithm algorithm = new MiniMaxAlgorithm(cellStates.length);
        int mine = 0;
        int theirs = 0;
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] == gameTurnToPlay) {
                mine |= 1 << i;
            } else if (cellStates[i] != -1) {
                theirs |= 1 << i;
            }
        }

        Map<Integer, MiniMaxResult> resultMap = new LinkedHashMap<>();
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] == -1) {
                resultMap.put(i, algorithm.evaluateMove(mine, theirs, i, moveDepth));
            }
        }
        return resultMap;
    }

    private MiniMaxResult evaluateMove(int mine, int theirs, int cell, int moveDepth) {
        int newMine = mine | (1 << cell);
        if (isWon(newMine)) {
            return new MiniMaxResult(MiniMaxOutcome.WIN, 1);
        }
        if (isDrawn(newMine, theirs)) {
            return new MiniMaxResult(MiniMaxOutcome.DRAW, 1);
        }
        if (moveDepth <= 1) {
            return new MiniMaxResult(MiniMaxOutcome.UNKNOWN, 0);
        }

        // Two searches bound the true value: one counts every position left open at the depth
        // limit as lost for the mover, the other as won. A win the first still finds, or a loss
        // the second still finds, is forced within the depth, as is a draw both agree on.
        int lowerBound = -search(theirs, newMine, false, moveDepth - 1, 1, -INFINITY, INFINITY, HORIZON);
        if (lowerBound > WIN - MAX_MOVES) {
            return new MiniMaxResult(MiniMaxOutcome.WIN, WIN - lowerBound);
        }
        int upperBound = -search(theirs, newMine, false, moveDepth - 1, 1, -INFINITY, INFINITY, -HORIZON);
        if (upperBound < -(WIN - MAX_MOVES)) {
            return new MiniMaxResult(MiniMaxOutcome.LOSE, WIN + upperBound);
        }
        if (Math.abs(lowerBound) <= MAX_MOVES && Math.abs(upperBound) <= MAX_MOVES) {
            return new MiniMaxResult(MiniMaxOutcome.DRAW, -lowerBound);
        }
        return new MiniMaxResult(MiniMaxOutcome.UNKNOWN, 0);
    }

    /**
     * Negamax for the side to move, whose cells are toMove, after movesMade moves since the root
     * position; the last move neither won nor ended the game. isRootPlayer tells whether this side
     * is the one whose moves are being evaluated: a draw after p moves scores -p for that player
     * and p for the other, so every result maps back to one move count.
     */
    private int search(int toMove, int other, boolean isRootPlayer, int movesLeft, int movesMade,
                       int alpha, int beta, int horizonScore) {
        if (movesLeft == 0) {
            return horizonScore;
        }

        int free = allCells & ~(toMove | other);
        if (getWinningCells(toMove, free) != 0) {
            return WIN - (movesMade + 1);
        }

        // Once the side that the depth limit counts against can neither complete a line nor see
        // the game drawn in the moves left, nothing better than the limit remains for it.
        if (isLimitTheBestLeft(toMove, other, movesLeft, horizonScore)) {
            return horizonScore;
        }

        int candidates = free;
        int threats = getWinningCells(other, free);
        // A move that leaves an open line for the other side loses on the next move, so with room
        // for that reply only the block is tried; two threats cannot both be blocked.
        if (threats != 0 && movesLeft >= 2) {
            if (Integer.bitCount(threats) > 1) {
                return -(WIN - (movesMade + 2));
            }
            candidates = threats;
        }

        // The most promising cell is picked each round, as a cut-off often comes after a few.
        int[] weights = weighCells(toMove, other, candidates, movesLeft > 2);
        int best = -INFINITY;
        for (int remaining = candidates; remaining != 0; ) {
            int cell = -1;
            for (int c : cellOrder) {
                if ((remaining & (1 << c)) != 0 && (cell < 0 || weights[c] > weights[cell])) {
                    cell = c;
                }
            }
            remaining &= ~(1 << cell);

            int newToMove = toMove | (1 << cell);
            int score;
            if (isDrawn(newToMove, other)) {
                score = isRootPlayer ? -(movesMade + 1) : (movesMade + 1);
            } else {
                score = -search(other, newToMove, !isRootPlayer, movesLeft - 1, movesMade + 1,
                        -beta, -alpha, -horizonScore);
            }

            if (score > best) {
                best = score;
            }
            if (best > alpha) {
                alpha = best;
            }
            if (alpha >= beta) {
                break;
            }
        }
        return best;
    }

    /**
     * The depth limit counts against the side to move when horizonScore is negative, else against
     * the other side. That side cannot win when at most one line it could finish in its moves left
     * is open to it: search only gets here without a win on the spot, so the other side has a move
     * to block that line before it is finished. A draw is ruled out when the board cannot fill in
     * the moves left and, on 5x5, some side cannot close every line still open to the other, each
     * move closing at most maxLinesThroughCell lines.
     */
    private boolean isLimitTheBestLeft(int toMove, int other, int movesLeft, int horizonScore) {
        boolean limitAgainstToMove = horizonScore < 0;
        int side = limitAgainstToMove ? toMove : other;
        int opponent = limitAgainstToMove ? other : toMove;
        int sideMoves = limitAgainstToMove ? (movesLeft + 1) / 2 : movesLeft / 2;
        int opponentMoves = movesLeft - sideMoves;
        if (Integer.bitCount(allCells & ~(toMove | other)) <= movesLeft) {
            return false;
        }

        int linesOpenToSide = 0;
        int linesOpenToOpponent = 0;
        int linesWithinReach = 0;
        for (int line : lineMasks) {
            if ((line & opponent) == 0) {
                if (Integer.bitCount(line & ~side) <= sideMoves && ++linesWithinReach > 1) {
                    return false;
                }
                linesOpenToSide++;
            }
            if ((line & side) == 0) {
                linesOpenToOpponent++;
            }
        }
        return !drawWhenNoLineLeft
                || linesOpenToSide > opponentMoves * maxLinesThroughCell
                || linesOpenToOpponent > sideMoves * maxLinesThroughCell;
    }

    /**
     * How promising each candidate cell is: every line through it that is still open to a side
     * adds a weight that grows eightfold with each cell that side holds in it, so finishing or
     * blocking the fullest lines comes first. With two moves or fewer left and no win on the spot
     * every move scores alike, so weigh is false and all weights stay 0.
     */
    private int[] weighCells(int toMove, int other, int candidates, boolean weigh) {
        int[] weights = new int[cellOrder.length];
        if (!weigh) {
            return weights;
        }
        for (int line : lineMasks) {
            int weight = 0;
            if ((line & other) == 0) {
                weight += 1 << (3 * Integer.bitCount(line & toMove));
            }
            if ((line & toMove) == 0) {
                weight += 1 << (3 * Integer.bitCount(line & other));
            }
            for (int cells = line & candidates; cells != 0; cells &= cells - 1) {
                weights[Integer.numberOfTrailingZeros(cells)] += weight;
            }
        }
        return weights;
    }

    /**
     * Free cells that would complete a line for the side holding cells.
     */
    private int getWinningCells(int cells, int free) {
        int winningCells = 0;
        for (int line : lineMasks) {
            int missing = line & ~cells;
            if (Integer.bitCount(missing) == 1 && (missing & free) != 0) {
                winningCells |= missing;
            }
        }
        return winningCells;
    }

    private boolean isWon(int cells) {
        for (int line : lineMasks) {
            if ((line & cells) == line) {
                return true;
            }
        }
        return false;
    }

    private boolean isDrawn(int cells1, int cells2) {
        if ((cells1 | cells2) == allCells) {
            return true;
        }
        if (!drawWhenNoLineLeft) {
            return false;
        }
        for (int line : lineMasks) {
            if ((line & cells1) == 0 || (line & cells2) == 0) {
                return false;
            }
        }
        return true;
    }
}
