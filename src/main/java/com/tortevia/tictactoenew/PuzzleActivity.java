/*
 * Runs the puzzle screen: it loads a fixed starting board for the selected level, lets the player
 * place crosses while a computer player answers with circles, and judges whether the finished
 * board meets that level's goal. Taps reach updateCellState, which records the move in cellStates
 * and positionStack, checks for a win or draw, then either ends the round (status label, pop-up,
 * sound, animation, level unlock) or hands the turn to the computer through a delayed handler post
 * guarded by lock. Hint, undo and play-again rewrite the same board and stack, and the
 * enableDisable methods run after each change to keep the buttons in step. Progress, settings and
 * ad timing live in the Datastore singleton and are written back to a local file. Banner and
 * interstitial ads come from whichever network remote config selects; interstitials are preloaded
 * into a staging slot and shown when a level advances or the user leaves.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Implements IGameViewConsumer, supplying board size and cell states and taking taps through
 * updateCellState, and is the click listener for the page's buttons.
 */
public class PuzzleActivity extends AppCompatActivity implements IGameViewConsumer, View.OnClickListener {
    /**
     * Puzzle definitions in level order, filled once by the static initializer; level n is at
     * index n - 1.
     */
    private static List<Puzzle> puzzles;
    private GameBackgroundHandler backgroundHandler;
    /**
     * Stays GAME_IN_PLAY until updateCellState finds a win or draw; undo and initCellStates put it
     * back to GAME_IN_PLAY. A round counts as solved only when this equals the current puzzle's
     * goal.
     */
    private GameStatus gameStatus = GameStatus.GAME_IN_PLAY;
    /**
     * Working copy of the board, row-major, one int per cell: -1 empty, 0 cross, 1 circle. While a
     * hint blinks, its cell also holds a 0 that is not a real move.
     */
    private int[] cellStates;
    /**
     * 0 while the player (crosses) is to move, 1 while the computer (circles) is.
     */
    private int gameTurnToPlay = 0;
    /**
     * Schedules the screen's delayed steps on the main thread: the computer's move, hint blinking,
     * animations, pop-up dismissal, the owl loop and the level change.
     */
    private Handler handler = new Handler();
    private PhonePlayer phonePlayer;
    /**
     * Moves in play order, starting with the player. The player's moves therefore sit at even
     * indices and the computer's at odd ones, and both hint and undo rely on that layout.
     */
    private Stack<Integer> positionStack = new Stack<>();
    private GameBackgroundSoundHandler backgroundSoundHandler;
    /**
     * True while the computer's move is pending or a hint is blinking. While it is set, taps,
     * hint, undo and play-again are all ignored.
     */
    private boolean lock = false;
    private Vibrator vibrator;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Per-level counters that logPuzzleEvent reports; they are reset when the next level starts.
     */
    private int hintCount = 0;
    private int undoCount = 0;
    private int playAgainCount = 0;
    /**
     * Time of the owl's last posture change. animateCleverOwl waits at least 5 s after it, so a
     * posture set by a round's result is not swapped straight away.
     */
    private long cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
    private Puzzle currentPuzzle;
    /**
     * Both defaults are replaced in fetchAdNetwork by the remote config values.
     */
    private AdNetwork bannerAdNetwork = AdNetwork.GOOGLE_AD_MOB;
    private AdNetwork interstitialAdNetwork = AdNetwork.GOOGLE_AD_MOB;
    /**
     * interstitialAd holds the AdMob ad being shown, stagingInterstitialAd the preloaded one
     * waiting to be shown. The Meta Audience Network and AppLovin pairs below follow the same
     * staging-then-shown pattern.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = null;
    private com.google.android.gms.ads.interstitial.InterstitialAd stagingInterstitialAd = null;
    private InterstitialAd manStagingInterstitialAd;
    private InterstitialAd manInterstitialAd;
    private MaxInterstitialAd maxStagingInterstitialAd;
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Set before the first banner request. Nothing here clears it, so each activity instance
     * requests a banner at most once.
     */
    private boolean isBannerAdLoaded = false;
    /**
     * Revenue listeners are built in initAdRevenueListeners. They are attached when a banner is
     * loaded or an interstitial is shown.
     */
    private OnPaidEventListener adMobBannerPaidEventListener;
    private OnPaidEventListener adMobInterstitialPaidEventListener;
    private MaxAdRevenueListener maxAdBannerRevenueListener;
    private MaxAdRevenueListener maxAdInterstitialRevenueListener;

