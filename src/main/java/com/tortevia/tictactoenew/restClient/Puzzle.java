/*
 * Records one puzzle play by this app: its level, a status string, and how many undos, hints and
 * play-again actions it took. buildPuzzle stamps each record with a fresh random UUID and with
 * this app's UUID from the Datastore. Two calls with identical arguments therefore still give
 * records with different puzzleUuid values.
 */
package com.tortevia.tictactoenew.restClient;

import com.tortevia.tictactoenew.Datastore;

import java.util.UUID;

public class Puzzle {

    private UUID puzzleUuid;
    private UUID clientAppUuid;
    private Integer puzzleLevel;
    /**
     * A free-form String. Values are not checked against any fixed set.
     */
    private String puzzleStatus;
    private Integer hintCount;
    private Integer undoCount;
    private Integer playAgainCount;

    /**
     * Takes primitive ints and autoboxes them, so a record from this factory never has null
     * counts. The argument order (level, status, undo, hint, play-again) differs from the field
     * order, where hint comes before undo. Swapping the two ints compiles without any error.
     */
    public static Puzzle buildPuzzle(int puzzleLevel, String puzzleStatus, int undoCount, int hintCount, int playAgainCount) {
        Puzzle puzzle = new Puzzle();
        // UUID.randomUUID creates a new random version-4 UUID on every call.
        puzzle.setPuzzleUuid(UUID.randomUUID());
        puzzle.setClientAppUuid(Datastore.getInstance().getAppUuid());
        puzzle.setPuzzleLevel(puzzleLevel);
        puzzle.setPuzzleStatus(puzzleStatus);
        puzzle.setUndoCount(undoCount);
        puzzle.setHintCount(hintCount);
        puzzle.setPlayAgainCount(playAgainCount);
        return puzzle;
    }

    public UUID getPuzzleUuid() {
        return puzzleUuid;
    }

    public void setPuzzleUuid(UUID puzzleUuid) {
        this.puzzleUuid = puzzleUuid;
    }

    public UUID getClientAppUuid() {
        return clientAppUuid;
    }

    public void setClientAppUuid(UUID clientAppUuid) {
        this.clientAppUuid = clientAppUuid;
    }

    public Integer getPuzzleLevel() {
        return puzzleLevel;
    }

    public void setPuzzleLevel(Integer puzzleLevel) {
        this.puzzleLevel = puzzleLevel;
    }

    public String getPuzzleStatus() {
        return puzzleStatus;
    }

    public void setPuzzleStatus(String puzzleStatus) {
        this.puzzleStatus = puzzleStatus;
    }

    public Integer getHintCount() {
        return hintCount;
    }

    public void setHintCount(Integer hintCount) {
        this.hintCount = hintCount;
    }

    public Integer getUndoCount() {
        return undoCount;
    }

    public void setUndoCount(Integer undoCount) {
        this.undoCount = undoCount;
    }

    public Integer getPlayAgainCount() {
        return playAgainCount;
    }

    public void setPlayAgainCount(Integer playAgainCount) {
        this.playAgainCount = playAgainCount;
    }
}
