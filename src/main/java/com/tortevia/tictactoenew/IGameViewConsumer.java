/*
 * Lets the board view read the board size and cell states, and report taps.
 */
package com.tortevia.tictactoenew;

public interface IGameViewConsumer {
    int getNumOfLines();
    int[] getCellStates();
    void updateCellState(int cellPosition);
    void vibrateIfPossible();
}