    /**
     * Sets up the screen in a fixed order. The board state is loaded before the button checks read
     * it, and the ad networks are fetched before the listeners and the banner view that depend on
     * them. handleProVersion runs after enableDisableBannerAd(true), so for pro users it hides the
     * banner again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. The Datastore singleton is
        // therefore initialised and reloaded from the local file before the code below reads level
        // and settings from it.
        if (savedInstanceState != null) {
            Datastore.init(this);
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        setContentView(R.layout.puzzle);

        Toolbar toolbar = findViewById(R.id.puzzleToolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Needs the layout inflated above, since it looks up the labels by id.
        setTextSizeBasedOnDeviceSize();

        // Loads the selected level's board and labels. It must come before the button enable
        // checks, which read gameStatus, positionStack and currentPuzzle.
        initCellStates();

        // The computer opponent; handleSinglePlayerTurn asks it for circle moves.
        phonePlayer = new ExpertPlayer(1.0f, false);

        findViewById(R.id.hintButton).setOnClickListener(this);
        enableDisableHintButton();

        Button backgroundSoundButton = findViewById(R.id.backgroundSoundButton);
        backgroundSoundButton.setOnClickListener(this);
        // The label shows the stored setting; handleBackgroundSoundButton keeps it in step
        // afterwards.
        backgroundSoundButton.setText(
                Datastore.getInstance().isBackgroundSound() ?
                        R.string.backgroundSoundOn : R.string.backgroundSoundOff);

        backgroundSoundHandler = new GameBackgroundSoundHandler();
        // Prepares the background track; onStart starts it.
        backgroundSoundHandler.initMediaPlayer(PuzzleActivity.this, R.raw.something_to_save_30s);

        findViewById(R.id.undoButton).setOnClickListener(this);
        enableDisableUndoButton();

        findViewById(R.id.playAgainButton).setOnClickListener(this);
        enableDisablePlayAgainButton();

        findViewById(R.id.likeButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        TextView subscribeButton = findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(this);
        // A subscribed user sees the subscribed label and the bell icon; onClick branches on the
        // same flag.
        if (Datastore.getInstance().isSubscribed()) {
            subscribeButton.setText(R.string.subscribedButton);
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.bell_rung_24dp), null, null);
        }
        // Users flagged as children get the button hidden, but as INVISIBLE it still takes its
        // layout space.
        if (Datastore.getInstance().isChild()) {
            subscribeButton.setVisibility(View.INVISIBLE);
        }
        // setGameBackground reads from this handler, so it has to be created first.
        backgroundHandler = new GameBackgroundHandler(this);
        setGameBackground();

        // The network choice made here decides which revenue listener and which banner view the
        // next three calls use.
        fetchAdNetwork();
        initAdRevenueListeners();
        enableDisableBannerAd(true);
        loadBannerAd();
        loadInterstitialAd();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(PuzzleActivity.this);

        // Starts the self-rescheduling owl loop, which stops once the activity is destroyed.
        animateCleverOwl();

        handleProVersion();

        // Shows the rate-us prompt through RateUsDialogHandler, with doRateUsAction as its
        // callback.
        new RateUsDialogHandler(
                this,
                this::doRateUsAction
        ).showRateUsDialog();

        Log.i("TicTacToe", "OnCreate PuzzleActivity");
    }

    /**
     * Runs on every return to the foreground. It starts a fresh connectivity poller, resumes the
     * background track and reapplies the background, unless the type is "Any", which keeps the one
     * already set.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkInternetConnection();
        backgroundSoundHandler.startBackgroundSound();
        if (!"Any".equals(Datastore.getInstance().getGameBackgroundType())) {
            setGameBackground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        backgroundSoundHandler.pauseBackgroundSound();
    }

    /**
     * Banner views are destroyed only for non-pro users, matching loadBannerAd, which never loads
     * one for pro users. The session's puzzle statistics are logged last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!Datastore.getInstance().isProVersion()) {
            destroyBannerAds();
        }
        backgroundSoundHandler.releaseMediaPlayer();
        logPuzzleEvent();
    }

    /**
     * The third item of the menu resource stays hidden until Utils reports that enough games have
     * been played.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_puzzle, menu);

        if (!Utils.hasUserPlayedEnoughGamesToShowRateUsMenuItem(
                this.getBaseContext())) {
            menu.getItem(2).setVisible(false);
        }

        return true;
    }

    /**
     * Returns true for every item. The levels item simply finishes this screen, returning to
     * whatever launched it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.puzzleLevelsMenu) {
            finish();
        } else if (id == R.id.fineControlsMenu) {
            startActivity(new Intent(this, FineControlsActivity.class));
        } else if (id == R.id.rateUs) {
            doRateUsAction();
        }

        return true;
    }

    /**
     * Opens the app's store listing through the market scheme. When no installed app handles that
     * scheme, the ActivityNotFoundException is caught and the store's web page opens instead.
     */
    public void doRateUsAction() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tortevia.tictactoenew")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tortevia.tictactoenew")));
        }
    }

    //////////////// Game Control Methods ///////////////////////
    static {
        // Each Puzzle holds the board size, a row-major starting board (-1 empty, 0 cross, 1
        // circle), the status that counts as solved, the goal text and the hint list, which holds
        // the player's cross moves in order. Example: Puzzle 1's bottom row (6, 7, 8) holds 0, -1,
        // 0, so hint 7 completes it for CROSS_WINNER. Puzzle 7's middle row (3, 4, 5) holds 1, 1,
        // -1, so hint 5 blocks the circles and the goal is GAME_DRAW.
        puzzles = new ArrayList<>(Arrays.asList(
                // Puzzle 1
                new Puzzle(
                    GameType.THREE_CROSS_THREE,
                    new int[] {0,-1,1,
                            1,1,-1,
                            0,-1, 0},
                    GameStatus.CROSS_WINNER,
                    R.string.puzzleGoalFinishRow,
                    Arrays.asList(7)
                ),
                // Puzzle 2
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,-1,1,
                                -1,1,-1,
                                0,1, 0},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalFinishColumn,
                        Arrays.asList(3)
                ),
                // Puzzle 3
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,1,0,
                                1,-1,-1,
                                0,-1, 1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalFinishDiagonal,
                        Arrays.asList(4)
                ),
                // Puzzle 4
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                1,0, 0, 0, -1,
                                -1, -1,1,1,-1,
                                -1,1,-1,0,-1,
                                -1,-1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalFinishRow,
                        Arrays.asList(9)
                ),
                // Puzzle 5
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,0, 1, 0, -1,
                                -1, -1,1,0,-1,
                                -1,1,-1,0,-1,
                                -1,-1,-1,1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalFinishColumn,
                        Arrays.asList(3)
                ),
                // Puzzle 6
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,0,-1,
                                -1,1, 0, 1, -1,
                                -1, 0,0,-1,-1,
                                -1,1,1,1,-1,
                                -1,-1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalFinishDiagonal,
                        Arrays.asList(15)
                ),
                // Puzzle 7
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,0,1,
                                1,1,-1,
                                0,-1, -1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockRow,
                        Arrays.asList(5)
                ),
                // Puzzle 8
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,1,0,
                                0,1,-1,
                                1,-1, -1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockColumn,
                        Arrays.asList(7)
                ),
                // Puzzle 9
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,0,1,-1,-1,
                                0,0, 1, -1, 0,
                                1, 1,1,0,1,
                                0,0,0,1,0,
                                1,1,-1,1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockRow,
                        Arrays.asList(22)
                ),
                // Puzzle 10
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {1,0,1,0,-1,
                                -1,0, 1, 0, 0,
                                1, 1,1,0,0,
                                1,-1,0,1,1,
                                0,1,0,-1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockColumn,
                        Arrays.asList(5)
                ),
                // Puzzle 11
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,1,0,-1,-1,
                                1,1, 0, -1, -1,
                                0, 0,0,1,0,
                                1,1,1,0,1,
                                -1,1,-1,0,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockDiagonal,
                        Arrays.asList(9)
                ),
                // Puzzle 12
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,-1,1,
                                1,-1,-1,
                                0,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(8, 7)
                ),
                // Puzzle 13
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,-1,
                                1,0,0,
                                -1,1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(2, 8)
                ),
                // Puzzle 14
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {1,-1,-1,
                                -1,-1,-1,
                                0,0, 1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(4, 1)
                ),
                // Puzzle 15
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,0, -1,0,-1,
                                -1,1,1,-1,-1,
                                -1,0,-1,1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(7, 9)
                ),
                // Puzzle 16
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,0, 1,-1,-1,
                                -1, 0,0,1,-1,
                                -1,-1,-1,1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(16, 21)
                ),
                // Puzzle 17
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,0, 0, 1,-1,
                                -1, -1,0,-1,-1,
                                -1,1,1,-1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                         Arrays.asList(18, 24)
                ),
                // Puzzle 18
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,0,1,
                                -1,-1,-1,
                                -1,1, -1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockFork,
                        Arrays.asList(6, 8, 3)
                ),
                // Puzzle 19
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,-1,
                                1,0,-1,
                                -1,1, -1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockFork,
                        Arrays.asList(6, 8, 1)
                ),
                // Puzzle 20
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,0,1,-1,-1,
                                0,0, 1, -1, 0,
                                1, 1,1,0,1,
                                0,0,0,1,-1,
                                -1,1,-1,1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockFork,
                        Arrays.asList(22)
                ),
                // Puzzle 21
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,0,1,0,-1,
                                -1,0, 1, 0, 0,
                                1, 1,1,0,0,
                                1,-1,0,1,1,
                                -1,1,0,-1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalBlockFork,
                        Arrays.asList(5)
                ),
                // Puzzle 22
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,1,0,
                                1,-1,-1,
                                -1, 0,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(6, 8)
                ),
                // Puzzle 23
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,1,
                                0,1,-1,
                                -1, 0,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(6, 8)
                ),
                // Puzzle 24
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,1,-1,-1,
                                0,-1, -1,0,-1,
                                -1, 0,0,1,-1,
                                -1,1,0,1,-1,
                                -1,-1,-1,1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(7, 22)
                ),
                // Puzzle 25
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,1,-1,
                                1,-1, 0,-1,0,
                                -1, -1,1,0,-1,
                                0,1,0,0,1,
                                -1,1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(8, 23)
                ),
                // Puzzle 26
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                0,-1, -1,1,-1,
                                -1, 0,1,0,-1,
                                1,0,0,1,0,
                                -1,1,-1,1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(1, 7)
                ),
                // Puzzle 27
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {0,-1,1,
                                -1,-1,-1,
                                -1, -1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalSetupFork,
                        Arrays.asList(6, 8, 7)
                ),
                // Puzzle 28
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,-1,
                                1,0,-1,
                                -1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalSetupFork,
                        Arrays.asList(7, 6, 8)
                ),
                // Puzzle 29
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,1,
                                -1,-1,-1,
                                -1,0,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalSetupFork,
                        Arrays.asList(8, 4, 1)
                ),
                // Puzzle 30
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,-1, -1,0,-1,
                                -1, -1,-1,-1,-1,
                                -1,-1,-1,1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalSetupFork,
                        Arrays.asList(6, 16, 11, 21)
                ),
                // Puzzle 31
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,-1, 1,-1,-1,
                                -1, -1,0,-1,-1,
                                -1,-1,-1,-1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalSetupFork,
                        Arrays.asList(8, 13, 11, 14)
                ),
                // Puzzle 32
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,-1, -1,-1,-1,
                                -1, -1,-1,0,-1,
                                -1,1,-1,-1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalCreateFork,
                        Arrays.asList(18, 12, 11, 14)
                ),
                // Puzzle 33
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {1,-1,-1,
                                -1,-1,-1,
                                -1,-1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalFirstDefense,
                        Arrays.asList(4, 7, 2, 3)
                ),
                // Puzzle 34
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,-1,
                                -1,1,-1,
                                -1,-1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalFirstDefense,
                        Arrays.asList(0, 7, 2, 3)
                ),
                // Puzzle 35
                new Puzzle(
                        GameType.THREE_CROSS_THREE,
                        new int[] {-1,-1,-1,
                                -1,-1,1,
                                -1,-1,-1},
                        GameStatus.GAME_DRAW,
                        R.string.puzzleGoalFirstDefense,
                        Arrays.asList(4, 8, 3, 2)
                ),
                // Puzzle 36
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,1, -1,-1,-1,
                                -1, -1,-1,-1,-1,
                                -1,0,0,1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(12, 8, 20)
                ),
                // Puzzle 37
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,1, 1,0,-1,
                                -1, 0,1,-1,-1,
                                -1,-1,0,-1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(18, 16, 15)
                ),
                // Puzzle 38
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                1,0, 0,-1,-1,
                                1, 1,0,-1,-1,
                                0,-1,1,1,-1,
                                -1,-1,-1,0, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(8, 16, 20)
                ),
                // Puzzle 39
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,1,
                                1,1, -1,0,-1,
                                1, 0,0,-1,-1,
                                0,0,-1,-1,-1,
                                1,-1,-1,1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(18, 3, 7)
                ),
                // Puzzle 40
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                1,-1, -1,0,-1,
                                0, 0,0,1,-1,
                                -1,-1,1,-1,-1,
                                1,-1,-1,1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(16, 6, 1)
                ),
                // Puzzle 41
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,0,-1,1,-1,
                                -1,-1, 1,-1,-1,
                                -1, 0,1,0,-1,
                                -1,-1,0,-1,-1,
                                -1,-1,-1,1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(16, 18, 19)
                ),
                // Puzzle 42
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {0,-1,1,0,0,
                                -1,1, -1,0,-1,
                                -1, 0,1,1,-1,
                                -1,1,0,0,-1,
                                1,-1,-1,-1,1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(15, 5, 10)
                ),
                // Puzzle 43
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,-1, -1,0,-1,
                                -1, 0,1,1,-1,
                                -1,1,0,1,-1,
                                -1,0,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(23, 22, 20)
                ),
                // Puzzle 44
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {0,-1,-1,0,-1,
                                0,-1, 1,0,-1,
                                1, 0,1,1,-1,
                                1,-1,-1,0,-1,
                                1,-1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(17, 16, 1, 6)
                ),
                // Puzzle 45
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                0,-1, -1,-1,1,
                                1, -1,1,-1,-1,
                                0,-1,0,-1,-1,
                                -1,-1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(11, 16, 6, 1)
                ),
                // Puzzle 46
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,0,-1,-1,
                                -1,-1, -1,-1,-1,
                                1, -1,0,0,-1,
                                -1,0,-1,1,-1,
                                1,1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(7, 8, 6, 9)
                ),
                // Puzzle 47
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,1,-1,
                                1,-1, 0,-1,-1,
                                -1, -1,1,0,-1,
                                0,-1,0,1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(9, 19, 14, 24)
                ),
                // Puzzle 48
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,1,-1,
                                1,-1, 0,-1,-1,
                                -1, -1,1,0,-1,
                                0,-1,0,-1,1,
                                -1,-1,-1,-1,-1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(9, 18, 8, 23)
                ),
                // Puzzle 49
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                0,-1, -1,-1,-1,
                                -1, -1,1,0,-1,
                                -1,0,-1,-1,1,
                                -1,-1,-1,1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(15, 18, 7, 11, 6, 21)
                ),
                // Puzzle 50
                new Puzzle(
                        GameType.FIVE_CROSS_FIVE,
                        new int[] {-1,-1,-1,-1,-1,
                                -1,-1, 1,-1,1,
                                -1, -1,-1,-1,-1,
                                0,-1,0,-1,-1,
                                -1,-1,-1,-1, -1},
                        GameStatus.CROSS_WINNER,
                        R.string.puzzleGoalWinGame,
                        Arrays.asList(5, 16, 11, 6, 1)
                )
        ));
    }

    /**
     * Resets the round to the selected level. It picks the puzzle at level - 1, sets the board
     * size in Datastore and copies the starting board, so moves never alter the stored puzzle. It
     * then clears status, turn and move stack and refreshes the labels. Used on create, on
     * play-again and when advancing a level.
     */
    private void initCellStates() {
        currentPuzzle = puzzles.get(Datastore.getInstance().getSelectedUnlockedPuzzleLevel() - 1);
        boolean gameTypeIsThreeCrossThree = currentPuzzle.getGameType() == GameType.THREE_CROSS_THREE;
        // getNumOfLines reads this value back, so the drawn board size follows the puzzle type.
        Datastore.getInstance().setNumOfLines(gameTypeIsThreeCrossThree ? 3 : 5);
        cellStates = new int[currentPuzzle.getStartingCellStates().length];
        System.arraycopy(currentPuzzle.getStartingCellStates(), 0, cellStates, 0, cellStates.length);
        gameStatus = GameStatus.GAME_IN_PLAY;
        gameTurnToPlay = 0;
        positionStack.clear();

        TextView puzzleTypeTextView = findViewById(R.id.puzzleTypeLabel);
        puzzleTypeTextView.setText(gameTypeIsThreeCrossThree ? R.string._3x3 : R.string._5x5);

        TextView puzzleLevelTextView = findViewById(R.id.puzzleLevelLabel);
        // The level is zero-padded to two digits, so level 7 appends " 07" to the label text.
        puzzleLevelTextView.setText(getResources().getText(R.string.puzzleLevelLabel) +
                String.format(" %02d", Datastore.getInstance().getSelectedUnlockedPuzzleLevel()));

        TextView puzzleRuleLabelTextView = findViewById(R.id.puzzleRuleLabel);
        // The rule text depends on board size: one message for 3x3, another for 5x5.
        puzzleRuleLabelTextView.setText(
                gameTypeIsThreeCrossThree ? getResources().getText(R.string.initialChatterMsg) :
                        getResources().getText(R.string.initialChatterMsg2)
        );

        TextView puzzleGoalLabelTextView = findViewById(R.id.puzzleGoalLabel);
        puzzleGoalLabelTextView.setText(currentPuzzle.getPuzzleGoalDescription());

        TextView puzzleStatusLabel = findViewById(R.id.puzzleStatusLabel);
        // Clears the solved or failed text left from an earlier round.
        puzzleStatusLabel.setText("");
    }

    /**
     * Applies one device-dependent size to the labels and buttons. From 16 sp up the rule label is
     * 2 sp smaller, so 18 becomes 16 while 14 stays 14.
     */
    private void setTextSizeBasedOnDeviceSize() {
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(this.getBaseContext());

        TextView puzzleTypeLabel = findViewById(R.id.puzzleTypeLabel);
        puzzleTypeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView puzzleLevelLabel = findViewById(R.id.puzzleLevelLabel);
        puzzleLevelLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView puzzleRuleLabel = findViewById(R.id.puzzleRuleLabel);
        puzzleRuleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                textSize >= 16 ? textSize - 2 : textSize);

        TextView puzzleGoalLabel = findViewById(R.id.puzzleGoalLabel);
        puzzleGoalLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView puzzleStatusLabel = findViewById(R.id.puzzleStatusLabel);
        puzzleStatusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView hintButtonTextView = findViewById(R.id.hintButton);
        hintButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView undoButton = findViewById(R.id.undoButton);
        undoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView playAgainButton = findViewById(R.id.playAgainButton);
        playAgainButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Takes the drawable and colours from GameBackgroundHandler and applies them to the page, the
     * toolbar, the rule and goal panels and the status bar.
     */
    private void setGameBackground() {
        GameBackgroundHandler.GameBackgroundParameters gameBackgroundParameters = backgroundHandler.getGameBackgroundParameters();

        View puzzlePage = findViewById(R.id.puzzlePage);
        puzzlePage.setBackground(gameBackgroundParameters.getBackgroundDrawable());

        View toolBar = findViewById(R.id.puzzleToolbar);
        toolBar.setBackground(gameBackgroundParameters.getToolBarColor());

        View puzzleRuleLabelScroll = findViewById(R.id.puzzleRuleLabelScroll);
        puzzleRuleLabelScroll.setBackground(gameBackgroundParameters.getMessageBackground());

        View puzzleGoalLabel = findViewById(R.id.puzzleGoalLabel);
        puzzleGoalLabel.setBackground(gameBackgroundParameters.getMessageBackground());

        // A status bar colour takes effect only when the window draws system bar backgrounds and
        // the status bar is not translucent. These flags are therefore set before the colour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, gameBackgroundParameters.getToolBarColorId()));
    }

    @Override
    public int getNumOfLines() {
        return Datastore.getInstance().getNumOfLines();
    }

    /**
     * Returns the live array, not a copy, so the board view sees hint blinks and undo changes on
     * its next redraw.
     */
    @Override
    public int[] getCellStates() {
        return cellStates;
    }

    /**
     * Applies one move for whichever side gameTurnToPlay names; both player taps and the
     * computer's delayed move come through here. Taps past the board's cell count, taps on
     * occupied cells, taps after the round ends and taps while locked all return without changing
     * anything.
     */
    @Override
    public void updateCellState(int point) {
        if (cellStates == null) {
            return;
        }

        if (point >= cellStates.length) {
            return;
        }

        if (cellStates[point] != -1) {
            return;
        }

        if (gameStatus != GameStatus.GAME_IN_PLAY) {
            return;
        }

        // Blocks player taps during the computer's pending move and during a hint blink. The
        // computer's own call clears lock first, so its move gets through.
        if (lock) {
            return;
        }

        cellStates[point] = gameTurnToPlay;
        // Recorded so that undo and hint can roll the board back in move order.
        positionStack.push(point);

        GameView puzzleView = findViewById(R.id.puzzleView);
        // Stops any end-of-round animation left from an earlier result before redrawing.
        puzzleView.setAnimate(false);
        puzzleView.invalidate();

        // Only the side that just moved can have completed a line, so only its win is checked. A
        // full board, or a board Utils judges to be heading for a draw, ends the round as
        // GAME_DRAW.
        if (Utils.checkIfGameIsWon(gameTurnToPlay, cellStates)) {
            gameStatus = gameTurnToPlay == 0 ? GameStatus.CROSS_WINNER : GameStatus.CIRCLE_WINNER;
        } else if (Utils.areAllCellsFilled(cellStates) || Utils.isGameGoingTowardsADraw(cellStates)) {
            gameStatus = GameStatus.GAME_DRAW;
        }

        // At the end of a round the feedback steps run in this order, and handleIfPuzzleSolved
        // decides whether to advance. Otherwise the turn passes, lock is set for the computer's
        // turn and its move is scheduled.
        if (gameStatus != GameStatus.GAME_IN_PLAY) {
            setPuzzleStatusLabel();
            showPuzzleStatusAsAPopUp();
            playApplauseSound();
            doAnimation(puzzleView);
            handleIfPuzzleSolved();
        } else {
            toggleGameTurn();
            updateLock();
            handleSinglePlayerTurn();
        }

        // Refreshed after every move so the buttons match the new status and turn.
        enableDisableHintButton();
        enableDisableUndoButton();
        enableDisablePlayAgainButton();
    }

    private void toggleGameTurn() {
        gameTurnToPlay = (gameTurnToPlay == 0) ? 1 : 0;
    }

    /**
     * On the computer's turn, waits 1 s and then plays the cell phonePlayer picks for circles (1)
     * against crosses (0). lock is cleared inside the post just before the call, so
     * updateCellState accepts this move, while player taps during the wait were refused.
     */
    private void handleSinglePlayerTurn() {
        if (gameTurnToPlay == 1) {
            handler.postDelayed(() -> {
                lock = false;
                updateCellState(phonePlayer.getPosition(cellStates, 1, 0));
            }, 1000);
        }
    }

    /**
     * Acts only when the finished status equals the puzzle's goal. Solving the highest unlocked
     * level unlocks the next one, or marks all puzzles solved at the maximum, and saves; replaying
     * an earlier level unlocks nothing. After a delay the final level closes the screen and any
     * other level moves on to the next.
     */
    private void handleIfPuzzleSolved() {
        long waitTimeInMs;
        if (gameStatus == currentPuzzle.getPuzzleGoal()) {
            if (Datastore.getInstance().getSelectedUnlockedPuzzleLevel() ==
                    Datastore.getInstance().getUnlockedPuzzleLevel()) {
                if (Datastore.getInstance().getUnlockedPuzzleLevel() < Datastore.getInstance().getMaxPuzzleLevel()) {
                    Datastore.getInstance().setUnlockedPuzzleLevel(Datastore.getInstance().getUnlockedPuzzleLevel() + 1);
                } else {
                    Datastore.getInstance().setAllPuzzlesSolved(true);
                }
                Datastore.getInstance().writeAppPreferencesToLocalFile(this);
                // The wait is 11 s only when a newly unlocked solve is also the maximum level;
                // every other solve waits 3 s, long enough for the 2 s pop-up and the win sound.
                waitTimeInMs = Datastore.getInstance().getSelectedUnlockedPuzzleLevel() ==
                        Datastore.getInstance().getMaxPuzzleLevel() ? 11000 : 3000;
            } else {
                waitTimeInMs = 3000;
            }
            handler.postDelayed(() -> {
                // A player who has left the puzzle is not moved on.
                if (isDestroyed()) {
                    return;
                }
                if (Datastore.getInstance().getSelectedUnlockedPuzzleLevel() ==
                        Datastore.getInstance().getMaxPuzzleLevel()) {
                    finish();
                } else {
                    // Logs the finished level's figures before the counters are reset and the
                    // selected level is incremented, so the event carries the solved level's
                    // numbers.
                    logPuzzleEvent();
                    hintCount = 0;
                    undoCount = 0;
                    playAgainCount = 0;
                    // Restarts the background track from scratch, since playApplauseSound swapped
                    // the player to the win clip and left it paused after a solve.
                    backgroundSoundHandler.releaseMediaPlayer();
                    backgroundSoundHandler.initMediaPlayer(PuzzleActivity.this, R.raw.something_to_save_30s);
                    backgroundSoundHandler.startBackgroundSound();
                    setGameBackground();
                    // The owl returns to its instructive posture for the new level, and the timer
                    // reset keeps animateCleverOwl off it for 5 s.
                    ImageView cleverOwl = findViewById(R.id.cleverOwl);
                    cleverOwl.setImageResource(R.drawable.clever_owl_instructive_posture);
                    cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
                    loadBannerAd();
                    // Shows the staged interstitial, if any, then asks for the next one.
                    // loadInterstitialAd does nothing while a staged ad still exists or the time
                    // gap has not passed.
                    showInterstitialAd();
                    loadInterstitialAd();
                    // The selected level moves forward before initCellStates, which reads it to
                    // pick the next puzzle.
                    Datastore.getInstance().setSelectedUnlockedPuzzleLevel(
                            Datastore.getInstance().getSelectedUnlockedPuzzleLevel() + 1);
                    initCellStates();
                    findViewById(R.id.puzzleView).invalidate();
                    enableDisableHintButton();
                    enableDisableUndoButton();
                    enableDisablePlayAgainButton();
                    new RateUsDialogHandler(
                            this,
                            this::doRateUsAction
                    ).showRateUsDialog();
                }
            }, waitTimeInMs);
        }
    }

    /**
     * Sends a short 50 ms pulse, but only when a vibrator service was obtained and the vibrate
     * setting is on.
     */
    @Override
    public void vibrateIfPossible() {
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            vibrator.vibrate(50);
        }
    }

    /**
     * Back asks for confirmation first. No only closes the dialog. Yes shows an interstitial if
     * one is staged and then runs the default back handling, which closes this screen.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(R.string.alert);
        ((TextView) dialog.findViewById(R.id.dialogBody)).setText(R.string.backButtonPressDialogBodyPuzzle);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        firstButton.setText(R.string.noButton);
        firstButton.setOnClickListener(view -> dialog.dismiss());
        Button secondButton = dialog.findViewById(R.id.secondButton);
        secondButton.setText(R.string.yesButton);
        secondButton.setOnClickListener(view -> {
            dialog.dismiss();
            showInterstitialAd();
            PuzzleActivity.super.onBackPressed();
        });
        dialog.show();
    }

    /**
     * Every click vibrates first, then dispatches on the view id. The buy-pro path passes
     * handleProVersion to InAppPurchaseHandler as its callback.
     */
    @Override
    public void onClick(View view) {
        vibrateIfPossible();
        if (view.getId() == R.id.hintButton) {
            handleHintButton(view);
        } else if (view.getId() == R.id.backgroundSoundButton) {
            handleBackgroundSoundButton(view);
        } else if (view.getId() == R.id.undoButton) {
            handleUndoButtonOnClick(view);
        } else if (view.getId() == R.id.playAgainButton) {
            handlePlayAgainButtonOnClick(view);
        } else if (view.getId() == R.id.buyProButton) {
            new InAppPurchaseHandler(
                    this,
                    this::handleProVersion
            ).handle();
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
        }
    }

    /**
     * Ignored while locked. hintCount rises before the allowance check, so it also counts taps
     * that end at the no-hints dialog; non-pro users spend and save one stored hint per use. The
     * board is then rolled back to the longest prefix of the player's moves that matches the hint
     * list, and the next hint cell is shown as a blinking cross.
     */
    private void handleHintButton(View view) {
        if (lock) {
            return;
        }

        hintCount++;
        if (!Datastore.getInstance().isProVersion()) {
            int hintAvailable = Datastore.getInstance().getHintsAvailable();
            if (hintAvailable <= 0) {
                showNoHintsDialog();
                return;
            }
            Datastore.getInstance().setHintsAvailable(hintAvailable - 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(this);
        }

        List<Integer> hints = currentPuzzle.getHints();
        // Count the player's moves that already follow the hint sequence
        int commonMoves;
        // Compares hints[k] with positionStack[2k], the player's k-th move, and stops at the first
        // mismatch or when the stack lacks that move and its reply. E.g. hints (8, 7) and stack
        // [8, 3, 5]: k = 0 matches with stack size 3 >= 2, but k = 1 needs size 4, so commonMoves
        // = 1.
        for (commonMoves = 0;
             commonMoves < hints.size() &&
                     positionStack.size() >= ((commonMoves + 1) * 2) &&
                     hints.get(commonMoves) == positionStack.get(commonMoves * 2);
             commonMoves++) ;

        // Pops back to the matched player moves plus the computer's replies to them, clearing each
        // popped cell. In the example 5 is popped, leaving [8, 3], and the hint shown is hints[1]
        // = 7.
        while (positionStack.size() > commonMoves * 2) {
            int position = positionStack.pop();
            cellStates[position] = -1;
        }

        // lock holds through the blinking, and blinkHintPositionOnPuzzle releases it. The hint
        // cell is drawn as a cross but is not pushed on positionStack, so it never counts as a
        // move.
        lock = true;
        int hintPosition = hints.get(commonMoves);
        cellStates[hintPosition] = 0;
        findViewById(R.id.puzzleView).invalidate();

        handler.postDelayed(() -> blinkHintPositionOnPuzzle(hintPosition), 200);
    }

    /**
     * The first button closes the dialog and starts the purchase flow, with handleProVersion as
     * its callback; the second only closes the dialog.
     */
    private void showNoHintsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(R.string.noHintsDialogTitle);
        ((TextView) dialog.findViewById(R.id.dialogBody)).setText(R.string.noHintsDialogBody);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        firstButton.setText(R.string.buyPro);
        firstButton.setOnClickListener(view -> {
            dialog.dismiss();
            new InAppPurchaseHandler(
                    this,
                    this::handleProVersion
            ).handle();
        });
        Button secondButton = dialog.findViewById(R.id.secondButton);
        secondButton.setText(R.string.ok);
        secondButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Toggles the hint cell between empty and cross every 200 ms. The first run flips the cross
     * set by handleHintButton back to empty. After ten toggles, the 11th run leaves the cell empty
     * and clears lock, about 2 s after the first run.
     */
    private void blinkHintPositionOnPuzzle(int hint) {
        (new Runnable() {
            int blinks = 0;

            @Override
            public void run() {
                if (++blinks > 10) {
                    PuzzleActivity.this.cellStates[hint] = -1;
                    findViewById(R.id.puzzleView).invalidate();
                    lock = false;
                    return;
                }

                if (PuzzleActivity.this.cellStates[hint] == -1) {
                    PuzzleActivity.this.cellStates[hint] = 0;
                } else {
                    PuzzleActivity.this.cellStates[hint] = -1;
                }

                findViewById(R.id.puzzleView).invalidate();
                handler.postDelayed(this, 200);
            }
        }).run();
    }

    /**
     * Flips and saves the setting, then updates the label and starts or pauses the track to match.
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

    /**
     * Ignored while locked or when no move has been made. Removes the last move and, if that was a
     * circle, the cross before it too, so the player is to move afterwards. A finished round
     * returns to play.
     */
    private void handleUndoButtonOnClick(View view) {
        if (lock) {
            return;
        }

        if (positionStack.isEmpty()) {
            return;
        }

        undoCount++;

        List<Integer> undoMoves = new ArrayList<>();

        // Remove the last move
        List<Integer> crosses = Utils.getCellPositions(0, cellStates);
        undoMoves.add(positionStack.pop());

        // If it was the computer's move, also remove the player's move before it
        if (!crosses.containsAll(undoMoves)) {
            undoMoves.add(positionStack.pop());
        }

        // Whether a circle reply or an unanswered cross was removed, crosses are to move again.
        gameTurnToPlay = 0;
        for (int undoMove : undoMoves) {
            cellStates[undoMove] = -1;
        }

        if (gameStatus != GameStatus.GAME_IN_PLAY) {
            gameStatus = GameStatus.GAME_IN_PLAY;
        }

        findViewById(R.id.puzzleView).invalidate();
        enableDisableHintButton();
        enableDisableUndoButton();
        enableDisablePlayAgainButton();
        // Clears the solved or failed text now that the round is back in play.
        setPuzzleStatusLabel();
    }

    /**
     * Restarts the level from its starting board. The final handleSinglePlayerTurn does nothing
     * here, because initCellStates has just set the turn to 0.
     */
    private void handlePlayAgainButtonOnClick(View view) {
        if (lock) {
            return;
        }

        playAgainCount++;
        initCellStates();
        findViewById(R.id.puzzleView).invalidate();
        enableDisableHintButton();
        enableDisableUndoButton();
        enableDisablePlayAgainButton();
        handleSinglePlayerTurn();
    }

    /**
     * lock follows whose turn it is: set on the computer's turn, cleared on the player's.
     */
    private void updateLock() {
        lock = gameTurnToPlay == 1 ? true : false;
    }

    /**
     * Hints are offered only while the round is in play and it is the player's turn.
     */
    private void enableDisableHintButton() {
        findViewById(R.id.hintButton).setEnabled(
                !(gameStatus != GameStatus.GAME_IN_PLAY || gameTurnToPlay == 1));
    }

    /**
     * Undo needs at least one move and is offered either on the player's turn or after the round
     * ends, including when the computer has just won.
     */
    private void enableDisableUndoButton() {
        findViewById(R.id.undoButton).setEnabled(!positionStack.isEmpty() &&
                // Handle case when Human has won the puzzle
                (gameStatus != GameStatus.GAME_IN_PLAY || gameTurnToPlay != 1));
    }

    /**
     * Play-again is enabled only after a round has ended without meeting the goal; a solved round
     * advances on its own.
     */
    private void enableDisablePlayAgainButton() {
        findViewById(R.id.playAgainButton).setEnabled(
                !(gameStatus == GameStatus.GAME_IN_PLAY || gameStatus == currentPuzzle.getPuzzleGoal()));
    }

    /**
     * Starts the end-of-round animation 2.5 s after the result, at level 1.
     */
    private void doAnimation(GameView puzzleView) {
        // Delay Animation
        handler.postDelayed(() -> {
            puzzleView.setAnimate(true);
            puzzleView.setAnimateLevel(1);
            puzzleView.invalidate();
            animatePuzzleView(puzzleView);
        }, 2500);
    }

    /**
     * Raises the animation level every 30 ms until it reaches GameView.MAX_ANIMATION_LEVELS, then
     * turns animation off. If the next move's updateCellState turns animation off first, the chain
     * stops at its next check.
     */
    private void animatePuzzleView(GameView puzzleView) {
        if (puzzleView.isAnimate() && puzzleView.getAnimateLevel() == GameView.MAX_ANIMATION_LEVELS) {
            puzzleView.setAnimate(false);
            puzzleView.invalidate();
            return;
        }
        if (puzzleView.isAnimate()) {
            handler.postDelayed(() -> {
                puzzleView.setAnimateLevel(puzzleView.getAnimateLevel() + 1);
                puzzleView.invalidate();
                animatePuzzleView(puzzleView);
            }, 30);
        }
    }

    /**
     * While the round is in play the label is empty. After it ends, the label reads solved in
     * green when the goal was met and failed in red otherwise.
     */
    private void setPuzzleStatusLabel() {
        TextView puzzleStatusLabel = findViewById(R.id.puzzleStatusLabel);
        if (gameStatus == GameStatus.GAME_IN_PLAY) {
            puzzleStatusLabel.setText("");
        } else {
            puzzleStatusLabel.setText(gameStatus == currentPuzzle.getPuzzleGoal() ? R.string.puzzleSolved : R.string.puzzleFailed);
            puzzleStatusLabel.setTextColor(getColor(gameStatus == currentPuzzle.getPuzzleGoal() ? R.color.greenPrimary : R.color.redPrimary));
        }
    }

    /**
     * Shows the result in a transparent dialog and dismisses it after 2 s, or after 10 s for the
     * final level's message. A solve sets the celebratory owl and a failure the casual one; both
     * reset the owl timer, so animateCleverOwl leaves the posture for 5 s.
     */
    private void showPuzzleStatusAsAPopUp() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.transparent_dialog_view);

        TextView textView = dialog.findViewById(R.id.gameStatusMessage);
        long dialogWaitTimeMs = 2000;

        if (gameStatus == currentPuzzle.getPuzzleGoal()) {
            if (Datastore.getInstance().getSelectedUnlockedPuzzleLevel() ==
                    Datastore.getInstance().getMaxPuzzleLevel()) {
                // The appended text is a space, a two-char surrogate pair and a space. The span
                // from length - 3 to length - 1 covers exactly that pair and draws it three times
                // larger.
                SpannableStringBuilder builder = new SpannableStringBuilder(getText(R.string.allPuzzlesSolved))
                        .append("\n")
                        .append(" \uD83C\uDFC6 ");
                builder.setSpan(
                        new RelativeSizeSpan(3.0f),
                        builder.length() - 3,
                        builder.length() - 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(builder);
                dialogWaitTimeMs = 10000;
            } else {
                String puzzleSolved = getText(R.string.puzzleSolved).toString();
                textView.setText(String.format(" ✨   🌟   🎊   ✨ \n ✨  %s  ✨ \n ✨   🎉   🌟   ✨ ", puzzleSolved));
                // The flashing text starts 200 ms after the decorated version is first shown.
                handler.postDelayed(() -> runPuzzleStatusPopUpVictoryAnimation(textView, puzzleSolved), 200);
            }
            ImageView cleverOwl = findViewById(R.id.cleverOwl);
            cleverOwl.setImageResource(R.drawable.clever_owl_celebratory_posture);
            cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
        } else {
            textView.setText(R.string.puzzleFailed);
            ImageView cleverOwl = findViewById(R.id.cleverOwl);
            cleverOwl.setImageResource(R.drawable.clever_owl_casual_posture);
            cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
        }
        dialog.show();

        // The check stops a dismissal, posted before the user left, from acting on a finishing or
        // destroyed activity's dialog.
        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            dialog.dismiss();
        }, dialogWaitTimeMs);
    }

    /**
     * Alternates between the decorated and the plain message every 200 ms. runCount starts at 1
     * and is incremented before the check, so runs 2 to 9 each toggle: eight changes, starting on
     * the plain text and ending on the decorated one after about 1.8 s, inside the 2 s dialog.
     */
    private void runPuzzleStatusPopUpVictoryAnimation(TextView puzzleStatusTextView, String puzzleSolved) {
        (new Runnable() {
            private int runCount = 1;
            private boolean victoryMsgFormat = true;

            @Override
            public void run() {
                if (++runCount > 9) {
                    return;
                }

                victoryMsgFormat = !victoryMsgFormat;

                puzzleStatusTextView.setText(victoryMsgFormat ?
                        String.format(" ✨   🌟   🎊   ✨ \n ✨  %s  ✨ \n ✨   🎉   🌟   ✨ ", puzzleSolved) : puzzleSolved);

                handler.postDelayed(this, 200);
            }
        }).run();
    }

    /**
     * Picks the clip and how long to let it play. A met goal with applause enabled plays applause
     * with a 20% chance (random 8 or 9 out of 0 to 9), or always on the final level, for 10 s
     * there and 3 s otherwise. Every other case plays the win clip for 1 s. With background sound
     * off nothing plays, since the clip reuses the background player.
     */
    private void playApplauseSound() {
        int soundResourceId = R.raw.win_sound;
        long waitTimeInMs;
        if (Datastore.getInstance().isApplauseSound() && gameStatus == currentPuzzle.getPuzzleGoal()) {
            int random = (int) (Math.random() * 10);
            boolean maxPuzzleSolved = Datastore.getInstance().getSelectedUnlockedPuzzleLevel() ==
                    Datastore.getInstance().getMaxPuzzleLevel();
            if (random > 7 || maxPuzzleSolved) {
                soundResourceId = R.raw.applause;
                waitTimeInMs = maxPuzzleSolved ? 10000 : 3000;
            } else {
                waitTimeInMs = 1000;
            }
        } else {
            waitTimeInMs = 1000;
        }

        if (Datastore.getInstance().isBackgroundSound()) {
            backgroundSoundHandler.releaseMediaPlayer();
            backgroundSoundHandler.initMediaPlayer(PuzzleActivity.this, soundResourceId);
            backgroundSoundHandler.startBackgroundSound();

            // After the clip the player is paused. For an unsolved round the background track is
            // reloaded and restarted here; a solved round leaves that to handleIfPuzzleSolved.
            handler.postDelayed(() -> {
                backgroundSoundHandler.pauseBackgroundSound();
                if (gameStatus != currentPuzzle.getPuzzleGoal()) {
                    backgroundSoundHandler.releaseMediaPlayer();
                    backgroundSoundHandler.initMediaPlayer(PuzzleActivity.this, R.raw.something_to_save_30s);
                    backgroundSoundHandler.startBackgroundSound();
                }
            }, waitTimeInMs);
        }
    }

    /**
     * Requests a banner only for non-pro users, at most once per activity, and only when more than
     * banner_ad_time_gap_ms from remote config has passed since the last banner request saved in
     * Datastore. The request time is saved before loading, so the gap counts from the attempt.
     */
    private void loadBannerAd() {
        if (Datastore.getInstance().isProVersion()) {
            return;
        }

        if (isBannerAdLoaded) {
            return;
        }

        long currentTimeInMs = System.currentTimeMillis();
        long timeGapMs = currentTimeInMs - Datastore.getInstance().getLastBannerAdRequestMadeTimeInMs();
        // E.g. with a configured gap of 60000 ms, a last request 45 s ago returns here, while one
        // 61 s ago lets the request through.
        if (timeGapMs <= FirebaseRemoteConfig.getInstance().getLong("banner_ad_time_gap_ms")) {
            return;
        }

        Datastore.getInstance().setLastBannerAdRequestMadeTimeInMs(currentTimeInMs);

        isBannerAdLoaded = true;
        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            loadGoogleAdMobBannerAd();
        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            loadMANBannerAd();
        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            loadAppLovinMaxAds();
        }
    }

    /**
     * Adds the non-personalised flag npa = 1 to the request only when the user opted out of
     * personalised ads; otherwise a plain request is sent.
     */
    private void loadGoogleAdMobBannerAd() {
        AdView adView = findViewById(R.id.adView);
        adView.setOnPaidEventListener(adMobBannerPaidEventListener);

        boolean optOut = Datastore.getInstance().isOptOutOfPersonalisedAds();

        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // Create an ad request.
        AdRequest request = optOut ? new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build() : new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(request);

    }

    /**
     * Creates the Meta Audience Network banner in code and adds it to manAdContainer;
     * destroyBannerAds later finds it as the container's first child.
     */
    private void loadMANBannerAd() {
        // Instantiate an AdView object.
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, getResources().getString(R.string.man_puzzle_view_banner_placement_id), AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.manAdContainer);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();
    }

    /**
     * Uses the AppLovin view from the layout, turns on its automatic refresh, attaches the banner
     * revenue listener and loads.
     */
    private void loadAppLovinMaxAds() {
        MaxAdView maxAdView = findViewById(R.id.maxAdView);
        maxAdView.startAutoRefresh();
        maxAdView.setRevenueListener(maxAdBannerRevenueListener);
        maxAdView.loadAd();
    }

    /**
     * Destroys the chosen network's banner. The Meta Audience Network container has no child when
     * no banner was loaded, so a null child is skipped.
     */
    private void destroyBannerAds() {
        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            AdView adView = findViewById(R.id.adView);
            adView.destroy();
        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            LinearLayout manAdContainer = findViewById(R.id.manAdContainer);
            com.facebook.ads.AdView manAdView = (com.facebook.ads.AdView) manAdContainer.getChildAt(0);
            if (manAdView != null) {
                manAdView.destroy();
            }
        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            MaxAdView maxAdView = findViewById(R.id.maxAdView);
            maxAdView.destroy();
        }
    }

    /**
     * Sends the level's session figures, along with stored settings and counters, to Firebase
     * Analytics as PuzzleEvent and to the app's REST client; skipped while testing. It is called
     * from onDestroy and just before advancing a level. Solved or not is judged by comparing
     * gameStatus with the puzzle's goal at the moment of the call.
     */
    private void logPuzzleEvent() {
        if (Datastore.isTesting()) {
            return;
        }

        Bundle bundle = new Bundle();
        UUID appUuid = Datastore.getInstance().getAppUuid();
        // A missing UUID is reported as the text NULL.
        bundle.putString("AppUuid", appUuid != null ? appUuid.toString() : "NULL");
        bundle.putString("puzzleLevel", Integer.toString(Datastore.getInstance().getSelectedUnlockedPuzzleLevel()));
        bundle.putString("puzzleStatus", gameStatus == currentPuzzle.getPuzzleGoal() ? "puzzleSolved" : "puzzleNotSolved");
        bundle.putString("hintCount", Integer.toString(hintCount));
        bundle.putString("undoCount", Integer.toString(undoCount));
        bundle.putString("playAgainCount", Integer.toString(playAgainCount));
        bundle.putString("unlockedPuzzleLevel", Integer.toString(Datastore.getInstance().getUnlockedPuzzleLevel()));
        bundle.putString("allPuzzlesSolved", Boolean.toString(Datastore.getInstance().isAllPuzzlesSolved()));
        bundle.putString("hintsAvailable", Integer.toString(Datastore.getInstance().getHintsAvailable()));
        bundle.putString("backgroundSound", Boolean.toString(Datastore.getInstance().isBackgroundSound()));
        bundle.putString("vibrateOnTouch", Boolean.toString(Datastore.getInstance().isVibrateOnTouch()));
        bundle.putString("applauseSound", Boolean.toString(Datastore.getInstance().isApplauseSound()));
        bundle.putString("gameBackgroundType", Datastore.getInstance().getGameBackgroundType());
        bundle.putString("mainAnimationClickCount", Integer.toString(Datastore.getInstance().getMainAnimationClickCount()));
        bundle.putString("proVersion", Boolean.toString(Datastore.getInstance().isProVersion()));
        bundle.putString("rateUsDialogRateUsClicks", Integer.toString(Datastore.getInstance().getRateUsDialogRateUsClicks()));
        bundle.putString("likeUsDialogLikeUsClicks", Integer.toString(Datastore.getInstance().getLikeUsDialogLikeUsClicks()));
        bundle.putString("likeUsDialogShareClicks", Integer.toString(Datastore.getInstance().getLikeUsDialogShareClicks()));
        bundle.putString("subscribed", Boolean.toString(Datastore.getInstance().isSubscribed()));
        bundle.putString("stayAnonymous", Boolean.toString(Datastore.getInstance().isStayAnonymous()));
        bundle.putString("adRevenue", Long.toString(Datastore.getInstance().getAdRevenue()));

        firebaseAnalytics.logEvent("PuzzleEvent", bundle);

        TicTacToeRestClient.getInstance().savePuzzle(
                Datastore.getInstance().getSelectedUnlockedPuzzleLevel(),
                gameStatus == currentPuzzle.getPuzzleGoal() ? "puzzleSolved" : "puzzleNotSolved",
                undoCount,
                hintCount,
                playAgainCount
        );
    }

    /**
     * Every 5 to 10 s, swaps the owl between its casual and celebratory postures, but only if 5 s
     * have passed since the last change from any source. Math.random() of 0.3 gives a delay of
     * 1500 + 5000 = 6500 ms. The loop ends on its first run after the activity is destroyed.
     */
    private void animateCleverOwl() {
        (new Runnable() {
            boolean isCasualPosture = false;

            @Override
            public void run() {
                if (PuzzleActivity.this.isDestroyed()) {
                    return;
                }

                if (System.currentTimeMillis() - cleverOwlPostureChangeTimeInMs >= 5000) {
                    ImageView cleverOwl = findViewById(R.id.cleverOwl);
                    cleverOwl.setImageResource(isCasualPosture ? R.drawable.clever_owl_celebratory_posture :
                            R.drawable.clever_owl_casual_posture);
                    isCasualPosture = !isCasualPosture;
                    cleverOwlPostureChangeTimeInMs = System.currentTimeMillis();
                }

                int randomDelayValueBetween5And10Sec = (int) (Math.random() * 5000) + 5000;
                handler.postDelayed(this, randomDelayValueBetween5And10Sec);
            }
        }).run();
    }

    /**
     * Builds a two-line label: the pro text in red, then a newline and the no-ads text in yellow
     * at 80% size. previousLength marks where the second span starts, including the newline.
     */
    private void setTextForBuyProButton() {
        TextView buyProButton = findViewById(R.id.buyProButton);
        SpannableStringBuilder buyProButtonBuilder = new SpannableStringBuilder(getResources().getString(R.string.pro));
        buyProButtonBuilder.setSpan(new ForegroundColorSpan(Color.RED), 0, buyProButtonBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int previousLength = buyProButtonBuilder.length();
        buyProButtonBuilder.append("\n")
                .append(getResources().getString(R.string.noAds));
        buyProButtonBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), previousLength, buyProButtonBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        buyProButtonBuilder.setSpan(new RelativeSizeSpan(0.8f), previousLength, buyProButtonBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        buyProButton.setText(buyProButtonBuilder);
    }

    /**
     * Matches the page to the pro flag. Pro shows the pro badge and hides the buy button and the
     * banner. Otherwise the buy button gets its label and this activity as its listener, and the
     * banner area is shown.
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
     * True only when an active network exists and reports that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Polls connectivity every 2 s while offline and shows one non-cancelable dialog with its
     * buttons hidden, so the user cannot close it. Once a check finds a network, the dialog closes
     * and polling stops; polling also stops once the activity is destroyed. Each onStart starts a
     * new poller with its own dialog field.
     */
    private void checkInternetConnection() {
        (new Runnable() {
            Handler handler = new Handler();
            Dialog noInternetDialog = null;

            @Override
            public void run() {
                if (PuzzleActivity.this.isDestroyed()) {
                    return;
                }

                if (!isNetworkAvailable()) {
                    if (noInternetDialog == null) {
                        noInternetDialog = new Dialog(PuzzleActivity.this);
                        noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        noInternetDialog.setContentView(R.layout.dialog_view);
                        ((TextView) noInternetDialog.findViewById(R.id.dialogTitle)).setText(R.string.noInternetDialogTitle);
                        ((TextView) noInternetDialog.findViewById(R.id.dialogBody)).setText(R.string.noInternetDialogBody);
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
        }).run();
    }

    /**
     * Only the sign-in result for request 9001 is handled here; every other result goes only to
     * the superclass. On a sign-in failure, the null account is still passed to
     * Utils.finishSubscription.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) { // User has clicked on the subscribe button
            // The Task returned from this call is always completed, no need to attach a listener
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account = null;
            try {
                account = task.getResult(ApiException.class);
            } catch (ApiException e) {
                // Sign-in failed; account stays null
            }
            Utils.finishSubscription(PuzzleActivity.this, account);
        }
    }

    /**
     * Remote config stores each network as an ordinal of AdNetwork, so 0 selects the first
     * constant, and the value must fall within the enum's range. Users flagged as children, or who
     * opted out of personalised ads, get AdMob for both formats.
     */
    private void fetchAdNetwork() {
        bannerAdNetwork = AdNetwork.values()[(int) FirebaseRemoteConfig.getInstance().getLong("banner_ad_network")];
        interstitialAdNetwork = AdNetwork.values()[(int) FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_network")];

        // Force Google Ad Mob if child or opted out of personalised ads
        if (Datastore.getInstance().isChild() || Datastore.getInstance().isOptOutOfPersonalisedAds()) {
            bannerAdNetwork = AdNetwork.GOOGLE_AD_MOB;
            interstitialAdNetwork = AdNetwork.GOOGLE_AD_MOB;
        }
    }

    /**
     * Builds four revenue listeners, for AdMob and AppLovin banners and interstitials, each tagged
     * with its format and ad unit id. It must run before loadBannerAd and before any interstitial
     * is shown, since those attach the listeners.
     */
    private void initAdRevenueListeners() {
        Context context = getApplicationContext();
        Resources resources = getResources();
        adMobBannerPaidEventListener = Utils.buildOnPaidEventListener(
                context,
                "Banner",
                resources.getString(R.string.puzzle_banner_ad_unit_id)
        );
        adMobInterstitialPaidEventListener = Utils.buildOnPaidEventListener(
                context,
                "Interstitial",
                resources.getString(R.string.puzzle_interstitial_ad_unit_id)
        );
        maxAdBannerRevenueListener = Utils.buildMaxAdRevenueListener(
                context,
                "Banner",
                resources.getString(R.string.app_lovin_banner_ad_unit_id)
        );
        maxAdInterstitialRevenueListener = Utils.buildMaxAdRevenueListener(
                context,
                "Interstitial",
                resources.getString(R.string.app_lovin_interstitial_ad_unit_id)
        );
    }

    /**
     * Only the selected network's banner view can be visible, and the other two are always GONE.
     * enable only decides whether that one view is VISIBLE or GONE.
     */
    private void enableDisableBannerAd(boolean enable) {
        AdView adMobAdView = findViewById(R.id.adView);
        LinearLayout manAdContainer = findViewById(R.id.manAdContainer);
        MaxAdView maxAdView = findViewById(R.id.maxAdView);
        if (bannerAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            adMobAdView.setVisibility(enable ? View.VISIBLE : View.GONE);
            manAdContainer.setVisibility(View.GONE);
            maxAdView.setVisibility(View.GONE);
        } else if (bannerAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            adMobAdView.setVisibility(View.GONE);
            manAdContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
            maxAdView.setVisibility(View.GONE);
        } else if (bannerAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            adMobAdView.setVisibility(View.GONE);
            manAdContainer.setVisibility(View.GONE);
            maxAdView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Preloads an interstitial for non-pro users. If delay_first_interstitial_ad is on and no
     * request has ever been saved (time 0), it only saves the current time, so the first load
     * waits a full gap. After that, a load is tried only once more than
     * interstitial_ad_time_gap_ms has passed since the last saved request.
     */
    public void loadInterstitialAd() {
        if (Datastore.getInstance().isProVersion()) {
            return;
        }

        long currentTimeInMs = System.currentTimeMillis();
        if (FirebaseRemoteConfig.getInstance().getBoolean("delay_first_interstitial_ad")
                && Datastore.getInstance().getLastAdRequestMadeTimeInMs() == 0) {
            // For the very first interstitial ad request, we shall set the last ad request made to current time.
            // This way, interstitial ads will not be shown during first game session
            Datastore.getInstance().setLastAdRequestMadeTimeInMs(currentTimeInMs);
            return;
        }

        long timeGapMs = currentTimeInMs - Datastore.getInstance().getLastAdRequestMadeTimeInMs();
        if (timeGapMs <= FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_time_gap_ms")) {
            return;
        }

        if (interstitialAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            loadGoogleAdMobInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            loadMANInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            loadAppLovinMaxInterstitialAd();
        }
    }

    /**
     * Loads asynchronously: the callback fills stagingInterstitialAd on success or clears it on
     * failure. The request time is saved as soon as the request is sent, not when it completes.
     */
    private void loadGoogleAdMobInterstitialAd() {
        // Do not load a new interstitial ad if we have one already pending...
        if (stagingInterstitialAd != null) {
            return;
        }

        boolean optOut = Datastore.getInstance().isOptOutOfPersonalisedAds();

        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // Create an ad request.
        AdRequest request = optOut ? new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build() : new AdRequest.Builder().build();

        // Pre-load the ad to be shown later.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                this,
                getResources().getString(R.string.puzzle_interstitial_ad_unit_id),
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        stagingInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        stagingInterstitialAd = null;
                    }
                }
        );

        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    /**
     * Creates the staged ad at once, before it loads, so later calls skip while it exists;
     * showMANInterstitialAd checks isAdLoaded before showing it. The listener restarts the
     * background track when the ad is dismissed.
     */
    private void loadMANInterstitialAd() {
        // Do not load a new interstitial ad if we have one already pending...
        if (manStagingInterstitialAd != null) {
            return;
        }

        // Instantiate a InterstitialAd object.
        manStagingInterstitialAd = new InterstitialAd(PuzzleActivity.this, getResources().getString(R.string.man_puzzle_view_interstitial_placement_id));

        AbstractAdListener interstitialAdListener = new AbstractAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                backgroundSoundHandler.startBackgroundSound();
            }
        };

        manStagingInterstitialAd.loadAd(manStagingInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());

        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    /**
     * Follows the same staging pattern: the staged object exists at once, and
     * showAppLovinMaxInterstitialAd waits for isReady.
     */
    private void loadAppLovinMaxInterstitialAd() {
        // Do not load a new interstitial ad if we have one already pending...
        if (maxStagingInterstitialAd != null) {
            return;
        }

        maxStagingInterstitialAd = new MaxInterstitialAd(getResources().getString(R.string.app_lovin_interstitial_ad_unit_id), this);
        maxStagingInterstitialAd.loadAd();
        Datastore.getInstance().setLastAdRequestMadeTimeInMs(System.currentTimeMillis());
    }

    /**
     * Shows the staged interstitial of the selected network, and never for pro users. Each ad
     * actually shown raises the stored shown count and saves it. Returns whether an ad was shown.
     */
    public boolean showInterstitialAd() {
        boolean isInterstitialAdShown = false;

        if (Datastore.getInstance().isProVersion()) {
            return false;
        }

        if (interstitialAdNetwork == AdNetwork.GOOGLE_AD_MOB) {
            isInterstitialAdShown = showGoogleAdMobInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.META_AUDIENCE_NETWORK) {
            isInterstitialAdShown = showMANInterstitialAd();
        } else if (interstitialAdNetwork == AdNetwork.APP_LOVIN_MAX_ADS) {
            isInterstitialAdShown = showAppLovinMaxInterstitialAd();
        }

        if (isInterstitialAdShown) {
            Datastore.getInstance().setInterstitialAdShownCount(
                    Datastore.getInstance().getInterstitialAdShownCount() + 1);
            Datastore.getInstance().writeAppPreferencesToLocalFile(this);
        }

        return isInterstitialAdShown;
    }

    /**
     * Moves the staged ad to interstitialAd, attaches the paid listener and a callback that
     * restarts the background track on dismissal, then pauses the track and shows the ad. Clearing
     * the staging slot lets the next loadInterstitialAd request a fresh ad.
     */
    private boolean showGoogleAdMobInterstitialAd() {
        boolean isInterstitialAdShown = false;

        // Show Google AdMob InterstitialAd
        if (stagingInterstitialAd != null) {
            interstitialAd = stagingInterstitialAd;
            interstitialAd.setOnPaidEventListener(adMobInterstitialPaidEventListener);

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    /* Called when fullscreen content is dismissed. */
                    super.onAdDismissedFullScreenContent();
                    backgroundSoundHandler.startBackgroundSound();
                }
            });

            backgroundSoundHandler.pauseBackgroundSound();
            interstitialAd.show(this);
            stagingInterstitialAd = null;

            isInterstitialAdShown = true;
        }

        return isInterstitialAdShown;
    }

    /**
     * Shows only a staged ad that has finished loading. An ad still loading stays staged, which
     * keeps loadMANInterstitialAd from replacing it.
     */
    private boolean showMANInterstitialAd() {
        boolean isInterstitialAdShown = false;

        // Show Meta Audience Network Interstitial
        if (manStagingInterstitialAd != null && manStagingInterstitialAd.isAdLoaded()) {
            manInterstitialAd = manStagingInterstitialAd;
            backgroundSoundHandler.pauseBackgroundSound();
            manInterstitialAd.show();
            manStagingInterstitialAd = null;

            isInterstitialAdShown = true;
        }

        return isInterstitialAdShown;
    }

    /**
     * Shows only a staged ad that reports ready, with the revenue listener attached just before it
     * is shown; clearing the slot lets a new ad be staged.
     */
    private boolean showAppLovinMaxInterstitialAd() {
        boolean isInterstitialAdShown = false;

        // Show App Lovin Max Interstitial Ad
        if (maxStagingInterstitialAd != null && maxStagingInterstitialAd.isReady()) {
            maxInterstitialAd = maxStagingInterstitialAd;
            maxInterstitialAd.setRevenueListener(maxAdInterstitialRevenueListener);

            backgroundSoundHandler.pauseBackgroundSound();
            maxInterstitialAd.showAd();
            maxStagingInterstitialAd = null;
            isInterstitialAdShown = true;
        }

        return isInterstitialAdShown;
    }
}
