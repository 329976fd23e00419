/*
 * Turns a GameDetails into a flat Game bean tied to its game set by UUID. It copies the game's
 * identity, type, status, state string and undo count. buildGame is the one factory, and the rest
 * are plain getters and setters.
 */
package com.tortevia.tictactoenew.restClient;

import com.tortevia.tictactoenew.GameDetails;
import com.tortevia.tictactoenew.GameStatus;
import com.tortevia.tictactoenew.GameType;

import java.util.UUID;

public class Game {

   private UUID gameUuid;
   private UUID gameSetUuid;
   private Integer gameId;
   private GameType gameType;
   private GameStatus gameStatus;
   /**
    * Held as an opaque String. This class neither parses nor checks it.
    */
   private String gameState;
   private Integer undoCount;

   /**
    * The game-set UUID arrives as text and is parsed with UUID.fromString. A string not in UUID
    * form throws IllegalArgumentException, and null throws NullPointerException, before anything
    * is returned. Every other field is copied from gameDetails as is.
    */
   public static Game buildGame(String gameSetUuid, GameDetails gameDetails) {
      Game game = new Game();
      game.setGameUuid(gameDetails.getGameUuid());
      game.setGameSetUuid(UUID.fromString(gameSetUuid));
      game.setGameId(gameDetails.getGameId());
      game.setGameType(gameDetails.getGameType());
      game.setGameStatus(gameDetails.getGameStatus());
      game.setGameState(gameDetails.getGameState());
      game.setUndoCount(gameDetails.getUndoCount());
      return game;
   }

   public UUID getGameUuid() {
      return gameUuid;
   }

   public void setGameUuid(UUID gameUuid) {
      this.gameUuid = gameUuid;
   }

   public UUID getGameSetUuid() {
      return gameSetUuid;
   }

   public void setGameSetUuid(UUID gameSetUuid) {
      this.gameSetUuid = gameSetUuid;
   }

   public Integer getGameId() {
      return gameId;
   }

   public void setGameId(Integer gameId) {
      this.gameId = gameId;
   }

   public GameType getGameType() {
      return gameType;
   }

   public void setGameType(GameType gameType) {
      this.gameType = gameType;
   }

   public GameStatus getGameStatus() {
      return gameStatus;
   }

   public void setGameStatus(GameStatus gameStatus) {
      this.gameStatus = gameStatus;
   }

   public String getGameState() {
      return gameState;
   }

   public void setGameState(String gameState) {
      this.gameState = gameState;
   }

   public Integer getUndoCount() {
      return undoCount;
   }

   public void setUndoCount(Integer undoCount) {
      this.undoCount = undoCount;
   }
}
