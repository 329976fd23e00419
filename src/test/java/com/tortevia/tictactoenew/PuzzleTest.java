package com.tortevia.tictactoenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Puzzles (job 11): PlayModeActivity -> PuzzleLevelsActivity -> a level -> PuzzleActivity, with
 * the intents the app builds and the moves tapped on the board.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PuzzleLevelsActivity> levels;

    @Before
    public void setUp() {
        loadPreferences();
    }

    @Test
    public void solvingLevelOneByTappingItsCellUnlocksLevelTwo() {
        PlayModeActivity playMode = Robolectric.buildActivity(PlayModeActivity.class).setup().get();
        playMode.findViewById(R.id.puzzleButton).performClick();
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class, shadowOf(playMode).getNextStartedActivity()).setup();
        assertEquals("2 🔒", text(levels.get(), R.id.puzzleLevel2));

        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        assertEquals("Level 01", text(puzzle, R.id.puzzleLevelLabel));
        assertEquals("Goal: complete a row and win.", text(puzzle, R.id.puzzleGoalLabel));
        tap(puzzle, 7);
        assertEquals("Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
        idle(3);
        assertEquals("Level 02", text(puzzle, R.id.puzzleLevelLabel));

        backToLevels(puzzle);
        assertEquals("2", text(levels.get(), R.id.puzzleLevel2));
        assertHighlighted(levels.get().findViewById(R.id.puzzleLevel2), true);
        loadPreferences();
        assertEquals(2, Datastore.getInstance().getUnlockedPuzzleLevel());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyPuzzleIsSolvedByItsOwnHintsAndTheLastShowsTheTrophy() throws Exception {
        Field table = PuzzleActivity.class.getDeclaredField("puzzles");
        table.setAccessible(true);
        List<Puzzle> puzzles = (List<Puzzle>) table.get(null);
        assertEquals(Datastore.getInstance().getMaxPuzzleLevel(), puzzles.size());

        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        for (int level = 1; level <= puzzles.size(); level++) {
            assertEquals(String.format("Level %02d", level), text(puzzle, R.id.puzzleLevelLabel));
            for (int cell : puzzles.get(level - 1).getHints()) {
                tap(puzzle, cell);
                idle(1);
            }
            assertEquals("level " + level, "Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
            assertEquals(Math.min(level + 1, 50), Datastore.getInstance().getUnlockedPuzzleLevel());
            if (level < puzzles.size()) {
                idle(3);
            }
        }
        assertTrue(Datastore.getInstance().isAllPuzzlesSolved());
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.gameStatusMessage))
                .startsWith("You solved all the puzzles!\n 🏆"));
        idle(11);
        assertTrue(puzzle.isFinishing());

        backToLevels(puzzle);
        assertEquals(" 🏆 ", text(levels.get(), R.id.puzzleLevel15));
        assertHighlighted(levels.get().findViewById(R.id.puzzleLevel14), false);
    }

    @Test
    public void levelsScreenOpensOnTheUnlockedPageAndPagesWithinTheLevels() {
        savePreferences("unlockedPuzzleLevel=20");
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleLevelsActivity screen = levels.get();
        assertEquals("19", text(screen, R.id.puzzleLevel1));
        assertHighlighted(screen.findViewById(R.id.puzzleLevel2), true);
        assertHighlighted(screen.findViewById(R.id.puzzleLevel1), false);
        assertEquals("21 🔒", text(screen, R.id.puzzleLevel3));
        assertFalse(screen.findViewById(R.id.puzzleLevel3).isClickable());

        screen.findViewById(R.id.puzzleLevelNextButton).performClick();
        assertEquals("37 🔒", text(screen, R.id.puzzleLevel1));
        assertEquals("50 🔒", text(screen, R.id.puzzleLevel14));
        assertEquals(" 🏆 🔒", text(screen, R.id.puzzleLevel15));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevel16).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevelNextButton).getVisibility());

        screen.findViewById(R.id.puzzleLevelBackButton).performClick();
        screen.findViewById(R.id.puzzleLevelBackButton).performClick();
        assertEquals("1", text(screen, R.id.puzzleLevel1));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevelBackButton).getVisibility());
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel18);
        assertEquals("Level 18", text(puzzle, R.id.puzzleLevelLabel));
    }

    @Test
    public void hintsAreThreeADayAndNoneLeftShowsTheNoHintsDialog() {
        savePreferences("hintsAvailable=2000-01-01:0");
        loadPreferences();
        assertEquals(3, Datastore.getInstance().getHintsAvailable());
        Datastore.getInstance().setHintsAvailable(1);
        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        loadPreferences();
        assertEquals(1, Datastore.getInstance().getHintsAvailable());

        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        puzzle.findViewById(R.id.hintButton).performClick();
        assertEquals(0, puzzle.getCellStates()[7]);
        idle(3);
        assertEquals(-1, puzzle.getCellStates()[7]);
        loadPreferences();
        assertEquals(0, Datastore.getInstance().getHintsAvailable());

        puzzle.findViewById(R.id.hintButton).performClick();
        assertEquals("No hints left", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)));
        assertEquals(-1, puzzle.getCellStates()[7]);
    }

    @Test
    public void wrongMoveFailsThePuzzleAndUndoOrPlayAgainTakesItBack() {
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        int[] start = puzzle.getCellStates().clone();
        tap(puzzle, 1);
        idle(1);
        assertEquals("Not solved. Try again!", text(puzzle, R.id.puzzleStatusLabel));
        assertTrue(puzzle.findViewById(R.id.playAgainButton).isEnabled());
        assertFalse(puzzle.findViewById(R.id.hintButton).isEnabled());
        assertEquals(1, Datastore.getInstance().getUnlockedPuzzleLevel());

        // The phone's winning reply and the move before it are both taken back.
        puzzle.findViewById(R.id.undoButton).performClick();
        assertArrayEquals(start, puzzle.getCellStates());
        assertEquals("", text(puzzle, R.id.puzzleStatusLabel));
        assertFalse(puzzle.findViewById(R.id.undoButton).isEnabled());

        tap(puzzle, 1);
        idle(1);
        puzzle.findViewById(R.id.playAgainButton).performClick();
        assertArrayEquals(start, puzzle.getCellStates());
        tap(puzzle, 7);
        assertEquals("Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
    }

    private void savePreferences(String properties) {
        try (FileWriter writer = new FileWriter(context.getFilesDir() + "/appPreferences.txt")) {
            writer.write(properties);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loadPreferences();
    }

    /** As MainActivity sets up the Datastore when the app starts. */
    private void loadPreferences() {
        Datastore.init(context);
        Datastore.getInstance().readAppPreferencesFromLocalFile(context);
    }

    private PuzzleActivity openLevel(int levelCell) {
        levels.get().findViewById(levelCell).performClick();
        levels.pause().stop();
        return Robolectric.buildActivity(PuzzleActivity.class,
                shadowOf(levels.get()).getNextStartedActivity()).setup().get();
    }

    private void backToLevels(PuzzleActivity puzzle) {
        shadowOf(puzzle).clickMenuItem(R.id.puzzleLevelsMenu);
        assertTrue(puzzle.isFinishing());
        levels.restart().resume();
    }

    /** Taps the middle of a cell of the board as it was last drawn. */
    private static void tap(PuzzleActivity puzzle, int cell) {
        GameView view = puzzle.findViewById(R.id.puzzleView);
        int w = view.getWidth();
        int h = view.getHeight();
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        int n = puzzle.getNumOfLines();
        float x = w / 10 + 40 + (cell % n + 0.5f) * (w - 2 * (w / 10) - 40f) / n;
        float y = h / 10 + 20 + (cell / n + 0.5f) * (h - 2 * (h / 10) - 20f) / n;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertHighlighted(View level, boolean highlighted) {
        assertEquals(highlighted, shadowOf(level.getBackground()).getCreatedFromResId()
                == R.drawable.puzzle_level_unlocked_highlighted_background);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
