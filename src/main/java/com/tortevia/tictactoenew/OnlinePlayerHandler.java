/*
 * Runs the dialog where the user picks an online opponent and invites them to a game. handle
 * builds the dialog, asks the REST client for online players, drops this app's own entry, sorts
 * the rest and shows them four to a page with Back and Next paging. Invite sends a PENDING
 * invitation and then polls the server until it is accepted, declined or 60 seconds pass; on
 * acceptance the activity takes over. Player photos are downloaded on a small thread pool, cached
 * by URL and posted to their views through the handler; freeResources stops the pool and clears
 * the cache. An interstitial ad is loaded ahead of time and shown on the invite click, in which
 * case the invite is sent once the ad closes.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;
import com.tortevia.tictactoenew.restClient.ClientAppLite;
import com.tortevia.tictactoenew.restClient.GameInvitation;
import com.tortevia.tictactoenew.restClient.GameInvitationStatus;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

public class OnlinePlayerHandler {
    private final GameSettingsActivity gameSettingsActivity;
    private final Dialog dialog;
    /**
     * Background for the selected player slot; the static transparent drawable clears it from the
     * other slots.
     */
    private final Drawable highlightBackground;
    private static final Drawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);
    /**
     * The two id lists run in parallel: index i in each names the text and picture of the same
     * slot. Their four entries match PAGE_SIZE, so one page fills every slot.
     */
    private final List<Integer> onlinePlayerIds = Arrays.asList(R.id.onlinePlayer1, R.id.onlinePlayer2, R.id.onlinePlayer3, R.id.onlinePlayer4);
    private final List<Integer> onlinePlayerPicIds = Arrays.asList(R.id.onlinePlayer1Pic, R.id.onlinePlayer2Pic, R.id.onlinePlayer3Pic, R.id.onlinePlayer4Pic);
    private static final int PAGE_SIZE = 4;

    /**
     * Sorted server list without this app's own entry; it is replaced or cleared on each server
     * reply.
     */
    private List<ClientAppLite> onlinePlayers = new ArrayList<>();
    /**
     * Maps each filled slot's TextView id to the player shown in it, so a tap on a slot can be
     * resolved to a player.
     */
    private final Map<Integer, ClientAppLite> viewIdVsOnlinePlayerMap = new HashMap<>();
    private int pageNumber = 0;
    /**
     * Player the invite goes to: set to the first player each time a page is drawn, and to the
     * tapped player on a click.
     */
    private ClientAppLite selectedClientAppLite;
    private final Handler handler;
    /**
     * Fixed pool of PAGE_SIZE threads, so a page's four photos can download at once. After
     * freeResources shuts it down, new submissions are rejected.
     */
    private ExecutorService threadPool;
    private Map<String, Bitmap> photoUrlVsBitmapCache;
    /**
     * Start of the 60-second window during which the invitation status is polled.
     */
    private long gameInvitationSentTimeInMs;
    /**
     * Invitation created by handleInvite; the polling callback replaces it with each successful
     * server reply and reads its status.
     */
    private GameInvitation gameInvitation;
    private InterstitialAd interstitialAd = null;
    /**
     * Holds a loaded ad that has not been shown yet; interstitialAd holds the ad currently being
     * shown.
     */
    private InterstitialAd stagingInterstitialAd = null;
    private OnPaidEventListener adMobInterstitialPaidEventListener;

    public OnlinePlayerHandler(GameSettingsActivity gameSettingsActivity) {
        this.gameSettingsActivity = gameSettingsActivity;
        this.dialog = new Dialog(gameSettingsActivity);
        this.highlightBackground = new ColorDrawable(gameSettingsActivity.getColor(R.color.cyanPrimaryDark));
        // Bound to the looper of the thread that builds this object. Work finishing on other
        // threads is posted through it, so view changes run on that looper.
        handler = new Handler();
        this.threadPool = Executors.newFixedThreadPool(PAGE_SIZE);
        this.photoUrlVsBitmapCache = new ConcurrentHashMap<>();
        adMobInterstitialPaidEventListener = Utils.buildOnPaidEventListener(gameSettingsActivity.getApplicationContext(), "Interstitial",
                gameSettingsActivity.getResources().getString(R.string.interstitial_ad_unit_id));
    }

    /**
     * Sets up and shows the dialog. setContentView has to come before every findViewById call
     * below, or the lookups find nothing.
     */
    public void handle() {
        TicTacToeRestClient.getInstance().saveAppPreferences();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.online_players_dialog);
        dialog.setCancelable(false);
        updateNickNameAndProfilePic();
        populateOnlinePlayers();
        dialog.findViewById(R.id.onlinePlayersBackButton).setOnClickListener(view -> handleBackButton());
        dialog.findViewById(R.id.onlinePlayersNextButton).setOnClickListener(view -> handleNextButton());
        dialog.findViewById(R.id.cancelButton).setOnClickListener(view -> {
            gameSettingsActivity.vibrateIfPossible();
            freeResources();
            dialog.dismiss();
        });
        // Showing an ad clears the staged ad, so the loadInterstitialAd call after it can stage
        // the next one. When an ad was shown, the invite is sent from the ad's callback, not from
        // here.
        dialog.findViewById(R.id.inviteButton).setOnClickListener(view -> {
            gameSettingsActivity.vibrateIfPossible();
            boolean showedInterstitialAd = showInterstitialAd();
            loadInterstitialAd();
            if (showedInterstitialAd) {
                return;
            }
            handleInvite();
        });
        dialog.show();
        loadInterstitialAd();
    }

    /**
     * Shows the loading state first, then requests the player list. The reply is posted through
     * the handler, so the list and views change on the handler's thread.
     */
    private void populateOnlinePlayers() {
        initOnlinePlayers();
        //Request server to return list of online players
        TicTacToeRestClient.getInstance().getClientApps((success, onlinePlayers) -> {
            handler.post(() -> updateOnlinePlayersWithServerResponse(success, onlinePlayers));
        });
    }

    /**
     * Empties the list, the slot map and every slot, and shows the fetching message in the first
     * slot. Invite stays disabled until a non-empty reply arrives.
     */
    private void initOnlinePlayers() {
        onlinePlayers.clear();
        viewIdVsOnlinePlayerMap.clear();
        for (int count = 0; count < onlinePlayerIds.size(); count++) {
            int playerId = onlinePlayerIds.get(count);
            TextView playerField = dialog.findViewById(playerId);
            playerField.setText("");
            playerField.setBackground(transparentBackground);
            playerField.setClickable(false);
            // Every slot gets the listener, but only slots marked clickable by
            // updateOnlinePlayers, which are the filled ones, respond to taps.
            playerField.setOnClickListener(view -> highlightSelectedPlayer(view));
            int picId = onlinePlayerPicIds.get(count);
            ImageView playerPic = dialog.findViewById(picId);
            playerPic.setVisibility(View.INVISIBLE);
        }
        TextView firstPlayerField = dialog.findViewById(onlinePlayerIds.get(0));
        firstPlayerField.setText(R.string.fetchingOnlinePlayers);
        dialog.findViewById(R.id.inviteButton).setEnabled(false);
    }

    private void highlightSelectedPlayer(View view) {
        gameSettingsActivity.vibrateIfPossible();
        for (int playerId : onlinePlayerIds) {
            if (view.getId() != playerId) {
                dialog.findViewById(playerId).setBackground(transparentBackground);
            }
        }
        view.setBackground(highlightBackground);
        // Resolves the tapped slot to its player through the slot map that updateOnlinePlayers
        // keeps in step with the visible page.
        selectedClientAppLite = viewIdVsOnlinePlayerMap.get(view.getId());
    }

    /**
     * Removes this app from the reply, then either shows the first page or the no-players state. A
     * failed call, a null list or an unknown app uuid all lead to the no-players state.
     */
    private void updateOnlinePlayersWithServerResponse(boolean success, List<ClientAppLite> onlinePlayers) {
        //Remove client app uuid from the list
        UUID appUuid = Datastore.getInstance().getAppUuid();
        if (appUuid != null && success && onlinePlayers != null) {
            Iterator<ClientAppLite> iterator = onlinePlayers.iterator();
            while (iterator.hasNext()) {
                ClientAppLite eachClientAppLite = iterator.next();
                if (appUuid.equals(eachClientAppLite.getClientAppUuid())) {
                    iterator.remove();
                }
            }
            // Keeps the server's list object itself, with this app's entry already removed.
            this.onlinePlayers = onlinePlayers;
        } else {
            this.onlinePlayers.clear();
        }
        if (!this.onlinePlayers.isEmpty()) {
            // reversed applies to the whole comparator, so both keys sort descending: the highest
            // getAllPuzzlesSolved comes first, and ties go to the highest unlocked level.
            this.onlinePlayers.sort(Comparator.comparing(ClientAppLite::getAllPuzzlesSolved).thenComparing(ClientAppLite::getUnlockedPuzzleLevel).reversed());
            updateOnlinePlayers();
            dialog.findViewById(R.id.inviteButton).setEnabled(true);
            dialog.findViewById(R.id.onlinePlayersBackButton).setVisibility(View.INVISIBLE);
            // Next appears only when there is more than one page; for example, 5 players gives 5 >
            // 4, so Next is visible.
            dialog.findViewById(R.id.onlinePlayersNextButton).setVisibility(this.onlinePlayers.size() > PAGE_SIZE ? View.VISIBLE : View.INVISIBLE);
        } else {
            viewIdVsOnlinePlayerMap.clear();
            for (int playerId : onlinePlayerIds) {
                TextView playerField = dialog.findViewById(playerId);
                playerField.setText("");
                playerField.setBackground(transparentBackground);
                playerField.setClickable(false);
            }
            TextView firstPlayerField = dialog.findViewById(onlinePlayerIds.get(0));
            firstPlayerField.setText(R.string.noOnlinePlayersFound);
            dialog.findViewById(R.id.inviteButton).setEnabled(false);
            dialog.findViewById(R.id.onlinePlayersBackButton).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.onlinePlayersNextButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws page pageNumber: slot i shows the player at index pageNumber*PAGE_SIZE + i. For
     * example, page 1 with 6 players puts players 4 and 5 in slots 0 and 1, and blanks slots 2 and
     * 3 and drops them from the map.
     */
    private void updateOnlinePlayers() {
        int startFromPlayerNumber = pageNumber * PAGE_SIZE;
        for (int count = 0; count < onlinePlayerIds.size(); count++) {
            int playerId = onlinePlayerIds.get(count);
            TextView playerField = dialog.findViewById(playerId);
            playerField.setBackground(transparentBackground);
            int picId = onlinePlayerPicIds.get(count);
            ImageView playerPic = dialog.findViewById(picId);
            if (startFromPlayerNumber < onlinePlayers.size()) {
                ClientAppLite nextPlayer = onlinePlayers.get(startFromPlayerNumber);
                playerField.setText(Utils.getOnlinePlayerName(nextPlayer));
                // True only for the first slot filled on this page, so each redraw highlights and
                // selects the page's first player.
                if (startFromPlayerNumber == pageNumber * PAGE_SIZE) {
                    playerField.setBackground(highlightBackground);
                    selectedClientAppLite = onlinePlayers.get(startFromPlayerNumber);
                }
                playerField.setClickable(true);
                // Placeholder shown until the download lands, and kept when there is no photo URL.
                playerPic.setImageResource(R.drawable.anonymous_person);
                updateImageBitmap(nextPlayer.getPhotoUrl(), playerPic);
                playerPic.setVisibility(View.VISIBLE);
                viewIdVsOnlinePlayerMap.put(playerId, onlinePlayers.get(startFromPlayerNumber));
                ++startFromPlayerNumber;
            } else {
                playerField.setText("");
                playerField.setClickable(false);
                viewIdVsOnlinePlayerMap.remove(playerId);
                playerPic.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * pageNumber stays in range because Back is hidden on page 0 and Next is hidden on the last
     * page.
     */
    private void handleBackButton() {
        gameSettingsActivity.vibrateIfPossible();
        --pageNumber;
        updateOnlinePlayers();
        if (pageNumber == 0) {
            dialog.findViewById(R.id.onlinePlayersBackButton).setVisibility(View.INVISIBLE);
        }
        // Example: with 9 players, going back to page 1 gives 2*4 = 8 < 9, so a later page exists
        // and Next is shown.
        if ((pageNumber + 1) * PAGE_SIZE < onlinePlayers.size()) {
            dialog.findViewById(R.id.onlinePlayersNextButton).setVisibility(View.VISIBLE);
        }
    }

    private void handleNextButton() {
        gameSettingsActivity.vibrateIfPossible();
        ++pageNumber;
        updateOnlinePlayers();
        dialog.findViewById(R.id.onlinePlayersBackButton).setVisibility(View.VISIBLE);
        // Example: with 8 players, moving to page 1 gives 2*4 = 8 >= 8, so there is no page after
        // it and Next is hidden.
        if ((pageNumber + 1) * PAGE_SIZE >= onlinePlayers.size()) {
            dialog.findViewById(R.id.onlinePlayersNextButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * First saves an edited nickname, then sends the invitation to the selected player and starts
     * waiting for the reply.
     */
    private void handleInvite() {
        //Update the nick name provided if any
        EditText nickNameEditText = dialog.findViewById(R.id.nickName);
        // The field is disabled while it shows the signed-in Google name, so that name is never
        // stored as the nickname.
        if (nickNameEditText.isEnabled()) {
            String nickName = nickNameEditText.getText().toString();
            if (nickName != null && !"".equals(nickName) && !nickName.equals(Datastore.getInstance().getNickName())) {
                //Enforce a restriction of 13 characters for the nickName
                String updatedNickName = nickName.length() > 13 ? nickName.substring(0, 13) : nickName;
                //Make sure new lines or special characters are not added in the nick name
                updatedNickName = updatedNickName.replaceAll("\n", " ");
                updatedNickName = updatedNickName.replaceAll("\t", " ");
                Datastore.getInstance().setNickName(updatedNickName);
                Datastore.getInstance().writeAppPreferencesToLocalFile(gameSettingsActivity);
            }
        }

        //Send a request to the selected player
        if (selectedClientAppLite != null) {
            // Builds a PENDING invitation under a fresh uuid, from this app to the selected
            // player. The polling later fetches it by that uuid.
            gameInvitation = new GameInvitation();
            gameInvitation.setGameInvitationUuid(UUID.randomUUID());
            gameInvitation.setRequesterClientAppUuid(Datastore.getInstance().getAppUuid());
            gameInvitation.setRequestedClientAppUuid(selectedClientAppLite.getClientAppUuid());
            gameInvitation.setInvitationStatus(GameInvitationStatus.PENDING);
            TicTacToeRestClient.getInstance().updateGameInvitation(gameInvitation);

            //Display a wait dialog for the handshake to complete
            Dialog waitDialog = createWaitDialog();
            waitDialog.show();

            // Taken after the invitation is sent; the 60-second timeout is measured from here.
            gameInvitationSentTimeInMs = System.currentTimeMillis();

            //Process other player's response
            processOtherPlayerResponse(waitDialog);
        }
    }

    /**
     * Wait dialog showing the opponent's photo and nickname. Both buttons are hidden and it cannot
     * be cancelled, so only the polling outcomes close it.
     */
    private Dialog createWaitDialog() {
        final Dialog waitDialog = new Dialog(gameSettingsActivity);
        waitDialog.setContentView(R.layout.invite_dialog);
        waitDialog.setCancelable(false);
        TextView title = waitDialog.findViewById(R.id.dialogTitle);
        title.setText(R.string.inviteStatusDialogTitle);
        ImageView dialogImage = waitDialog.findViewById(R.id.dialogImage);
        updateImageBitmap(selectedClientAppLite.getPhotoUrl(), dialogImage);
        TextView dialogBody = waitDialog.findViewById(R.id.dialogBody);
        dialogBody.setText(String.format(gameSettingsActivity.getString(R.string.waitForGameInviteAcceptance), selectedClientAppLite.getNickName()));
        waitDialog.findViewById(R.id.firstButton).setVisibility(View.INVISIBLE);
        waitDialog.findViewById(R.id.secondButton).setVisibility(View.INVISIBLE);
        return waitDialog;
    }

    /**
     * Polls the invitation: the first request after 1 second, then every 2 seconds until it is
     * accepted or declined, or 60 seconds have passed.
     */
    private void processOtherPlayerResponse(Dialog waitDialog) {
        // Written as an anonymous class rather than a lambda so it can pass itself (this) as the
        // callback for the next poll.
        final BiConsumer<Boolean, GameInvitation> processResponseConsumer = new BiConsumer<Boolean, GameInvitation>() {
            @Override
            public void accept(Boolean success, GameInvitation gameInvitation) {
                // A failed reply keeps the last known invitation, so its PENDING status leads to
                // another poll until the timeout.
                if (success && gameInvitation != null) {
                    OnlinePlayerHandler.this.gameInvitation = gameInvitation;
                }
                if (GameInvitationStatus.ACCEPTED.equals(OnlinePlayerHandler.this.gameInvitation.getInvitationStatus())) {
                    handler.post(() -> {
                        TextView waitTextView = waitDialog.findViewById(R.id.dialogBody);
                        waitTextView.setText(R.string.inviteAccepted);
                    });
                    //Close the dialogs and hand over to the activity after a delay
                    handler.postDelayed(() -> {
                        waitDialog.dismiss();
                        dialog.dismiss();
                        // Runs before the hand-off, which stops the photo pool and clears the
                        // cache.
                        freeResources();
                        gameSettingsActivity.handleInviteAccepted(selectedClientAppLite);
                    }, 2000);
                } else if (GameInvitationStatus.DECLINED.equals(OnlinePlayerHandler.this.gameInvitation.getInvitationStatus())){
                    handler.post(() -> {
                        TextView waitTextView = waitDialog.findViewById(R.id.dialogBody);
                        waitTextView.setText(R.string.inviteDeclined);
                    });
                    handler.postDelayed(() -> waitDialog.dismiss(), 2000);
                } else if ((System.currentTimeMillis() - gameInvitationSentTimeInMs) < 60000) { //Make another call after a gap of 2 seconds until 60 seconds have elapsed
                    // A new poll is scheduled only from the previous reply, so at most one request
                    // is outstanding at a time.
                    handler.postDelayed(() -> {
                        TicTacToeRestClient.getInstance().getGameInvitation(OnlinePlayerHandler.this.gameInvitation.getGameInvitationUuid(), this);
                    }, 2000);
                } else {
                    handler.post(() -> {
                        TextView waitTextView = waitDialog.findViewById(R.id.dialogBody);
                        waitTextView.setText(R.string.inviteTimedOut);
                    });
                    handler.postDelayed(() -> waitDialog.dismiss(), 2000);

                    //Update server to say that invite has timed out
                    OnlinePlayerHandler.this.gameInvitation.setInvitationStatus(GameInvitationStatus.TIMED_OUT);
                    TicTacToeRestClient.getInstance().updateGameInvitation(OnlinePlayerHandler.this.gameInvitation);
                }
            }
        };

        //wait a second for the first request
        handler.postDelayed(() -> {
            TicTacToeRestClient.getInstance().getGameInvitation(gameInvitation.getGameInvitationUuid(), processResponseConsumer);
        }, 1000);
    }

    /**
     * Fills the nickname field and the own-photo area in one of three states: child (no sign-in
     * shown), not signed in (sign-in button shown) or signed in (anonymity switch shown).
     */
    private void updateNickNameAndProfilePic() {
        EditText nickNameEditText = dialog.findViewById(R.id.nickName);
        nickNameEditText.setText(Datastore.getInstance().getNickName());
        nickNameEditText.setEnabled(true);
        ImageView selfPic = dialog.findViewById(R.id.profilePic);
        selfPic.setImageResource(R.drawable.anonymous_person);
        SwitchCompat stayAnonymousButton = dialog.findViewById(R.id.stayAnonymous);
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(gameSettingsActivity);
        if (Datastore.getInstance().isChild()) {
            dialog.findViewById(R.id.signInForPublicProfileLabel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.googleSignInButton).setVisibility(View.INVISIBLE);
            stayAnonymousButton.setVisibility(View.INVISIBLE);
        } else if (googleSignInAccount == null) {
            stayAnonymousButton.setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.signInForPublicProfileLabel).setVisibility(View.VISIBLE);
            View googleSignInButton = dialog.findViewById(R.id.googleSignInButton);
            googleSignInButton.setVisibility(View.VISIBLE);
            googleSignInButton.setOnClickListener(view -> handleGoogleSignInButtonClick());
        } else {
            Utils.updatePublicProfile(googleSignInAccount, gameSettingsActivity, false);
            dialog.findViewById(R.id.signInForPublicProfileLabel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.googleSignInButton).setVisibility(View.INVISIBLE);
            stayAnonymousButton.setVisibility(View.VISIBLE);
            stayAnonymousButton.setChecked(Datastore.getInstance().isStayAnonymous());
            // Saves the choice and rebuilds this area, so the name field and photo match the new
            // setting.
            stayAnonymousButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                Datastore.getInstance().setStayAnonymous(isChecked);
                Datastore.getInstance().writeAppPreferencesToLocalFile(gameSettingsActivity);
                updateNickNameAndProfilePic();
            });

            // When staying anonymous, the field keeps the stored nickname and stays editable.
            if (Datastore.getInstance().isStayAnonymous()) {
                return;
            }
            String firstName = googleSignInAccount.getGivenName();
            // Example: a blank given name falls back to the stored nickname; a 20-character name
            // keeps only its first 13 characters.
            if (firstName == null || firstName.trim().length() == 0) {
                firstName = Datastore.getInstance().getNickName();
            } else if (firstName.length() > 13) {
                //Trim it to 13 characters to avoid excess space
                firstName = firstName.substring(0, 13);
            }
            nickNameEditText.setText(firstName);
            // Disabled so that handleInvite skips saving this Google name as the nickname.
            nickNameEditText.setEnabled(false);
            if (googleSignInAccount.getPhotoUrl() != null) {
                updateImageBitmap(googleSignInAccount.getPhotoUrl().toString(), selfPic);
            }
        }
    }

    /**
     * Starts sign-in, asking for the email address, with request code 9002. finishSignIn then
     * receives the resulting account.
     */
    private void handleGoogleSignInButtonClick() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(gameSettingsActivity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        safedk_GameSettingsActivity_startActivityForResult(gameSettingsActivity, signInIntent, 9002);
    }

    /**
     * A non-null account rebuilds the profile area; null shows a failure toast.
     */
    public void finishSignIn(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null) {
            updateNickNameAndProfilePic();
        } else {
            Utils.showToastMessage(gameSettingsActivity, R.string.signInFailed);
        }
    }

    /**
     * Uses the cached bitmap at once, or else downloads it on the pool and posts it to the view.
     * For a null or empty URL only the tag is set and the current image stays. Failed downloads
     * are not cached, so the next call tries again.
     */
    private void updateImageBitmap(String photoUrl, ImageView dialogImage) {
        // The view remembers the photo it last asked for, so a late download for another player
        // does not land in it.
        dialogImage.setTag(photoUrl);
        if (photoUrl == null || photoUrl.isEmpty()) {
            return;
        }
        if (photoUrlVsBitmapCache.containsKey(photoUrl)) {
            dialogImage.setImageBitmap(photoUrlVsBitmapCache.get(photoUrl));
        } else {
            try {
                threadPool.submit(() -> {
                    Bitmap bitmap = Utils.getImageBitmapFromPhotoUrl(photoUrl);
                    if (bitmap != null) {
                        // Written from a pool thread while the UI thread reads, which the
                        // ConcurrentHashMap allows.
                        photoUrlVsBitmapCache.put(photoUrl, bitmap);
                        handler.post(() -> {
                            if (photoUrl.equals(dialogImage.getTag())) {
                                dialogImage.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            } catch (RejectedExecutionException e) {
                //ignore - the thread pool has been shut down, so the image is not updated
            }
        }
    }

    /**
     * Called on cancel and on an accepted invite. Afterwards updateImageBitmap's submissions are
     * rejected and caught, so photos stop loading.
     */
    private void freeResources() {
        if (threadPool != null) {
            threadPool.shutdown();
        }
        if (photoUrlVsBitmapCache != null) {
            photoUrlVsBitmapCache.clear();
        }
   }

    /**
     * Loads an ad only for non-pro users, and only once more than the remote-config gap has passed
     * since the last ad request. Example: with a 30000 ms gap and a request made 10000 ms ago,
     * nothing is loaded.
     */
    public void loadInterstitialAd() {
        if (Datastore.getInstance().isProVersion()) {
            return;
        }
        long now = System.currentTimeMillis();
        //Don't load an ad instantly if delay_first_interstitial_ad firebase remote config value is set to true and no ad request has been made yet
        boolean delayFirstInterstitialAd = FirebaseRemoteConfig.getInstance().getBoolean("delay_first_interstitial_ad");
        // On the first call with the flag set, this only records the time, so the first real load
        // waits a full gap.
        if (delayFirstInterstitialAd && Datastore.getInstance().getLastAdRequestMadeTimeInMs() == 0) {
            Datastore.getInstance().setLastAdRequestMadeTimeInMs(now);
            return;
        }
        //Get interstitial ad time gap ms value from fire base remote config
        long interstitialAdTimeGapMs = FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_time_gap_ms");
        if (now - Datastore.getInstance().getLastAdRequestMadeTimeInMs() > interstitialAdTimeGapMs) {
            loadGoogleAdMobInterstitialAd();
        }
    }

    /**
     * Stages at most one ad. The request time is recorded when the request is made, so a load that
     * fails also restarts the gap.
     */
    private void loadGoogleAdMobInterstitialAd() {
        if (stagingInterstitialAd != null) {
            //Don't try and load an ad if there is already a staged interstitial ad and it hasn't been shown.
            return;
        }
        AdRequest adRequest;
        boolean optOutOfPersonalisedAds = Datastore.getInstance().isOptOutOfPersonalisedAds();
        if (optOutOfPersonalisedAds) {
            // When the user has opted out, the "npa" = "1" extra asks AdMob for non-personalised
            // ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        InterstitialAd.load(gameSettingsActivity, gameSettingsActivity.getResources().getString(R.string.interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                stagingInterstitialAd = loadedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                stagingInterstitialAd = null;
            }
        });
        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    /**
     * Returns true only when an ad was shown; each shown ad raises the stored count, which is then
     * saved.
     */
    public boolean showInterstitialAd() {
        if (Datastore.getInstance().isProVersion()) {
            return false;
        }
        boolean postAdAction = showGoogleAdMobInterstitialAd();
        if (postAdAction) {
            Datastore.getInstance().setInterstitialAdShownCount(Datastore.getInstance().getInterstitialAdShownCount() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(gameSettingsActivity);
        }
        return postAdAction;
    }

    /**
     * Moves the staged ad into interstitialAd, attaches the paid-event listener and shows it.
     * Clearing staging lets the next load go ahead.
     */
    private boolean showGoogleAdMobInterstitialAd() {
        if (stagingInterstitialAd != null) {
            interstitialAd = stagingInterstitialAd;
            interstitialAd.setOnPaidEventListener(adMobInterstitialPaidEventListener);
            interstitialAd.show(gameSettingsActivity);
            // Dismissing the ad, or its failing to show, sends the invite, which finishes the
            // click that showed it.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    handleInvite();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    handleInvite();
                }
            });
            stagingInterstitialAd = null;
            return true;
        }
        return false;
    }

    /**
     * Logs the call, returns on a null intent, and otherwise starts the activity for a result with
     * the given request code.
     */
    public static void safedk_GameSettingsActivity_startActivityForResult(GameSettingsActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tortevia/tictactoenew/GameSettingsActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
