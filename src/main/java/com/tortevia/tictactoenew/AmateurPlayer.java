package com.tortevia.tictactoenew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a move by scoring every empty cell, keeping all cells that score close to the best, then
 * applying hand-written opening rules for 3x3 and 5x5 boards.
 */
public class AmateurPlayer implements PhonePlayer {

    @Override
    public int getPosition(int[] field, int phoneSignee, int opponentSignee) {
        // By default a cell is kept if it scores at least 60% of the best, and one kept cell is
        // picked at random. For example, a best score of 50 keeps every cell scoring 30 or more.
        return getPosition(field, phoneSignee, opponentSignee, .60f, true);
    }

    protected int getPosition(int[] field, int phoneSignee, int opponentSignee, float fomLenience,
                              boolean randomize) {
        List<Integer> phonePositions = Utils.getCellPositions(phoneSignee, field);
        List<Integer> opponentPositions = Utils.getCellPositions(opponentSignee, field);
        // -1 marks an empty cell
        List<Integer> emptyPositions = Utils.getCellPositions(-1, field);
        // When the board is full there is no move, so -1 is returned.
        if (emptyPositions.isEmpty()) {
            return -1;
        }
        // This call also sorts emptyPositions in place, highest score first. The filter below
        // relies on that order.
        Map<Integer, Integer> fOMsOfEmptyPositions = sortUnfilledPositionsByFoMDesc
                (phonePositions, opponentPositions, emptyPositions, true);
        List<Integer> bestPositions =
                filterPositionsWithBestFoM(emptyPositions, fOMsOfEmptyPositions, fomLenience);
        // The overrides run after filtering so they can replace or reorder the candidates. Cells
        // they move to index 0 are what the non-random path returns.
        handleCounterIntuitiveCases(phonePositions, opponentPositions, bestPositions);
        if (!randomize) {
            return bestPositions.get(0);
        }
        // When choosing at random, moving a cell to the front does not guarantee it is picked.
        // Only the rules that clear the list and refill it force their choice.
        return bestPositions.get(Utils.getIndexAtRandom(bestPositions.size()));
    }

    /**
     * Returns each empty cell's score and reorders emptyPositions in place, best first. On an
     * empty board with randomize set, scores are random values from 0 to 99, so the opening cell
     * varies from game to game.
     */
    public Map<Integer, Integer> sortUnfilledPositionsByFoMDesc(
            List<Integer> phonePositions, List<Integer> opponentPositions,
            List<Integer> emptyPositions, boolean randomize) {
        Map<Integer, Integer> fOMsOfUnfilledCells = new LinkedHashMap<>();
        if (phonePositions.isEmpty() && opponentPositions.isEmpty() && randomize) {
            for (Integer pos : emptyPositions) {
                fOMsOfUnfilledCells.put(pos,
                        (int) (Math.random() * Math.pow(10, 2)));
            }
        } else {
            //consider completing the youLoseFOM cases(1-possible move to let opponent win)
            Utils.updateUnfilledPositionFoM(phonePositions, emptyPositions, 10, fOMsOfUnfilledCells);
            // Cells are weighted 10 for the phone's own positions and 8 for the opponent's.
            Utils.updateUnfilledPositionFoM(opponentPositions, emptyPositions, 8, fOMsOfUnfilledCells);
            Utils.updateUnfilledPositionsFOMBasedOnOpponentsNextMove(emptyPositions, phonePositions,
                    opponentPositions, fOMsOfUnfilledCells);
        }
        // The comparator c2 - c1 sorts in descending order. Every empty position must have an
        // entry in the map; otherwise get() returns null and unboxing it throws.
        Collections.sort(emptyPositions, (c1, c2) -> fOMsOfUnfilledCells.get(c2) -
                fOMsOfUnfilledCells.get(c1));
        return fOMsOfUnfilledCells;
    }

    /**
     * Any game type other than 3x3 is handled by the 5x5 rules.
     */
    protected void handleCounterIntuitiveCases(List<Integer> phonePositions,
                                               List<Integer> opponentPositions,
                                               List<Integer> bestPositions) {
        if (Datastore.getInstance().getCurrentGameType() == GameType.THREE_CROSS_THREE) {
            handleCounterIntuitiveCasesFor3x3(phonePositions, opponentPositions, bestPositions);
        } else {
            handleCounterIntuitiveCasesFor5x5(phonePositions, opponentPositions, bestPositions);
        }
    }

