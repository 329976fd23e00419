/*
 * Records one game: a fixed identity (UUID, sequential id, type, starting turn) plus a mutable
 * status, a move log and an undo counter. The move log is a string of "buttonId:turn," entries
 * appended by updateGameState and trimmed by undoGameState. It is exported through toString and as
 * string values in an analytics Bundle.
 */
package com.tortevia.tictactoenew;

import android.os.Bundle;

import java.util.UUID;

public class GameDetails {
    private final UUID gameUuid;
    private final int gameId;
    private final GameType gameType;
    private final int gameStartTurnToPlay;
    private GameStatus gameStatus;
    private String gameState;
    private int undoCount;

    public GameDetails(UUID gameUuid, int gameId, GameType gameType, int gameStartTurnToPlay) {
        this.gameUuid = gameUuid;
        this.gameId = gameId;
        this.gameType = gameType;
        this.gameStartTurnToPlay = gameStartTurnToPlay;
        this.gameStatus = GameStatus.GAME_NOT_STARTED;
        // An empty log means no moves; undoGameState needs at least one entry.
        this.gameState = "";
    }

    public void setGameStatus(GameStatus gameStatus) {
        this.gameStatus = gameStatus;
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    /**
     * Appends one move, e.g. button 4 by turn 1 turns "" into "4:1,", and then button 7 by turn 2
     * gives "4:1,7:2,".
     */
    public void updateGameState(int buttonId, int turn) {
        gameState = gameState + buttonId + ":" + turn + ",";
    }

    /**
     * Removes the last move in two cuts: "4:1,7:2," first loses its trailing comma ("4:1,7:2"),
     * then keeps everything through the previous comma ("4:1,"); with one move the second
     * lastIndexOf is -1, leaving "". On an empty log the first lastIndexOf is -1 and substring
     * throws.
     */
    public void undoGameState() {
        ++undoCount;
        gameState = gameState.substring(0, gameState.lastIndexOf(","));
        gameState = gameState.substring(0, gameState.lastIndexOf(",") + 1);
    }

    @Override
    public String toString() {
        return "gameId=" + gameId +
                ";gameType=" + gameType +
                ";gameStartTurnToPlay=" + gameStartTurnToPlay +
                ";gameStatus=" + gameStatus +
                ";gameState=" + gameState +
                ";undoCount=" + undoCount;
    }

    public void populateBundleForFirebase(Bundle bundle) {
        bundle.putString("gameId", Integer.toString(gameId));
        bundle.putString("gameType", gameType.toString());
        bundle.putString("gameStartTurnToPlay", Integer.toString(gameStartTurnToPlay));
        bundle.putString("gameStatus", gameStatus.toString());
        bundle.putString("gameState", gameState);
        bundle.putString("undoCount", Integer.toString(undoCount));
    }

    public UUID getGameUuid() {
        return gameUuid;
    }

    public int getGameId() {
        return gameId;
    }

    public GameType getGameType() {
        return gameType;
    }

    public String getGameState() {
        return gameState;
    }

    public void setGameState(String gameState) {
        this.gameState = gameState;
    }

    public int getUndoCount() {
        return undoCount;
    }

    public void setUndoCount(int undoCount) {
        this.undoCount = undoCount;
    }
}
