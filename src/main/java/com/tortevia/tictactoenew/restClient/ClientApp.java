/*
 * Snapshots the app's settings, puzzle progress, purchase state, ad counters and identity from the
 * Datastore singleton into one flat bean of boxed values, one field per setting. buildClientApp is
 * the only code shown that fills it from the Datastore. Every setter just stores its argument, so
 * an object made with new holds null in every field until each one is set.
 */
package com.tortevia.tictactoenew.restClient;

import com.tortevia.tictactoenew.Datastore;

import java.time.Instant;
import java.util.UUID;

public class ClientApp {

   private UUID clientAppUuid;
   /**
    * Boxed types let each field be null. Any field not set on a ClientApp made with new holds
    * null.
    */
   private Boolean chatter;
   private Boolean backgroundSound;
   private Boolean vibrateOnTouch;
   private Boolean applauseSound;
   private String gameBackgroundType;
   private Integer unlockedPuzzleLevel;
   private Boolean allPuzzlesSolved;
   /**
    * Kept as a String because buildClientApp fills it from getHintsAvailableAsString, so its
    * format is whatever that method produces.
    */
   private String hintsAvailable;
   private String nickName;
   private Boolean invisibleOnline;
   private Boolean proVersion;
   private String purchaseToken;
   /**
    * An Instant marks a UTC point in time. It is copied straight from the Datastore's
    * getPurchaseTimestamp.
    */
   private Instant purchaseTimestamp;
   private Boolean stayAnonymous;
   private String fcmToken;
   private Boolean child;
   private Boolean optOutOfPersonalisedAds;
   private Integer interstitialAdShownCount;
   /**
    * Unlike the Integer counters above, this is a Long. Its unit is the same as that of the
    * Datastore's getAdRevenue.
    */
   private Long adRevenue;

   /**
    * Reads every value through Datastore.getInstance() at call time. Every field holds an
    * immutable type (UUID, Boolean, Integer, Long, String, Instant), so later changes to the
    * Datastore do not reach the returned object. Calling this again gives a fresh snapshot. The
    * values are read one after another, not as one atomic step.
    */
   public static ClientApp buildClientApp() {
      ClientApp clientApp = new ClientApp();
      clientApp.setClientAppUuid(Datastore.getInstance().getAppUuid());
      clientApp.setChatter(Datastore.getInstance().isChatter());
      clientApp.setBackgroundSound(Datastore.getInstance().isBackgroundSound());
      clientApp.setVibrateOnTouch(Datastore.getInstance().isVibrateOnTouch());
      clientApp.setApplauseSound(Datastore.getInstance().isApplauseSound());
      clientApp.setGameBackgroundType(Datastore.getInstance().getGameBackgroundType());
      clientApp.setUnlockedPuzzleLevel(Datastore.getInstance().getUnlockedPuzzleLevel());
      clientApp.setAllPuzzlesSolved(Datastore.getInstance().isAllPuzzlesSolved());
      // Hints go through the Datastore's string form to match the String field, not a numeric
      // type.
      clientApp.setHintsAvailable(Datastore.getInstance().getHintsAvailableAsString());
      clientApp.setNickName(Datastore.getInstance().getNickName());
      clientApp.setInvisibleOnline(Datastore.getInstance().isInvisibleOnline());
      clientApp.setProVersion(Datastore.getInstance().isProVersion());
      clientApp.setPurchaseToken(Datastore.getInstance().getPurchaseToken());
      clientApp.setPurchaseTimestamp(Datastore.getInstance().getPurchaseTimestamp());
      clientApp.setStayAnonymous(Datastore.getInstance().isStayAnonymous());
      clientApp.setFcmToken(Datastore.getInstance().getFcmToken());
      clientApp.setChild(Datastore.getInstance().isChild());
      clientApp.setOptOutOfPersonalisedAds(Datastore.getInstance().isOptOutOfPersonalisedAds());
      clientApp.setInterstitialAdShownCount(Datastore.getInstance().getInterstitialAdShownCount());
      clientApp.setAdRevenue(Datastore.getInstance().getAdRevenue());
       return clientApp;
   }

   public UUID getClientAppUuid() {
      return clientAppUuid;
   }

   public void setClientAppUuid(UUID clientAppUuid) {
      this.clientAppUuid = clientAppUuid;
   }

   /**
    * Each getter hands back the stored box, which may be null. Unboxing it into a boolean or int
    * throws NullPointerException for a field left unset.
    */
   public Boolean getChatter() {
      return chatter;
   }

   public void setChatter(Boolean chatter) {
      this.chatter = chatter;
   }

   public Boolean getBackgroundSound() {
      return backgroundSound;
   }

   public void setBackgroundSound(Boolean backgroundSound) {
      this.backgroundSound = backgroundSound;
   }

   public Boolean getVibrateOnTouch() {
      return vibrateOnTouch;
   }

   public void setVibrateOnTouch(Boolean vibrateOnTouch) {
      this.vibrateOnTouch = vibrateOnTouch;
   }

   public Boolean getApplauseSound() {
      return applauseSound;
   }

   public void setApplauseSound(Boolean applauseSound) {
      this.applauseSound = applauseSound;
   }

    public String getGameBackgroundType() {
        return gameBackgroundType;
    }

    public void setGameBackgroundType(String gameBackgroundType) {
        this.gameBackgroundType = gameBackgroundType;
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

   public String getHintsAvailable() {
      return hintsAvailable;
   }

   public void setHintsAvailable(String hintsAvailable) {
      this.hintsAvailable = hintsAvailable;
   }

   public String getNickName() {
      return nickName;
   }

   public void setNickName(String nickName) {
      this.nickName = nickName;
   }

   public Boolean getInvisibleOnline() {
      return invisibleOnline;
   }

   public void setInvisibleOnline(Boolean invisibleOnline) {
      this.invisibleOnline = invisibleOnline;
   }

   public Boolean getProVersion() {
      return proVersion;
   }

   public void setProVersion(Boolean proVersion) {
      this.proVersion = proVersion;
   }

   public String getPurchaseToken() {
      return purchaseToken;
   }

   public void setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
   }

   public Instant getPurchaseTimestamp() {
      return purchaseTimestamp;
   }

   public void setPurchaseTimestamp(Instant purchaseTimestamp) {
      this.purchaseTimestamp = purchaseTimestamp;
   }

   public Boolean getStayAnonymous() {
      return stayAnonymous;
   }

   public void setStayAnonymous(Boolean stayAnonymous) {
      this.stayAnonymous = stayAnonymous;
   }

   public String getFcmToken() {
      return fcmToken;
   }

   public void setFcmToken(String fcmToken) {
      this.fcmToken = fcmToken;
   }

   public Boolean getChild() {
      return child;
   }

   public void setChild(Boolean child) {
      this.child = child;
   }

    public Boolean getOptOutOfPersonalisedAds() {
        return optOutOfPersonalisedAds;
    }

    public void setOptOutOfPersonalisedAds(Boolean optOutOfPersonalisedAds) {
        this.optOutOfPersonalisedAds = optOutOfPersonalisedAds;
    }

    public Integer getInterstitialAdShownCount() {
        return interstitialAdShownCount;
    }

    public void setInterstitialAdShownCount(Integer interstitialAdShownCount) {
        this.interstitialAdShownCount = interstitialAdShownCount;
    }

    public Long getAdRevenue() {
        return adRevenue;
    }

    public void setAdRevenue(Long adRevenue) {
        this.adRevenue = adRevenue;
    }
}
