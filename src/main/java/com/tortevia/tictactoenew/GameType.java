package com.tortevia.tictactoenew;

/**
 * Class represents the types of game board one can play
 */
public enum GameType {
    /**
     * ANY is stored whenever neither the 3x3 nor the 5x5 button is checked.
     */
    THREE_CROSS_THREE, FIVE_CROSS_FIVE, ANY
}
