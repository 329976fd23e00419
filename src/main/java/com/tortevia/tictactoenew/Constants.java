package com.tortevia.tictactoenew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Board geometry, opening tables and name lists. Cells are numbered row-major from 0: 0 to 8 on
 * 3x3 and 0 to 24 on 5x5. A 3x3 game is won with three in a row, a 5x5 game with four in a row,
 * across, down or on either diagonal.
 */
public class Constants {

    /**
     * Each line lists its cells in ascending order, so the first and last cells are its ends.
     */
    private static final List<List<Integer>> WIN_STATES_3x3 = buildWinStates(3, 3);
    private static final List<List<Integer>> WIN_STATES_5x5 = buildWinStates(5, 4);

    public static final Integer CENTER_POSITION_FOR_3x3 = 4;
    public static final List<Integer> CORNER_POSITIONS_FOR_3x3 = Arrays.asList(0, 2, 6, 8);
    public static final List<Integer> SIDE_POSITIONS_FOR_3x3 = Arrays.asList(1, 3, 5, 7);

    /**
     * The inner 3x3 square of the 5x5 board (6 to 8, 11 to 13, 16 to 18) plays like a 3x3 board,
     * and the 16 cells around it are the outer positions.
     */
    public static final Integer CENTER_POSITION_FOR_5x5 = 12;
    public static final List<Integer> INNER_CORNER_POSITIONS_FOR_5x5 = Arrays.asList(6, 8, 16, 18);
    public static final List<Integer> INNER_SIDE_POSITIONS_FOR_5x5 = Arrays.asList(7, 11, 13, 17);
    public static final List<Integer> OUTER_POSITIONS_FOR_5x5 =
            Arrays.asList(0, 1, 2, 3, 4, 5, 9, 10, 14, 15, 19, 20, 21, 22, 23, 24);

    /*
     * The opening tables below were worked out by solving each position to the end of the game.
     * A defence map gives, for the opener's first cell, every reply that does not lose. A fork
     * setup map gives, for the opener's first cell and then the opponent's reply, every second
     * move that wins by force and leaves the mover a fork one move away
     * (Utils.isThereAForkOneMoveAway); on 3x3 these are all the winning moves. Bad defence keys
     * are the replies that lose. On 5x5 the tables cover the inner square, where they match the
     * 3x3 ones cell for cell. In each row of numbers the first is the key and the rest are the
     * moves; the nested maps are keyed by the opener's cell and then by the reply.
     */

    public static final Map<Integer, List<Integer>> SIDE_POSITION_FIRST_DEFENCE_MAP_3x3 =
            movesByCell(new int[][] {{1, 0, 2, 4, 7}, {3, 0, 4, 5, 6}, {5, 2, 3, 4, 8}, {7, 1, 4, 6, 8}});

    public static final Map<Integer, List<Integer>> INNER_SIDE_POSITION_FIRST_DEFENCE_MAP_5x5 =
            movesByCell(new int[][] {{7, 6, 8, 12, 17}, {11, 6, 12, 13, 16}, {13, 8, 11, 12, 18}, {17, 7, 12, 16, 18}});

    public static final Map<Integer, Map<Integer, List<Integer>>> CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3 =
            new LinkedHashMap<>();
    public static final Map<Integer, Map<Integer, List<Integer>>> CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3 =
            new LinkedHashMap<>();
    public static final Map<Integer, List<Integer>> CENTER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3 =
            movesByCell(new int[][] {{1, 0, 2, 3, 5, 6, 8}, {3, 0, 1, 2, 6, 7, 8}, {5, 0, 1, 2, 6, 7, 8}, {7, 0, 2, 3, 5, 6, 8}});
    public static final Map<Integer, Map<Integer, List<Integer>>> SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3 =
            new LinkedHashMap<>();

