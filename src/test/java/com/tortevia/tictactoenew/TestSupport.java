package com.tortevia.tictactoenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.Properties;

import stubs.gameserver.GameServerStandIn;

/** Helpers that several test classes share. */
final class TestSupport {

    private TestSupport() {
    }

    /** As the splash and the main screen leave things: remote-config defaults, the Datastore read. */
    static void setUpAsLaunched() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        loadPreferences();
    }

    /** As MainActivity sets up the Datastore when the app starts. */
    static void loadPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        Datastore.init(context);
        Datastore.getInstance().readAppPreferencesFromLocalFile(context);
    }

    /** The preferences as saved in appPreferences.txt. */
    static Properties saved() throws IOException {
        Properties saved = new Properties();
        try (FileReader reader = new FileReader(RuntimeEnvironment.getApplication().getFileStreamPath("appPreferences.txt"))) {
            saved.load(reader);
        }
        return saved;
    }

    /** The game screen, started on its own. */
    static GameActivity openGame() {
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(GameActivity.class, new Intent(context, GameActivity.class)).setup().get();
    }

    /** The activity an intent names, built with that intent. */
    static ActivityController<? extends Activity> build(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Play mode -> game settings, built with the intent the play-mode screen started. */
    static GameSettingsActivity openSettings(int modeButton) {
        PlayModeActivity playMode = Robolectric.buildActivity(PlayModeActivity.class).setup().get();
        playMode.findViewById(modeButton).performClick();
        Intent intent = shadowOf(playMode).getNextStartedActivity();
        return Robolectric.buildActivity(GameSettingsActivity.class, intent).setup().get();
    }

    /**
     * The user's way in, from the app's start: play mode -> game settings (the names given, then
     * the board) -> play; the game is built with the intent that the settings screen starts.
     */
    static ActivityController<GameActivity> startGame(int modeButton, int boardButton, String... names) {
        loadPreferences();
        GameSettingsActivity settings = openSettings(modeButton);
        int[] nameFields = {R.id.player1NameTB, R.id.player2NameTB};
        for (int i = 0; i < names.length; i++) {
            ((TextView) settings.findViewById(nameFields[i])).setText(names[i]);
        }
        settings.findViewById(boardButton).performClick();
        settings.findViewById(R.id.play).performClick();
        return Robolectric.buildActivity(GameActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Draws the board 300 px square; the drawing sets the geometry that its touches use. */
    static Canvas draw(GameView board) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        return canvas;
    }

    /** Taps each cell's centre in turn, on the board as just drawn. */
    static void tap(GameView board, int... cells) {
        for (int cell : cells) {
            touch(board, MotionEvent.ACTION_DOWN, cell);
        }
    }

    /** A touch event of the given action at a cell's centre, on the board as just drawn. */
    static void touch(GameView board, int action, int cell) {
        draw(board);
        float x = board.indentX + board.identifierSpaceX + (cell % board.numOfLines + 0.5f) * board.interLineGapX;
        float y = board.indentY + board.identifierSpaceY + (cell / board.numOfLines + 0.5f) * board.interLineGapY;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Starts the game server stand-in where the setting points the app. Returns null when the
     * port is taken: another test of this run started the stand-in, and it answers.
     */
    static GameServerStandIn startStandIn() throws IOException {
        GameServerStandIn standIn = new GameServerStandIn();
        try {
            standIn.start(URI.create(System.getProperty("tictactoe.serverUrl")).getPort());
            return standIn;
        } catch (BindException alreadyStartedByAnotherTest) {
            return null;
        }
    }

    /** Other test classes expect no server there, as with no network. */
    static void stopStandIn(GameServerStandIn standIn) {
        if (standIn != null) {
            standIn.stop();
        }
    }
}
