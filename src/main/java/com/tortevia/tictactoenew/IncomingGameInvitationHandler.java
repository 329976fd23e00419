/*
 * Polls the server for an incoming game invitation, fetches the inviting client app, and shows a
 * dialog in which the player accepts or declines. Each poll makes one request, and its response
 * callbacks decide what happens next. A failed or empty response schedules another poll 2 seconds
 * later. A found invitation sets pause, so later poll calls return at once until the player
 * declines. Declining clears pause and resumes polling. Accepting hands the inviter to the
 * activity and leaves pause set.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortevia.tictactoenew.restClient.ClientAppLite;
import com.tortevia.tictactoenew.restClient.GameInvitation;
import com.tortevia.tictactoenew.restClient.GameInvitationStatus;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Polls for incoming game invitations - handles polling the server, display game invite dialog for player. Handles player's invite response.
 */
public class IncomingGameInvitationHandler {
    private final GameActivity gameActivity;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object. Delayed re-polls, the dialog and the inviter image are all posted to it.
     */
    private final Handler handler;

    /**
     * Once true, poll calls send no request and responses are dropped before any dialog is shown.
     */
    private boolean stop = false;

    /**
     * True from the moment a dialog is posted until the player declines; while it is set, poll
     * calls send no request.
     */
    private boolean pause = false;

    public IncomingGameInvitationHandler(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
        this.handler = new Handler();
    }

    /**
     * Returns without a request in testing mode or when stopped or paused, and schedules no retry
     * in those cases, so polling resumes only when this method is called again.
     */
    public void pollForIncomingGameInvitations() {
        if (Datastore.isTesting()) {
            return;
        }
        if (isStop() || isPause()) {
            return;
        }
        TicTacToeRestClient.getInstance().getIncomingGameInvitation(handleIncomingGameInvitationServerResponse());
    }

    private BiConsumer<Boolean, GameInvitation> handleIncomingGameInvitationServerResponse() {
        return (success, invitation) -> {
            // A failure or no pending invitation retries in 2 seconds; if stop is set by then, the
            // retried call returns without a request.
            if (!success || invitation == null) {
                handler.postDelayed(() -> pollForIncomingGameInvitations(), 2000L); // NOSONAR
                return;
            }
            // Checked after a successful response, so a stop set while the request was in flight
            // drops the invitation.
            if (isStop()) {
                return;
            }
            final UUID requesterClientAppUuid = invitation.getRequesterClientAppUuid();
            // A second request fetches the inviter's profile, because the dialog needs its name
            // and photo.
            TicTacToeRestClient.getInstance().getClientApp(requesterClientAppUuid, handleRequesterClientAppServerResponse(invitation));
        };
    }

    private BiConsumer<Boolean, ClientAppLite> handleRequesterClientAppServerResponse(final GameInvitation invitation) {
        return (success, requesterClientApp) -> {
            if (!success || requesterClientApp == null) {
                handler.postDelayed(() -> pollForIncomingGameInvitations(), 2000L); // NOSONAR
                return;
            }
            if (isStop()) {
                return;
            }
            // The dialog is posted to the handler rather than built in the callback, so its views
            // are created on the handler's looper thread.
            handler.post(() -> {
                showGameInviteDialog(invitation, requesterClientApp);
            });
            // Set right after posting, so polls that arrive before the player answers do nothing;
            // only the Decline button clears it.
            setPause(true);
        };
    }

    private void showGameInviteDialog(final GameInvitation invitation, final ClientAppLite invitingClientAppLite) {
        Dialog inviteDialog = new Dialog(gameActivity);
        inviteDialog.setContentView(R.layout.invite_dialog);
        // The dialog cannot be dismissed by back or outside taps, so one of the two buttons, which
        // report the answer to the server, is the only way out.
        inviteDialog.setCancelable(false);
        TextView dialogTitle = inviteDialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText(R.string.inviteDialogTitle);

        ImageView inviterImage = inviteDialog.findViewById(R.id.dialogImage);
        // The photo is downloaded on a separate thread and set through the handler. The dialog
        // shows without waiting for it, and a null bitmap leaves the layout's default image.
        if (invitingClientAppLite.getPhotoUrl() != null && !invitingClientAppLite.getPhotoUrl().isEmpty()) {
            Thread imageBitmapThread = new Thread(() -> {
                Bitmap inviterImageBitmap = Utils.getImageBitmapFromPhotoUrl(invitingClientAppLite.getPhotoUrl());
                if (inviterImageBitmap != null) {
                    handler.post(() -> {
                        inviterImage.setImageBitmap(inviterImageBitmap);
                    }); // NOSONAR
                }
            });
            imageBitmapThread.start(); // NOSONAR
        }

        // The body reads as the inviter's display name, a space, then the invitation text.
        SpannableStringBuilder playerNameStringBuilder = Utils.getOnlinePlayerName(invitingClientAppLite);
        playerNameStringBuilder.append(" ").append(gameActivity.getString(R.string.inviteDialogBody));
        TextView dialogBody = inviteDialog.findViewById(R.id.dialogBody);
        dialogBody.setText(playerNameStringBuilder);

        Button declineButton = inviteDialog.findViewById(R.id.firstButton);
        declineButton.setText(R.string.decline);
        declineButton.setOnClickListener(view -> {
            gameActivity.vibrateIfPossible();
            invitation.setInvitationStatus(GameInvitationStatus.DECLINED);
            TicTacToeRestClient.getInstance().updateGameInvitation(invitation);
            inviteDialog.dismiss();
            setPause(false);
            // Polling restarts 2 seconds after the decline, now that pause is cleared.
            handler.postDelayed(() -> pollForIncomingGameInvitations(), 2000L); // NOSONAR
        });

        Button acceptButton = inviteDialog.findViewById(R.id.secondButton);
        acceptButton.setText(R.string.accept);
        acceptButton.setOnClickListener(view -> {
            gameActivity.vibrateIfPossible();
            invitation.setInvitationStatus(GameInvitationStatus.ACCEPTED);
            TicTacToeRestClient.getInstance().updateGameInvitation(invitation);
            inviteDialog.dismiss();
            // Pause is left set, so no further invitations are polled after an accept.
            gameActivity.handleIncomingInviteAccepted(invitingClientAppLite);
        });

        inviteDialog.show();
    }

    /**
     * The flag accessors share this object's monitor, so a value written by one caller is seen by
     * later reads from response callbacks.
     */
    public synchronized boolean isStop() {
        return this.stop;
    }

    public synchronized void setStop(boolean stop) {
        this.stop = stop;
    }

    public synchronized boolean isPause() {
        return this.pause;
    }

    public synchronized void setPause(boolean pause) {
        this.pause = pause;
    }
}
