/*
 * Carries a small subset of a client app's data: its UUID, nickname, puzzle progress and a photo
 * URL. The no-argument constructor leaves every field null. The two-argument one sets only the
 * UUID and nickname, so the puzzle fields and photo URL stay null until their setters are called.
 */
package com.tortevia.tictactoenew.restClient;

import java.util.UUID;

// class for transferring limited information that is fairly public
public class ClientAppLite {

    private UUID clientAppUuid;
    private String nickName;
    private Integer unlockedPuzzleLevel;
    private Boolean allPuzzlesSolved;
    /**
     * A plain String. Nothing here checks that it is a well-formed URL.
     */
    private String photoUrl;

    public ClientAppLite() {
    }

    public ClientAppLite(UUID clientAppUuid, String nickName) {
        this.clientAppUuid = clientAppUuid;
        this.nickName = nickName;
    }

    public UUID getClientAppUuid() {
        return clientAppUuid;
    }

    public void setClientAppUuid(UUID clientAppUuid) {
        this.clientAppUuid = clientAppUuid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Integer getUnlockedPuzzleLevel() {
        return unlockedPuzzleLevel;
    }

    public void setUnlockedPuzzleLevel(Integer unlockedPuzzleLevel) {
        this.unlockedPuzzleLevel = unlockedPuzzleLevel;
    }

    public Boolean getAllPuzzlesSolved() {
        return allPuzzlesSolved;
    }

    public void setAllPuzzlesSolved(Boolean allPuzzlesSolved) {
        this.allPuzzlesSolved = allPuzzlesSolved;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
