/*
 * Robolectric tests of the game's sounds and its background themes. Every media player created is
 * recorded in order, and sound() reports the newest one as its raw resource name and state. The
 * sound tests check that report after starting a game, winning it and letting looper time pass.
 * The theme tests compare the resource names and colours shown on the game page with those
 * GameBackgroundHandler returns for each background type and for Any.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.startGame;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The background track, win sound and applause, and the sound button. The game
 * backgrounds.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsAndBackgroundsTest {

    /**
     * Filled by the create listener, oldest first; sound() reads the last entry, so it fails if no
     * player was made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void everySoundPlays() {
        // Gives every source a 30-second length and no preparation delay, so each sound can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The latest player, as "<raw resource> <state>". */
    private String sound() {
        ShadowMediaPlayer last = players.get(players.size() - 1);
        String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(last.getSourceResId());
        return name + " " + last.getState();
    }

    /** The player to move first completes a1 b1 c1. */
    private static void win(GameActivity game) {
        tap(game.findViewById(R.id.gameView), 0, 3, 1, 4, 2);
    }

    @Test
    public void soundButtonSilencesTrackAndWinSounds() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB).get();
        // Starting the game starts the background track.
        assertEquals("something_to_save_30s STARTED", sound());

        Button soundButton = game.findViewById(R.id.backgroundSoundButton);
        soundButton.performClick();
        assertEquals(game.getString(R.string.backgroundSoundOff), soundButton.getText().toString());
        assertEquals("something_to_save_30s PAUSED", sound());
        // With the sound off, a win creates no player, so only the track's player exists.
        win(game);
        assertEquals(1, players.size());

        soundButton.performClick();
        assertEquals("something_to_save_30s STARTED", sound());
        game.findViewById(R.id.startGameButton).performClick();
        win(game);
        // A win starts either the win sound or applause; the failure message names whichever sound
        // was found.
        assertTrue(sound(), Arrays.asList("win_sound STARTED", "applause STARTED").contains(sound()));
        // After three seconds of looper time, the newest player is the track again, created after
        // the win sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("something_to_save_30s STARTED", sound());
    }

    @Test
    public void leavingRightAfterAWinLeavesNoSoundPlaying() {
        ActivityController<GameActivity> controller = startGame(R.id.twoPlayersButton, R.id._3x3RB);
        win(controller.get());
        // The game is destroyed right after the win, before the three seconds pass, yet the newest
        // player must still end.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(sound(), sound().endsWith(" END"));
    }

    @Test
    public void noApplauseWhenItIsSwitchedOff() {
        GameActivity game = startGame(R.id.twoPlayersButton, R.id._3x3RB).get();
        // Applause is switched off after the game has started, so the setting must take effect at
        // each win rather than at start.
        Datastore.getInstance().setApplauseSound(false);
        // Applause would come after about one win in five.
        for (int i = 0; i < 12; i++) {
            game.findViewById(R.id.startGameButton).performClick();
            win(game);
            assertEquals("win_sound STARTED", sound());
            // Lets three seconds of looper time pass after each win before the next game starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    /** The theme the game page shows: page, tool bar colour, chatter box, status bar colour. */
    private static String theme(Activity activity, int page, int toolbar, int messageBox) {
        // The tool bar's background must be a ColorDrawable, or this cast fails.
        return resource(activity.findViewById(page).getBackground()) + " "
                + Integer.toHexString(((ColorDrawable) activity.findViewById(toolbar).getBackground()).getColor()) + " "
                + resource(activity.findViewById(messageBox).getBackground()) + " "
                + Integer.toHexString(activity.getWindow().getStatusBarColor());
    }

    /**
     * Names the resource the drawable was created from, through its shadow.
     */
    private static String resource(Drawable drawable) {
        return RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    /**
     * In this theme, the tool bar and the status bar share one colour.
     */
    private static final String MAGICAL_PAINT = "magical_paint_background ff33691e message_background4 ff33691e";

    @Test
    public void backgroundChosenInFineControlsShowsOnTheGame() {
        ActivityController<GameActivity> controller = startGame(R.id.twoPlayersButton, R.id._3x3RB);
        GameActivity game = controller.get();
        shadowOf(game).clickMenuItem(R.id.fineControlsMenu);
        // The game is paused and stopped, as when covered by the fine controls screen, and is
        // later restarted so it takes up the new background.
        controller.pause().stop();
        Activity fineControls = Robolectric.buildActivity(FineControlsActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ((Spinner) fineControls.findViewById(R.id.gameBackgroundType))
                .setSelection(Constants.GAME_BACKGROUNDS.indexOf("Magical Paint"));
        // Idling lets the spinner's new selection be handled before close is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        fineControls.findViewById(R.id.close).performClick();

        controller.restart().start().resume();
        assertEquals(MAGICAL_PAINT, theme(game, R.id.gamePage, R.id.gameToolbar, R.id.chatterMessageScroll));
    }

    @Test
    public void eachThemeHasItsColoursAndAnyPicksOneOfThem() {
        GameBackgroundHandler handler = new GameBackgroundHandler(RuntimeEnvironment.getApplication());
        // These are the themes expected for entries 1 to 3 of GAME_BACKGROUNDS. The Magical Paint
        // entry drops the status bar colour, which this theme string has no part for.
        List<String> themes = Arrays.asList(
                "game_background1 ff0097a7 message_background",
                MAGICAL_PAINT.substring(0, MAGICAL_PAINT.lastIndexOf(' ')),
                "solar_symphony_background ff00bfff message_background5");
        for (int i = 0; i < themes.size(); i++) {
            Datastore.getInstance().setGameBackgroundType(Constants.GAME_BACKGROUNDS.get(i + 1));
            assertEquals(themes.get(i), theme(handler.getGameBackgroundParameters()));
        }
        Datastore.getInstance().setGameBackgroundType("Any");
        Set<String> picked = new HashSet<>();
        // A hundred picks with Any must between them give all three themes and no other.
        for (int i = 0; i < 100; i++) {
            picked.add(theme(handler.getGameBackgroundParameters()));
        }
        assertEquals(new HashSet<>(themes), picked);
    }

    private static String theme(GameBackgroundHandler.GameBackgroundParameters theme) {
        // The tool bar colour id and the tool bar drawable must agree on the colour.
        int colour = RuntimeEnvironment.getApplication().getColor(theme.getToolBarColorId());
        assertEquals(colour, ((ColorDrawable) theme.getToolBarColor()).getColor());
        return resource(theme.getBackgroundDrawable()) + " " + Integer.toHexString(colour) + " "
                + resource(theme.getMessageBackground());
    }
}
