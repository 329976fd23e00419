/*
 * Decides whether to ask the player for feedback and, if so, shows one of three randomly chosen
 * dialogs: rate, like/share, or buy the pro upgrade. Eligibility requires enough cross wins in the
 * stored game set or enough unlocked puzzle levels, plus enough time since the last answer. That
 * time comes from a small file in app storage, which every button rewrites with a timestamp and an
 * optional marker line. The button handlers also bump click counters in the shared Datastore
 * singleton, persist them, and then start the chosen follow-up action.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class RateUsDialogHandler {

    private Context context;
    /**
     * Supplied by the caller and run only from the Rate Us button, after the dialog is dismissed
     * and the click is recorded.
     */
    private Runnable rateUsTask;

    public RateUsDialogHandler(Context context, Runnable rateUsTask) {
        this.context = context;
        this.rateUsTask = rateUsTask;
    }

    /**
     * Silently does nothing when the gate fails. A successful gate does not itself write the
     * timestamp file, so the dialog keeps appearing on each call until the player presses a
     * button.
     */
    public void showRateUsDialog() {
        if (!shouldShowRateUsDialog())
            return;

        Random random = new Random();
        // The upper bound is exclusive, so rand is 0, 1 or 2, one per dialog case below.
        int rand = random.ints(0, 3).findFirst().getAsInt();

        switch (rand) {
            case 0: buildRateUsDialog();
                break;
            case 1: buildLikeUsDialog();
                break;
            case 2: buildSupportUsDialog();
                break;
        }
    }

    /**
     * Returns true when there is no saved record yet, or when the record is old enough. It returns
     * false when the player is not yet eligible, the file is empty, or it cannot be read or
     * parsed.
     */
    private boolean shouldShowRateUsDialog() {
        boolean shouldShow = false;
        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
        // Counts only games whose status is CROSS_WINNER. A null game set counts as zero wins.
        int gameWinCount = gameSetDetails != null ? (int) gameSetDetails.getGameDetailsList().stream().filter(x -> x.getGameStatus() == GameStatus.CROSS_WINNER).count() : 0;
        // Either condition alone is enough. For example, 3 wins with puzzle level 31 passes.
        if (gameWinCount >= 10 || Datastore.getInstance().getUnlockedPuzzleLevel() > 30) {
            File rateUsDialogDetailsFile = new File(context.getFilesDir(), FileConstants.RATE_US_DIALOG_DETAILS_FILE_NAME);
            if (rateUsDialogDetailsFile.exists()) {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(rateUsDialogDetailsFile))) {
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        // Parsed with the same no-argument SimpleDateFormat that
                        // writeRateUsDialogDetails uses, so the saved first line round-trips.
                        Date savedDate = new SimpleDateFormat().parse(line);
                        line = bufferedReader.readLine();
                        boolean rateUs = false;
                        if (line != null) {
                            rateUs = FileConstants.USER_CLICKED_RATE_US_LINE.equals(line);
                        }
                        Date currentDate = new Date();
                        long timeDiff = currentDate.getTime() - savedDate.getTime();
                        // 86,400,000 ms is one day and fits in an int before widening. A saved
                        // marker line doubles it to 172,800,000 ms, or two days.
                        long limit = 24 * 60 * 60 * 1000;
                        if (rateUs)
                            limit = 2 * limit;
                        // Example: an answer saved 30 hours ago shows again if it was Later (30 ≥
                        // 24 h), but not if it was a positive click (30 < 48 h).
                        shouldShow = timeDiff >= limit;
                    }
                } catch (IOException | ParseException e) {
                    Log.w("TicTacToe", "Failed to read rate us details");
                }
            } else {
                // No record means the player has never answered, so an eligible player sees the
                // dialog.
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    private void buildRateUsDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        TextView title = dialog.findViewById(R.id.dialogTitle);
        title.setText(R.string.rateUsDialogTitle);
        TextView body = dialog.findViewById(R.id.dialogBody);
        body.setText(R.string.rateUsDialogBody);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        firstButton.setText(R.string.laterButton);
        // Later stores only the timestamp, giving the shorter one-day wait, and counts the click
        // in the persisted preferences.
        firstButton.setOnClickListener(v -> {
            dialog.dismiss();
            writeRateUsDialogDetails(false);
            Datastore.getInstance().setRateUsDialogLaterClicks(Datastore.getInstance().getRateUsDialogLaterClicks() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        });

        Button secondButton = dialog.findViewById(R.id.secondButton);
        secondButton.setText(R.string.rateUs);
        secondButton.setOnClickListener(v -> {
            dialog.dismiss();
            // Passing true writes the marker line, so the next prompt waits two days instead of
            // one.
            writeRateUsDialogDetails(true);
            Datastore.getInstance().setRateUsDialogRateUsClicks(Datastore.getInstance().getRateUsDialogRateUsClicks() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
//            runnable to initiate rate us task after dialog dismissal
            rateUsTask.run();
        });

        dialog.show();
    }

    private void buildLikeUsDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view_with_three_buttons);
        TextView title = dialog.findViewById(R.id.dialogTitle);
        title.setText(R.string.likeUsDialogTitle);
        TextView body = dialog.findViewById(R.id.dialogBody);
        body.setText(R.string.likeUsDialogBody);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        firstButton.setText(R.string.laterButton);
        firstButton.setOnClickListener(v -> {
            dialog.dismiss();
            writeRateUsDialogDetails(false);
            Datastore.getInstance().setRateUsDialogLaterClicks(Datastore.getInstance().getRateUsDialogLaterClicks() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        });

        Button secondButton = dialog.findViewById(R.id.secondButton);
        secondButton.setText(R.string.likeUsButton);
        secondButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
        secondButton.setOnClickListener(v -> {
            dialog.dismiss();
            writeRateUsDialogDetails(true);
            Datastore.getInstance().setLikeUsDialogLikeUsClicks(Datastore.getInstance().getLikeUsDialogLikeUsClicks() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
            // Opens the URL held in the likeUrl string resource with whatever app handles
            // ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.likeUrl)));
            context.startActivity(intent);
        });

        Button thirdButton = dialog.findViewById(R.id.thirdButton);
        thirdButton.setText(R.string.shareButton);
        thirdButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share, 0, 0, 0);
        thirdButton.setOnClickListener(v -> {
            dialog.dismiss();
            writeRateUsDialogDetails(true);
            Datastore.getInstance().setLikeUsDialogShareClicks(Datastore.getInstance().getLikeUsDialogShareClicks() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
            // Sends plain-text subject and body through a system chooser rather than a fixed
            // target app.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.shareSubject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.shareText));
            Intent shareIntent = Intent.createChooser(sendIntent, context.getResources().getString(R.string.shareLink));
            context.startActivity(shareIntent);
        });

        dialog.show();
    }

    private void buildSupportUsDialog() {
        // Pro users get nothing from this branch, and no timestamp is written, so a later call may
        // pick another dialog.
        if (Datastore.getInstance().isProVersion())
            return;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        TextView title = dialog.findViewById(R.id.dialogTitle);
        title.setText(R.string.supportUsDialogTitle);
        TextView body = dialog.findViewById(R.id.dialogBody);
        body.setText(R.string.supportUsDialogBody);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        firstButton.setText(R.string.laterButton);
        firstButton.setOnClickListener(v -> {
            dialog.dismiss();
            // Unlike the other dialogs, this Later records only the timestamp and updates no click
            // counter.
            writeRateUsDialogDetails(false);
        });

        Button secondButton = dialog.findViewById(R.id.secondButton);
        secondButton.setText(R.string.buyPro);
        secondButton.setOnClickListener(v -> {
            dialog.dismiss();
            writeRateUsDialogDetails(true);
            // The purchase flow starts only when the context is one of these two activities. Any
            // other context just dismisses and records the two-day wait.
            if (context instanceof GameActivity) {
                GameActivity gameActivity = (GameActivity) context;

                InAppPurchaseHandler inAppPurchaseHandler = new InAppPurchaseHandler(gameActivity, () -> {
                    gameActivity.handleProVersion();
                });
                inAppPurchaseHandler.handle();
            } else if (context instanceof PuzzleActivity) {
                PuzzleActivity puzzleActivity = (PuzzleActivity) context;

                InAppPurchaseHandler inAppPurchaseHandler = new InAppPurchaseHandler(puzzleActivity, () -> {
                    puzzleActivity.handleProVersion();
                });
                inAppPurchaseHandler.handle();
            }
        });

        dialog.show();
    }

    /**
     * Overwrites the file, because FileWriter is not in append mode, so it always holds only the
     * latest answer: one timestamp line, plus the marker line when rateUs is true. Write errors
     * are only logged.
     */
    private void writeRateUsDialogDetails(boolean rateUs) {
        File file = new File(context.getFilesDir(), FileConstants.RATE_US_DIALOG_DETAILS_FILE_NAME);
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            String formattedDate = sdf.format(new Date());
            bufferedWriter.write(formattedDate);
            if (rateUs) {
                bufferedWriter.newLine();
                bufferedWriter.write(FileConstants.USER_CLICKED_RATE_US_LINE);
            }
        } catch (IOException e) {
            Log.w("TicTacToe", "Failed to persist rate us details");
        }
    }

}
