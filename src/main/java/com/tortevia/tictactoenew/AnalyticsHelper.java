/*
 * Records game-set and per-game details in the shared Datastore singleton and reports them to
 * Firebase Analytics. A set starts with createNewGameSetDetails, which stores a fresh
 * GameSetDetails holding one game. Each later game goes through
 * createNewGameDetailsUnderGameSetDetails, which first closes or discards the previous entry. The
 * two log methods read that stored state back into a Bundle of string values, so a set must
 * already be stored in Datastore.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.UUID;

public class AnalyticsHelper {

    private FirebaseAnalytics firebaseAnalytics;

    public AnalyticsHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Replaces whatever set Datastore held with a new one whose first game gets a random UUID, the
     * given opponent type and the current game type, then sets that game's status.
     */
    public void createNewGameSetDetails(int opponentType, GameStatus currentGameEndStatus) {
        GameSetDetails gameSetDetails = new GameSetDetails();
        gameSetDetails.createNewGameDetails(UUID.randomUUID(), opponentType,
                Datastore.getInstance().getCurrentGameType());
        gameSetDetails.updateGameStatus(currentGameEndStatus);
        Datastore.getInstance().setGameSetDetails(gameSetDetails);
    }

    public void logGameSetDetailsEvent() {
        Bundle event = new Bundle();
        UUID appUuid = Datastore.getInstance().getAppUuid();
        event.putString(AnalyticsConstants.AppUuid,
                (appUuid == null)?"NULL":appUuid.toString());
        // The main animation click counter is reset to zero on every call, before the set's
        // details are added to the bundle.
        Datastore.getInstance().setMainAnimationClickCount(0);
        Datastore.getInstance().getGameSetDetails().populateBundleForFirebase(event);
        // Ad revenue is sent as the decimal string of a long, under a literal key rather than one
        // from AnalyticsConstants.
        event.putString("adRevenue", Long.toString(Datastore.getInstance().getAdRevenue()));
        firebaseAnalytics.logEvent(AnalyticsConstants.GameSetStartEvent, event);
    }

    /**
     * The stored set must hold at least one game, because its last entry is read without a size
     * check.
     */
    public void createNewGameDetailsUnderGameSetDetails(Context context, UUID currentGameUuid,
                                                        int currentOpponentType,
                                                        GameStatus currentGameEndStatus) {
        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
        List<GameDetails> gameDetailsList = gameSetDetails.getGameDetailsList();
        // A last game still in play is dropped and replaced, so it is neither counted as completed
        // nor persisted. A finished game raises the completed count, and the whole set is written
        // to a local file before the new game is appended.
        if (gameDetailsList.get(gameDetailsList.size() - 1).getGameStatus() ==
                GameStatus.GAME_IN_PLAY) {
            gameDetailsList.remove(gameDetailsList.size() - 1); // remove last GameStatus.GAME_IN_PLAY GameDetails record
        } else {
            gameSetDetails.increaseCompletedGameCount();
            ScoreHistoryPersistenceProvider
                    .persistToLocalFile(context, gameSetDetails);
        }
        // A null UUID is replaced with a random one, so the new game always has an identifier.
        gameSetDetails.createNewGameDetails(
                currentGameUuid == null ? UUID.randomUUID() : currentGameUuid,
                currentOpponentType, Datastore.getInstance().getCurrentGameType());
        gameSetDetails.updateGameStatus(currentGameEndStatus);
    }

    public void logGameSetGameUpdateEvent(GameActivity gameActivity) {
        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
        List<GameDetails> gameDetailsList = gameSetDetails.getGameDetailsList();
        GameDetails currentGameDetails = gameDetailsList.get(gameDetailsList.size() - 1);
        // Nothing is logged while the latest game is still in play, so this event only reports
        // games that have reached another status.
        if (currentGameDetails.getGameStatus() == GameStatus.GAME_IN_PLAY) {
            return;
        }
        Bundle event = new Bundle();
        UUID appUuid = Datastore.getInstance().getAppUuid();
        event.putString(AnalyticsConstants.AppUuid,
                (appUuid == null)?"NULL":appUuid.toString());
        event.putString(AnalyticsConstants.GameSetDetailsUuid, gameSetDetails.getUuid());
        event.putString(AnalyticsConstants.dateLabel, gameSetDetails.getLocalDateTime());
        event.putString(AnalyticsConstants.player1ScoreLabel,
                gameSetDetails.getPlayer1Score().toString());
        event.putString(AnalyticsConstants.player2ScoreLabel,
                gameSetDetails.getPlayer2Score().toString());
        event.putString(AnalyticsConstants.completedGameCountLabel,
                Integer.toString(gameSetDetails.getCompletedGameCount()));
        currentGameDetails.populateBundleForFirebase(event);

        // Every setting and counter is sent as a string: booleans as "true" or "false" and counts
        // as decimal text.
        event.putString(AnalyticsConstants.chatterLabel,
                Boolean.toString(Datastore.getInstance().isChatter()));
        event.putString(AnalyticsConstants.backgroundSoundLabel,
                Boolean.toString(Datastore.getInstance().isBackgroundSound()));
        event.putString(AnalyticsConstants.applauseSoundLabel,
                Boolean.toString(Datastore.getInstance().isApplauseSound()));
        event.putString(AnalyticsConstants.gameBackgroundTypeLabel,
                Datastore.getInstance().getGameBackgroundType());
        event.putString(AnalyticsConstants.nickNameLabel,
                Datastore.getInstance().getNickName());
        event.putString(AnalyticsConstants.invisibleOnlineLabel,
                Boolean.toString(Datastore.getInstance().isInvisibleOnline()));

        event.putString(AnalyticsConstants.proVersionLabel,
                Boolean.toString(Datastore.getInstance().isProVersion()));

        event.putString(AnalyticsConstants.rateUsDialogRateUsClicks,
                Integer.toString(Datastore.getInstance().getRateUsDialogRateUsClicks()));

        event.putString(AnalyticsConstants.likeUsDialogShareClicks,
                Integer.toString(Datastore.getInstance().getLikeUsDialogShareClicks()));

        event.putString(AnalyticsConstants.subscribed,
                Boolean.toString(Datastore.getInstance().isSubscribed()));
        event.putString(AnalyticsConstants.stayAnonymous,
                Boolean.toString(Datastore.getInstance().isStayAnonymous()));
        event.putString(AnalyticsConstants.insideAIsMindButtonClicks,
                Integer.toString(gameActivity.getInsideAIsMindButtonClicks()));

        event.putString("adRevenue", Long.toString(Datastore.getInstance().getAdRevenue()));

        firebaseAnalytics.logEvent(AnalyticsConstants.GameSetGameUpdateEvent, event);
    }
}
