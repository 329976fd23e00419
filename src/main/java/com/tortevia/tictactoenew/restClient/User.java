package com.tortevia.tictactoenew.restClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Profile of a user who subscribed with Google sign-in, as sent to the server. Any field the
 * account does not share stays null.
 */
public class User {

    private String googleId;
    private String email;
    private String displayName;
    private String firstName;
    private String lastName;
    private String photoUrl;

    /**
     * Copies the account's profile into this user and returns it.
     */
    public User updateUserFromGoogleAccount(GoogleSignInAccount account) {
        this.googleId = account.getId();
        this.email = account.getEmail();
        this.displayName = account.getDisplayName();
        this.firstName = account.getGivenName();
        this.lastName = account.getFamilyName();
        this.photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
        return this;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
