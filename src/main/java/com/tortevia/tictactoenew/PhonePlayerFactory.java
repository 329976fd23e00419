/*
 * Returns an ExpertPlayer when isExpert is true, or otherwise an AmateurPlayer.
 */
package com.tortevia.tictactoenew;

public class PhonePlayerFactory {
    public static PhonePlayer getPlayer(boolean isExpert) {
        return isExpert ? new ExpertPlayer() : new AmateurPlayer();
    }
}
