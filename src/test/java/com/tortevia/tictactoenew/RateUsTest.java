/*
 * Tests the rate-us, like-us and support-us prompts and the game screen's like, share and rate
 * actions. Each test starts as after a launch, in two-player mode on GameActivity with level 31
 * unlocked. prompt(Runnable) spots a new dialog by comparing ShadowDialog's shown list before and
 * after an action, and the two-argument prompt repeats until the wanted title appears. Timing is
 * set by writing RateUsDialogDetails.txt directly: a formatted time on line one, optionally
 * followed by a Rate Us: Yes line. Answers are checked through started intents and click counters
 * in the saved preferences.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.openGame;
import static com.tortevia.tictactoenew.TestSupport.saved;
import static com.tortevia.tictactoenew.TestSupport.setUpAsLaunched;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Like, share, rate us, and the rate-us / like-us / support-us prompts, spaced by the
 * RateUsDialogDetails.txt timing file and counted in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the last prompt time and, after a rate-us yes, a second line; the tests delete it to
     * prompt again without waiting.
     */
    private final File details = new File(context.getFilesDir(), "RateUsDialogDetails.txt");
    private GameActivity game;

    @Before
    public void setUp() {
        setUpAsLaunched();
        Datastore.getInstance().setPlayMode(PlayMode.TWO_PLAYERS);
        game = openGame();
        // enough puzzle progress for the prompts
        Datastore.getInstance().setUnlockedPuzzleLevel(31);
    }

    /** The dialog that action shows, or null. */
    private static Dialog prompt(Runnable action) {
        int before = ShadowDialog.getShownDialogs().size();
        action.run();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // A dialog is returned only when the shown count grew, so an action that shows nothing
        // gives null.
        return shown.size() > before ? shown.get(shown.size() - 1) : null;
    }

    /** The prompt is chosen at random: asks again until the one titled titleId shows. */
    private Dialog prompt(RateUsDialogHandler handler, int titleId) {
        // Each unwanted prompt is dismissed before asking again, and after 200 misses the test
        // fails.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = prompt(handler::showRateUsDialog);
            if (context.getString(titleId).equals(((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString())) {
                return dialog;
            }
            dialog.dismiss();
        }
        fail("prompt never shown");
        return null;
    }

    private void promptedHoursAgo(int hours, boolean positive) throws Exception {
        try (FileWriter writer = new FileWriter(details)) {
            // The time uses SimpleDateFormat's default pattern, moved back by hours times
            // 3,600,000 ms (25 hours is 90,000,000 ms); positive adds the Rate Us: Yes line.
            writer.write(new SimpleDateFormat().format(new Date(System.currentTimeMillis() - hours * 3600_000L))
                    + (positive ? "\nRate Us: Yes" : ""));
        }
    }

    @Test
    public void newGamePromptsAndLaterHoldsTheNextPromptOffADay() throws Exception {
        Runnable newGame = () -> game.findViewById(R.id.startGameButton).performClick();
        Dialog dialog = prompt(newGame);
        assertNotNull(dialog);
        // every prompt has Later first
        dialog.findViewById(R.id.firstButton).performClick();
        assertFalse(dialog.isShowing());
        // Later writes a one-line file, just the time, with no Rate Us line.
        assertEquals(1, Files.readAllLines(details.toPath()).size());
        // A second new game straight after shows no prompt, since a day has not passed.
        assertNull(prompt(newGame));
    }

    @Test
    public void promptsNeedProgressAndWaitOneDayOrTwoAfterAYes() throws Exception {
        RateUsDialogHandler handler = new RateUsDialogHandler(game, () -> { });
        // At level 30 the prompt does not show, while the setUp value of 31 lets it.
        Datastore.getInstance().setUnlockedPuzzleLevel(30);
        assertNull(prompt(handler::showRateUsDialog));
        // ten games won in the set are enough
        GameSetDetails set = new GameSetDetails();
        // Ten three-by-three games, each won by cross, are enough progress even at level 30.
        for (int i = 0; i < 10; i++) {
            set.createNewGameDetails(UUID.randomUUID(), 0, GameType.THREE_CROSS_THREE);
            set.updateGameStatus(GameStatus.CROSS_WINNER);
        }
        Datastore.getInstance().setGameSetDetails(set);
        prompt(handler::showRateUsDialog).dismiss();

        // With no yes, the gap is one day: 23 hours blocks and 25 allows. After a yes it is two
        // days: 25 blocks and 49 allows.
        promptedHoursAgo(23, false);
        assertNull(prompt(handler::showRateUsDialog));
        promptedHoursAgo(25, false);
        prompt(handler::showRateUsDialog).dismiss();
        promptedHoursAgo(25, true);
        assertNull(prompt(handler::showRateUsDialog));
        promptedHoursAgo(49, true);
        prompt(handler::showRateUsDialog).dismiss();
    }

    @Test
    public void eachPromptCountsItsAnswerAndActsOnIt() throws Exception {
        RateUsDialogHandler handler = new RateUsDialogHandler(game, game::doRateUsAction);

        // Rate us opens the Play Store listing for this package and writes Rate Us: Yes as the
        // file's second line.
        prompt(handler, R.string.rateUsDialogTitle).findViewById(R.id.secondButton).performClick();
        assertEquals("market://details?id=com.tortevia.tictactoenew",
                shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals("Rate Us: Yes", Files.readAllLines(details.toPath()).get(1));

        // Deleting the file before each prompt clears the wait set by the previous answer.
        details.delete();
        prompt(handler, R.string.likeUsDialogTitle).findViewById(R.id.secondButton).performClick();
        assertEquals(context.getString(R.string.likeUrl), shadowOf(game).getNextStartedActivity().getDataString());

        details.delete();
        // The third like-us button shares: the started intent carries an ACTION_SEND with the
        // share text as its EXTRA_INTENT.
        prompt(handler, R.string.likeUsDialogTitle).findViewById(R.id.thirdButton).performClick();
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));

        // Each of the three answers raised its own counter in the saved preferences once.
        Properties saved = saved();
        assertEquals("1", saved.getProperty("rateUsDialogRateUsClicks"));
        assertEquals("1", saved.getProperty("likeUsDialogLikeUsClicks"));
        assertEquals("1", saved.getProperty("likeUsDialogShareClicks"));

        // support us: buying pro runs the purchase, which ends unpaid here
        details.delete();
        // The support-us second button starts the purchase; once the looper idles, the purchase
        // dialog shows the failure text.
        prompt(handler, R.string.supportUsDialogTitle).findViewById(R.id.secondButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.proVersionPurchaseFailed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogBody)).getText().toString());
        assertFalse(Datastore.getInstance().isProVersion());
    }

    @Test
    public void gameScreenLikeShareAndRateUsMenu() throws Exception {
        // The screen's like and share buttons open the same targets as the prompt and raise the
        // same counters.
        game.findViewById(R.id.likeButton).performClick();
        assertEquals(context.getString(R.string.likeUrl), shadowOf(game).getNextStartedActivity().getDataString());
        game.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", saved().getProperty("likeUsDialogLikeUsClicks"));
        assertEquals("1", saved().getProperty("likeUsDialogShareClicks"));

        // the rate-us menu item shows once enough has been played
        Menu menu = ((Toolbar) game.findViewById(R.id.gameToolbar)).getMenu();
        // The menu is rebuilt and the looper idled so the rate-us item's visibility follows the
        // current level.
        game.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.gameRateUs).isVisible());
        menu.performIdentifierAction(R.id.gameRateUs, 0);
        assertEquals("market://details?id=com.tortevia.tictactoenew",
                shadowOf(game).getNextStartedActivity().getDataString());
        // Dropping back to level 1 hides the item again once the menu is rebuilt.
        Datastore.getInstance().setUnlockedPuzzleLevel(1);
        game.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.gameRateUs).isVisible());
    }
}
