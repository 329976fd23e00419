/*
 * The three game modes: single player, two players and puzzle.
 */
package com.tortevia.tictactoenew;

public enum PlayMode {
    SINGLE_PLAYER, TWO_PLAYERS, PUZZLE
}
