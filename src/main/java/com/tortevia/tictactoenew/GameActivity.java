/*
 * Runs one tic-tac-toe board screen for single-player, two-player and online play, keeping the
 * board as a flat array where -1 is empty, 0 is a cross and 1 is a circle. updateCellState is the
 * single entry for a move: the phone player's delayed turn and the polled online opponent's move
 * both call it, and it records the move, checks for a win or draw, then either passes the turn on
 * or scores the game and shows the result. The lock flag blocks moves for the side not on turn,
 * and delayed callbacks on the shared Handler clear it just before playing the phone's or
 * opponent's move. Game-set and game records live in the Datastore singleton and are pushed
 * through the REST client as games start, end or are abandoned. Online games poll the server for
 * the other side's moves and for each next game, with time-limited retries that close the screen
 * on failure.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tortevia.tictactoenew.restClient.ClientAppLite;
import com.tortevia.tictactoenew.restClient.Game;
import com.tortevia.tictactoenew.restClient.GameSet;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Acts as the game view's data source through IGameViewConsumer (board width, cell states,
 * vibration) and listens for its own button clicks and for the chatter switch.
 */
public class GameActivity extends AppCompatActivity implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, IGameViewConsumer {

    /**
     * Outcome of the current game: GAME_IN_PLAY while moves are accepted, a winner or draw value
     * once it ends, until initCellStates starts the next one.
     */
    private GameStatus gameStatus;
    /**
     * Mark whose move is next, 0 for crosses and 1 for circles; flipped by toggleGameTurn only
     * after a move that leaves the game in play.
     */
    private int gameTurnToPlay;
    /**
     * Mark that opened the current game, kept so a restart mid-game reuses the same opener and a
     * finished game hands the opening to the other mark.
     */
    private int gameStartTurnToPlay;
    /**
     * Board as a flat array of numOfLines squared cells, each -1 when empty or the mark placed
     * there.
     */
    private int[] cellStates;
    private Handler handler;
    private Vibrator vibrator;
    /**
     * Cell positions in the order they were played, popped by undo to clear the latest moves;
     * cleared for each new game.
     */
    private Stack<Integer> positionStack;
    private GameBackgroundSoundHandler backgroundSoundHandler;
    private GameBackgroundHandler backgroundHandler;
    private IncomingGameInvitationHandler incomingGameInvitationHandler;
    private ChatHandler chatHandler;
    /**
     * True while the side on turn is the phone or the online opponent, so local moves, undo and
     * restart are ignored until a delayed callback clears it.
     */
    private boolean lock;
    private AnalyticsHelper analyticsHelper;
    private PhonePlayer phonePlayer;
    /**
     * Time of the owl image's last posture change; every method that changes the image resets it,
     * so the idle owl loop waits at least five seconds after any such change.
     */
    private long cleverOwlPostureChangeTimeInMs;
    private GameActivityAdHelper adHelper;
    /**
     * Chosen by fetchAdNetworks from remote config; GOOGLE_AD_MOB until then.
     */
    private AdNetwork bannerAdNetwork;
    private AdNetwork interstitialAdNetwork;
    /**
     * Count of taps on the insideAIsMind button, read through its getter.
     */
    private int insideAIsMindButtonClicks;

    /**
     * Sets up state, views, sound, ads, analytics and helpers in an order where each step finds
     * what it reads already built; fields are reset first because initCellStates and updateLock
     * read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting as GAME_NOT_STARTED makes initCellStates give crosses the first move.
        gameStatus = GameStatus.GAME_NOT_STARTED;
        gameTurnToPlay = 0;
        gameStartTurnToPlay = 0;
        // Placeholder board; initCellStates below replaces it with one sized for the current game
        // type.
        cellStates = new int[9];
        handler = new Handler();
        // Must exist before initCellStates, which clears it.
        positionStack = new Stack<>();
        lock = false;
        cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
        bannerAdNetwork = AdNetwork.GOOGLE_AD_MOB;
        interstitialAdNetwork = AdNetwork.GOOGLE_AD_MOB;
        insideAIsMindButtonClicks = 0;

        // When the activity is rebuilt from saved state, the Datastore singleton is set up again
        // and reloaded from the local preferences file before any code below reads it.
        if (savedInstanceState != null) {
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        setContentView(R.layout.game);

        Toolbar toolbar = findViewById(R.id.gameToolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        setTextSizeBasedOnDeviceSize();
        // Sizes the board, picks the opener and sets labels and the lock, so it has to run after
        // setContentView has inflated the views it touches.
        initCellStates();

        SwitchCompat chatter = findViewById(R.id.chatter);
        // The stored preference is applied before the listener is attached, so setting the initial
        // state does not call onCheckedChanged.
        chatter.setChecked(Datastore.getInstance().isChatter());
        chatter.setOnCheckedChangeListener(this);

        ((Button) findViewById(R.id.undoButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.startGameButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.chatButton)).setOnClickListener(this);
        findViewById(R.id.likeButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);

        TextView subscribeButton = findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(this);
        // A subscribed user sees the subscribed text with the rung bell icon above it.
        if (Datastore.getInstance().isSubscribed()) {
            subscribeButton.setText(R.string.subscribedButton);
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(null,
                getDrawable(R.drawable.bell_rung_24dp), null, null);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout for children.
        if (Datastore.getInstance().isChild()) subscribeButton.setVisibility(View.INVISIBLE);

        findViewById(R.id.playersOnline).setOnClickListener(this);
        findViewById(R.id.insideAIsMind).setOnClickListener(this);

        setInitialChatterMessage();

        // Only single-player mode gets a phone player, built by the factory from the expert-player
        // flag.
        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER)
            phonePlayer = PhonePlayerFactory.getPlayer(
                Datastore.getInstance().isExpertPlayer());

        Button backgroundSoundButton = findViewById(R.id.backgroundSoundButton);
        backgroundSoundButton.setOnClickListener(this);
        backgroundSoundButton.setText(Datastore.getInstance().isBackgroundSound() ?
            R.string.backgroundSoundOn : R.string.backgroundSoundOff);

        // Built here because onStart and the ad callbacks call startBackgroundSound on it; the
        // looping track starts at once.
        backgroundSoundHandler = new GameBackgroundSoundHandler();
        backgroundSoundHandler.initMediaPlayer(this, R.raw.something_to_save_30s);
        backgroundSoundHandler.startBackgroundSound();

        // Networks are read before enableDisableBannerAd, which shows only the view belonging to
        // the chosen banner network.
        fetchAdNetworks();
        enableDisableBannerAd(true);
        adHelper = new GameActivityAdHelper(this);
        adHelper.loadBannerAd();
        // The interstitial is preloaded with two callbacks, one pausing and one restarting the
        // background track.
        adHelper.loadInterstitialAd(
            () -> backgroundSoundHandler.pauseBackgroundSound(),
            () -> backgroundSoundHandler.startBackgroundSound());

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        analyticsHelper = new AnalyticsHelper(this);
        // Records in analytics a new game set with the current opener and status, then pushes the
        // set and its current game to the server.
        analyticsHelper.createNewGameSetDetails(gameStartTurnToPlay, gameStatus);
        analyticsHelper.logGameSetDetailsEvent();

        saveGameSetDetailsToServer();

        backgroundHandler = new GameBackgroundHandler(this);

        incomingGameInvitationHandler = new IncomingGameInvitationHandler(this);

        chatHandler = new ChatHandler(this);

        // Starts the self-rescheduling owl posture loop, which stops once the activity is
        // destroyed.
        animateCleverOwl();

        // Applies the pro or free layout, which also decides whether the banner is shown.
        handleProVersion();

        Log.i("TicTacToe", "OnCreate GameActivity");
    }

    /**
     * Places the current mark at cellPosition and advances the game; calls with no board, a
     * position out of range, an occupied cell, a finished game or the lock on are ignored, so
     * repeated or late moves change nothing.
     */
    @Override
    public void updateCellState(int cellPosition) {
        // Valid positions run from 0 to length-1, e.g. 0..8 on 3x3 and 0..24 on 5x5.
        if (cellStates == null || cellPosition < 0 || cellPosition >= cellStates.length) {
            return;
        }
        if (cellStates[cellPosition] != -1) { // cell is already filled
            return;
        }
        if (gameStatus != GameStatus.GAME_IN_PLAY) { // game is finished
            return;
        }
        // the side whose turn it currently is not cannot update the cell
        if (lock) {
            return;
        }

        // Runs before the mark is written so the tutor and fun-fact logic see the board as it
        // stood before this move.
        buildChatterMessage(cellPosition);

        cellStates[cellPosition] = gameTurnToPlay;

        // Mirrors the move into the game record that is later saved to the server.
        Datastore.getInstance().getGameSetDetails().updateGameState(cellPosition, gameTurnToPlay);

        // used for undoing the cell's state in cellStates
        positionStack.push(cellPosition);

        GameView gameView = findViewById(R.id.gameView);
        // Any end-of-game animation still running stops here, since animateGameView only
        // reschedules while animate is true.
        gameView.setAnimate(false);
        gameView.invalidate();

        View resultView = findViewById(R.id.resultView);

        // The win check uses the mark that just moved, because the turn is not toggled until the
        // game is known to continue.
        if (Utils.checkIfGameIsWon(gameTurnToPlay, cellStates)) {
            gameStatus = gameTurnToPlay == 0 ? GameStatus.CROSS_WINNER
                                             : GameStatus.CIRCLE_WINNER;
        } else if (Utils.areAllCellsFilled(cellStates)
            || Datastore.getInstance().getCurrentGameType() == GameType.FIVE_CROSS_FIVE
            && Utils.isGameGoingTowardsADraw(cellStates)) {
            // Reached for a full board, or on 5x5 only, for a board the utility judges to be
            // heading for a draw; && binds tighter than ||, so the early-draw check never ends a
            // 3x3 game.
            gameStatus = GameStatus.GAME_DRAW;
        }

        if (gameStatus == GameStatus.GAME_IN_PLAY) {
            // The turn flips before the lock is recomputed, so the lock reflects the side that
            // moves next.
            toggleGameTurn();
            updateLock();

            // At most one of these acts: the phone's delayed move in single-player mode, or
            // polling for the opponent's move online.
            handleSinglePlayerTurn();

            handleOnlinePlayerTurn();
        } else {
            // For an ended game the status is recorded and scores change before
            // setGameStatusLabel, which must precede the pop-up because the pop-up copies the
            // label's text.
            Datastore.getInstance().getGameSetDetails().updateGameStatus(gameStatus);

            updateWinCount(true);

            setGameStatusLabel();

            showGameStatusAsAPopUp();

            playApplauseSound();

            doAnimation(gameView);

            // Online, the finished game is saved and each side prepares the next game its own way:
            // the requester creates it, the acceptor fetches it.
            if (Datastore.getInstance().isPlayingOnline()) {
                saveGameDetailsToServer();

                if (Datastore.getInstance().isOnlinePlayRequester()) {
                    startNewGameForOnlinePlayRequester();
                } else {
                    startNewGameForOnlinePlayAcceptor();
                }
            }
        }
        resultView.invalidate();
        updateGameTypeLabel();
        enableDisableUndoButton();
        enableDisableStartButton();
    }

