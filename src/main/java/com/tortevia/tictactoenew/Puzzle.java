/*
 * Holds one puzzle's definition: game type, starting cell states, goal status, a description value
 * and hints, all set once in the constructor and read back only through getters. The array and
 * list are stored and returned as passed, so a caller's later changes to them show through.
 */
package com.tortevia.tictactoenew;

import java.util.List;

public class Puzzle {
    private GameType gameType;
    private int[] startingCellStates;
    private GameStatus puzzleGoal;
    private int puzzleGoalDescription;
    private List<Integer> hints;

    public Puzzle(GameType gameType, int[] startingCellStates, GameStatus puzzleGoal, int puzzleGoalDescription, List<Integer> hints) {
        this.gameType = gameType;
        this.startingCellStates = startingCellStates;
        this.puzzleGoal = puzzleGoal;
        this.puzzleGoalDescription = puzzleGoalDescription;
        this.hints = hints;
    }

    public GameType getGameType() {
        return gameType;
    }

    public int[] getStartingCellStates() {
        return startingCellStates;
    }

    public GameStatus getPuzzleGoal() {
        return puzzleGoal;
    }

    public int getPuzzleGoalDescription() {
        return puzzleGoalDescription;
    }

    public List<Integer> getHints() {
        return hints;
    }
}