    /**
     * These rules fire only on the phone's reply when each side holds exactly one cell. A later
     * rule can override an earlier one because the third rule clears the list.
     */
    protected void handleCounterIntuitiveCasesFor3x3(List<Integer> phonePositions,
                                                     List<Integer> opponentPositions,
                                                     List<Integer> bestPositions) {
        //<editor-fold desc="if phone has taken a corner and opponent the center on the first two moves, take the opposite corner">
        if (phonePositions.size() == 1
                && Constants.CORNER_POSITIONS_FOR_3x3.containsAll(phonePositions)
                && opponentPositions.size() == 1
                && opponentPositions.get(0).equals(Constants.CENTER_POSITION_FOR_3x3)) {
            // With cells numbered 0 to 8, 8 - p mirrors a cell through the centre, e.g. corner 2
            // maps to 6.
            Integer oppositeCorner = 8 - phonePositions.get(0);
            // remove(Integer) removes by value. If oppositeCorner were an int, remove(int) would
            // remove by index instead.
            bestPositions.remove(oppositeCorner);
            bestPositions.add(0, oppositeCorner);
        }
        //</editor-fold>"

        //<editor-fold desc="if opponent has taken the center on her first move and phone plays any corner, take corner opposite to phone(incl side)">
        Map<Integer, Integer> opponentCornerToOppositePhoneCornerForCenterStart = new HashMap<>();
        // The key is the phone's single cell and the value is the cell to take when the opponent
        // holds the centre.
        opponentCornerToOppositePhoneCornerForCenterStart.put(5, 6);
        opponentCornerToOppositePhoneCornerForCenterStart.put(7, 2);
        opponentCornerToOppositePhoneCornerForCenterStart.put(6, 5);
        opponentCornerToOppositePhoneCornerForCenterStart.put(2, 7);
        if (phonePositions.size() == 1
                && opponentCornerToOppositePhoneCornerForCenterStart
                .containsKey(phonePositions.get(0))
                && opponentPositions.size() == 1
                && opponentPositions.get(0).equals(Constants.CENTER_POSITION_FOR_3x3)) {
            Integer oppositeCorner = opponentCornerToOppositePhoneCornerForCenterStart
                    .get(phonePositions.get(0));
            bestPositions.remove(oppositeCorner);
            bestPositions.add(0, oppositeCorner);
        }
        //</editor-fold>

        //<editor-fold desc="If opponent plays a no-counter move like corner in response to phone side move, take the prescribed favourable fork">
        if (phonePositions.size() == 1
                && Constants.SIDE_POSITIONS_FOR_3x3.contains(phonePositions.get(0))
                && opponentPositions.size() == 1
                && Constants.SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3
                .get(phonePositions.get(0)).containsKey(opponentPositions.get(0))) {
            // The guard needs a map entry for every side position; a missing entry makes get()
            // return null and containsKey() throw. The prescribed moves fully replace the scored
            // candidates.
            List<Integer> preferredMoves = Constants.SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3
                    .get(phonePositions.get(0))
                    .get(opponentPositions.get(0));
            bestPositions.clear();
            bestPositions.addAll(preferredMoves);
        }
        //</editor-fold>"
    }

