package com.tortevia.tictactoenew.restClient;

import java.util.UUID;

/**
 * Body of the save-user call: the user together with the app installation it signed in on.
 */
public class UserWithClientAppUuid {

    private User user;
    private UUID clientAppUuid;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UUID getClientAppUuid() {
        return clientAppUuid;
    }

    public void setClientAppUuid(UUID clientAppUuid) {
        this.clientAppUuid = clientAppUuid;
    }
}
