/*
 * Lists the four states a game invitation can take.
 */
package com.tortevia.tictactoenew.restClient;

public enum GameInvitationStatus {
    PENDING, ACCEPTED, DECLINED, TIMED_OUT
}
