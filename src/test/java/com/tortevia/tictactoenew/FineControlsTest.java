/*
 * Opens the fine controls from the game menu, flips every switch, picks a background and types a
 * nick name, then closes the screen. The choices are checked twice: in the store after
 * loadPreferences reloads it as a launch would, and on a second visit built from the same intent.
 * A final step shows that an empty nick name leaves the saved one in place.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.loadPreferences;
import static com.tortevia.tictactoenew.TestSupport.openGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game menu opens the fine controls; every switch, the background and the nick name
 * are saved, and come back on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class FineControlsTest {

    /**
     * These switches start with the first two on and the other three off, as the checks after one
     * click on each show.
     */
    private static final int[] SWITCHES = {R.id.vibrationOnTouch, R.id.applauseSound, R.id.invisibleOnline,
            R.id.stayAnonymous, R.id.optOutOfPersonalisedAds};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gameMenuFineControlsSaveEveryChoice() {
        loadPreferences();
        Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
        GameActivity game = openGame();
        shadowOf(game).clickMenuItem(R.id.fineControlsMenu);
        // The menu item starts the screen through an intent, and building the activity from that
        // intent creates it as the menu would.
        Intent intent = shadowOf(game).getNextStartedActivity();
        FineControlsActivity controls = Robolectric.buildActivity(FineControlsActivity.class, intent).setup().get();
        for (int id : SWITCHES) {
            controls.findViewById(id).performClick();
        }
        ((Spinner) controls.findViewById(R.id.gameBackgroundType)).setSelection(2);
        // longer than 13 characters, with a tab
        ((EditText) controls.findViewById(R.id.nickName)).setText("Tic\tTac Toe Master");
        // Close must finish the screen; idling first runs any work the click posted.
        controls.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controls.isFinishing());

        // the next launch reads them back
        loadPreferences();
        Datastore store = Datastore.getInstance();
        assertFalse(store.isVibrateOnTouch());
        assertFalse(store.isApplauseSound());
        assertTrue(store.isInvisibleOnline());
        assertTrue(store.isStayAnonymous());
        assertTrue(store.isOptOutOfPersonalisedAds());
        assertEquals("Magical Paint", store.getGameBackgroundType());
        // The tab became a space and the name was cut to 13 characters, giving "Tic Tac Toe M".
        assertEquals("Tic Tac Toe M", store.getNickName());

        controls = Robolectric.buildActivity(FineControlsActivity.class, intent).setup().get();
        for (int id : SWITCHES) {
            // Vibration and applause were on before the single click, so they are now off and the
            // other three are on.
            assertEquals(id != R.id.vibrationOnTouch && id != R.id.applauseSound,
                    ((CompoundButton) controls.findViewById(id)).isChecked());
        }
        assertEquals("Magical Paint", ((Spinner) controls.findViewById(R.id.gameBackgroundType)).getSelectedItem());
        // an emptied nick name keeps the saved one
        ((EditText) controls.findViewById(R.id.nickName)).setText("");
        controls.findViewById(R.id.close).performClick();
        // Reading the file directly shows that the empty name did not replace the saved one.
        Datastore.getInstance().readAppPreferencesFromLocalFile(context);
        assertEquals("Tic Tac Toe M", Datastore.getInstance().getNickName());
    }
}
