/*
 * Holds one chat message as a plain bean with getters and setters. It ties the text to a game set
 * and to a client app by UUID, and stamps it with an Instant. Every field starts null until set.
 */
package com.tortevia.tictactoenew.restClient;

import java.time.Instant;
import java.util.UUID;

public class ChatMessage {

   private UUID chatMessageUuid;
   private UUID gameSetUuid;
   private UUID clientAppUuid;
   private String message;
   /**
    * An Instant is a point on the UTC timeline with no time zone attached.
    */
   private Instant createTimestamp;

   public UUID getChatMessageUuid() {
      return chatMessageUuid;
   }

   public void setChatMessageUuid(UUID chatMessageUuid) {
      this.chatMessageUuid = chatMessageUuid;
   }

   public UUID getGameSetUuid() {
      return gameSetUuid;
   }

   public void setGameSetUuid(UUID gameSetUuid) {
      this.gameSetUuid = gameSetUuid;
   }

   public UUID getClientAppUuid() {
      return clientAppUuid;
   }

   public void setClientAppUuid(UUID clientAppUuid) {
      this.clientAppUuid = clientAppUuid;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public Instant getCreateTimestamp() {
      return createTimestamp;
   }

   public void setCreateTimestamp(Instant createTimestamp) {
      this.createTimestamp = createTimestamp;
   }
}