    /**
     * Scales labels and buttons to one base size from the device diagonal; the chatter message is
     * 2sp smaller when the base is 16 or more, and the two small buttons are 4sp smaller, e.g. a
     * base of 18 gives 16 and 14.
     */
    private void setTextSizeBasedOnDeviceSize() {
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());

        TextView gameType = findViewById(R.id.gameTypeLabel);
        gameType.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView chatterMsg = findViewById(R.id.chatterMessage);
        chatterMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize >= 16 ? textSize - 2 : textSize);

        TextView gameStatus = findViewById(R.id.gameStatus);
        gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView chatter = findViewById(R.id.chatter);
        chatter.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView undoButton = findViewById(R.id.undoButton);
        undoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView startGameButton = findViewById(R.id.startGameButton);
        startGameButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView chatButton = findViewById(R.id.chatButton);
        chatButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView playersOnlineButton = findViewById(R.id.playersOnline);
        playersOnlineButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 4);

        TextView insideAIsMindButton = findViewById(R.id.insideAIsMind);
        insideAIsMindButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 4);
    }

    /**
     * Resets everything a new game needs: board, opener, undo history, button visibility, labels,
     * lock and the online-players count.
     */
    private void initCellStates() {
        // Offline play and the online requester compute the line count locally; the online
        // acceptor keeps the count already set from the server game's type.
        if (!Datastore.getInstance().isPlayingOnline()
            || Datastore.getInstance().isOnlinePlayRequester()) {

            Datastore.getInstance().computeNumberOfLines();
        }
        // One cell per square: 3 lines give 9 cells, 5 lines give 25.
        cellStates = new int[(int) Math.pow(Datastore.getInstance().getNumOfLines(), 2)];
        Arrays.fill(cellStates, -1);

        // Has to run before updateGameTypeLabel and updateLock below, which both read the new
        // turn.
        updateGameTurnsAndStatusDuringInitCellStates();

        positionStack.clear();

        findViewById(R.id.undoButton).setEnabled(false);

        // Online games have no local restart button; the chat button takes its place.
        if (Datastore.getInstance().isPlayingOnline()) {
            findViewById(R.id.startGameButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.chatButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.startGameButton).setVisibility(View.VISIBLE);
            findViewById(R.id.chatButton).setVisibility(View.INVISIBLE);
        }

        updateGameTypeLabel();

        updateLock();

        setGameStatusLabel();

        updatePlayersOnlineButton();
    }

    /**
     * Chooses the opener: crosses for the first game, the same opener when a game still in play is
     * restarted, and the other mark after a finished game, e.g. crosses opened and the game ended,
     * so circles open next. The status always ends as GAME_IN_PLAY.
     */
    private void updateGameTurnsAndStatusDuringInitCellStates() {
        if (gameStatus == GameStatus.GAME_NOT_STARTED) {
            gameStartTurnToPlay = 0;
            gameTurnToPlay = gameStartTurnToPlay;
        } else if (gameStatus == GameStatus.GAME_IN_PLAY) {
            gameTurnToPlay = gameStartTurnToPlay;
        } else {
            gameStartTurnToPlay = gameStartTurnToPlay == 0 ? 1 : 0;
            gameTurnToPlay = gameStartTurnToPlay;
        }
        gameStatus = GameStatus.GAME_IN_PLAY;
    }

    /**
     * Resets the chatter text to the intro for the current game type and shows the instructive
     * owl, restarting the owl's idle timer.
     */
    private void setInitialChatterMessage() {
        TextView chatterMsg = findViewById(R.id.chatterMessage);
        chatterMsg.setText(Datastore.getInstance().getCurrentGameType()
            == GameType.THREE_CROSS_THREE ? R.string.initialChatterMsg
                                          : R.string.initialChatterMsg2);

        ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
            R.drawable.clever_owl_instructive_posture);
        cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
    }

    /**
     * Builds the label as the game size, a space, then whose turn it is, the turn part in white at
     * 80 percent size.
     */
    private void updateGameTypeLabel() {
        TextView gameTypeLabel = findViewById(R.id.gameTypeLabel);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getResources().getString(
            Datastore.getInstance().getCurrentGameType() == GameType.THREE_CROSS_THREE ?
            R.string._3x3 : R.string._5x5));
        sb.append(" ");

        SpannableString spString = new SpannableString(
            getResources().getString(gameTurnToPlay == 0 ? R.string.crossesTurn
                : R.string.circlesTurn));
        spString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spString.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spString.setSpan(new RelativeSizeSpan(0.8f), 0, spString.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(spString);

        gameTypeLabel.setText(sb);
    }

    /**
     * In single-player mode the lock is on when player2's mark, the phone's, is to play; online
     * the requester plays crosses and is locked on mark 1 while the acceptor plays circles and is
     * locked on mark 0. Offline two-player play leaves the lock unchanged.
     */
    private void updateLock() {
        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            lock = gameTurnToPlay ==
                Datastore.getInstance().getPlayerNameKeyVsMarkMap().get("player2");
        }
        if (Datastore.getInstance().isPlayingOnline()) {
            if (Datastore.getInstance().isOnlinePlayRequester()) {
                lock = gameTurnToPlay == 1;
            } else {
                lock = gameTurnToPlay == 0;
            }
        }
    }

    /**
     * Adjusts both stored scores for the current outcome, adding when a game ends and subtracting
     * when undo reopens it; a win moves the winner by 1 and a draw moves both by 0.5, e.g. 2 and 1
     * become 2.5 and 1.5. Nothing changes if either score is missing.
     */
    private void updateWinCount(boolean increment) {
        BigDecimal player1Score = Datastore.getInstance().getWinCount("player1");
        BigDecimal player2Score = Datastore.getInstance().getWinCount("player2");

        if (player1Score != null && player2Score != null) {
            if (gameStatus == GameStatus.CROSS_WINNER) {
                player1Score = increment ? player1Score.add(BigDecimal.ONE)
                                     : player1Score.subtract(BigDecimal.ONE);
            } else if (gameStatus == GameStatus.CIRCLE_WINNER) {
                player2Score = increment ? player2Score.add(BigDecimal.ONE)
                                     : player2Score.subtract(BigDecimal.ONE);
            } else if (gameStatus == GameStatus.GAME_DRAW) {
                // 0.5 is exact in binary, so the double constructor gives exactly one half.
                BigDecimal half = new BigDecimal(0.5);
                player1Score = increment ? player1Score.add(half)
                                         : player1Score.subtract(half);
                player2Score = increment ? player2Score.add(half)
                                         : player2Score.subtract(half);
            }
            // Written both to the Datastore's win counts and to the game-set record sent to the
            // server.
            Datastore.getInstance().putWinCount("player1", player1Score);
            Datastore.getInstance().putWinCount("player2", player2Score);
            Datastore.getInstance().getGameSetDetails().setPlayer1Score(player1Score);
            Datastore.getInstance().getGameSetDetails().setPlayer2Score(player2Score);
        }
    }

    /**
     * Undo is off online and when nothing is left to undo; in single-player mode it is also off
     * while the phone is on turn in a live game and before any cross is placed.
     */
    private void enableDisableUndoButton() {
        View undoButton = findViewById(R.id.undoButton);

        boolean enabled = true;
        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            if (gameStatus == GameStatus.GAME_IN_PLAY
                && gameTurnToPlay ==
                Datastore.getInstance().getPlayerNameKeyVsMarkMap().get("player2")) {
                enabled = false;
            }
            // disable the button if it is the very beginning of the game
            List<Integer> crossesPositions = Utils.getCellPositions(0, cellStates);
            if (crossesPositions.isEmpty()) {
                enabled = false;
            }
        }
        enabled = !positionStack.isEmpty() && enabled;
        undoButton.setEnabled(!Datastore.getInstance().isPlayingOnline() && enabled);
    }

    /**
     * The start button is off online, and in single-player mode while a game is in play with the
     * phone on turn, so no restart happens while the phone's delayed move is pending.
     */
    private void enableDisableStartButton() {
        View startGameButton = findViewById(R.id.startGameButton);

        boolean enabled = true;
        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            enabled = gameStatus != GameStatus.GAME_IN_PLAY ||
                gameTurnToPlay !=
                    Datastore.getInstance().getPlayerNameKeyVsMarkMap().get("player2");
        }
        startGameButton.setEnabled(!Datastore.getInstance().isPlayingOnline() && enabled);
    }

    /**
     * Sets the chatter text and owl posture for the move about to be placed at cellPosition; does
     * nothing when chatter is off or for the online opponent's moves.
     */
    private void buildChatterMessage(int cellPosition) {
        TextView chatterMessage = findViewById(R.id.chatterMessage);

        if (!Datastore.getInstance().isChatter()) {
            return;
        }
        if (Datastore.getInstance().isPlayingOnline()
            && isOtherOnlinePlayersMove(gameTurnToPlay)) {
            return;
        }
        // Local copy of the mover's mark; the field itself is still read below when comparing with
        // player1's mark.
        int gameTurnToPlay = this.gameTurnToPlay;
        // The opponent's mark: 1 when crosses move, 0 when circles move.
        int opponentMark = gameTurnToPlay == 0 ? 1 : 0;

        // Computed for every move, though only some branches below show it.
        String funFact = FunFactProvider.getFunFact(
            cellStates, cellPosition, gameTurnToPlay, opponentMark, getResources());

        // Outside two-player mode a move not made by player1 is the phone's; its fun fact appears
        // only when one empty cell remains, meaning this move fills the board.
        if (Datastore.getInstance().getPlayMode() != PlayMode.TWO_PLAYERS
                && Datastore.getInstance().getPlayerNameKeyVsMarkMap().get("player1")
                    != this.gameTurnToPlay) {
            List<Integer> availablePositions = Utils.getCellPositions(-1, cellStates);

            if (availablePositions.size() == 1) {
                SpannableStringBuilder chatterMsg = new SpannableStringBuilder();
                chatterMsg.append(funFact);

                chatterMessage.setText(chatterMsg);
                ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
                    R.drawable.clever_owl_casual_posture);
                cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
            }
        } else {
            // Human moves and two-player moves get a tutor hint prefixed with the mover's name,
            // crosses naming player1 and circles player2; an empty hint falls back to the fun fact
            // with the casual owl.
            Tutor tutor = new Tutor();
            String tutorMsg = tutor.getMessage(cellStates, cellPosition, gameTurnToPlay,
                opponentMark, getResources());

            if (!tutorMsg.equals("")) {
                String player = gameTurnToPlay == 0 ? Datastore.getInstance().getPlayerName(
                    "player1") : Datastore.getInstance().getPlayerName("player2");

                SpannableStringBuilder chatterMsg = new SpannableStringBuilder();
                chatterMsg.append(player).append(",").append(" ").append(tutorMsg);

                chatterMessage.setText(chatterMsg);
                ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
                    R.drawable.clever_owl_instructive_posture);
                cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
            } else {
                SpannableStringBuilder chatterMsg = new SpannableStringBuilder();
                chatterMsg.append(funFact);

                chatterMessage.setText(chatterMsg);
                ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
                    R.drawable.clever_owl_casual_posture);
                cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
            }
        }
    }

    private void toggleGameTurn() {
        gameTurnToPlay = gameTurnToPlay == 0 ? 1 : 0;
    }

    /**
     * Board width read by the game view through IGameViewConsumer.
     */
    @Override
    public int getNumOfLines() {
        return Datastore.getInstance().getNumOfLines();
    }

    /**
     * Returns the live array, so the view draws whatever updateCellState and undo last wrote.
     */
    @Override
    public int[] getCellStates() {
        return cellStates;
    }

    public int getGameTurnToPlay() {
        return gameTurnToPlay;
    }

    /**
     * Every click vibrates first, then is dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        vibrateIfPossible();

        if (view.getId() == R.id.startGameButton) {
            // The start button goes through the rate-us dialog handler, whose action opens the
            // store listing, and then sets up a new game.
            RateUsDialogHandler rateUsDialogHandler = new RateUsDialogHandler(this,
                () -> doRateUsAction());
            rateUsDialogHandler.showRateUsDialog();

            handleStartButtonOnClick();

        } else if (view.getId() == R.id.undoButton) {
            handleUndoButtonOnClick(view);

        } else if (view.getId() == R.id.backgroundSoundButton) {
            handleBackgroundSoundButton(view);

        } else if (view.getId() == R.id.chatButton) {
            chatHandler.handle();

        } else if (view.getId() == R.id.buyProButton) {
            // After a purchase the handler calls handleProVersion to switch the layout to pro.
            InAppPurchaseHandler inAppPurchaseHandler = new InAppPurchaseHandler(this,
                () -> handleProVersion());
            inAppPurchaseHandler.handle();

        } else if (view.getId() == R.id.likeButton) {
            Utils.handleLikeUsButtonClick(this);
        } else if (view.getId() == R.id.shareButton) {
            Utils.handleShareButtonClick(this);
        } else if (view.getId() == R.id.subscribeButton) {
            if (Datastore.getInstance().isSubscribed()) {
                Utils.handleSubscribedButtonClick(this);
            } else {
                Utils.handleSubscribeButtonClick(this);
            }

        } else if (view.getId() == R.id.playersOnline) {
            handlePlayersOnlineButtonClick();
        } else if (view.getId() == R.id.insideAIsMind) {
            // Counted before the handler runs, so the getter already includes this tap.
            insideAIsMindButtonClicks++;

            InsideAIsMindHandler insideAIsMindHandler = new InsideAIsMindHandler(this);
            insideAIsMindHandler.handle();
        }
    }

    /**
     * Removes the latest moves and reopens the game if it had ended.
     */
    private void handleUndoButtonOnClick(View view) {
        if (lock) {
            return;
        }
        List<Integer> positions = new ArrayList<>();
        // Single-player undo always leaves crosses to move: it pops the last move and, if that was
        // not a cross, pops the cross before it too. Example: a cross at 4 then a circle at 0
        // gives a stack of 4, 0; undo pops 0, finds it is not a cross, and pops 4.
        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            List<Integer> crossesPositions = Utils.getCellPositions(0, cellStates);

            // Relies on the undo button being disabled while the stack is empty.
            positions.add(positionStack.pop());

            // if the popped position is not a cross, pop again so that
            // the last cross is undone as well
            if (!crossesPositions.containsAll(positions)) {
                positions.add(positionStack.pop());
            }
            gameTurnToPlay = 0;
        } else {
            // Other modes pop one move and, if the game was in play, give the turn back to that
            // move's mark; after a finished game the turn was never toggled, so it already belongs
            // to the undone mark.
            if (!positionStack.empty()) {
                positions.add(positionStack.pop());
                if (gameStatus == GameStatus.GAME_IN_PLAY) {
                    toggleGameTurn();
                }
            }
        }
        for (Integer position : positions) {
            cellStates[position] = -1;
            // Called once per cleared cell so the record drops as many moves as the board did.
            Datastore.getInstance().getGameSetDetails().updateGameStateOnUndo();
        }

        // Undoing into a finished game first subtracts that outcome's score, while gameStatus
        // still names it, then reopens the game.
        if (gameStatus != GameStatus.GAME_IN_PLAY) {
            updateWinCount(false);
            gameStatus = GameStatus.GAME_IN_PLAY;
            Datastore.getInstance().getGameSetDetails().updateGameStatus(gameStatus);
        }
        findViewById(R.id.gameView).invalidate();
        findViewById(R.id.resultView).invalidate();

        updateGameTypeLabel();
        enableDisableUndoButton();
        setGameStatusLabel();
    }

    /**
     * Restart, ignored while locked: the current game is logged and saved, a fresh board is set
     * up, a new game record is created under the set, and the set is saved before the new game
     * starts.
     */
    private void handleStartButtonOnClick() {
        if (lock) {
            return;
        }
        analyticsHelper.logGameSetGameUpdateEvent(this);

        // Saved before initCellStates so the server receives the game being left, not the new one.
        saveGameDetailsToServer();

        initCellStates();

        analyticsHelper.createNewGameDetailsUnderGameSetDetails(this, null,
            gameStartTurnToPlay, gameStatus);

        saveGameSetDetailsToServer();

        startNewGame();
    }

    /**
     * Start-of-game steps shared by restarts and online games: refresh and show ads, reset the
     * chatter, redraw, hand the first move to the phone or the online poll when that side opens,
     * and apply the background.
     */
    private void startNewGame() {
        adHelper.loadBannerAd();
        adHelper.showInterstitialAd();
        adHelper.loadInterstitialAd(
            () -> backgroundSoundHandler.pauseBackgroundSound(),
            () -> backgroundSoundHandler.startBackgroundSound());

        // removing the previous game's msg from the chatter box
        clearChatterMessage();
        setInitialChatterMessage();

        findViewById(R.id.gameView).invalidate();
        findViewById(R.id.resultView).invalidate();

        enableDisableStartButton();

        // If the phone's mark opens, for example circles after a game crosses opened, the phone
        // moves a second later.
        handleSinglePlayerTurn();

        handleOnlinePlayerTurn();

        setGameBackground();
    }

    /**
     * Flips and stores the background-sound preference, then updates the label and starts or
     * pauses the track to match.
     */
    private void handleBackgroundSoundButton(View view) {
        Button backgroundSoundButton = (Button) view;

        Datastore.getInstance().setBackgroundSound(!Datastore.getInstance().isBackgroundSound());
        Datastore.getInstance().writeAppPreferencesToLocalFile(this);

        if (Datastore.getInstance().isBackgroundSound()) {
            backgroundSoundButton.setText(R.string.backgroundSoundOn);
            backgroundSoundHandler.startBackgroundSound();
        } else {
            backgroundSoundButton.setText(R.string.backgroundSoundOff);
            backgroundSoundHandler.pauseBackgroundSound();
        }
        backgroundSoundButton.invalidate();
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    /**
     * Asks for confirmation before leaving; on yes a game still in play is saved as abandoned,
     * which the opponent's poll checks for, then chat closes and an interstitial shows before the
     * normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        Dialog dialog = new Dialog(GameActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_view);

        TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText(R.string.alert);

        TextView dialogBody = dialog.findViewById(R.id.dialogBody);
        dialogBody.setText(R.string.backButtonPressDialogBody);

        Button noButton = dialog.findViewById(R.id.firstButton);
        noButton.setText(R.string.noButton);
        noButton.setOnClickListener(view -> dialog.dismiss());

        Button yesButton = dialog.findViewById(R.id.secondButton);
        yesButton.setText(R.string.yesButton);
        yesButton.setOnClickListener(view -> {
            dialog.dismiss();

            GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
            GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();
            if (currentGameDetails.getGameStatus() ==
                    GameStatus.GAME_IN_PLAY) {
                currentGameDetails.setGameStatus(GameStatus.GAME_ABANDONED);
            }

            TicTacToeRestClient.getInstance().saveGame(gameSetDetails.getUuid(),
                currentGameDetails);

            chatHandler.dismissChatDialogIfOpen();

            adHelper.showInterstitialAd();

            super.onBackPressed();
        });

        dialog.show();
    }

    /**
     * In single-player mode, when player2's mark is on turn, waits one second, clears the lock so
     * updateCellState accepts the move, and plays the position the phone player picks for player2
     * against player1.
     */
    private void handleSinglePlayerTurn() {
        // if single player mode, then let the phone player play
        Map<String, Integer> playerNameKeyVsMarkMap =
            Datastore.getInstance().getPlayerNameKeyVsMarkMap();
        Integer player1Mark = playerNameKeyVsMarkMap.get("player1");
        Integer player2Mark = playerNameKeyVsMarkMap.get("player2");

        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            if (gameTurnToPlay == player2Mark) {
                handler.postDelayed(() -> {
                    lock = false;
                    updateCellState(phonePlayer.getPosition(cellStates, player2Mark, player1Mark));
                    },1000);
            }
        }
    }

    /**
     * Stores the chatter switch and resets the chatter text to the intro.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.chatter) {
            Datastore.getInstance().setChatter(isChecked);
            Datastore.getInstance().writeAppPreferencesToLocalFile(this);

            clearChatterMessage();
            setInitialChatterMessage();
        }
    }

    private void clearChatterMessage() {
        TextView chatterMessage = findViewById(R.id.chatterMessage);
        chatterMessage.setText("");
    }

    /**
     * Shows nothing during play; afterwards player1's name plus the win text for a crosses win,
     * player2's for circles, or the draw text.
     */
    private void setGameStatusLabel() {
        String gameStatusText = "";

        String player1 = Datastore.getInstance().getPlayerName("player1");
        String player2 = Datastore.getInstance().getPlayerName("player2");

        if (getGameStatus() != GameStatus.GAME_IN_PLAY) {
            String wonMsg = getResources().getText(R.string.wonMsg).toString();
            gameStatusText = getGameStatus() == GameStatus.CROSS_WINNER
                ? player1 + wonMsg
                : (getGameStatus() == GameStatus.CIRCLE_WINNER
                ? player2 + wonMsg
                : getResources().getText(R.string.drawMsg).toString());
        }
        TextView gameStatusLabel = findViewById(R.id.gameStatus);
        gameStatusLabel.setText(gameStatusText);
    }

    /**
     * Banner ads are destroyed only in the free version; the media player is released and the
     * online flag cleared as the screen goes away.
     */
    @Override
    protected void onDestroy() {
        if (!Datastore.getInstance().isProVersion()) {
            adHelper.destroyBannerAds();
        }
        backgroundSoundHandler.releaseMediaPlayer();
        Datastore.getInstance().setPlayingOnline(false);
        super.onDestroy();
    }

    // ---- Menu option related methods ---- //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_game, menu);

        if (!Utils.hasUserPlayedEnoughGamesToShowRateUsMenuItem(getBaseContext())) {
            menu.getItem(3).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.gameSettingsMenu) {
            finish();

        } else if (id == R.id.fineControlsMenu) {
            startActivity(new Intent(GameActivity.this,
                FineControlsActivity.class));

        } else if (id == R.id.gameScoreHistory) {
            startActivity(new Intent(GameActivity.this,
                ScoreHistoryActivity.class));

        } else if (id == R.id.gameRateUs) {
            doRateUsAction();
        }

        return true;
    }

    /**
     * Opens the app's store listing through the market scheme, falling back to the web page of the
     * same listing when no app handles that scheme.
     */
    public void doRateUsAction() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.tortevia.tictactoenew")));

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.tortevia.tictactoenew")));
        }
    }

    /**
     * Each time the screen becomes visible: watch connectivity, resume the track, apply the chosen
     * background, and restart the poll that fits, invitations when not in an online game, not
     * invisible and connected, or chat during an online game.
     */
    @Override
    public void onStart() {
        checkInternetConnection();
        backgroundSoundHandler.startBackgroundSound();

        // The value Any leaves the layout's own background here; startNewGame applies a background
        // for every new game.
        if (!"Any".equals(
                Datastore.getInstance().getGameBackgroundType()))
            setGameBackground();

        if (!Datastore.getInstance().isPlayingOnline()
                && !Datastore.getInstance().isInvisibleOnline()
                && isNetworkAvailable()) {

            incomingGameInvitationHandler.setStop(false);
            incomingGameInvitationHandler.pollForIncomingGameInvitations();
        }

        if (Datastore.getInstance().isPlayingOnline()) {
            chatHandler.startPolling();
        }
        super.onStart();
    }

    /**
     * Pauses sound and stops both polls while the screen is hidden; onStart restarts them.
     */
    @Override
    public void onStop() {
        backgroundSoundHandler.pauseBackgroundSound();

        incomingGameInvitationHandler.setStop(true);

        chatHandler.stopPolling();

        super.onStop();
    }

    /**
     * Shows the result in a transparent dialog for two seconds; the text is read from the status
     * label, so setGameStatusLabel must run first.
     */
    private void showGameStatusAsAPopUp() {
        Dialog dialog = new Dialog(GameActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.transparent_dialog_view);

        TextView gameStatusMessage = dialog.findViewById(R.id.gameStatusMessage);
        TextView gameStatus = findViewById(R.id.gameStatus);

        // Local wins get a framed message that flashes and the celebratory owl; other outcomes get
        // plain text and the casual owl.
        if (canCelebrateOutcome()) {
            gameStatusMessage.setText(String.format(
                " \u2728   \uD83C\uDF1F   \uD83C\uDF8A   \u2728 \n" +
                " \u2728  %s  \u2728 \n" +
                " \u2728   \uD83C\uDF89   \uD83C\uDF1F   \u2728 ",
                    gameStatus.getText()));

            handler.postDelayed(() -> runGameStatusPopUpVictoryAnimation(gameStatusMessage,
                gameStatus.getText().toString()), 200);

            ((ImageView) findViewById(R.id.cleverOwl))
                .setImageResource(R.drawable.clever_owl_celebratory_posture);
            cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();

        } else {
            gameStatusMessage.setText(gameStatus.getText());

            ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
                R.drawable.clever_owl_casual_posture);
            cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
        }
        dialog.show();
        handler.postDelayed(() -> dialog.dismiss(),2000);
    }

    /**
     * Alternates the pop-up between framed and plain text every 200 ms; runCount starts at 1 and
     * stops once it passes 9, giving 8 changes between 200 and 1600 ms, ending on the framed form
     * within the two-second dialog.
     */
    private void runGameStatusPopUpVictoryAnimation(
        TextView gameStatusPopup, String gameStatusMessage) {

        new Runnable() {
            private boolean victoryMsgFormat = true;
            private int runCount = 1;

            @Override
            public void run() {

                if (++runCount > 9) return;

                victoryMsgFormat = !victoryMsgFormat;
                gameStatusPopup.setText(victoryMsgFormat
                    ? String.format(
                        " \u2728   \uD83C\uDF1F   \uD83C\uDF8A   \u2728 \n" +
                        " \u2728  %s  \u2728 \n" +
                        " \u2728   \uD83C\uDF89   \uD83C\uDF1F   \u2728 ",
                        gameStatusMessage)
                    : gameStatusMessage);

                handler.postDelayed(this, 200);
            }
        }.run();
    }

    /**
     * Decides whether the outcome is a local win to celebrate: online only the local side's mark
     * winning, crosses for the requester and circles for the acceptor; offline any crosses win,
     * and a circles win only in two-player mode. Draws never count.
     */
    private boolean canCelebrateOutcome() {
        if (Datastore.getInstance().isPlayingOnline()) {
            return Datastore.getInstance().isOnlinePlayRequester()
                && gameStatus == GameStatus.CROSS_WINNER
                || !Datastore.getInstance().isOnlinePlayRequester()
                && gameStatus == GameStatus.CIRCLE_WINNER;
        } else {
            return gameStatus == GameStatus.CROSS_WINNER
                || Datastore.getInstance().getPlayMode() == PlayMode.TWO_PLAYERS
                && gameStatus == GameStatus.CIRCLE_WINNER;
        }
    }

    /**
     * Plays the win sound, or applause about 2 times in 10 when applause is on and the outcome is
     * celebrated, since rand is 0..9 and must be 8 or 9; the effect replaces the background track,
     * which is reloaded after 1 or 3 seconds. Nothing plays with background sound off.
     */
    private void playApplauseSound() {
        int resId = R.raw.win_sound;
        long timeToSwitchToBackgroundSound = 1000;

        //play the audience applause sound only rarely
        int rand = (int) (Math.random() * 10);
        if (Datastore.getInstance().isApplauseSound() && canCelebrateOutcome() && rand > 7) {
            resId = R.raw.applause;
            timeToSwitchToBackgroundSound = 3000;
        }
        if (Datastore.getInstance().isBackgroundSound()) {
            backgroundSoundHandler.releaseMediaPlayer();

            backgroundSoundHandler.initMediaPlayer(this, resId);
            backgroundSoundHandler.startBackgroundSound();

            long finalTimeToSwitchToBackgroundSound = timeToSwitchToBackgroundSound;
            handler.postDelayed(() -> {
                // onDestroy has released the player for good.
                if (isDestroyed()) {
                    return;
                }
                backgroundSoundHandler.releaseMediaPlayer();

                backgroundSoundHandler.initMediaPlayer(this, R.raw.something_to_save_30s);
                backgroundSoundHandler.startBackgroundSound();
            }, finalTimeToSwitchToBackgroundSound);
        }
    }

    /**
     * Starts the board animation at level 1 2.5 seconds after the game ends, after the two-second
     * result pop-up has closed.
     */
    private void doAnimation(GameView gameView) {
        long startDelay = 2500;
        handler.postDelayed(() -> {
            gameView.setAnimate(true);
            gameView.setAnimateLevel(1);
            gameView.invalidate();

            animateGameView(gameView);
        }, startDelay);
    }

    /**
     * Raises the animation level every 30 ms until it reaches GameView.MAX_ANIMATION_LEVELS, then
     * turns animation off; the chain ends early if animate is cleared, as updateCellState does.
     */
    private void animateGameView(GameView gameView) {
        if (gameView.isAnimate()) {
            if (gameView.getAnimateLevel() == GameView.MAX_ANIMATION_LEVELS) {
                gameView.setAnimate(false);
                gameView.invalidate();
                return;
            }
            long offset = 30;
            if (gameView.isAnimate()) {
                handler.postDelayed(() -> {
                    gameView.setAnimateLevel(gameView.getAnimateLevel() + 1);
                    gameView.invalidate();
                    animateGameView(gameView);
                }, offset);
            }
        }
    }

    /**
     * A 50 ms buzz, only when the vibrator service exists and the vibrate-on-touch preference is
     * on.
     */
    @Override
    public void vibrateIfPossible() {
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            vibrator.vibrate(50);
        }
    }

    /**
     * Applies background, toolbar and message backgrounds from the background handler and colours
     * the status bar like the toolbar.
     */
    private void setGameBackground() {
        GameBackgroundHandler.GameBackgroundParameters gameBackgroundParameters =
            backgroundHandler.getGameBackgroundParameters();
        findViewById(R.id.gamePage)
            .setBackground(gameBackgroundParameters.getBackgroundDrawable());
        findViewById(R.id.gameToolbar)
            .setBackground(gameBackgroundParameters.getToolBarColor());
        findViewById(R.id.chatterMessageScroll)
            .setBackground(gameBackgroundParameters.getMessageBackground());

        // Setting the status bar colour needs system-bar backgrounds drawn and translucent status
        // cleared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,
            gameBackgroundParameters.getToolBarColorId()));
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On the opponent's turn online, pushes the local move if one exists and starts polling the
     * server game a second later.
     */
    private void handleOnlinePlayerTurn() {
        if (Datastore.getInstance().isPlayingOnline()
                && isOtherOnlinePlayersMove(gameTurnToPlay)) {

            // An empty game state means no move yet, e.g. the opponent opens, so there is nothing
            // to push.
            GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
            GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();

            // save the current game state to the server once a move has been made
            if (!"".equals(currentGameDetails.getGameState())) {
                TicTacToeRestClient.getInstance().saveGame(gameSetDetails.getUuid(),
                    currentGameDetails);
            }

            // The time passed in now bounds the whole chain of retries for this move to two
            // minutes.
            handler.postDelayed(() -> TicTacToeRestClient.getInstance().getGame(
                currentGameDetails.getGameUuid(),
                handleGameResponseFromServer(System.currentTimeMillis())), 1000);
        }
    }

    /**
     * Builds the poll callback: it plays the opponent's newest move found in the server state, and
     * otherwise retries every second until the opponent has left or two minutes have passed.
     */
    private BiConsumer<Boolean, Game> handleGameResponseFromServer(long firstRequestMadeTimeInMs) {
        return new BiConsumer<Boolean, Game>() {
            @Override
            public void accept(Boolean success, Game game) {
                boolean updatedGameState = false;

                if (success && game != null) {
                    String gameState = game.getGameState();
                    // The state is a comma-separated list of position:mark entries, newest last;
                    // e.g. 4:0,2:1 yields position 2 with mark 1.
                    String[] gameStateSplits = gameState.split(",");

                    if (!"".equals(gameState) && gameStateSplits.length >= 1) {

                        String[] latestState = gameStateSplits[gameStateSplits.length - 1].split(":");
                        // An entry without both parts or with a non-number yields null and counts
                        // as no update.
                        Integer position = latestState.length >= 2 ? parseInteger(latestState[0]) : null;
                        Integer mark = latestState.length >= 2 ? parseInteger(latestState[1]) : null;

                        // Only a move with the opponent's mark counts; finding the local side's
                        // own latest move means the opponent has not answered yet.
                        if (position != null && mark != null && isOtherOnlinePlayersMove(mark)) {
                            // Applied on the handler's thread with the lock cleared, since
                            // updateCellState ignores calls while locked.
                            handler.post(() -> {
                                lock = false;
                                updateCellState(position);
                            });
                            updatedGameState = true;
                        }
                    }
                }
                // Retries stop once the activity is destroyed.
                if (!updatedGameState && !isDestroyed()) {
                    boolean gameAbandoned = (game != null &&
                        game.getGameStatus() == GameStatus.GAME_ABANDONED);

                    // Keep trying for 2 minutes to get the other player's move
                    if (gameAbandoned
                            || System.currentTimeMillis() - firstRequestMadeTimeInMs > 120000) {

                        // Either ending closes the set: the local game is marked abandoned if
                        // still in play and saved, a non-cancelable notice shows, and two seconds
                        // later the screen closes unless it is already finishing.
                        Integer dialogTitle = gameAbandoned ? R.string.OtherOnlinePlayerLeftDialogTitle
                            : R.string.OtherOnlinePlayerDropOffDialogTitle;
                        Integer dialogBody = gameAbandoned ? R.string.OtherOnlinePlayerLeftDialogBody
                            : R.string.OtherOnlinePlayerDropOffDialogBody;

                        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
                        GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();
                        if (currentGameDetails.getGameStatus() == GameStatus.GAME_IN_PLAY) {
                            currentGameDetails.setGameStatus(GameStatus.GAME_ABANDONED);
                        }
                        TicTacToeRestClient.getInstance().saveGame(gameSetDetails.getUuid(),
                            currentGameDetails);

                        Dialog dialog = createWaitDialog(dialogTitle, dialogBody);
                        handler.post(() -> {
                            dialog.show();
                            chatHandler.dismissChatDialogIfOpen();
                        });
                        handler.postDelayed(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                dialog.dismiss();
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        }, 2000);

                    } else {
                        // Polls again after one second with this same callback, so the first
                        // request's time keeps bounding the wait; the game uuid is reread from the
                        // Datastore each time.
                        handler.postDelayed(() -> {
                            GameDetails currentGameDetails =
                                Datastore.getInstance().getGameSetDetails().getCurrentGameDetails();
                            TicTacToeRestClient.getInstance().getGame(currentGameDetails.getGameUuid(), this);
                        }, 1000);
                    }
                }
            }
        };
    }

    /**
     * Trims and parses, returning null instead of throwing, e.g. " 7" gives 7 and "x" gives null.
     */
    private Integer parseInteger(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Online the requester holds crosses and the acceptor circles, so mark 1 is the opponent's for
     * the requester and mark 0 for the acceptor.
     */
    private boolean isOtherOnlinePlayersMove(int mark) {
        return (Datastore.getInstance().isOnlinePlayRequester() && mark == 1)
            || (!Datastore.getInstance().isOnlinePlayRequester() && mark == 0);
    }

    /**
     * Skipped in tests; saves the whole set and, only when that succeeds, its current game, so the
     * game follows its set to the server.
     */
    private void saveGameSetDetailsToServer() {
        if (Datastore.isTesting()) return;

        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();

        TicTacToeRestClient.getInstance().saveGameSet(gameSetDetails, (success) -> {
            if (success) {
                saveGameDetailsToServer();
            }
        });
    }

    /**
     * Saves the current game under the set's uuid; skipped in tests.
     */
    private void saveGameDetailsToServer() {
        if (Datastore.isTesting()) return;

        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
        GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();

        TicTacToeRestClient.getInstance().saveGame(gameSetDetails.getUuid(), currentGameDetails);
    }

    /**
     * Called when this device accepts an invitation: switches to online play as the acceptor
     * (circles), resets both scores to 0.0, hides the online-players button and shows a loading
     * dialog.
     */
    public void handleIncomingInviteAccepted(ClientAppLite requester) {
        Datastore.getInstance().setPlayingOnline(true);
        Datastore.getInstance().setOnlinePlayRequester(false);
        Datastore.getInstance().setOtherOnlinePlayer(requester);

        BigDecimal player1Score = new BigDecimal("0.0");
        player1Score.setScale(1);
        BigDecimal player2Score = new BigDecimal("0.0");
        player2Score.setScale(1);
        Datastore.getInstance().putWinCount("player1", player1Score);
        Datastore.getInstance().putWinCount("player2", player2Score);

        updatePlayersOnlineButton();

        Dialog dialog = createWaitDialog(R.string.gameLoadingDialogTitle, R.string.gameLoadingDialogBody);
        dialog.show();

        // Five seconds later asks for the set between the requester and this app, with a 30-second
        // retry window starting then.
        handler.postDelayed(() -> {
            TicTacToeRestClient.getInstance().getGameSet(requester.getClientAppUuid(),
                Datastore.getInstance().getAppUuid(),
                    getGameSetResponseHandler(System.currentTimeMillis(), dialog));
        }, 5000);
    }

    /**
     * Builds without showing a non-cancelable dialog with the given title and body and both
     * buttons hidden, for waits that only code ends.
     */
    private Dialog createWaitDialog(int dialogTitle, int dialogBody) {
        Dialog dialog = new Dialog(GameActivity.this);
        dialog.setContentView(R.layout.dialog_view);
        dialog.setCancelable(false);

        TextView titleLabel = dialog.findViewById(R.id.dialogTitle);
        titleLabel.setText(dialogTitle);

        TextView bodyLabel = dialog.findViewById(R.id.dialogBody);
        bodyLabel.setText(dialogBody);

        dialog.findViewById(R.id.firstButton).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.secondButton).setVisibility(View.INVISIBLE);

        return dialog;
    }

    /**
     * Callback for the game-set request: success requests game 1 of the set with a fresh 30-second
     * window; failure retries every 2 seconds for up to 30 seconds from the first request while
     * the requester is still known, then shows a failure text and closes the screen two seconds
     * later.
     */
    private BiConsumer<Boolean, GameSet> getGameSetResponseHandler(
            long timeWhenFirstRequestIsMade, Dialog gameLoadingDialog) {

        return new BiConsumer<Boolean, GameSet>() {
            @Override
            public void accept(Boolean success, GameSet gameSet) {
                if (success && gameSet != null) {
                    TicTacToeRestClient.getInstance().getGame(gameSet.getGameSetUuid(), 1,
                        getGameResponseHandler(gameSet, 1, System.currentTimeMillis(),
                            gameLoadingDialog));
                } else {
                    // Wait for not more than 30 seconds
                    // Request the game again
                    if (System.currentTimeMillis() - timeWhenFirstRequestIsMade < 30000
                            && Datastore.getInstance().getOtherOnlinePlayer() != null) {

                        handler.postDelayed(() -> {
                            ClientAppLite requester = Datastore.getInstance().getOtherOnlinePlayer();
                            // Passes itself as the callback so the first request's time keeps
                            // bounding the retries.
                            TicTacToeRestClient.getInstance().getGameSet(requester.getClientAppUuid(),
                                Datastore.getInstance().getAppUuid(),  this);
                        }, 2000);

                    } else {
                        handler.post(() -> {
                            TextView gameLoadingDialogBody = gameLoadingDialog.findViewById(R.id.dialogBody);
                            gameLoadingDialogBody.setText(R.string.failedToLoadTheGame);
                        });
                        handler.postDelayed(() -> {
                            if (gameLoadingDialog != null) {
                                gameLoadingDialog.dismiss();
                            }
                            finish();
                            overridePendingTransition(0, 0);
                        }, 2000);
                    }
                }
            }
        };
    }

    /**
     * Callback for fetching game gameNum of the online set; gameSet is given only for game 1,
     * where the Datastore switches to two-player mode with the set's game type and a fresh set
     * record.
     */
    private BiConsumer<Boolean, Game> getGameResponseHandler(GameSet gameSet,
            Integer gameNum, long timeWhenFirstRequestIsMade, Dialog gameLoadingDialog) {

        return new BiConsumer<Boolean, Game>() {
            @Override
            public void accept(Boolean success, Game game) {
                if (gameSet != null) {
                    Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
                    Datastore.getInstance().setGameType(gameSet.getGameType());
                    Datastore.getInstance().setGameSetDetails(new GameSetDetails(
                        gameSet.getGameSetUuid().toString()));
                }
                GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();

                if (success && game != null) {
                    // Board size follows the server game's type: 3 lines for 3x3, otherwise 5.
                    int numOfLines = (game.getGameType() == GameType.THREE_CROSS_THREE ? 3 : 5);
                    Datastore.getInstance().setNumOfLines(numOfLines);

                    if (gameNum == 1) {
                        // For game 1 the status is reset so initCellStates gives crosses the
                        // opening move, and chat polling starts with the first game.
                        gameStatus = GameStatus.GAME_NOT_STARTED;
                        chatHandler.startPolling();
                    }
                    initCellStates();

                    if (gameNum == 1) {
                        // Game 1 gets a record carrying the server's game uuid and the result view
                        // reloads its images; later games are added through the analytics helper
                        // with the server's uuid.
                        gameSetDetails.createNewGameDetails(game.getGameUuid(),
                            gameStartTurnToPlay, Datastore.getInstance().getCurrentGameType());
                        gameSetDetails.updateGameStatus(gameStatus);

                        ResultView resultView = findViewById(R.id.resultView);
                        resultView.updateBitmaps();

                    } else {
                        analyticsHelper.createNewGameDetailsUnderGameSetDetails(
                            GameActivity.this, game.getGameUuid(), gameStartTurnToPlay, gameStatus);
                    }
                    // Started on the handler's thread, then the loading dialog closes.
                    handler.post(() -> {
                        startNewGame();
                        gameLoadingDialog.dismiss();
                    });
                } else {
                    // Retries every 2 seconds for 30 seconds with the same game number, reading
                    // the set uuid from the Datastore.
                    if (System.currentTimeMillis() - timeWhenFirstRequestIsMade < 30000) {
                        handler.postDelayed(() -> TicTacToeRestClient.getInstance().getGame(
                            UUID.fromString(gameSetDetails.getUuid()), gameNum, this), 2000);
                    } else {
                        handler.post(() -> {
                            TextView gameLoadingDialogBody = gameLoadingDialog.findViewById(R.id.dialogBody);
                            gameLoadingDialogBody.setText(R.string.failedToLoadTheGame);
                        });
                        handler.postDelayed(() -> {
                            if (gameLoadingDialog != null) {
                                gameLoadingDialog.dismiss();
                            }
                            finish();
                            overridePendingTransition(0, 0);
                    }, 2000);
                    }
                }
            }
        };
    }

    /**
     * After an online game ends the requester shows the wait dialog at 3.5 seconds, sets up the
     * next board, records it and saves the set; at 5 seconds the dialog closes and the game
     * starts, after the two-second result pop-up.
     */
    private void startNewGameForOnlinePlayRequester() {
        Dialog dialog = createWaitDialog(R.string.nextGameLoadingDialogTitle,
            R.string.nextGameLoadingDialogBody);

        handler.postDelayed(() -> {
            dialog.show();

            analyticsHelper.logGameSetGameUpdateEvent(this);

            initCellStates();

            analyticsHelper.createNewGameDetailsUnderGameSetDetails(this, null,
                gameStartTurnToPlay, gameStatus);

            saveGameSetDetailsToServer();

        }, 3500);

        handler.postDelayed(() -> {
            dialog.dismiss();

            startNewGame();
        }, 5000);
    }

    /**
     * The acceptor waits for the requester's next game: the dialog appears at 3.5 seconds and at 5
     * seconds it fetches that game, passing no set so the Datastore's current set is kept.
     */
    private void startNewGameForOnlinePlayAcceptor() {
        Dialog dialog = createWaitDialog(R.string.nextGameLoadingDialogTitle,
            R.string.nextGameLoadingDialogBody);

        handler.postDelayed(() -> dialog.show(), 3500);

        handler.postDelayed(() -> {
            GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
            GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();

            // The next game number is one above the current game's id, e.g. id 1 fetches game 2.
            Integer gameNum = currentGameDetails.getGameId() + 1;

            TicTacToeRestClient.getInstance().getGame(UUID.fromString(gameSetDetails.getUuid()),
                gameNum, getGameResponseHandler(null, gameNum, System.currentTimeMillis(), dialog));

        }, 5000);
    }

    /**
     * Flashes the chat icon every 250 ms until the chat dialog is open, which restores the plain
     * icon and ends the loop; the loop also ends once the activity is destroyed.
     */
    public void blinkChatButton() {
        new Runnable() {

            boolean highlighted = false;

            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                Button chatButton = findViewById(R.id.chatButton);
                if (chatHandler.isChatDialogOpen()) {
                    chatButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.chat_24dp, 0);
                } else {
                    int imageId = highlighted ? R.drawable.chat_24dp : R.drawable.chat_highlighted_24dp;
                    highlighted = !highlighted;
                    chatButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, imageId, 0);

                    handler.postDelayed(this, 250);
                }
            }
        }.run();
    }

    /**
     * Idles the owl: checks at random every 5 to 10 seconds and, when no posture change happened
     * in the last 5 seconds, switches between casual and celebratory.
     */
    private void animateCleverOwl() {
        new Runnable() {
            boolean isCasualPosture = false;

            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                if (System.currentTimeMillis() - cleverOwlPostureChangeTimeInMs >= 5000) {
                    ((ImageView) findViewById(R.id.cleverOwl)).setImageResource(
                        isCasualPosture ? R.drawable.clever_owl_celebratory_posture
                            : R.drawable.clever_owl_casual_posture);
                    isCasualPosture = !isCasualPosture;
                    cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
                }
                int postureChangeInterval = 5000 + (int) (Math.random() * 5000);
                handler.postDelayed(this, postureChangeInterval);
            }
        }.run();
    }

    /**
     * Two-line label: the pro text in red, then on a new line the no-ads text in yellow at 80
     * percent size; index marks where the second line's spans start.
     */
    private void setTextForBuyProButton() {
        TextView buyProButton = findViewById(R.id.buyProButton);

        SpannableStringBuilder sb = new SpannableStringBuilder(
            getResources().getString(R.string.pro));
        sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        int index = sb.length();

        sb.append("\n")
            .append(getResources().getString(R.string.noAds));
        sb.setSpan(new ForegroundColorSpan(Color.YELLOW), index, sb.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.8f), index, sb.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        buyProButton.setText(sb);
    }

    /**
     * Pro shows the pro badge and hides the buy button and the banner; free shows the buy button
     * with its label and listener and the banner. The purchase handler calls it again after a
     * purchase.
     */
    public void handleProVersion() {
        if (Datastore.getInstance().isProVersion()) {
            findViewById(R.id.proMode).setVisibility(View.VISIBLE);

            findViewById(R.id.buyProButton).setVisibility(View.GONE);

            enableDisableBannerAd(false);
        } else {
            findViewById(R.id.proMode).setVisibility(View.GONE);

            TextView buyProButton = findViewById(R.id.buyProButton);
            setTextForBuyProButton();

            buyProButton.setVisibility(View.VISIBLE);
            buyProButton.setOnClickListener(this);

            enableDisableBannerAd(true);
        }
    }

    /**
     * At most the banner view of the chosen network is visible, and enable decides whether it is;
     * the other two are always hidden. A network outside the three listed changes nothing.
     */
    private void enableDisableBannerAd(boolean enable) {
        AdView adView = findViewById(R.id.adView);

        LinearLayout manAdContainer = findViewById(R.id.manAdContainer);

        MaxAdView maxAdView = findViewById(R.id.maxAdView);

        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            adView.setVisibility(enable ? View.VISIBLE : View.GONE);
            manAdContainer.setVisibility(View.GONE);
            maxAdView.setVisibility(View.GONE);

        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            adView.setVisibility(View.GONE);
            manAdContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
            maxAdView.setVisibility(View.GONE);

        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            adView.setVisibility(View.GONE);
            manAdContainer.setVisibility(View.GONE);
            maxAdView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks connectivity and, while offline, shows a non-cancelable notice once and rechecks
     * every 2 seconds on its own Handler; the first check that finds a network dismisses the
     * notice and ends the loop. Stops when the activity is destroyed.
     */
    private void checkInternetConnection() {
        new Runnable() {

            Dialog noInternetDialog = null;
            Handler handler = new Handler();

            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                if (!isNetworkAvailable()) {
                    if (noInternetDialog == null) {
                        noInternetDialog = new Dialog(GameActivity.this);
                        noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        noInternetDialog.setContentView(R.layout.dialog_view);
                        TextView dialogTitle = noInternetDialog.findViewById(R.id.dialogTitle);
                        dialogTitle.setText(R.string.noInternetDialogTitle);
                        TextView dialogBody = noInternetDialog.findViewById(R.id.dialogBody);
                        dialogBody.setText(R.string.noInternetDialogBody);
                        noInternetDialog.findViewById(R.id.firstButton).setVisibility(View.INVISIBLE);
                        noInternetDialog.findViewById(R.id.secondButton).setVisibility(View.INVISIBLE);
                        noInternetDialog.setCancelable(false);
                        noInternetDialog.show();
                    }
                    handler.postDelayed(this, 2000);
                } else {
                    if (noInternetDialog != null) {
                        noInternetDialog.dismiss();
                    }
                }
            }
        }.run();
    }

    /**
     * For request code 9001 the result is read as a sign-in account; a failed sign-in leaves the
     * account null, and either way it is passed to Utils.finishSubscription.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            GoogleSignInAccount account = null;
            try {
                account = task.getResult(ApiException.class);
            } catch (ApiException e) {}

            Utils.finishSubscription(this, account);
        }
    }

    /**
     * Outside online play, asks the server for client apps and shows how many there are besides
     * this one, e.g. 3 apps including this one shows 2 with the plural text; none hides the
     * button, as does online play. Skipped in tests.
     */
    private void updatePlayersOnlineButton() {
        if (Datastore.isTesting()) return;

        TextView playersOnlineButton = findViewById(R.id.playersOnline);

        if (!Datastore.getInstance().isPlayingOnline()) {
            TicTacToeRestClient.getInstance().getClientApps((success, clientApps) -> {

                // The view update is posted through the handler rather than done in the REST
                // callback itself.
                handler.post(() -> {

                    int playersOnline = 0;
                    if (success && clientApps != null && !clientApps.isEmpty()) {
                        playersOnline = (int) clientApps.stream()
                            .filter(clientApp -> !Datastore.getInstance().getAppUuid()
                                .equals(clientApp.getClientAppUuid())).count();
                    }

                    if (playersOnline > 0) {
                        playersOnlineButton.setText(playersOnline + " " + getResources().getString(
                            (playersOnline > 1) ? R.string.playersOnline : R.string.playerOnline));
                        playersOnlineButton.setVisibility(View.VISIBLE);
                    } else {
                        playersOnlineButton.setVisibility(View.INVISIBLE);
                    }
                });
            });
        } else {
            playersOnlineButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Leaves this screen to pick an online player: a game still in play is saved as abandoned,
     * chat closes, single-player mode becomes two-player and is stored, and result code 9004 goes
     * back to the caller.
     */
    private void handlePlayersOnlineButtonClick() {
        GameSetDetails gameSetDetails = Datastore.getInstance().getGameSetDetails();
        GameDetails currentGameDetails = gameSetDetails.getCurrentGameDetails();

        if (currentGameDetails.getGameStatus() == GameStatus.GAME_IN_PLAY) {
            currentGameDetails.setGameStatus(GameStatus.GAME_ABANDONED);
        }
        TicTacToeRestClient.getInstance().saveGame(gameSetDetails.getUuid(),
            currentGameDetails);

        chatHandler.dismissChatDialogIfOpen();

        if (Datastore.getInstance().getPlayMode() == PlayMode.SINGLE_PLAYER) {
            Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
            Datastore.getInstance().writeAppPreferencesToLocalFile(this, false);
        }

        setResult(9004);
        finish();
    }

    /**
     * Reads each network from remote config as an index into AdNetwork.values(), so the configured
     * numbers must match the enum's order.
     */
    private void fetchAdNetworks() {
        bannerAdNetwork = AdNetwork.values()[
            (int) FirebaseRemoteConfig.getInstance().getLong("banner_ad_network")];

        interstitialAdNetwork = AdNetwork.values()[
            (int) FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_network")];

        // Children and users who opted out of personalised ads always get GOOGLE_AD_MOB, whatever
        // remote config says.
        if (Datastore.getInstance().isChild()
            || Datastore.getInstance().isOptOutOfPersonalisedAds()) {

            bannerAdNetwork = AdNetwork.GOOGLE_AD_MOB;
            interstitialAdNetwork = AdNetwork.GOOGLE_AD_MOB;
        }
    }

    public AdNetwork getBannerAdNetwork() {
        return bannerAdNetwork;
    }

    public AdNetwork getInterstitialAdNetwork() {
        return interstitialAdNetwork;
    }

    public int getInsideAIsMindButtonClicks() {
        return insideAIsMindButtonClicks;
    }
}
