/*
 * Picks the phone's move from the board and both players' marks.
 */
package com.tortevia.tictactoenew;

public interface PhonePlayer {
    int getPosition(int[] board, int phoneMark, int opponentMark);
}
