/*
 * Shows the play-mode menu and routes the user onward from it. Each of the three mode buttons can
 * vibrate, then records its mode in the shared Datastore singleton and saves the preferences file.
 * It then opens the puzzle level list for the puzzle mode, or the game settings screen for the
 * single-player and two-player modes. The options menu offers a rate-us entry once enough games
 * are played; it tries the store app and falls back to the store web page.
 */
package com.tortevia.tictactoenew;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.safedk.android.utils.Logger;

public class PlayModeActivity extends AppCompatActivity implements View.OnClickListener {

    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when the activity is rebuilt from saved state is Datastore re-created and reloaded
        // from the local file; on a fresh start this method calls getInstance without init, so
        // Datastore must already be set up.
        if (savedInstanceState != null) {
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        setContentView(R.layout.play_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Must run after setContentView, because it looks up views in the inflated layout.
        setTextSizeBasedOnDeviceSize();

        configurePlayModeButtons();

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so nothing shifts
        // between pro and free.
        findViewById(R.id.proMode).setVisibility(Datastore.getInstance().isProVersion() ? View.VISIBLE : View.INVISIBLE);

        // May be null on devices without the service, which is why onClick checks it before use.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Log.i("TicTacToe", "OnCreate PlayModeActivity");
    }

    @Override
    public void onClick(View v) {
        // A 50 ms pulse on every tap, but only when the user setting allows it.
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            vibrator.vibrate(50);
        }

        // Each branch sets the mode and saves it before starting the next screen, so the new
        // screen sees the choice and it survives a restart.
        if (v.getId() == R.id.puzzleButton) {
            Datastore.getInstance().setPlayMode(PlayMode.PUZZLE);

            Datastore.getInstance().writeAppPreferencesToLocalFile(PlayModeActivity.this, false);

            safedk_PlayModeActivity_startActivity(this,
                    new Intent(PlayModeActivity.this, PuzzleLevelsActivity.class));
        } else if (v.getId() == R.id.singlePlayerButton) {
            Datastore.getInstance().setPlayMode(PlayMode.SINGLE_PLAYER);

            Datastore.getInstance().writeAppPreferencesToLocalFile(PlayModeActivity.this, false);

            safedk_PlayModeActivity_startActivity(this,
                    new Intent(PlayModeActivity.this, GameSettingsActivity.class));
        } else if (v.getId() == R.id.twoPlayersButton) {
            Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);

            Datastore.getInstance().writeAppPreferencesToLocalFile(PlayModeActivity.this, false);

            safedk_PlayModeActivity_startActivity(this,
                    new Intent(PlayModeActivity.this, GameSettingsActivity.class));
        }
    }

    private void setTextSizeBasedOnDeviceSize() {
        // The title gets the device base size plus 4 sp and the buttons plus 2 sp; a base of 18
        // gives 22 and 20.
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());
        ((TextView) this.findViewById(R.id.playMode)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 4);
        ((TextView) this.findViewById(R.id.puzzleButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
        ((TextView) this.findViewById(R.id.singlePlayerButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
        ((TextView) this.findViewById(R.id.twoPlayersButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
    }

    private void configurePlayModeButtons() {
        this.findViewById(R.id.puzzleButton).setOnClickListener(this);
        this.findViewById(R.id.singlePlayerButton).setOnClickListener(this);
        this.findViewById(R.id.twoPlayersButton).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below the games threshold no items are inflated, so the menu stays empty.
        if (Utils.hasUserPlayedEnoughGamesToShowRateUsMenuItem(getBaseContext())) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A market: URI with no app to handle it makes startActivity throw
        // ActivityNotFoundException, which falls through to the https store page.
        if (item.getItemId() == R.id.rateUs) {
            try {
                safedk_PlayModeActivity_startActivity(this,
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.tortevia.tictactoenew")));
            } catch (ActivityNotFoundException anfe) {
                safedk_PlayModeActivity_startActivity(this,
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tortevia.tictactoenew")));
            }
        }
        // Returns true for every item, handled or not.
        return true;
    }

    /**
     * Logs the call, ignores a null intent and otherwise calls startActivity; its exceptions
     * propagate, so the fallback catch above still works.
     */
    public static void safedk_PlayModeActivity_startActivity(PlayModeActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tortevia/tictactoenew/PlayModeActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
