package com.tortevia.tictactoenew;

/**
 * Class representing the various status a game can be in.
 */
public enum GameStatus {
    // No move has been made
    GAME_NOT_STARTED,

    // More moves can be made
    GAME_IN_PLAY,

    // Player playing as CROSS won
    CROSS_WINNER,

    // Player playing as CIRCLE won
    CIRCLE_WINNER,

    // The game ended in a tie
    GAME_DRAW,

    // Game left hanging without completion
    GAME_ABANDONED,
}
