/*
 * Picks a fun-fact message to show after a tic-tac-toe move and turns it into display text.
 * getFunFact uses Utils to find each player's marks and the empty cells, then chooses its
 * candidates. On the first move these are the opening facts, and with one empty cell left it is a
 * named draw pattern. Otherwise it falls back to the general list for the game type read from
 * Datastore. A static set of recent picks filters the candidates until it reaches
 * FUN_FACT_REUSE_DISTANCE, and is then cleared. The chosen entry's resource id is looked up, and
 * its emoji is passed through EmojiConstants.
 */
package com.tortevia.tictactoenew;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunFactProvider {

    /**
     * Once recentlyUsedFunFacts holds this many distinct entries, getFunFact clears it instead of
     * filtering with it, so a fact can come back after 8 different picks.
     */
    public static final int FUN_FACT_REUSE_DISTANCE = 8;

    // each fun fact is "<string resource id>: <emoji> "
    public static final String NUMBER_OF_GAMES_IN_3x3 = R.string.NUMBER_OF_GAMES_IN_3x3 + ": 🤷 ";
    public static final String NUMBER_OF_WINNING_SEQUENCES_IN_5x5 = R.string.NUMBER_OF_WINNING_SEQUENCES_IN_5x5 + ": 🤷 ";
    public static final String ALL_GAMES_CAN_BE_DRAWN_WITH_PERFECT_PLAY = R.string.ALL_GAMES_CAN_BE_DRAWN_WITH_PERFECT_PLAY + ": 🤷 ";
    public static final String SECOND_MOST_COMMON_OUTCOME_3x3 = R.string.SECOND_MOST_COMMON_OUTCOME_3x3 + ": 🤷 ";
    public static final String TICTACTOE_PLAYED_ROMAN_TIMES = R.string.TICTACTOE_PLAYED_ROMAN_TIMES + ": \ud83c\udfdb\ufe0f ";
    public static final String TICTACTOE_FIRST_VIDEO_GAME_OXO = R.string.TICTACTOE_FIRST_VIDEO_GAME_OXO + ": 🎮 ";
    public static final String CORNER_POSITION_OPENING_MOVE_3x3 = R.string.CORNER_POSITION_OPENING_MOVE_3x3 + ": 💪 ";
    public static final String INNER_CORNER_POSITION_OPENING_MOVE_5x5 = R.string.INNER_CORNER_POSITION_OPENING_MOVE_5x5 + ": 💪 ";
    public static final String SIDE_POSITION_OPENING_MOVE_3x3 = R.string.SIDE_POSITION_OPENING_MOVE_3x3 + ": 💪 ";
    public static final String INNER_SIDE_POSITION_OPENING_MOVE_5x5 = R.string.INNER_SIDE_POSITION_OPENING_MOVE_5x5 + ": 💪 ";
    public static final String CORNER_OPENING_TIP_3x3 = R.string.CORNER_OPENING_TIP_3x3 + ": 👈 ";
    public static final String CENTER_OPENING_TIP_3x3 = R.string.CENTER_OPENING_TIP_3x3 + ": 👈 ";
    public static final String CORNER_OPENING_TIP_5x5 = R.string.CORNER_OPENING_TIP_5x5 + ": 👈 ";
    public static final String CENTER_OPENING_TIP_5x5 = R.string.CENTER_OPENING_TIP_5x5 + ": 💪 ";
    public static final String WHAT_IS_A_FORK = R.string.WHAT_IS_A_FORK + ": 💪 ";
    public static final String WHAT_IS_A_BLOCK = R.string.WHAT_IS_A_BLOCK + ": 👈 ";
    public static final String WHAT_IS_A_COUNTER_FORK = R.string.WHAT_IS_A_COUNTER_FORK + ": 👈 ";
    public static final String WIN_THE_INNER_SQUARE_5x5 = R.string.WIN_THE_INNER_SQUARE_5x5 + ": 💪 ";

    /**
     * These two facts are in no list and are chosen only when the final board matches one of the
     * pattern sets below.
     */
    public static final String BOW_AND_ARROW_DRAW_POSITION_3x3 = R.string.BOW_AND_ARROW_DRAW_POSITION_3x3 + ": 😊 ";
    public static final String Y_AND_U_DRAW_POSITION_3x3 = R.string.Y_AND_U_DRAW_POSITION_3x3 + ": 😊 ";

    // general 3x3 fun facts, used when no situational fun fact applies
    public static final List<String> GENERAL_3x3_FUN_FACTS = Arrays.asList(
            NUMBER_OF_GAMES_IN_3x3
            , ALL_GAMES_CAN_BE_DRAWN_WITH_PERFECT_PLAY
            , TICTACTOE_PLAYED_ROMAN_TIMES
            , TICTACTOE_FIRST_VIDEO_GAME_OXO
            , WHAT_IS_A_FORK
            , WHAT_IS_A_BLOCK
            , WHAT_IS_A_COUNTER_FORK
            , SECOND_MOST_COMMON_OUTCOME_3x3
    );

    // general 5x5 fun facts, used when no situational fun fact applies
    public static final List<String> GENERAL_5x5_FUN_FACTS = Arrays.asList(
            NUMBER_OF_WINNING_SEQUENCES_IN_5x5
            , ALL_GAMES_CAN_BE_DRAWN_WITH_PERFECT_PLAY
            , WIN_THE_INNER_SQUARE_5x5
            , TICTACTOE_PLAYED_ROMAN_TIMES
            , TICTACTOE_FIRST_VIDEO_GAME_OXO
            , WHAT_IS_A_FORK
            , WHAT_IS_A_BLOCK
            , WHAT_IS_A_COUNTER_FORK
    );

    /**
     * Candidates for the first move of a 3x3 game; all four are kept, since the removal in
     * getFunFact applies only to 5x5.
     */
    public static final List<String> OPENING_3x3_FUN_FACTS = Arrays.asList(
            CORNER_POSITION_OPENING_MOVE_3x3
            , SIDE_POSITION_OPENING_MOVE_3x3
            , CORNER_OPENING_TIP_3x3
            , CENTER_OPENING_TIP_3x3
    );

    /**
     * Candidates for the first move of a 5x5 game; getFunFact drops at most one of the two
     * inner-position facts, depending on the cell just opened.
     */
    public static final List<String> OPENING_5x5_FUN_FACTS = Arrays.asList(
            INNER_CORNER_POSITION_OPENING_MOVE_5x5
            , INNER_SIDE_POSITION_OPENING_MOVE_5x5
            , CORNER_OPENING_TIP_5x5
            , CENTER_OPENING_TIP_5x5
    );

    /**
     * Compared against getCellStatesAsString of the board with the current move written in; a
     * match selects BOW_AND_ARROW_DRAW_POSITION_3x3 and is checked before Y_AND_U_DRAW_PATTERNS.
     */
    public static final Set<String> BOW_AND_ARROW_DRAW_PATTERNS = new HashSet<>(Arrays.asList(
            "100011010",
            "001110010",
            "010011100",
            "010110001",
            "011100101",
            "110001101",
            "101100011",
            "101001110"
    ));

    /**
     * Checked only when the board string is not in BOW_AND_ARROW_DRAW_PATTERNS; a match selects
     * Y_AND_U_DRAW_POSITION_3x3.
     */
    public static final Set<String> Y_AND_U_DRAW_PATTERNS = new HashSet<>(Arrays.asList(
            "010010101",
            "100011100",
            "101010010",
            "001110001",
            "101101010",
            "011100011",
            "010101101",
            "110001110"
    ));

    /**
     * Public, static and shared by every caller for the life of the process; it holds raw entries
     * rather than resolved text.
     */
    public static Set<String> recentlyUsedFunFacts = new HashSet<>();

    /**
     * Returns the raw entry when resources is null, and otherwise the resolved string with its
     * emoji appended.
     */
    public static String getFunFact(int[] cellStates, int currentMoveCellNumber, int playerMarker, int opponentMarker, Resources resources) {
        List<Integer> playerMoves = Utils.getCellPositions(playerMarker, cellStates);
        List<Integer> opponentMoves = Utils.getCellPositions(opponentMarker, cellStates);
        // -1 marks an empty cell, so this lists the positions still open.
        List<Integer> availableMovePositions = Utils.getCellPositions(-1, cellStates);
        final GameType gameType = Datastore.getInstance().getCurrentGameType();

        List<String> funFacts = new ArrayList<>();

        // True only when neither mark appears in cellStates, i.e. the current move is the first of
        // the game.
        if (playerMoves.isEmpty() && opponentMoves.isEmpty()) {
            funFacts.addAll(gameType == GameType.THREE_CROSS_THREE
                    ? OPENING_3x3_FUN_FACTS
                    : OPENING_5x5_FUN_FACTS);
            if (gameType == GameType.FIVE_CROSS_FIVE) { // drop the opening fact about the inner position just played
                if (Constants.INNER_CORNER_POSITIONS_FOR_5x5.contains(currentMoveCellNumber)) {
                    funFacts.remove(INNER_CORNER_POSITION_OPENING_MOVE_5x5);
                } else if (Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(currentMoveCellNumber)) {
                    funFacts.remove(INNER_SIDE_POSITION_OPENING_MOVE_5x5);
                }
            }
        } else if (availableMovePositions.size() == 1) {
            // display which of the draw patterns this is
            int[] newCellStates = Arrays.copyOf(cellStates, cellStates.length);
            // Only the copy gets the current move, so the pattern check sees the full board while
            // cellStates is left unchanged.
            newCellStates[currentMoveCellNumber] = playerMarker;
            String newCellStatesAsString = getCellStatesAsString(newCellStates);

            // If neither set matches, funFacts stays empty and the general list is used below.
            if (BOW_AND_ARROW_DRAW_PATTERNS.contains(newCellStatesAsString)) {
                funFacts.add(BOW_AND_ARROW_DRAW_POSITION_3x3);
            } else if (Y_AND_U_DRAW_PATTERNS.contains(newCellStatesAsString)) {
                funFacts.add(Y_AND_U_DRAW_POSITION_3x3);
            }
        }

        // Also reached for every mid-game move and for a last move that matches no pattern.
        if (funFacts.isEmpty()) {
            funFacts.addAll(gameType == GameType.THREE_CROSS_THREE
                    ? GENERAL_3x3_FUN_FACTS
                    : GENERAL_5x5_FUN_FACTS);
        }

        // Example: with 3 recent entries, those 3 are removed from the candidates; with 8, the set
        // is emptied and nothing is filtered on this call.
        if (recentlyUsedFunFacts.size() < FUN_FACT_REUSE_DISTANCE) {
            funFacts.removeAll(recentlyUsedFunFacts);
        } else {
            recentlyUsedFunFacts.clear();
        }

        // Filtering can empty the list, for example when the only draw fact was just used; the
        // refill ignores the recent set.
        if (funFacts.isEmpty()) {
            funFacts.addAll(gameType == GameType.THREE_CROSS_THREE
                    ? GENERAL_3x3_FUN_FACTS
                    : GENERAL_5x5_FUN_FACTS);
        }

        // Math.random is in [0, 1), so the index is below size, e.g. 0.99 × 8 gives 7; the next
        // line only clamps the upper bound.
        int randomFunFactIndex = (int) (Math.random() * funFacts.size());
        String finalFunFact = funFacts.get(randomFunFactIndex > funFacts.size() - 1 ? funFacts.size() - 1 : randomFunFactIndex);

        recentlyUsedFunFacts.add(finalFunFact);

        if (resources == null) {
            return finalFunFact;
        }

        // Entries look like "<id>: <emoji> ", so split[0] is the numeric resource id and split[1]
        // is the emoji with its spaces; Integer.valueOf throws if split[0] is not a number.
        String[] split = finalFunFact.split(":");
        String funFactString = resources.getString(Integer.valueOf(split[0]));

        // The resource text itself can contain this bow emoji, which is swapped for whatever
        // EmojiConstants returns for the running SDK.
        if (funFactString.contains(" 🏹 ")) {
            String emojiSupportedBowAndArrowEmojiString = EmojiConstants.getEmojiBasedOnAndroidSDKSupport(" 🏹 ");
            funFactString = funFactString.replace(" 🏹 ", emojiSupportedBowAndArrowEmojiString);
        }

        // If the entry does not split into exactly two parts, an empty string goes to
        // EmojiConstants in place of the emoji.
        String emojiSupportedEmojiString = EmojiConstants.getEmojiBasedOnAndroidSDKSupport(split.length == 2? split[1] : "");
        return funFactString + emojiSupportedEmojiString;
    }

    /**
     * Appends each int's decimal form with no separator, and the result is matched as-is against
     * the pattern sets.
     */
    private static String getCellStatesAsString(int[] cellStates) {
        StringBuilder builder = new StringBuilder();
        for (int cellState : cellStates) {
            builder.append(cellState);
        }
        return builder.toString();
    }
}
