/*
 * Holds the fixed string names for Firebase Analytics events and the keys of the Bundle entries
 * sent with them. AnalyticsHelper passes the event names to logEvent and the keys to
 * Bundle.putString. The string values, not the Java field names, reach the analytics backend, so
 * changing a value changes the reported name while renaming a field does not.
 */
package com.tortevia.tictactoenew;

public class AnalyticsConstants {

    /**
     * Event names: GameSetStartEvent and GameSetGameUpdateEvent are the two AnalyticsHelper logs,
     * one when a game set's details are logged and one for each game that is no longer in play.
     */
    public static final String GameSetStartEvent = "GameSetStartEvent";
    public static final String GameSetGameUpdateEvent = "GameSetGameUpdateEvent";
    public static final String InAppPurchaseEvent = "InAppPurchaseEvent";
    public static final String PuzzleEvent = "PuzzleEvent";

    /**
     * Identifier keys: AnalyticsHelper writes the app UUID under AppUuid, with the text "NULL"
     * when none is stored, and the game set's UUID under GameSetDetailsUuid.
     */
    public static final String AppUuid = "AppUuid";
    public static final String GameSetDetailsUuid = "GameSetDetailsUuid";

    /**
     * Per-event parameter keys: most fields end in Label, but some, such as subscribed and
     * stayAnonymous, do not, and each field's value is the key text exactly as sent.
     */
    public static final String mainAnimationClickCountLabel = "mainAnimationClickCount";
    public static final String dateLabel = "date";
    public static final String gameIdLabel = "gameId";
    public static final String gameTypeLabel = "gameType";
    public static final String playModeLabel = "playMode";
    public static final String player1NameLabel = "player1Name";
    public static final String player2NameLabel = "player2Name";
    public static final String gameStartTurnToPlayLabel = "gameStartTurnToPlay";
    public static final String player1ScoreLabel = "player1Score";
    public static final String player2ScoreLabel = "player2Score";
    public static final String playAgainCountLabel = "playAgainCount";
    public static final String hintsAvailableLabel = "hintsAvailable";
    public static final String nickNameLabel = "nickName";
    public static final String invisibleOnlineLabel = "invisibleOnline";
    public static final String hintCountLabel = "hintCount";
    public static final String undoCountLabel = "undoCount";
    public static final String gameStateLabel = "gameState";
    public static final String gameStatusLabel = "gameStatus";
    public static final String phoneSkillLevelLabel = "phoneSkillLevel";
    public static final String backgroundSoundLabel = "backgroundSound";
    public static final String chatterLabel = "chatter";
    public static final String gameBackgroundTypeLabel = "gameBackgroundType";
    public static final String applauseSoundLabel = "applauseSound";
    public static final String proVersionLabel = "proVersion";
    public static final String rateUsDialogRateUsClicks = "rateUsDialogRateUsClicks";
    public static final String likeUsDialogShareClicks = "likeUsDialogShareClicks";
    public static final String subscribed = "subscribed";
    public static final String completedGameCountLabel = "completedGameCount";
    public static final String stayAnonymous = "stayAnonymous";
    public static final String puzzleLevelLabel = "puzzleLevel";
    public static final String puzzleStatusLabel = "puzzleStatus";
    public static final String allPuzzlesSolvedLabel = "allPuzzlesSolved";
    public static final String unlockedPuzzleLevelLabel = "unlockedPuzzleLevel";
    public static final String likeUsDialogLikeUsClicks = "likeUsDialogLikeUsClicks";
    public static final String rateUsDialogLaterClicks = "rateUsDialogLaterClicks";

    public static final String InAppPurchaseItemType = "inAppPurchaseItemType";
    public static final String InAppPurchaseState = "inAppPurchaseState";
    public static final String purchaseTokenLabel = "purchaseToken";
    public static final String purchaseTimestampLabel = "purchaseTimestamp";

    public static final String vibrateOnTouchLabel = "vibrateOnTouch";
    public static final String insideAIsMindButtonClicks = "insideAIsMindButtonClicks";
}
