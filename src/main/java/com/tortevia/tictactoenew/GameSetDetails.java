/*
 * Tracks a set of games played under one configuration: players, mode, game type, phone skill
 * level, running scores, finished-game count and the per-game GameDetails records. A fresh set
 * copies its configuration from the Datastore singleton. toString writes the set-level fields as
 * semicolon-separated key=value pairs, and fromString reads them back by position, without the
 * games. Callers start each game with createNewGameDetails, and the move, undo and status updates
 * then act on the last GameDetails in the list. populateBundleForFirebase exports the same fields
 * as strings, with player names masked.
 */
package com.tortevia.tictactoenew;

import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class GameSetDetails {
    private final String uuid;
    private long localDateTimeInMillis;
    private final PlayMode playMode;
    private final GameType gameType;
    private final String player1Name;
    private final String player2Name;
    private final String phoneSkillLevel;
    private BigDecimal player1Score;
    private BigDecimal player2Score;
    private int completedGameCount;
    private List<GameDetails> gameDetailsList;

    public GameSetDetails() {
        this(UUID.randomUUID().toString());
    }

    public GameSetDetails(String uuid) {
        this.uuid = uuid;
        // Creation time, refreshed each time a new game starts.
        localDateTimeInMillis = System.currentTimeMillis();
        this.playMode = Datastore.getInstance().getPlayMode();
        this.gameType = Datastore.getInstance().getGameType();
        this.player1Name = Datastore.getInstance().getPlayerName("player1");
        this.player2Name = Datastore.getInstance().getPlayerName("player2");
        // Captures the skill setting as one of the two strings isValidGameSetDetails accepts.
        this.phoneSkillLevel = Datastore.getInstance().isExpertPlayer() ? "Expert" : "Amateur";
        this.player1Score = new BigDecimal("0.0");
        this.player2Score = new BigDecimal("0.0");
        completedGameCount = 0;
        this.gameDetailsList = new ArrayList<>();
    }

    public GameSetDetails(String uuid, String localDateTime, PlayMode playMode, GameType gameType, String player1Name,
                          String player2Name, String phoneSkillLevel, BigDecimal player1Score,
                          BigDecimal player2Score, Integer completedGameCount, List<GameDetails> gameDetailsList) throws ParseException {
        this.uuid = uuid;
        // Parses with the default SimpleDateFormat pattern, the same one getLocalDateTime formats
        // with, so a date written by toString reads back; text in another pattern throws
        // ParseException.
        localDateTimeInMillis = new SimpleDateFormat().parse(localDateTime).getTime();
        this.playMode = playMode;
        this.gameType = gameType;
        this.player1Name = player1Name;
        this.player2Name = player2Name;
        this.phoneSkillLevel = phoneSkillLevel;
        this.player1Score = player1Score;
        this.player2Score = player2Score;
        this.gameDetailsList = gameDetailsList;
        this.completedGameCount = completedGameCount;
        this.gameDetailsList = gameDetailsList;
    }

    /**
     * Rebuilds a set from toString output. Keys are ignored: each field is the text after the
     * first '=' of the n-th ';' segment, so the field order in toString must stay aligned with
     * these indexes. Any failure, such as too few segments, an unknown GameType, or a bad number
     * or date, is caught and yields null. A null or empty input, or a result that fails
     * validation, also yields null.
     */
    public static GameSetDetails fromString(String gsdString) {
        GameSetDetails gameSetDetails = null;
        // "".contains(x) is true only for an empty x, so this admits any non-empty string.
        if (gsdString != null && !"".contains(gsdString)) {
            String[] splits = gsdString.split(";");
            boolean successfullyDeserialized = false;
            try {
                // Play mode matches either the enum's text or "Single Player"; anything else
                // becomes TWO_PLAYERS. The games are not serialized, so the list starts empty and
                // mutable.
                gameSetDetails = new GameSetDetails(splits[0].split("=")[1], splits[1].split("=")[1], Arrays.asList(
                        PlayMode.SINGLE_PLAYER.toString(), "Single Player").contains(splits[2].split("=")[1]) ? PlayMode.SINGLE_PLAYER
                        : PlayMode.TWO_PLAYERS, GameType.valueOf(splits[3].split("=")[1]), splits[4].split("=")[1],
                        splits[5].split("=")[1], splits[6].split("=")[1], new BigDecimal(splits[7].split("=")[1]),
                        new BigDecimal(splits[8].split("=")[1]), Integer.valueOf(splits[9].split("=")[1]),
                        new ArrayList<>());
                successfullyDeserialized = true;
            } catch (Exception e) {
                Log.w("TicTacToe", "Exception during deserialization of GameSetDetails");
            }
            // Short-circuiting keeps a null result from reaching the validator.
            if (!successfullyDeserialized || !GameSetDetails.isValidGameSetDetails(gameSetDetails)) {
                gameSetDetails = null;
            }
        }
        return gameSetDetails;
    }

    /**
     * Checks only the identity, date, mode, type, names, skill level and scores; the completed
     * count and games list are not examined.
     */
    private static boolean isValidGameSetDetails(GameSetDetails gsd) {
        if ("".equals(gsd.uuid)) {
            return false;
        }
        if (gsd.localDateTimeInMillis == 0) {
            return false;
        }
        if (gsd.playMode == null) {
            return false;
        }
        if (gsd.gameType == null) {
            return false;
        }
        if (gsd.player1Name == null || "".equals(gsd.player1Name)) {
            return false;
        }
        if (gsd.player2Name == null || "".equals(gsd.player2Name)) {
            return false;
        }
        if (!Arrays.asList("Amateur", "Expert").contains(gsd.phoneSkillLevel)) {
            return false;
        }
        if (gsd.player1Score == null) {
            return false;
        }
        if (gsd.player2Score == null) {
            return false;
        }
        return true;
    }

    public GameDetails createNewGameDetails(UUID gameUuid, int gameStartTurnToPlay, GameType gameType) {
        // Example: after two completed games the new game gets id 3.
        final int gameId = completedGameCount + 1; //since current game is still in progress
        GameDetails gameDetails = new GameDetails(gameUuid, gameId, gameType, gameStartTurnToPlay);
        gameDetailsList.add(gameDetails);
        // keep only the most recent 100 games
        if (gameDetailsList.size() > 100) {
            // With 101 entries this keeps indexes 1 to 100; copying into a new ArrayList detaches
            // it from the old list, which a subList view would keep referenced.
            List<GameDetails> subList = gameDetailsList.subList(gameDetailsList.size() - 100, gameDetailsList.size());
            gameDetailsList = new ArrayList<>(subList);
        }
        // Starting a game refreshes the set's timestamp, which toString and the analytics date
        // report.
        localDateTimeInMillis = System.currentTimeMillis();
        return gameDetails;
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

    public String getUuid() {
        return uuid;
    }

    public String getLocalDateTime() {
        return new SimpleDateFormat().format(new Date(localDateTimeInMillis));
    }

    public PlayMode getPlayMode() { return playMode; }

    public String getPhoneSkillLevel() {
        return phoneSkillLevel;
    }

    public String getPlayer1Name() {
        return player1Name;
    }

    public String getPlayer2Name() {
        return player2Name;
    }

    public List<GameDetails> getGameDetailsList() {
        return gameDetailsList;
    }

    public int getCompletedGameCount() {
        return completedGameCount;
    }

    /**
     * This and the next two methods act on the last game, so createNewGameDetails must have been
     * called first; on an empty list get(-1) throws.
     */
    public void updateGameState(int buttonId, int turn) {
        gameDetailsList.get(gameDetailsList.size() - 1).updateGameState(buttonId, turn);
    }

    public void updateGameStateOnUndo() { gameDetailsList.get(gameDetailsList.size() - 1).undoGameState(); }

    public void updateGameStatus(GameStatus gameStatus) {
        gameDetailsList.get(gameDetailsList.size() - 1).setGameStatus(gameStatus);
    }

    public void increaseCompletedGameCount() {
        ++completedGameCount;
    }

    /**
     * This is the format fromString reads back; the games list is left out.
     */
    @Override
    public String toString() {
        return "GameSetDetailsUuid=" + uuid +
                ";date=" + getLocalDateTime() +
                ";playMode=" + playMode +
                ";gameType=" + gameType +
                ";player1Name=" + player1Name +
                ";player2Name=" + player2Name +
                ";phoneSkillLevel=" + phoneSkillLevel +
                ";player1Score=" + player1Score +
                ";player2Score=" + player2Score +
                ";completedGameCount=" + completedGameCount;
    }

    /**
     * Every value is stored as a string; player names are masked, and the pro flag is read from
     * Datastore at call time.
     */
    public void populateBundleForFirebase(Bundle bundle) {
        bundle.putString("GameSetDetailsUuid", uuid);
        bundle.putString("date", getLocalDateTime());
        bundle.putString("playMode", playMode.toString());
        bundle.putString("gameType", gameType.toString());
        bundle.putString("player1Name", getPlayerNameNoPII(player1Name));
        bundle.putString("player2Name", getPlayerNameNoPII(player2Name));
        bundle.putString("phoneSkillLevel", phoneSkillLevel);
        bundle.putString("player1Score", player1Score.toString());
        bundle.putString("player2Score", player2Score.toString());
        bundle.putString("completedGameCount", Integer.toString(completedGameCount));
        bundle.putString("proVersion", Boolean.toString(Datastore.getInstance().isProVersion()));
    }

    /**
     * Null or empty becomes "XXXX". Names found as a key or value in Constants.PLAYER_NAMES_MAP
     * pass through unchanged. Other names keep the first letter and, when longer than three
     * characters, the last two, e.g. "Alexander" gives "AXXXXer" and "Bob" gives "BXXXX".
     */
    private String getPlayerNameNoPII(String playerName) {
        if (playerName == null || playerName.isEmpty()) {
            return "XXXX";
        }
        if (Constants.PLAYER_NAMES_MAP.containsKey(playerName) || Constants.PLAYER_NAMES_MAP.containsValue(playerName)) {
            return playerName;
        }
        String maskedName = playerName.substring(0, 1) + "XXXX";
        if (playerName.length() > 3) {
            maskedName += playerName.substring(playerName.length() - 2);
        }
        return maskedName;
    }

    public GameType getGameType() {
        return gameType;
    }

    /**
     * Same last-element rule as the update methods.
     */
    public GameDetails getCurrentGameDetails() { return gameDetailsList.get(gameDetailsList.size() - 1); }
}
