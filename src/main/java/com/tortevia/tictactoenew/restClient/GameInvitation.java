/*
 * Holds one invitation between two client apps: which app asked, which app was asked, and how the
 * request stands as a GameInvitationStatus. It has no constructor logic, so a new invitation holds
 * null in every field, including its status, until the setters run.
 */
package com.tortevia.tictactoenew.restClient;

import java.util.UUID;

public class GameInvitation {

    private UUID gameInvitationUuid;
    private UUID requesterClientAppUuid;
    private UUID requestedClientAppUuid;
    /**
     * Null until set. No default such as PENDING is applied here.
     */
    private GameInvitationStatus invitationStatus;

    public UUID getGameInvitationUuid() {
        return gameInvitationUuid;
    }

    public void setGameInvitationUuid(UUID gameInvitationUuid) {
        this.gameInvitationUuid = gameInvitationUuid;
    }

    public UUID getRequesterClientAppUuid() {
        return requesterClientAppUuid;
    }

    public void setRequesterClientAppUuid(UUID requesterClientAppUuid) {
        this.requesterClientAppUuid = requesterClientAppUuid;
    }

    public UUID getRequestedClientAppUuid() {
        return requestedClientAppUuid;
    }

    public void setRequestedClientAppUuid(UUID requestedClientAppUuid) {
        this.requestedClientAppUuid = requestedClientAppUuid;
    }

    public GameInvitationStatus getInvitationStatus() {
        return invitationStatus;
    }

    public void setInvitationStatus(GameInvitationStatus invitationStatus) {
        this.invitationStatus = invitationStatus;
    }
}