    public static final Map<Integer, Map<Integer, List<Integer>>> INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5 =
            new LinkedHashMap<>();
    public static final Map<Integer, Map<Integer, List<Integer>>> INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5 =
            new LinkedHashMap<>();
    public static final Map<Integer, List<Integer>> CENTER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5 =
            movesByCell(new int[][] {{7, 6, 8, 11, 13, 16, 18}, {11, 6, 7, 8, 16, 17, 18}, {13, 6, 7, 8, 16, 17, 18}, {17, 6, 8, 11, 13, 16, 18}});
    public static final Map<Integer, Map<Integer, List<Integer>>> INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5 =
            new LinkedHashMap<>();

    static {
        CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3.put(0, movesByCell(new int[][] {{2, 3, 6, 8}, {6, 1, 2, 8}, {8, 2, 6}}));
        CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3.put(2, movesByCell(new int[][] {{0, 5, 6, 8}, {6, 0, 8}, {8, 0, 1, 6}}));
        CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3.put(6, movesByCell(new int[][] {{0, 2, 7, 8}, {2, 0, 8}, {8, 0, 2, 3}}));
        CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3.put(8, movesByCell(new int[][] {{0, 2, 6}, {2, 0, 6, 7}, {6, 0, 2, 5}}));

        CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.put(0, movesByCell(new int[][] {{1, 3, 4, 6}, {3, 1, 2, 4}, {5, 2, 4, 6}, {7, 2, 4, 6}}));
        CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.put(2, movesByCell(new int[][] {{1, 4, 5, 8}, {3, 0, 4, 8}, {5, 0, 1, 4}, {7, 0, 4, 8}}));
        CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.put(6, movesByCell(new int[][] {{1, 0, 4, 8}, {3, 4, 7, 8}, {5, 0, 4, 8}, {7, 0, 3, 4}}));
        CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.put(8, movesByCell(new int[][] {{1, 2, 4, 6}, {3, 2, 4, 6}, {5, 4, 6, 7}, {7, 2, 4, 5}}));

        SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.put(1, movesByCell(new int[][] {{3, 0, 4}, {5, 2, 4}, {6, 0}, {8, 2}}));
        SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.put(3, movesByCell(new int[][] {{1, 0, 4}, {2, 0}, {7, 4, 6}, {8, 6}}));
        SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.put(5, movesByCell(new int[][] {{0, 2}, {1, 2, 4}, {6, 8}, {7, 4, 8}}));
        SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.put(7, movesByCell(new int[][] {{0, 6}, {2, 8}, {3, 4, 6}, {5, 4, 8}}));

        INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5.put(6, movesByCell(new int[][] {{8, 11, 16, 18}, {16, 7, 8, 18}, {18, 8, 16}}));
        INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5.put(8, movesByCell(new int[][] {{6, 13, 16, 18}, {16, 6, 18}, {18, 6, 7, 16}}));
        INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5.put(16, movesByCell(new int[][] {{6, 8, 17, 18}, {8, 6, 18}, {18, 6, 8, 11}}));
        INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5.put(18, movesByCell(new int[][] {{6, 8, 16}, {8, 6, 16, 17}, {16, 6, 8, 13}}));

        INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.put(6, movesByCell(new int[][] {{7, 11, 12, 16}, {11, 7, 8, 12}, {13, 8, 12, 16}, {17, 8, 12, 16}}));
        INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.put(8, movesByCell(new int[][] {{7, 12, 13, 18}, {11, 6, 12, 18}, {13, 6, 7, 12}, {17, 6, 12, 18}}));
        INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.put(16, movesByCell(new int[][] {{7, 6, 12, 18}, {11, 12, 17, 18}, {13, 6, 12, 18}, {17, 6, 11, 12}}));
        INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.put(18, movesByCell(new int[][] {{7, 8, 12, 16}, {11, 8, 12, 16}, {13, 12, 16, 17}, {17, 8, 12, 13}}));

        INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.put(7, movesByCell(new int[][] {{11, 6, 12}, {13, 8, 12}, {16, 6}, {18, 8}}));
        INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.put(11, movesByCell(new int[][] {{7, 6, 12}, {8, 6}, {17, 12, 16}, {18, 16}}));
        INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.put(13, movesByCell(new int[][] {{6, 8}, {7, 8, 12}, {16, 18}, {17, 12, 18}}));
        INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.put(17, movesByCell(new int[][] {{6, 16}, {8, 18}, {11, 12, 16}, {13, 12, 18}}));
    }