    /**
     * These rules apply to the 5x5 board and run in order, so later rules can reorder or replace
     * what earlier rules chose.
     */
    protected void handleCounterIntuitiveCasesFor5x5(List<Integer> phonePositions,
                                                     List<Integer> opponentPositions,
                                                     List<Integer> bestPositions) {
        // isCenterFirstMove does not check the phone's cells by itself; it is only used together
        // with isOpponentFirstMove.
        boolean isOpponentFirstMove = opponentPositions.size() == 1 && phonePositions.isEmpty();
        boolean isCenterFirstMove = opponentPositions.size() == 1
                && Constants.CENTER_POSITION_FOR_5x5.equals(opponentPositions.get(0));

        //<editor-fold desc="avoid all lines for first move of center">
        if (isOpponentFirstMove && isCenterFirstMove) {
            // If every candidate is an inner side cell, this leaves the list empty.
            bestPositions.removeAll(Constants.INNER_SIDE_POSITIONS_FOR_5x5);
        }
        //</editor-fold>

        //<editor-fold desc="avoid all lines for first move of outer side & corner">
        if (isOpponentFirstMove
                && Constants.OUTER_POSITIONS_FOR_5x5.contains(opponentPositions.get(0))) {
            // The cell is removed before being re-added at the front so it is not listed twice.
            // The centre is inserted even if it was not among the candidates.
            bestPositions.remove(Constants.CENTER_POSITION_FOR_5x5);
            bestPositions.add(0, Constants.CENTER_POSITION_FOR_5x5);
        }
        //</editor-fold>

        //<editor-fold desc="avoid all lines for first move of inner side matching corner & avoid all lines for first corner move matching inner side">
        if (phonePositions.size() == 1 && opponentPositions.size() == 1) {
            // This rule applies when the phone's first cell lies outside the inner ring and
            // centre, and the opponent's cell lies inside it.
            List<Integer> innerCornerSiteAndCenter = new ArrayList<>();
            innerCornerSiteAndCenter.addAll(Constants.INNER_CORNER_POSITIONS_FOR_5x5);
            innerCornerSiteAndCenter.addAll(Constants.INNER_SIDE_POSITIONS_FOR_5x5);
            innerCornerSiteAndCenter.add(Constants.CENTER_POSITION_FOR_5x5);
            if (!innerCornerSiteAndCenter.contains(phonePositions.get(0))
                    && innerCornerSiteAndCenter.contains(opponentPositions.get(0))) {
                // The reply depends on the opponent's cell: an inner corner gets the centre, the
                // centre gets any inner corner, and an inner side gets the mapped defence.
                if (Constants.INNER_CORNER_POSITIONS_FOR_5x5.contains(opponentPositions.get(0))) {
                    bestPositions.clear();
                    bestPositions.add(Constants.CENTER_POSITION_FOR_5x5);
                } else if (Constants.CENTER_POSITION_FOR_5x5.equals(opponentPositions.get(0))) {
                    bestPositions.clear();
                    bestPositions.addAll(Constants.INNER_CORNER_POSITIONS_FOR_5x5);
                } else if (Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(opponentPositions.get(0))) {
                    bestPositions.clear();
                    // Every inner side cell needs an entry in this map; a null entry would make
                    // addAll() throw.
                    bestPositions.addAll(Constants.INNER_SIDE_POSITION_FIRST_DEFENCE_MAP_5x5
                            .get(opponentPositions.get(0)));
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="If opponent occupies two adjacent inner side positions after phone opened at center, take the inner corner between them to block a 2-move loss">
        if (phonePositions.size() < opponentPositions.size()
                && phonePositions.size() == 1
                && phonePositions.get(0).equals(Constants.CENTER_POSITION_FOR_5x5)) {
            // Each key is a pair of opponent cells and each value is the cell between them. For
            // example, an opponent on 7 and 11 makes the phone take 6. Insertion order fixes the
            // checking order, and only the first match is applied.
            Map<List<Integer>, Integer> opponentAdjacentCornersToLoseMove = new LinkedHashMap<>();
            opponentAdjacentCornersToLoseMove.put(Arrays.asList(7,11), 6);
            opponentAdjacentCornersToLoseMove.put(Arrays.asList(7,13), 8);
            opponentAdjacentCornersToLoseMove.put(Arrays.asList(11,17), 16);
            opponentAdjacentCornersToLoseMove.put(Arrays.asList(13,17), 18);
            for(List<Integer> loseMoveCorners: opponentAdjacentCornersToLoseMove.keySet()) {
                // With exactly two opponent cells, containsAll() matches that pair in either
                // order.
                if (opponentPositions.size() == 2 && loseMoveCorners.containsAll(opponentPositions)) {
                    Integer loseMovePos = opponentAdjacentCornersToLoseMove.get(loseMoveCorners);
                    bestPositions.remove(loseMovePos);
                    bestPositions.add(0, loseMovePos);
                    break;
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="If opponent plays a no-counter move like corner in response to phone inner side move, take the prescribed favourable fork">
        if (phonePositions.size() == 1
                && Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(phonePositions.get(0))
                && opponentPositions.size() == 1
                && Constants.INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5
                .get(phonePositions.get(0)).containsKey(opponentPositions.get(0))) {
            // Same rule as the 3x3 side opening: the prescribed cells replace all candidates.
            List<Integer> preferredMoves = Constants
                    .INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5
                    .get(phonePositions.get(0))
                    .get(opponentPositions.get(0));
            bestPositions.clear();
            bestPositions.addAll(preferredMoves);
        }
        //</editor-fold>"

        //<editor-fold desc="If Phone plays center in response to side-separated corners, take the prescribed favourable move that does not hemmed-in opponent">
        if (phonePositions.size() == 1
                && Constants.CENTER_POSITION_FOR_5x5.equals(phonePositions.get(0))
                && opponentPositions.size() == 2) {
            // Because opponentPositions has size 2, this matches exactly {6,18} or {8,16}.
            if(Arrays.asList(6,18).containsAll(opponentPositions)
                    || Arrays.asList(8,16).containsAll(opponentPositions)) {
                // Existing copies are not removed, so inner side cells already in the list now
                // appear twice. That doubles their chance when one cell is picked at random.
                bestPositions.addAll(0, Constants.INNER_SIDE_POSITIONS_FOR_5x5);
            }
        }
        //</editor-fold>
    }

    /**
     * Expects unfilledPositions sorted best first and returns the leading run scoring at least
     * best * fomLenience. For example, scores 20, 18, 12, 5 with 0.6 give a threshold of 12 and
     * keep the first three. An empty input gives an empty list. With fomLenience ≤ 1 and a
     * non-negative best score, the first cell is always kept.
     */
    protected List<Integer> filterPositionsWithBestFoM(List<Integer> unfilledPositions,
                                                                     Map<Integer, Integer>
                                                                             fOMsOfUnfilledPositions,
                                                                     float fomLenience) {
        List<Integer> bestPositions = new ArrayList<>();
        if (!unfilledPositions.isEmpty()) {
            int bestPositionFOM = fOMsOfUnfilledPositions.get(unfilledPositions.get(0));
            for (Integer position: unfilledPositions) {
                if (fOMsOfUnfilledPositions.get(position) >= (bestPositionFOM*fomLenience)) {
                    bestPositions.add(position);
                } else {
                    // Stopping at the first miss is only correct because the input is sorted in
                    // descending order.
                    return bestPositions;
                }
            }
        }
        return bestPositions;
    }
}
