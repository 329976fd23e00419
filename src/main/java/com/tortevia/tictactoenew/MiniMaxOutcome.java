package com.tortevia.tictactoenew;

/**
 * What a move leads to for the player who makes it, with best play by both sides. UNKNOWN means
 * the search depth ran out before the game was decided.
 */
public enum MiniMaxOutcome {
    WIN, DRAW, LOSE, UNKNOWN
}
