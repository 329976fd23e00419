/*
 * Shows a paged grid of puzzle levels, 18 cells per page over 50 levels, where levels up to the
 * unlocked level are clickable and later ones are locked. The slot just after the last level shows
 * a trophy, which changes once all puzzles are solved. onStart picks the page holding the level to
 * highlight and draws it, and the next and back buttons change the page and redraw. Tapping an
 * unlocked cell stores its level as the selected level in Datastore and opens the puzzle screen.
 * The level after the selected one blinks on a Handler loop, which ends when the activity stops or
 * the page changes.
 */
package com.tortevia.tictactoenew;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PuzzleLevelsActivity extends AppCompatActivity implements View.OnClickListener {

    private Vibrator vibrator;

    /**
     * Cell view ids in on-page order; the list size, 18, is the number of levels per page.
     */
    private List<Integer> puzzleLevels = new ArrayList<>(Arrays.asList(
            R.id.puzzleLevel1, R.id.puzzleLevel2, R.id.puzzleLevel3, R.id.puzzleLevel4,
            R.id.puzzleLevel5, R.id.puzzleLevel6, R.id.puzzleLevel7, R.id.puzzleLevel8,
            R.id.puzzleLevel9, R.id.puzzleLevel10, R.id.puzzleLevel11, R.id.puzzleLevel12,
            R.id.puzzleLevel13, R.id.puzzleLevel14, R.id.puzzleLevel15, R.id.puzzleLevel16,
            R.id.puzzleLevel17, R.id.puzzleLevel18));

    /**
     * One label per level at index level-1; its size, 50, is the total level count used for paging
     * and for the trophy slot.
     */
    private List<Integer> puzzleLockedStringIds = new ArrayList<>(Arrays.asList(
            R.string.puzzleLevel1, R.string.puzzleLevel2, R.string.puzzleLevel3, R.string.puzzleLevel4, R.string.puzzleLevel5,
            R.string.puzzleLevel6, R.string.puzzleLevel7, R.string.puzzleLevel8, R.string.puzzleLevel9,
            R.string.puzzleLevel10, R.string.puzzleLevel11, R.string.puzzleLevel12, R.string.puzzleLevel13,
            R.string.puzzleLevel14, R.string.puzzleLevel15, R.string.puzzleLevel16, R.string.puzzleLevel17,
            R.string.puzzleLevel18, R.string.puzzleLevel19, R.string.puzzleLevel20, R.string.puzzleLevel21,
            R.string.puzzleLevel22, R.string.puzzleLevel23, R.string.puzzleLevel24, R.string.puzzleLevel25,
            R.string.puzzleLevel26, R.string.puzzleLevel27, R.string.puzzleLevel28, R.string.puzzleLevel29,
            R.string.puzzleLevel30, R.string.puzzleLevel31, R.string.puzzleLevel32, R.string.puzzleLevel33,
            R.string.puzzleLevel34, R.string.puzzleLevel35, R.string.puzzleLevel36, R.string.puzzleLevel37,
            R.string.puzzleLevel38, R.string.puzzleLevel39, R.string.puzzleLevel40, R.string.puzzleLevel41,
            R.string.puzzleLevel42, R.string.puzzleLevel43, R.string.puzzleLevel44, R.string.puzzleLevel45,
            R.string.puzzleLevel46, R.string.puzzleLevel47, R.string.puzzleLevel48, R.string.puzzleLevel49,
            R.string.puzzleLevel50));

    /**
     * Parallel to the locked labels and read by the same index, so both lists must keep the same
     * length and order.
     */
    private List<Integer> puzzleUnLockedStringIds = new ArrayList<>(Arrays.asList(
            R.string.puzzleLevel1Unlocked, R.string.puzzleLevel2Unlocked, R.string.puzzleLevel3Unlocked, R.string.puzzleLevel4Unlocked, R.string.puzzleLevel5Unlocked,
            R.string.puzzleLevel6Unlocked, R.string.puzzleLevel7Unlocked, R.string.puzzleLevel8Unlocked, R.string.puzzleLevel9Unlocked,
            R.string.puzzleLevel10Unlocked, R.string.puzzleLevel11Unlocked, R.string.puzzleLevel12Unlocked, R.string.puzzleLevel13Unlocked,
            R.string.puzzleLevel14Unlocked, R.string.puzzleLevel15Unlocked, R.string.puzzleLevel16Unlocked, R.string.puzzleLevel17Unlocked,
            R.string.puzzleLevel18Unlocked, R.string.puzzleLevel19Unlocked, R.string.puzzleLevel20Unlocked, R.string.puzzleLevel21Unlocked,
            R.string.puzzleLevel22Unlocked, R.string.puzzleLevel23Unlocked, R.string.puzzleLevel24Unlocked, R.string.puzzleLevel25Unlocked,
            R.string.puzzleLevel26Unlocked, R.string.puzzleLevel27Unlocked, R.string.puzzleLevel28Unlocked, R.string.puzzleLevel29Unlocked,
            R.string.puzzleLevel30Unlocked, R.string.puzzleLevel31Unlocked, R.string.puzzleLevel32Unlocked, R.string.puzzleLevel33Unlocked,
            R.string.puzzleLevel34Unlocked, R.string.puzzleLevel35Unlocked, R.string.puzzleLevel36Unlocked, R.string.puzzleLevel37Unlocked,
            R.string.puzzleLevel38Unlocked, R.string.puzzleLevel39Unlocked, R.string.puzzleLevel40Unlocked, R.string.puzzleLevel41Unlocked,
            R.string.puzzleLevel42Unlocked, R.string.puzzleLevel43Unlocked, R.string.puzzleLevel44Unlocked, R.string.puzzleLevel45Unlocked,
            R.string.puzzleLevel46Unlocked, R.string.puzzleLevel47Unlocked, R.string.puzzleLevel48Unlocked, R.string.puzzleLevel49Unlocked,
            R.string.puzzleLevel50Unlocked));

    /**
     * Zero-based page index, recomputed in every onStart from the stored selection and moved by
     * the next and back buttons.
     */
    private int puzzlePage = 0;

    /**
     * Created during activity construction, so it is bound to that thread's looper; it carries
     * only the blink ticks.
     */
    private Handler handler = new Handler();
    /**
     * Set in onStart and onStop and checked by each blink tick to end the loop.
     */
    private volatile boolean isActivityStopped = false;

    /**
     * Used for the trophy slot once every puzzle is solved.
     */
    private Drawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds Datastore from the local file only when restoring from saved state, as the
        // play-mode screen does.
        if (savedInstanceState != null) {
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        setContentView(R.layout.puzzle_levels);

        Toolbar toolbar = findViewById(R.id.puzzleLevelsToolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        setTextSizeBasedOnDeviceSize();

        // The level cells get their listeners in initPuzzleLevels, and only while unlocked.
        this.findViewById(R.id.puzzleLevelNextButton).setOnClickListener(this);
        this.findViewById(R.id.puzzleLevelBackButton).setOnClickListener(this);

        findViewById(R.id.proMode).setVisibility(Datastore.getInstance().isProVersion() ? View.VISIBLE : View.INVISIBLE);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Log.i("TicTacToe", "OnCreate PuzzleLevelsActivity");
    }



    private void initPuzzleLevels() {
        int unlockedPuzzleLevel = Datastore.getInstance().getUnlockedPuzzleLevel();
        int selectedUnlockedPuzzleLevel = Datastore.getInstance().getSelectedUnlockedPuzzleLevel();

        // The level to highlight is the one after the last selected level, capped at the unlocked
        // level; with unlocked 5, selected 3 gives 4, while selected 5 stays 5.
        if (selectedUnlockedPuzzleLevel < unlockedPuzzleLevel) {
            selectedUnlockedPuzzleLevel = selectedUnlockedPuzzleLevel + 1;
        }

        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(this);

        int levelsPerPage = puzzleLevels.size();

        for (int i = 0; i < puzzleLevels.size(); i++) {
            TextView puzzleLevel = findViewById(puzzleLevels.get(i));

            // Cell i on page p is level p*18+i+1; page 1, cell 0 is level 19.
            int currentPuzzleLevel = puzzlePage * levelsPerPage + i + 1;
            // Only level 51, the slot right after the last level, becomes the trophy cell; it is
            // never clickable, and the span enlarges its first three chars to three times their
            // size.
            if (currentPuzzleLevel == puzzleLockedStringIds.size() + 1) {
                puzzleLevel.setVisibility(View.VISIBLE);
                puzzleLevel.setBackground(getDrawable(R.drawable.puzzle_level_background));
                SpannableStringBuilder str = new SpannableStringBuilder(" \uD83C\uDFC6 \uD83D\uDD12");
                str.setSpan(new RelativeSizeSpan(3f), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                puzzleLevel.setText(str);
                puzzleLevel.setTextSize(textSize);
                puzzleLevel.setClickable(false);

                // When all puzzles are solved, the second symbol and the framed background are
                // dropped and the text grows by 30.
                if (Datastore.getInstance().isAllPuzzlesSolved()) {
                    puzzleLevel.setBackground(transparentBackground);
                    puzzleLevel.setText(" \uD83C\uDFC6 ");
                    puzzleLevel.setTextSize(textSize + 30);
                }
            } else if (currentPuzzleLevel > puzzleLockedStringIds.size()) {
                puzzleLevel.setVisibility(View.INVISIBLE);
            } else {
                puzzleLevel.setVisibility(View.VISIBLE);
                puzzleLevel.setTextSize(textSize);
                // Unlocked cells get the unlocked label, background and click listener; locked
                // ones get the plain label and are made unclickable.
                if (currentPuzzleLevel <= unlockedPuzzleLevel) {
                    puzzleLevel.setText(puzzleUnLockedStringIds.get(currentPuzzleLevel - 1));
                    puzzleLevel.setBackground(getDrawable(R.drawable.puzzle_level_unlocked_background));
                    puzzleLevel.setClickable(true);
                    puzzleLevel.setOnClickListener(this);

                    //Highlight selectedPuzzleLevel
                    if ((currentPuzzleLevel == selectedUnlockedPuzzleLevel) &&
                            (currentPuzzleLevel < Datastore.getInstance().getMaxPuzzleLevel() || (!Datastore.getInstance().isAllPuzzlesSolved()))) {
                        highlightSelectedPuzzleLevel(puzzleLevel);
                    }
                } else {
                    puzzleLevel.setText(puzzleLockedStringIds.get(currentPuzzleLevel - 1));
                    puzzleLevel.setBackground(getDrawable(R.drawable.puzzle_level_background));
                    puzzleLevel.setClickable(false);
                }
            }

        }

        TextView nextButton = findViewById(R.id.puzzleLevelNextButton);
        // Shows next while the next page holds at least a level or the trophy slot: 18 and 36 are
        // at most 50, so pages 0 and 1 show it, while page 2 gives 54 and hides it.
        nextButton.setVisibility((((puzzlePage + 1) * levelsPerPage) <= puzzleLockedStringIds.size()) ? View.VISIBLE : View.INVISIBLE);

        TextView backButton = findViewById(R.id.puzzleLevelBackButton);
        backButton.setVisibility(puzzlePage == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset before redrawing so a blink loop started below is not ended at once by an earlier
        // stop.
        isActivityStopped = false;

        // Page is recomputed on every start, so coming back from a puzzle jumps to the page of the
        // newly highlighted level.
        updatePuzzlePage();

        initPuzzleLevels();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A pending tick stays queued but returns at once without reposting, which ends the loop.
        isActivityStopped = true;
    }

    @Override
    public void onClick(View v) {
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            vibrator.vibrate(50);
        }

        // The tapped cell's position plus the current page gives the level number, stored before
        // PuzzleActivity starts.
        if (puzzleLevels.contains(v.getId())) {
            int levelsPerPage = puzzleLevels.size();

            Datastore.getInstance().setSelectedUnlockedPuzzleLevel(puzzlePage * levelsPerPage + puzzleLevels.indexOf(v.getId()) + 1);

            safedk_PuzzleLevelsActivity_startActivity(this,
                    new Intent(PuzzleLevelsActivity.this, PuzzleActivity.class));
        } else if (R.id.puzzleLevelNextButton == v.getId()) {
            // No bounds check here; the page stays in range only because initPuzzleLevels hides
            // the next and back buttons at the ends.
            puzzlePage++;

            initPuzzleLevels();
        } else if (R.id.puzzleLevelBackButton == v.getId()) {
            puzzlePage--;

            initPuzzleLevels();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_puzzle_levels, menu);

        if (!Utils.hasUserPlayedEnoughGamesToShowRateUsMenuItem(getBaseContext())) {
            // Hides the item at index 1 by position, so the order of items in the menu resource
            // matters.
            menu.getItem(1).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.playMode) {
            // Closes this screen only; no mode or level is changed.
            finish();
        } else if (itemId == R.id.rateUs) {
            try {
                safedk_PuzzleLevelsActivity_startActivity(this,
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.tortevia.tictactoenew")));
            } catch (ActivityNotFoundException anfe) {
                safedk_PuzzleLevelsActivity_startActivity(this,
                        new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tortevia.tictactoenew")));
            }
        }
        return true;
    }

    /**
     * Blinks the cell between two backgrounds every 500 ms. The first toggle runs at once, and
     * each tick reposts itself. The loop stops once the activity stops, the cell no longer
     * matches the level checked below, or a new loop starts.
     */
    private void highlightSelectedPuzzleLevel(final TextView selectedPuzzleLevel) {
        // The handler runs only blink loops, so this ends the earlier one.
        handler.removeCallbacksAndMessages(null);

        // The first call runs at once, so the first toggle is visible without waiting; later ticks
        // come from the handler.
        new Runnable() {
            // Starts as the plain background, so the first tick switches to the highlighted one.
            private int lastDrawableResId = R.drawable.puzzle_level_unlocked_background;

            @Override
            public void run() {
                if (isActivityStopped) {
                    return;
                }

                // Recomputed each tick from the current page, so the same view stands for another
                // level after paging; cell 3 is level 4 on page 0 but 22 on page 1, and the check
                // below then ends the loop.
                int currentPuzzleLevel = puzzlePage * puzzleLevels.size() + puzzleLevels.indexOf(selectedPuzzleLevel.getId()) + 1;

                int selectedUnlockedPuzzleLevel = Datastore.getInstance().getSelectedUnlockedPuzzleLevel();

                // With unlocked 5 and selected 3, level 4 keeps blinking as the level after the
                // selection; once level 4 is selected, only level 5 passes.
                if (currentPuzzleLevel != Datastore.getInstance().getUnlockedPuzzleLevel() && currentPuzzleLevel != (selectedUnlockedPuzzleLevel + 1)) {
                    return; //Keep blinking only while this level is the unlocked level or the one after the selected level.
                }

                if (lastDrawableResId == R.drawable.puzzle_level_unlocked_background) {
                    selectedPuzzleLevel.setBackground(getResources().getDrawable(R.drawable.puzzle_level_unlocked_highlighted_background));
                    lastDrawableResId = R.drawable.puzzle_level_unlocked_highlighted_background;
                } else {
                    selectedPuzzleLevel.setBackground(getResources().getDrawable(R.drawable.puzzle_level_unlocked_background));
                    lastDrawableResId = R.drawable.puzzle_level_unlocked_background;
                }

                // Reposting itself is what keeps the blink going, at one toggle per 500 ms.
                handler.postDelayed(this, 500);
            }
        }.run();
    }

    /**
     * Finds the page of the level to highlight: unlocked 20 and selected 19 give 20, index 19,
     * page 1; selected and unlocked both 18 give index 17, page 0.
     */
    private void updatePuzzlePage() {
        int unlockedPuzzleLevel = Datastore.getInstance().getUnlockedPuzzleLevel();
        int selectedUnlockedPuzzleLevel = Datastore.getInstance().getSelectedUnlockedPuzzleLevel();

        if (selectedUnlockedPuzzleLevel < unlockedPuzzleLevel) {
            selectedUnlockedPuzzleLevel++;
        }

        selectedUnlockedPuzzleLevel--;

        // Integer division truncates toward zero, so an index of -1 still gives page 0.
        puzzlePage = selectedUnlockedPuzzleLevel / puzzleLevels.size();
    }

    private void setTextSizeBasedOnDeviceSize() {
        // The title gets the base size plus 4 sp; both paging buttons use the base size.
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());
        ((TextView) this.findViewById(R.id.puzzles)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 4);
        ((TextView) this.findViewById(R.id.puzzleLevelNextButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((TextView) this.findViewById(R.id.puzzleLevelBackButton)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Logs the call, ignores a null intent and otherwise calls startActivity, letting
     * ActivityNotFoundException reach the rate-us fallback.
     */
    public static void safedk_PuzzleLevelsActivity_startActivity(PuzzleLevelsActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tortevia/tictactoenew/PuzzleLevelsActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
