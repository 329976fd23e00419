/*
 * Wraps the inherited five-argument getPosition with a fixed lenience value and randomness flag,
 * which the three-argument override passes on every call.
 */
package com.tortevia.tictactoenew;

public class ExpertPlayer extends AmateurPlayer {

    private float FOMLenience;
    private boolean randomness;

    public ExpertPlayer() {
        FOMLenience = 0.9f;
        randomness = true;
        // In testing mode the no-argument constructor uses 1.0 and turns randomness off; the other
        // constructors ignore testing mode.
        if (Datastore.isTesting()) {
            FOMLenience = 1.0f;
            randomness = false;
        }
    }

    public ExpertPlayer(float FOMLenience) {
        this.FOMLenience = FOMLenience;
        this.randomness = true;
    }

    public ExpertPlayer(float FOMLenience, boolean randomness) {
        this.FOMLenience = FOMLenience;
        this.randomness = randomness;
    }

    @Override
    public int getPosition(final int[] board, final int myId, final int oppId) {
        return getPosition(board, myId, oppId, FOMLenience, randomness);
    }
}
