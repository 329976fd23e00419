/*
 * Walks the app from its launcher entry through the splash, the main screen and the play-mode
 * screen under Robolectric. start checks that an intent names the expected activity before
 * building it. launchToMain chains the package's launch intent into the splash, moves the main
 * looper's clock past four seconds and starts whatever the splash sent. The tests build on that
 * path to check the first-launch consent and age dialogs, the splash timer being dropped when the
 * splash is left, the animation's tap count and where each play-mode button leads. Settings are
 * read back through the Datastore singleton between steps.
 */
package com.tortevia.tictactoenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;

/** The splash, the main screen and the play-mode choice, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static <T extends Activity> T start(Intent intent, Class<T> expected) {
        // Fails early with both class names if the app started a different screen, instead of
        // building the wrong activity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // can be found.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static MainActivity launchToMain() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the intent a launcher uses, so the check below also confirms that the launcher
        // entry is the splash.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = start(launch, SplashScreenActivity.class);
        View logo = splash.findViewById(R.id.ascenty_apps_logo);
        // The starting width, from which the logo's growth is measured.
        int width = logo.getLayoutParams().width;

        // 3900 ms is just short of the 4 s mark: the logo has already grown, but no activity has
        // been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(logo.getLayoutParams().width > width);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The last 100 ms reach 4000 ms. The logo ends 64 wider than it began, and the splash
        // finishes after sending its intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(width + 64, logo.getLayoutParams().width);
        assertTrue(splash.isFinishing());
        // Main is built from the splash's own intent, as the system would build it.
        return start(shadowOf(splash).getNextStartedActivity(), MainActivity.class);
    }

    @Test
    public void launchShowsSplashThenMainWithConsentOnFirstLaunchOnly() {
        MainActivity main = launchToMain();
        assertEquals(60000, FirebaseRemoteConfig.getInstance().getLong("banner_ad_time_gap_ms"));
        // The first launch has given the app its UUID.
        assertNotNull(Datastore.getInstance().getAppUuid());

        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        TextView title = consent.findViewById(R.id.dialogTitle);
        assertEquals(main.getString(R.string.userConsentDialogTitle), title.getText().toString());
        // The second button leads from the consent page to the age check in the same dialog, so
        // the same title view changes.
        consent.findViewById(R.id.secondButton).performClick();
        assertEquals(main.getString(R.string.ageCheckDialogTitle), title.getText().toString());
        // "Are you under 13?" - yes
        consent.findViewById(R.id.secondButton).performClick();
        // Answering the age question closes the dialog and sets the child flag.
        assertFalse(consent.isShowing());
        assertTrue(Datastore.getInstance().isChild());

        // Clears the recorded dialogs, so a null below means the second launch opened none.
        ShadowDialog.reset();
        launchToMain();
        // Consent is asked on the first launch only, and the earlier answer still holds.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Datastore.getInstance().isChild());
    }

    @Test
    public void splashLeftBeforeItsFourSecondsOpensNothing() {
        // Built directly, without the launch intent, since only the splash's timer matters here.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The splash is left after 1 s, well inside its 4 s wait.
        splash.get().finish();
        splash.pause().stop().destroy();
        // Runs the clock past the point where the splash would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mainCountsAnimationTapsAndStartOpensPlayMode() {
        MainActivity main = launchToMain();
        // Dismisses the first-launch consent dialog so that the touches reach the main screen.
        ShadowDialog.getLatestDialog().dismiss();
        View animation = main.findViewById(R.id.gameViewForMain);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form one tap on the animation view.
        animation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        animation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1, Datastore.getInstance().getMainAnimationClickCount());

        main.findViewById(R.id.start).performClick();
        // start asserts that the started intent names PlayModeActivity.
        start(shadowOf(main).getNextStartedActivity(), PlayModeActivity.class);
    }

    @Test
    public void playModeChoicesOpenTheirScreensAndRateUsMenuNeedsEnoughGames() {
        MainActivity main = launchToMain();
        main.findViewById(R.id.start).performClick();
        // Kept so that the play-mode screen can be rebuilt from the same intent later.
        Intent playModeIntent = shadowOf(main).getNextStartedActivity();
        PlayModeActivity playMode = start(playModeIntent, PlayModeActivity.class);

        playMode.findViewById(R.id.puzzleButton).performClick();
        // The mode is stored as soon as the button is clicked, before the next screen is checked.
        assertEquals(PlayMode.PUZZLE, Datastore.getInstance().getPlayMode());
        start(shadowOf(playMode).getNextStartedActivity(), PuzzleLevelsActivity.class);
        // Each click queues another started intent. getNextStartedActivity takes them in order, so
        // each check reads the intent from the click just made.
        playMode.findViewById(R.id.singlePlayerButton).performClick();
        assertEquals(PlayMode.SINGLE_PLAYER, Datastore.getInstance().getPlayMode());
        assertEquals(GameSettingsActivity.class.getName(),
                shadowOf(playMode).getNextStartedActivity().getComponent().getClassName());
        playMode.findViewById(R.id.twoPlayersButton).performClick();
        assertEquals(GameSettingsActivity.class.getName(),
                shadowOf(playMode).getNextStartedActivity().getComponent().getClassName());
        // the choice is saved for the next launch
        Datastore.getInstance().readAppPreferencesFromLocalFile(playMode);
        assertEquals(PlayMode.TWO_PLAYERS, Datastore.getInstance().getPlayMode());

        // Runs pending main-thread work before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With no score history yet, the toolbar shows no items, Rate us among them.
        assertEquals(0, ((Toolbar) playMode.findViewById(R.id.toolbar)).getMenu().size());

        // One saved set where player 1 scored 10.0 is enough for the Rate us item to appear.
        GameSetDetails gameSetDetails = new GameSetDetails();
        gameSetDetails.setPlayer1Score(new BigDecimal("10.0"));
        ScoreHistoryPersistenceProvider.persistToLocalFile(playMode, gameSetDetails);
        // A new play-mode screen, built from the same intent, sees the saved history.
        playMode = start(playModeIntent, PlayModeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) playMode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.rateUs));
    }
}