    /**
     * Suggested names: each player 1 name maps to the player 2 name it is paired with.
     */
    public static final Map<String, String> PLAYER_NAMES_MAP = new LinkedHashMap<>();

    static {
        PLAYER_NAMES_MAP.put("Romeo", "Juliet");
        PLAYER_NAMES_MAP.put("Sherlock", "Watson");
        PLAYER_NAMES_MAP.put("Jack", "Jill");
        PLAYER_NAMES_MAP.put("Hansel", "Gretel");
        PLAYER_NAMES_MAP.put("Tom", "Jerry");
        PLAYER_NAMES_MAP.put("Batman", "Robin");
        PLAYER_NAMES_MAP.put("Laurel", "Hardy");
        PLAYER_NAMES_MAP.put("Bonnie", "Clyde");
        PLAYER_NAMES_MAP.put("Asterix", "Obelix");
        PLAYER_NAMES_MAP.put("Tintin", "Snowy");
    }

    /**
     * Bases for a new player's nick name, which gets up to six digits appended; seven letters at
     * most keep the whole within the 13 characters shown.
     */
    public static final List<String> nickNames = Arrays.asList(
            "Ace", "Blaze", "Comet", "Dash", "Echo", "Falcon", "Ghost", "Hawk", "Jazz", "Ninja",
            "Orbit", "Pixel", "Quasar", "Rocket", "Shadow", "Tiger", "Viper", "Wizard", "Zephyr");

    /**
     * "Any" picks a theme at random; the others are the theme names in GameBackgroundHandler.
     */
    public static final List<String> GAME_BACKGROUNDS =
            Arrays.asList("Any", "Cyan Gradient", "Magical Paint", "Solar Symphony");

    public static List<List<Integer>> getWinStates(GameType gameType) {
        return gameType == GameType.THREE_CROSS_THREE ? WIN_STATES_3x3 : WIN_STATES_5x5;
    }

    /**
     * Any value other than 3 gives the 5x5 lines, as Datastore.getCurrentGameType does.
     */
    public static List<List<Integer>> getWinStates(int numOfLines) {
        return numOfLines == 3 ? WIN_STATES_3x3 : WIN_STATES_5x5;
    }

    private static List<List<Integer>> buildWinStates(int numOfLines, int lineLength) {
        // Row, column, down-right and down-left steps from every starting cell.
        int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        List<List<Integer>> winStates = new ArrayList<>();
        for (int[] direction : directions) {
            for (int row = 0; row < numOfLines; row++) {
                for (int col = 0; col < numOfLines; col++) {
                    int endRow = row + direction[0] * (lineLength - 1);
                    int endCol = col + direction[1] * (lineLength - 1);
                    if (endRow >= numOfLines || endCol < 0 || endCol >= numOfLines) {
                        continue;
                    }
                    List<Integer> winState = new ArrayList<>();
                    for (int i = 0; i < lineLength; i++) {
                        winState.add((row + direction[0] * i) * numOfLines + col + direction[1] * i);
                    }
                    winStates.add(Collections.unmodifiableList(winState));
                }
            }
        }
        return Collections.unmodifiableList(winStates);
    }

    private static Map<Integer, List<Integer>> movesByCell(int[][] cellAndMoves) {
        Map<Integer, List<Integer>> map = new LinkedHashMap<>();
        for (int[] row : cellAndMoves) {
            List<Integer> moves = new ArrayList<>();
            for (int i = 1; i < row.length; i++) {
                moves.add(row[i]);
            }
            map.put(row[0], Collections.unmodifiableList(moves));
        }
        return map;
    }
}
