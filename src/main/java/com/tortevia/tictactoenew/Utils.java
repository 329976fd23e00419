/*
 * Static helpers for the tic-tac-toe app: board analysis for the computer opponent, sizes chosen
 * from the screen's physical size, player name styling, share and subscription actions, profile
 * sync and ad-revenue tracking. Board helpers read cells as an int array where -1 marks an empty
 * cell and a player's symbol marks ownership, and they take win lines for the current game type
 * from the shared Datastore singleton. The two FOM methods score each empty cell in a map the
 * caller owns: updateUnfilledPositionFoM creates and builds the scores, and
 * updateUnfilledPositionsFOMBasedOnOpponentsNextMove then adjusts them, so it must run second.
 * Actions that change preferences update Datastore and write it to local storage before they touch
 * the UI or the network.
 */
package com.tortevia.tictactoenew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.mediation.MaxAdRevenueListener;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.kochava.tracker.events.Event;
import com.kochava.tracker.events.EventType;
import com.safedk.android.utils.Logger;
import com.tortevia.tictactoenew.restClient.ClientAppLite;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;
import com.tortevia.tictactoenew.restClient.User;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {

    /**
     * Returns the indexes whose value equals symbol, in ascending order; passing -1 yields the
     * empty cells.
     */
    public static List<Integer> getCellPositions(int symbol, int[] cells) {
        List<Integer> cellPositions = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == symbol) {
                cellPositions.add(i);
            }
        }

        return cellPositions;
    }

    /**
     * Scores each unfilled cell by how much it adds to lines player1 can still complete, adding to
     * any score already in the map. The position is added to player1Positions for the duration of
     * its loop and then removed, so the caller's list must be mutable and must not be the same
     * list as unfilledPositions.
     */
    public static void updateUnfilledPositionFoM(
            List<Integer> player1Positions,
            List<Integer> unfilledPositions,
            int constant,
            Map<Integer, Integer> unfilledPositionsFOM) {

        for (Integer position : unfilledPositions) {
            player1Positions.add(position);

            // A missing key starts at zero, which is what lets the opponent-move pass read every
            // unfilled cell's score without a null.
            if (unfilledPositionsFOM.containsKey(position) == false) {
                unfilledPositionsFOM.put(position, 0);
            }

            for (List<Integer> winState : Constants.getWinStates(Datastore.getInstance().getCurrentGameType())) {
                if (winState.contains(position) == false) {
                    continue;
                }

                List<Integer> winPositionsFilledByPlayer1 = new ArrayList<>(winState);
                winPositionsFilledByPlayer1.retainAll(player1Positions);

                List<Integer> unfilledWinPositions = new ArrayList<>(winState);
                unfilledWinPositions.removeAll(player1Positions);
                unfilledWinPositions.retainAll(unfilledPositions);

                // A line earns credit only if each of its cells is player1's or still empty,
                // meaning the opponent has not blocked it. The exponent is the count of player1
                // cells in the line including the new one; with constant 2 and one cell already
                // held in a three-cell row, the row adds 2^2 = 4.
                if (winPositionsFilledByPlayer1.size() + unfilledWinPositions.size() == winState.size()) {
                    unfilledPositionsFOM.put(
                            position,
                            (int)(unfilledPositionsFOM.get(position) +
                                    Math.pow(constant, winState.size() - unfilledWinPositions.size())));
                }
            }

            // Restores the caller's list; remove(Object) is chosen because position is an Integer,
            // so the value is removed rather than an index.
            player1Positions.remove(position);
        }
    }

    /**
     * Lowers the score of a candidate move by how much the opponent gains from the reply it
     * forces. Each unfilled position must already have an entry in unfilledPositionsFOM, or
     * unboxing the missing value throws.
     */
    protected static void updateUnfilledPositionsFOMBasedOnOpponentsNextMove(
            List<Integer> unfilledPositions,
            List<Integer> player1Positions,
            List<Integer> player2Positions,
            Map<Integer, Integer> unfilledPositionsFOM) {

        GameType currentGameType = Datastore.getInstance().getCurrentGameType();
        // Takes the line length from the first win state, so every win state is expected to have
        // the same size.
        int winStateLength = Constants.getWinStates(currentGameType).get(0).size();

        for (Integer position : unfilledPositions) {
            int previousFOM = unfilledPositionsFOM.get(position);

            // Immediate wins for either side keep their score unchanged; the caller is expected to
            // rank those moves by other means.
            if (isMoveAWin(player1Positions, position) ||
                    isMoveAWin(player2Positions, position)) {
                continue;
            }

            if (isMoveAFork(player1Positions, unfilledPositions, position)) {
                // A move that opens two threats at once gets a fixed bonus; with three-cell lines
                // that is 8^2 = 64.
                unfilledPositionsFOM.put(position, (int)(previousFOM + Math.pow(8, (winStateLength - 1))));

                continue;
            }

            boolean isThereAVictoryOneMoveAway =
                    isThereAVictoryOneMoveAway(player1Positions, unfilledPositions, position);

            // Looking two moves ahead is done only on the five-by-five board.
            boolean isThereAForkOneMoveAway = (currentGameType == GameType.FIVE_CROSS_FIVE) ?
                    isThereAForkOneMoveAway(player1Positions, unfilledPositions, position) : false;

            if (isThereAVictoryOneMoveAway ||
                    isThereAForkOneMoveAway) {
                int numOfMovesAhead = 1;

                // A direct threat forces the opponent to answer at the single remaining cell; a
                // fork-one-away threat leaves up to two cells to consider, so the window widens to
                // two.
                if (isThereAVictoryOneMoveAway == false &&
                        isThereAForkOneMoveAway == true) {
                    numOfMovesAhead = 2;
                }

                List<Integer> player1PositionsWithNewPosition = new ArrayList<>(player1Positions);
                player1PositionsWithNewPosition.add(position);

                List<Integer> unfilledPositionsWithoutNewPosition = new ArrayList<>(unfilledPositions);
                unfilledPositionsWithoutNewPosition.remove(position);

                int highestLoss = 0;
                List<List<Integer>> winStates = Constants.getWinStates(currentGameType);

                for (List<Integer> winState : winStates) {

                    if (winState.contains(position) == false) {
                        continue;
                    }

                    List<Integer> unfilledWinPositions = new ArrayList<>(winState);
                    unfilledWinPositions.removeAll(player1PositionsWithNewPosition);

                    // Only lines through the new position whose remaining cells are all empty and
                    // few enough to be the forced reply are examined; each such cell is treated as
                    // where the opponent must play.
                    if (unfilledPositionsWithoutNewPosition.containsAll(unfilledWinPositions) == true &&
                            unfilledWinPositions.size() <= numOfMovesAhead) {

                        for (Integer unfilledWinPosition : unfilledWinPositions) {
                            boolean isFork =
                                    (isMoveAFork(
                                            player2Positions,
                                            unfilledPositionsWithoutNewPosition,
                                            unfilledWinPosition)
                                    );

                            boolean isVictory =
                                    (isThereAVictoryOneMoveAway(
                                            player2Positions,
                                            unfilledPositionsWithoutNewPosition,
                                            unfilledWinPosition)
                                    );

                            boolean isThereAForkOneMoveAwayPosition =
                                    (currentGameType == GameType.FIVE_CROSS_FIVE) ?
                                    isThereAForkOneMoveAway(
                                            player2Positions,
                                            unfilledPositionsWithoutNewPosition,
                                            unfilledWinPosition) :
                                            false;

                            int loss = 0;

                            // The worst reply decides the penalty, checked strongest first; with
                            // three-cell lines a fork costs 128, a new threat 64 and a fork one
                            // move away 8.
                            if (isFork) {
                                loss = (int)(2 * Math.pow(8, (winStateLength - 1)));
                            }
                            else if (isVictory) {
                                loss = (int)Math.pow(8, (winStateLength - 1));
                            }
                            else if (isThereAForkOneMoveAwayPosition) {
                                loss = (int)Math.pow(8, (winStateLength - 2));
                            }

                            highestLoss = Math.max(highestLoss, loss);
                        }
                    }
                }

                // Subtracts only the single highest loss over all forced replies, so the score can
                // become negative.
                unfilledPositionsFOM.put(position, previousFOM - highestLoss);
            }
        }
    }

    /**
     * True when placing position finishes some win line through that cell; the caller's list is
     * copied, not changed.
     */
    public static boolean isMoveAWin(List<Integer> player1Positions, Integer position) {
        List<Integer> player1PositionsWithNewPosition = new ArrayList<>(player1Positions);
        player1PositionsWithNewPosition.add(position);

        List<List<Integer>> winStates = Constants.getWinStates(Datastore.getInstance().getCurrentGameType());

        for (List<Integer> winState : winStates) {
            if (winState.contains(position) &&
                    player1PositionsWithNewPosition.containsAll(winState)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the distinct cells that would each complete a line through position after it is
     * played; two or more such cells means the opponent cannot block them all in one move.
     */
    public static boolean isMoveAFork(
            List<Integer> player1Positions,
            List<Integer> unfilledPositions,
            Integer position) {
        List<Integer> player1PositionsWithNewPosition = new ArrayList<>(player1Positions);
        player1PositionsWithNewPosition.add(position);

        List<Integer> unfilledPositionsWithoutNewPosition = new ArrayList<>(unfilledPositions);
        unfilledPositionsWithoutNewPosition.remove(position);

        Set<Integer> forkedPositions = new HashSet<>();

        List<List<Integer>> winStates = Constants.getWinStates(Datastore.getInstance().getCurrentGameType());

        for (List<Integer> winState : winStates) {
            if (winState.contains(position) == false) {
                continue;
            }

            List<Integer> unfilledWinPositions = new ArrayList<>(winState);
            unfilledWinPositions.removeAll(player1PositionsWithNewPosition);

            // A line counts only if exactly one cell is missing and that cell is still empty, so
            // lines already blocked by the opponent are ignored.
            if (unfilledWinPositions.size() == 1 &&
                    unfilledPositionsWithoutNewPosition.containsAll(unfilledWinPositions)) {
                forkedPositions.addAll(unfilledWinPositions);
            }
        }

        // A Set is used so two lines that share the same missing cell count once, not as a fork.
        return (forkedPositions.size() > 1) ? true : false;
    }

    /**
     * True when playing position leaves at least one line through it with a single empty cell
     * left, that is, a threat the opponent must answer.
     */
    public static boolean isThereAVictoryOneMoveAway(
            List<Integer> player1Positions,
            List<Integer> unfilledPositions,
            Integer position) {
        List<Integer> player1PositionsWithNewPosition = new ArrayList<>(player1Positions);
        player1PositionsWithNewPosition.add(position);

        List<Integer> unfilledPositionsWithoutNewPosition = new ArrayList<>(unfilledPositions);
        unfilledPositionsWithoutNewPosition.remove(position);

        List<List<Integer>> winStates = Constants.getWinStates(Datastore.getInstance().getCurrentGameType());

        for (List<Integer> winState : winStates) {
            if (winState.contains(position) == false) {
                continue;
            }

            List<Integer> unfilledWinPositions = new ArrayList<>(winState);
            unfilledWinPositions.removeAll(player1PositionsWithNewPosition);

            if (unfilledWinPositions.size() == 1 &&
                    unfilledPositionsWithoutNewPosition.containsAll(unfilledWinPositions)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Simulates playing position, then checks whether any remaining empty cell would now be a fork
     * move for the same player, giving a two-move lookahead at the cost of scanning every win line
     * for each empty cell.
     */
    public static boolean isThereAForkOneMoveAway(
            List<Integer> player1Positions,
            List<Integer> unfilledPositions,
            Integer position) {
        List<Integer> player1PositionsWithNewPosition = new ArrayList<>(player1Positions);
        player1PositionsWithNewPosition.add(position);

        List<Integer> unfilledPositionsWithoutNewPosition = new ArrayList<>(unfilledPositions);
        unfilledPositionsWithoutNewPosition.remove(position);

        for (Integer unfilledWinPosition : unfilledPositionsWithoutNewPosition) {
            if (isMoveAFork(player1PositionsWithNewPosition, unfilledPositionsWithoutNewPosition,
                    unfilledWinPosition) == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns index j with probability about 1/2^(j+1), so lower indexes are strongly preferred.
     * For i = 3 the base is 512: rolls 256..511 give 0, 128..255 give 1, 64..127 give 2, and the
     * remaining 0..63 also fall through to 0. With i = 0 the loop is skipped and 0 is returned.
     */
    public static int getIndexAtRandom(int i) {
        // The floor of 512 keeps enough roll values for small i; above i = 9 the base grows to 2^i
        // so every index still has its own range.
        int base = Math.max(512, (int)Math.pow(2, i));

        Integer roll = (int)(Math.random() * base);
        for(int j = 0; j < i; j++) {
            if(roll >= (base / Math.pow(2.0d, j + 1))
                    && roll < base / Math.pow(2.0d, j)) {
                return j;
            }
        }

        return 0;
    }

    /**
     * Converts using densityDpi relative to the 160 dpi baseline; at 480 dpi the factor is 3, so
     * 10 dp becomes 30 px.
     */
    public static float getPxFromDp(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi / 160F;
        return dp * density;
    }

    /**
     * Returns the physical screen diagonal in inches from pixel counts divided by dots per inch.
     * For 1080 by 1920 pixels at 400 dpi this is sqrt(2.7^2 + 4.8^2), about 5.51. Returns 0 when
     * metrics are unavailable, which puts callers into their smallest size band.
     */
    public static float getDeviceDiagonalSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        if (dm == null || dm.densityDpi == 0) {
            return 0.0f;
        }

        // Fall back to the density when the exact dpi is not reported
        float dx = (dm.xdpi > 0) ? dm.xdpi : dm.densityDpi;
        float dy = (dm.ydpi > 0) ? dm.ydpi : dm.densityDpi;

        int widthInPixels = dm.widthPixels;
        int heightInPixels = dm.heightPixels;

        return (float)Math.sqrt(
                Math.pow((widthInPixels / dx), 2) + Math.pow((heightInPixels / dy), 2));
    }

    public static int getTextSizeBasedOnDeviceDiagonalSize(Context context) {
        float diagSize = getDeviceDiagonalSize(context);

        // Bands: under 5 inches gives 12, 5 up to 5.8 gives 14, over 7 gives 18, and everything
        // else, including exactly 7, gives 16; the 5.51-inch example yields 14.
        return (diagSize < 5) ? 12 :
               (diagSize < 5.8) ? 14 :
               (diagSize > 7) ? 18 : 16;
    }

    public static float getGameViewStrokeWidthBasedOnDeviceDiagonalSize(Context context) {
        float diagSize = getDeviceDiagonalSize(context);

        // Uses the same diagonal bands as the text size so lines and text scale together: 6, 8, 12
        // or 10.
        return (diagSize < 5) ? 6 :
                (diagSize < 5.8) ? 8 :
                (diagSize > 7) ? 12 : 10;
    }

    public static float getResultViewTextSizeBasedOnDeviceDiagonalSize(Context context) {
        float diagSize = getDeviceDiagonalSize(context);

        // Only three bands here: under 5.8 gives 10, over 7 gives 14, otherwise 12.
        return (diagSize < 5.8) ? 10 :
                (diagSize > 7) ? 14 : 12;
    }

    /**
     * Small screens pick the size by pixel density, so a dense small phone keeps the default 20,
     * while large screens over 8 inches get 22.
     */
    public static float getGameViewInsightsTextSizeBasedOnDeviceDiagonalSize(Context context) {
        float diagSize = getDeviceDiagonalSize(context);

        float textSize = 20;

        if (diagSize < 5.8) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // A zero density also makes the diagonal 0, so this branch is where missing metrics
            // end up, giving 18.
            if (dm == null || dm.densityDpi <= 0) {
                textSize = 18;
            }
            else {
                textSize = (dm.densityDpi <= 320) ? 16 : 20;
            }
        }
        else if (diagSize > 8) {
            textSize = 22;
        }

        return textSize;
    }

    /**
     * Sums player1's score across all saved game sets; the menu item shows after 10 such games or
     * once the unlocked puzzle level passes 30. An empty history counts as zero games.
     */
    public static boolean hasUserPlayedEnoughGamesToShowRateUsMenuItem(Context context) {
        List<GameSetDetails> gameSetDetailsList =
                ScoreHistoryPersistenceProvider.getGameSetDetailsListFromLocalFile(context);

        int numOfGamesPlayed = 0;

        for (GameSetDetails details : gameSetDetailsList) {
            numOfGamesPlayed += details.getPlayer1Score().intValue();
        }

        return numOfGamesPlayed >= 10 || Datastore.getInstance().getUnlockedPuzzleLevel() > 30 ? true : false;
    }

    /**
     * True when the symbol owns every cell of any win line for the current game type.
     */
    public static boolean checkIfGameIsWon(int currentSymbol, int[] cells) {
        Set<Integer> currentPlayerPositions =
                new HashSet<Integer>(Utils.getCellPositions(currentSymbol, cells));
        List<List<Integer>> winStates = Constants.getWinStates(Datastore.getInstance().getCurrentGameType());

        List<Integer> winningPositions = null;

        for (List<Integer> winPositions : winStates) {
            if (currentPlayerPositions.containsAll(winPositions)) {

                winningPositions = winPositions;
                break;
            }
        }

        if (winningPositions != null) {
            return true;
        }

        return false;
    }

    /**
     * Any -1 cell means the board is not full; an empty array counts as full.
     */
    public static boolean areAllCellsFilled(int[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * A draw is predicted only when neither symbol 0 nor symbol 1 could complete any line even if
     * it owned every empty cell.
     */
    public static boolean isGameGoingTowardsADraw(int[] cells) {
        if (canGameBeWon(0, cells) == false && canGameBeWon(1, cells) == false) {
            return true;
        }

        return false;
    }

    /**
     * Fills every empty cell of a clone with the symbol and tests whether any win line is then
     * complete; the caller's array is never modified.
     */
    public static boolean canGameBeWon(int currentSymbol, int[] cells) {
        int[] copyOfCells = cells.clone();

        for (int i = 0; i < copyOfCells.length; i++) {
            if (copyOfCells[i] == -1) {
                copyOfCells[i] = currentSymbol;
            }
        }

        Set<Integer> currentPlayerPositions = new HashSet<Integer>(Utils.getCellPositions(currentSymbol, copyOfCells));
        List<List<Integer>> winStates = Constants.getWinStates(Datastore.getInstance().getNumOfLines());

        for (List<Integer> winPositions : winStates) {
            if (currentPlayerPositions.containsAll(winPositions)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Builds a display name with a title for puzzle progress: all puzzles solved gives a red
     * "Grand Master", level above 30 a yellow "Master", above 15 a blue "Expert", and otherwise no
     * title. The first matching tier wins, so solving everything outranks the level checks.
     */
    public static SpannableStringBuilder getOnlinePlayerName(ClientAppLite user) {
        Integer scriptColor = Color.BLUE;
        String suffix = "";

        if (user.getAllPuzzlesSolved()) {
            suffix = "Grand Master";
            scriptColor = Color.RED;
        }
        else if (user.getUnlockedPuzzleLevel() > 30) {
            suffix = "Master";
            scriptColor = Color.YELLOW;
        }
        else if (user.getUnlockedPuzzleLevel() > 15) {
            suffix = "Expert";
        }

        SpannableStringBuilder name = new SpannableStringBuilder();

        String firstName = user.getNickName() == null ? "" : user.getNickName();
        // The cut to 13 characters happens before line breaks and tabs become spaces, so the
        // length limit still holds after replacement.
        if (firstName.length() > 13) {
            firstName = firstName.substring(0, 13);
        }

        firstName = firstName.replaceAll("\n", " ");
        firstName = firstName.replaceAll("\t", " ");

        name.append(firstName);

        // The title is drawn as a smaller superscript in its tier color; the three spans cover
        // only the title, not the name or the space before it.
        if (!"".equals(suffix)) {
            name.append(" ");

            int startIndex = name.length();
            name.append(suffix);

            name.setSpan(new SuperscriptSpan(), startIndex, name.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            name.setSpan(new ForegroundColorSpan(scriptColor), startIndex, name.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            name.setSpan(new RelativeSizeSpan(0.75f),
                    startIndex, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return name;
    }

    /**
     * Counts the click and saves preferences before opening the rating link, so the count is
     * stored even if no app can handle the view intent.
     */
    public static void handleLikeUsButtonClick(Context context) {
        Datastore.getInstance()
                .setLikeUsDialogLikeUsClicks(
                        Datastore.getInstance().getLikeUsDialogLikeUsClicks() + 1);

        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);

        String playStoreUrl = context.getResources().getString(R.string.likeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));

        safedk_Context_startActivity(context, intent);

    }

    /**
     * Counts the share click, saves it, then offers a chooser for a plain-text message built from
     * string resources.
     */
    public static void handleShareButtonClick(Context context) {
        Datastore.getInstance()
                .setLikeUsDialogShareClicks(Datastore.getInstance().getLikeUsDialogShareClicks() + 1);
        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.shareSubject));
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.shareText));

        safedk_Context_startActivity(context, Intent.createChooser(sendIntent,
                context.getResources().getString(R.string.shareLink)));
    }

    /**
     * With no signed-in account, launches sign-in asking for email; the result comes back to the
     * activity under request code 9001. An existing account completes the subscription at once.
     */
    public static void handleSubscribeButtonClick(Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        if (account == null) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            safedk_Activity_startActivityForResult(activity, signInIntent, 9001);
        }
        else {
            finishSubscription(activity, account);
        }
    }

    /**
     * A null account shows only the failure toast. Otherwise the subscribed flag is saved, the
     * subscribe button in the activity's layout switches to its subscribed text and ringing bell
     * icon, and the profile is pushed with forceUpdate so the server receives it even if nothing
     * changed.
     */
    public static void finishSubscription(Activity activity, GoogleSignInAccount account) {
        int stringResId = R.string.subscriptionFailed;

        if (account != null) {
            stringResId = R.string.subscriptionSuccessful;
            Datastore.getInstance().setSubscribed(true);
            Datastore.getInstance().writeAppPreferencesToLocalFile(activity, false);

            TextView subscriptionTextView = activity.findViewById(R.id.subscribeButton);
            subscriptionTextView.setText(R.string.subscribedButton);

            Drawable top =
                    activity.getDrawable(R.drawable.bell_rung_24dp);
            subscriptionTextView.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);

            updatePublicProfile(account, activity, true);
        }

        showToastMessage(activity, stringResId);
    }

    /**
     * Wraps the message in a centering span so the long toast shows its text centered.
     */
    public static void showToastMessage(Activity activity, int stringResId) {
        Spannable spannable = new SpannableString(activity.getResources().getString(stringResId));
        spannable.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                spannable.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        Toast toast = Toast.makeText(activity, spannable, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Reverses a subscription: clears and saves the flag, tells the server, and restores the
     * button's default text and plain bell icon.
     */
    public static void handleSubscribedButtonClick(Activity activity) {
        Datastore.getInstance().setSubscribed(false);
        Datastore.getInstance().writeAppPreferencesToLocalFile(activity, false);

        TicTacToeRestClient.getInstance().unsubscribeUser();

        TextView subscriptionTextView = activity.findViewById(R.id.subscribeButton);
        subscriptionTextView.setText(R.string.subscribeButton);

        Drawable top = activity.getDrawable(R.drawable.bell_24dp);
        subscriptionTextView.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);

        showToastMessage(activity, R.string.unsubscribedSuccessful);
    }

    /**
     * Blocks for up to the 30-second connect and read timeouts, and Android rejects network access
     * on the main thread. Returns null for a null or empty URL, on any exception, and when the
     * data cannot be decoded as an image.
     */
    public static Bitmap getImageBitmapFromPhotoUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        Bitmap image = null;

        try {

            URL photoUrl = new URL(url);

            URLConnection conn = photoUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            InputStream is = conn.getInputStream();

            image = BitmapFactory.decodeStream(is);

            is.close();

        } catch (Exception e) {
            Log.e("TicTacToe", "Error decoding photo url stream", e);
            image = null;
        }

        return image;
    }

    /**
     * Compares the stored public name and photo URL with the Google account and saves both, then
     * sends a user built from the account, if either differs or forceUpdate is set. The stored
     * values must be non-null since equals is called on them.
     */
    public static void updatePublicProfile(GoogleSignInAccount account, Context context, boolean forceUpdate) {
        boolean isUserModified = false;

        String firstName = Datastore.getInstance().getPublicFirstName();
        String imageUrl = Datastore.getInstance().getPublicPhotoUrl();

        String accountFirstName = account.getGivenName();
        if (accountFirstName != null &&
                firstName.equals(accountFirstName) == false) {
            isUserModified = true;

            // The given name gets the same 13-character cut and whitespace replacement as online
            // names before it is stored.
            if (accountFirstName != null && accountFirstName.length() > 13) {
                accountFirstName = accountFirstName.substring(0, 13);
            }

            accountFirstName = accountFirstName.replaceAll("\n", " ");
            accountFirstName = accountFirstName.replaceAll("\t", " ");

            firstName = accountFirstName;
        }

        // A photo URL that is missing from the account leaves the stored one unchanged rather than
        // clearing it.
        if (account.getPhotoUrl() != null &&
                imageUrl.equals(account.getPhotoUrl().toString()) == false) {
            isUserModified = true;

            imageUrl = account.getPhotoUrl().toString();
        }

        if (isUserModified || forceUpdate) {
            Datastore.getInstance().setPublicFirstName(firstName);
            Datastore.getInstance().setPublicPhotoUrl(imageUrl);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);

            User usr = new User().updateUserFromGoogleAccount(account);
            TicTacToeRestClient.getInstance().saveUser(usr);
        }
    }

    /**
     * Returns a listener that adds each paid event's value, already in micros, to the stored
     * running ad revenue, saves it and reports an ad view tagged as AdMob.
     */
    public static OnPaidEventListener buildOnPaidEventListener(
            Context context,
            String adType,
            String adPlacement) {

        return adValue -> {
            long totalAdRevenue = Datastore.getInstance().getAdRevenue() + adValue.getValueMicros();

            Datastore.getInstance().setAdRevenue(totalAdRevenue);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context);

            sendKochavaAdViewEvent(
                    adType,
                    "AdMob",
                    adPlacement);
        };
    }

    /**
     * The revenue arrives as a double in whole currency units, so it is scaled to micros to share
     * one unit with the AdMob total; 0.0025 becomes 2500, with any fraction truncated.
     */
    public static MaxAdRevenueListener buildMaxAdRevenueListener(
            Context context,
            String adType,
            String adPlacement) {

        return ad -> {
            long totalAdRevenue = Datastore.getInstance().getAdRevenue() + (long) (ad.getRevenue() * 1000000);

            Datastore.getInstance().setAdRevenue(totalAdRevenue);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context);

            sendKochavaAdViewEvent(
                    adType,
                    "AppLovin",
                    adPlacement);
        };
    }

    /**
     * Sends an ad-view analytics event carrying the ad type, network name and placement.
     */
    public static void sendKochavaAdViewEvent(String adType, String adNetworkName, String adPlacement) {
        Event event = Event.buildWithEventType(EventType.AD_VIEW);
        event.setAdType(adType);
        event.setAdNetworkName(adNetworkName);
        event.setAdPlacement(adPlacement);
        event.send();
    }

    /**
     * Reports a purchase event; the currency is always recorded as USD whatever the amount's
     * source.
     */
    public static void sendKochavaPurchaseEvent(String productName, double purchaseAmount) {
        Event event = Event.buildWithEventType(EventType.PURCHASE);
        event.setName(productName);
        event.setPrice(purchaseAmount);
        event.setCurrency("usd");
        event.send();
    }

    /**
     * Logs a debug line, then starts the activity for a result unless the intent is null, in which
     * case nothing is launched.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Logs a debug line, then starts the activity unless the intent is null; every share and
     * rating launch in this class goes through here.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
