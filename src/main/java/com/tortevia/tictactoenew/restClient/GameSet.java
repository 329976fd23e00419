/*
 * Builds a GameSet bean from a GameSetDetails and adds which client app requested the set and
 * which accepted it. Those two roles are decided from the Datastore's online-play flags.
 * Everything else (play mode, game type, player names, phoneSkillLevel, both scores and the
 * completed game count) is copied from the details unchanged. Scores are BigDecimal, so fractional
 * values are held exactly in decimal rather than as binary floating point.
 */
package com.tortevia.tictactoenew.restClient;

import com.tortevia.tictactoenew.Datastore;
import com.tortevia.tictactoenew.GameSetDetails;
import com.tortevia.tictactoenew.GameType;
import com.tortevia.tictactoenew.PlayMode;

import java.math.BigDecimal;
import java.util.UUID;

public class GameSet {

    private UUID gameSetUuid;
    private UUID requesterClientAppUuid;
    private UUID acceptorClientAppUuid;
    private PlayMode playMode;
    private GameType gameType;
    private String player1Name;
    private String player2Name;
    /**
     * Kept as text and copied unchanged from the details. It is never parsed here.
     */
    private String phoneSkillLevel;
    private BigDecimal player1Score;
    private BigDecimal player2Score;
    private Integer completedGameCount;

    /**
     * The game-set UUID is parsed from text with UUID.fromString. A malformed or null string
     * throws before any role is worked out.
     */
    public static GameSet buildGameSet(GameSetDetails gameSetDetails) {
        GameSet gameSet = new GameSet();
        gameSet.setGameSetUuid(UUID.fromString(gameSetDetails.getUuid()));
        // Online, requester and acceptor hold two different apps' UUIDs. Offline, both slots get
        // this app's own UUID.
        if (Datastore.getInstance().isPlayingOnline()) {
            // Example: if this app sent the request, it becomes requester and the other online
            // player becomes acceptor. If not, the two swap. Either way the requester slot names
            // whichever app asked, whichever side builds the set.
            if (Datastore.getInstance().isOnlinePlayRequester()) {
                gameSet.setRequesterClientAppUuid(Datastore.getInstance().getAppUuid());
                // getOtherOnlinePlayer must return a non-null player while playing online, or this
                // line throws NullPointerException. The same holds in the else branch.
                gameSet.setAcceptorClientAppUuid(Datastore.getInstance().getOtherOnlinePlayer().getClientAppUuid());
            } else {
                gameSet.setRequesterClientAppUuid(Datastore.getInstance().getOtherOnlinePlayer().getClientAppUuid());
                gameSet.setAcceptorClientAppUuid(Datastore.getInstance().getAppUuid());
            }
        } else {
            // With no second app involved, requester and acceptor are the same UUID.
            gameSet.setRequesterClientAppUuid(Datastore.getInstance().getAppUuid());
            gameSet.setAcceptorClientAppUuid(Datastore.getInstance().getAppUuid());
        }
        gameSet.setPlayMode(gameSetDetails.getPlayMode());
        gameSet.setGameType(gameSetDetails.getGameType());
        gameSet.setPlayer1Name(gameSetDetails.getPlayer1Name());
        gameSet.setPlayer2Name(gameSetDetails.getPlayer2Name());
        gameSet.setPhoneSkillLevel(gameSetDetails.getPhoneSkillLevel());
        gameSet.setPlayer1Score(gameSetDetails.getPlayer1Score());
        gameSet.setPlayer2Score(gameSetDetails.getPlayer2Score());
        gameSet.setCompletedGameCount(gameSetDetails.getCompletedGameCount());
        return gameSet;
    }

    public UUID getGameSetUuid() {
        return gameSetUuid;
    }

    public void setGameSetUuid(UUID gameSetUuid) {
        this.gameSetUuid = gameSetUuid;
    }

    public UUID getRequesterClientAppUuid() {
        return requesterClientAppUuid;
    }

    public void setRequesterClientAppUuid(UUID requesterClientAppUuid) {
        this.requesterClientAppUuid = requesterClientAppUuid;
    }

    public UUID getAcceptorClientAppUuid() {
        return acceptorClientAppUuid;
    }

    public void setAcceptorClientAppUuid(UUID acceptorClientAppUuid) {
        this.acceptorClientAppUuid = acceptorClientAppUuid;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public String getPlayer1Name() {
        return player1Name;
    }

    public void setPlayer1Name(String player1Name) {
        this.player1Name = player1Name;
    }

    public String getPlayer2Name() {
        return player2Name;
    }

    public void setPlayer2Name(String player2Name) {
        this.player2Name = player2Name;
    }

    public String getPhoneSkillLevel() {
        return phoneSkillLevel;
    }

    public void setPhoneSkillLevel(String phoneSkillLevel) {
        this.phoneSkillLevel = phoneSkillLevel;
    }

    public BigDecimal getPlayer1Score() {
        return player1Score;
    }

    public void setPlayer1Score(BigDecimal player1Score) {
        this.player1Score = player1Score;
    }

    public BigDecimal getPlayer2Score() {
        return player2Score;
    }

    public void setPlayer2Score(BigDecimal player2Score) {
        this.player2Score = player2Score;
    }

    public Integer getCompletedGameCount() {
        return completedGameCount;
    }

    public void setCompletedGameCount(Integer completedGameCount) {
        this.completedGameCount = completedGameCount;
    }
}
