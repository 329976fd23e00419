/*
 * Walks through the settings screen opened from a play-mode button. It checks what the screen
 * shows for a single player, the name suggestions, the game it starts with the chosen size and
 * skill, and the dialogs that refuse bad names. Each play click either starts GameActivity, which
 * is seen through the next started intent, or shows a dialog and starts nothing.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openSettings;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The game settings screen, from the play-mode choice to the game it starts. */
@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

    @Before
    public void setUp() {
        setUpAsLaunched();
    }

    @Test
    public void singlePlayerSettingsStartTheChosenGame() {
        GameSettingsActivity settings = openSettings(R.id.singlePlayerButton);
        assertEquals("Single player game", ((TextView) settings.findViewById(R.id.gameSettings)).getText().toString());
        // In single player the second name belongs to the phone, so its field is disabled and the
        // skill choice is shown.
        assertFalse(settings.findViewById(R.id.player2NameTB).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.expert).getVisibility());

        // A tap on a name field offers the suggested names.
        AutoCompleteTextView player1 = settings.findViewById(R.id.player1NameTB);
        player1.performClick();
        // A click on the field, not focus alone, must open the drop-down.
        assertTrue(player1.isPopupShowing());
        ListAdapter suggestions = player1.getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            names.add(suggestions.getItem(i));
        }
        // The suggestions must match the names map's keys in the map's own iteration order.
        assertEquals(new ArrayList<>(Constants.PLAYER_NAMES_MAP.keySet()), names);

        player1.setText("Ann");
        settings.findViewById(R.id._5x5RB).performClick();
        settings.findViewById(R.id.expert).performClick();
        // 5x5 and expert are chosen before play, and the set details read back below come from
        // these taps.
        settings.findViewById(R.id.play).performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Building the game from the started intent shows the chosen size with crosses to move
        // first.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertEquals("5x5 Crosses to play", ((TextView) game.findViewById(R.id.gameTypeLabel)).getText().toString());
        GameSetDetails set = Datastore.getInstance().getGameSetDetails();
        assertEquals("Ann", set.getPlayer1Name());
        // The skill level is stored as its label text.
        assertEquals("Expert", set.getPhoneSkillLevel());
        assertEquals(PlayMode.SINGLE_PLAYER, set.getPlayMode());
    }

    @Test
    public void emptySameOrTooLongNamesAreRefusedWithTheirMessage() {
        GameSettingsActivity settings = openSettings(R.id.twoPlayersButton);
        TextView player1 = settings.findViewById(R.id.player1NameTB);
        TextView player2 = settings.findViewById(R.id.player2NameTB);
        // Each row holds player 1's name, player 2's name and the dialog text the play button must
        // show for them.
        String[][] refused = {
            {"", "Bob", "Player names can't be empty."},
            {"Bob", "Bob", "The two players need different names."},
            {"Ann", "123456789012345678901", "Player names can be at most 20 characters long."},
        };
        for (String[] names : refused) {
            player1.setText(names[0]);
            player2.setText(names[1]);
            settings.findViewById(R.id.play).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(names[2], ((TextView) dialog.findViewById(R.id.dialogBody)).getText().toString());
            // The second button closes the dialog. Robolectric's getNextStartedActivity takes the
            // intent off its queue, so a null in each round means that round started nothing.
            dialog.findViewById(R.id.secondButton).performClick();
            assertFalse(dialog.isShowing());
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        // Exactly twenty characters is allowed, so with different, non-empty names the game
        // starts.
        player2.setText("12345678901234567890");
        settings.findViewById(R.id.play).performClick();
        assertEquals(GameActivity.class.getName(),
            shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
