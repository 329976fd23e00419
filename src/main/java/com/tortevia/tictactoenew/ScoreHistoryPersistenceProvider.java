/*
 * Stores score history as one text line per game set in the app's private files directory, oldest
 * first. persistToLocalFile reads the whole file through getGameSetDetailsListFromLocalFile,
 * updates or appends the entry in memory, and rewrites the file in full. Lines for which
 * GameSetDetails.fromString returns null are dropped on load, so they are gone after the next
 * save.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreHistoryPersistenceProvider {
    /**
     * Cap on stored entries; a save never leaves more than this many lines.
     */
    public static final int MAX_GAME_SET_DETAILS_SCORE_HISTORY_FILE = 50;

    public static void persistToLocalFile(Context context, GameSetDetails gameSetDetails) {
        File file = new File(context.getFilesDir(), FileConstants.SCORE_HISTORY_FILE_NAME);
        List<GameSetDetails> gameSetDetailsList = getGameSetDetailsListFromLocalFile(context);
        if (gameSetDetailsList.isEmpty()) {
            gameSetDetailsList.add(gameSetDetails);
        } else {
            // Only the last entry is compared by UUID, so saving the same game set again
            // overwrites its line instead of adding a new one.
            if (gameSetDetailsList.get(gameSetDetailsList.size() - 1).getUuid().equals(gameSetDetails.getUuid())) {
                // Same game set as the last stored entry: replace it.
                gameSetDetailsList.set(gameSetDetailsList.size() - 1, gameSetDetails);
            } else {
                // At the cap, the 49 newest entries are kept and the new one is appended, so 50
                // entries stay 50 and the oldest is dropped. Reverse, sublist and reverse keep the
                // newest at the end, and the add goes through the sublist view into the backing
                // list.
                if (gameSetDetailsList.size() >= MAX_GAME_SET_DETAILS_SCORE_HISTORY_FILE) {
                    Collections.reverse(gameSetDetailsList);
                    gameSetDetailsList = gameSetDetailsList.subList(0, MAX_GAME_SET_DETAILS_SCORE_HISTORY_FILE - 1);
                    // Restoring order. Newest GameSetDetails will be at end.
                    Collections.reverse(gameSetDetailsList);
                }
                gameSetDetailsList.add(gameSetDetails);
            }
        }

        // FileWriter truncates the file, so what is written is the complete new history.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (GameSetDetails line : gameSetDetailsList) {
                writer.write(line.toString());
                writer.newLine();
            }
        } catch (IOException e) {
            Log.w("TicTacToe", "Exception occurred during score history persistence to local file system");
        }
    }

    /**
     * Returns an empty, modifiable list when the file is missing; on a read error it returns the
     * lines parsed before the error.
     */
    public static List<GameSetDetails> getGameSetDetailsListFromLocalFile(Context context) {
        List<GameSetDetails> gameSetDetailsList = new ArrayList<>();
        File file = new File(context.getFilesDir(), FileConstants.SCORE_HISTORY_FILE_NAME);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                while (line != null) {
                    GameSetDetails gameSetDetails = GameSetDetails.fromString(line);
                    if (gameSetDetails != null) {
                        gameSetDetailsList.add(gameSetDetails);
                    }

                    line = reader.readLine();
                }
            } catch (IOException e) {
                Log.w("TicTacToe", "Exception occurred during score history read from local file system.");
            }
        }

        return gameSetDetailsList;
    }
}
