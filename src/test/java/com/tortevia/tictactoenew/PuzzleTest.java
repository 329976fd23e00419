/*
 * Drives the puzzle screens with Robolectric controllers. Taps on PlayModeActivity or
 * PuzzleLevelsActivity start intents, which are fed into newly built PuzzleActivity instances, and
 * moves are made with TestSupport.tap on the board view by cell index. The levels controller is
 * kept in a field so openLevel can pause and stop it and backToLevels can restart and resume it,
 * as the back stack would. Each test begins by loading preferences, and savePreferences writes
 * appPreferences.txt directly to begin from a chosen unlocked level or hint count. Progress is
 * checked both on screen and by reloading the Datastore.
 */
package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.idle;
import static com.tortevia.tictactoenew.TestSupport.loadPreferences;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static com.tortevia.tictactoenew.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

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
import java.util.List;

/**
 * Puzzles: PlayModeActivity -> PuzzleLevelsActivity -> a level -> PuzzleActivity, with
 * the intents the app builds and the moves tapped on the board.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test sets this before calling openLevel or backToLevels, both of which read it.
     */
    private ActivityController<PuzzleLevelsActivity> levels;

    @Before
    public void setUp() {
        loadPreferences();
    }

    @Test
    public void solvingLevelOneByTappingItsCellUnlocksLevelTwo() {
        PlayModeActivity playMode = Robolectric.buildActivity(PlayModeActivity.class).setup().get();
        playMode.findViewById(R.id.puzzleButton).performClick();
        // The levels screen is built from the intent PlayModeActivity started, so it gets the same
        // extras the app passes.
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class, shadowOf(playMode).getNextStartedActivity()).setup();
        // At the start only level 1 is open, so level 2 shows its lock.
        assertEquals("2 🔒", text(levels.get(), R.id.puzzleLevel2));

        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        assertEquals("Level 01", text(puzzle, R.id.puzzleLevelLabel));
        assertEquals("Goal: complete a row and win.", text(puzzle, R.id.puzzleGoalLabel));
        // Cell 7 solves level 1 at once; after 3 seconds of idling the screen moves itself on to
        // level 2.
        tap(puzzle.findViewById(R.id.puzzleView), 7);
        assertEquals("Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
        idle(3000);
        assertEquals("Level 02", text(puzzle, R.id.puzzleLevelLabel));

        backToLevels(puzzle);
        // Back on the levels screen, level 2 has lost its lock and is highlighted; the reload
        // confirms the unlock reached the file.
        assertEquals("2", text(levels.get(), R.id.puzzleLevel2));
        assertHighlighted(levels.get().findViewById(R.id.puzzleLevel2), true);
        loadPreferences();
        assertEquals(2, Datastore.getInstance().getUnlockedPuzzleLevel());
    }

    @Test
    public void leavingRightAfterASolveDoesNotMoveOn() {
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        levels.get().findViewById(R.id.puzzleLevel1).performClick();
        ActivityController<PuzzleActivity> puzzle = Robolectric.buildActivity(PuzzleActivity.class,
                shadowOf(levels.get()).getNextStartedActivity()).setup();
        tap(puzzle.get().findViewById(R.id.puzzleView), 7);
        // The puzzle is finished and destroyed before the 3-second move-on is due, and the
        // selected level must stay at 1 afterwards.
        puzzle.get().finish();
        puzzle.pause().stop().destroy();
        idle(3000);
        assertEquals(1, Datastore.getInstance().getSelectedUnlockedPuzzleLevel());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyPuzzleIsSolvedByItsOwnHintsAndTheLastShowsTheTrophy() throws Exception {
        // The static puzzles list is read by reflection so the test can play each level's own
        // hints.
        Field table = PuzzleActivity.class.getDeclaredField("puzzles");
        table.setAccessible(true);
        List<Puzzle> puzzles = (List<Puzzle>) table.get(null);
        // The list must hold one puzzle per level, as many as getMaxPuzzleLevel.
        assertEquals(Datastore.getInstance().getMaxPuzzleLevel(), puzzles.size());

        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        for (int level = 1; level <= puzzles.size(); level++) {
            assertEquals(String.format("Level %02d", level), text(puzzle, R.id.puzzleLevelLabel));
            for (int cell : puzzles.get(level - 1).getHints()) {
                tap(puzzle.findViewById(R.id.puzzleView), cell);
                // A second of idling after each hinted move lets the phone's reply play before the
                // next tap.
                idle(1000);
            }
            assertEquals("level " + level, "Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
            // Solving level n unlocks n+1, capped at 50: level 49 unlocks 50, and level 50 leaves
            // it at 50.
            assertEquals(Math.min(level + 1, 50), Datastore.getInstance().getUnlockedPuzzleLevel());
            // After the last level there is no move-on to wait for; the trophy dialog is checked
            // instead.
            if (level < puzzles.size()) {
                idle(3000);
            }
        }
        assertTrue(Datastore.getInstance().isAllPuzzlesSolved());
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.gameStatusMessage))
                .startsWith("You solved all the puzzles!\n 🏆"));
        // After 11 seconds the puzzle screen has finished itself.
        idle(11000);
        assertTrue(puzzle.isFinishing());

        backToLevels(puzzle);
        // Slot 15 shows the trophy with no lock, and slot 14 is no longer highlighted once
        // everything is solved.
        assertEquals(" 🏆 ", text(levels.get(), R.id.puzzleLevel15));
        assertHighlighted(levels.get().findViewById(R.id.puzzleLevel14), false);
    }

    @Test
    public void levelsScreenOpensOnTheUnlockedPageAndPagesWithinTheLevels() {
        // With level 20 unlocked, the screen opens on the page starting at 19: 20 in slot 2 is
        // highlighted, and 21 in slot 3 is locked and not clickable.
        savePreferences("unlockedPuzzleLevel=20");
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleLevelsActivity screen = levels.get();
        assertEquals("19", text(screen, R.id.puzzleLevel1));
        assertHighlighted(screen.findViewById(R.id.puzzleLevel2), true);
        assertHighlighted(screen.findViewById(R.id.puzzleLevel1), false);
        assertEquals("21 🔒", text(screen, R.id.puzzleLevel3));
        assertFalse(screen.findViewById(R.id.puzzleLevel3).isClickable());

        // Pages start at levels 1, 19 and 37. The last page has 37 to 50 in slots 1 to 14 and the
        // trophy in slot 15, with slot 16 and the next button hidden.
        screen.findViewById(R.id.puzzleLevelNextButton).performClick();
        assertEquals("37 🔒", text(screen, R.id.puzzleLevel1));
        assertEquals("50 🔒", text(screen, R.id.puzzleLevel14));
        assertEquals(" 🏆 🔒", text(screen, R.id.puzzleLevel15));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevel16).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevelNextButton).getVisibility());

        // Two backs return from the third page to the first, where the back button is hidden.
        screen.findViewById(R.id.puzzleLevelBackButton).performClick();
        screen.findViewById(R.id.puzzleLevelBackButton).performClick();
        assertEquals("1", text(screen, R.id.puzzleLevel1));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.puzzleLevelBackButton).getVisibility());
        // Slot 18 on the first page is level 18, which opens because it is below the unlocked
        // level 20.
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel18);
        assertEquals("Level 18", text(puzzle, R.id.puzzleLevelLabel));
    }

    @Test
    public void hintsAreThreeADayAndNoneLeftShowsTheNoHintsDialog() {
        // A hint record dated 2000-01-01 with 0 left comes back as 3 on load, a new day's
        // allowance.
        savePreferences("hintsAvailable=2000-01-01:0");
        loadPreferences();
        assertEquals(3, Datastore.getInstance().getHintsAvailable());
        // A count written now is kept on reload rather than being refilled to 3.
        Datastore.getInstance().setHintsAvailable(1);
        Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
        loadPreferences();
        assertEquals(1, Datastore.getInstance().getHintsAvailable());

        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        puzzle.findViewById(R.id.hintButton).performClick();
        // The hint shows after a delay: cell 7 holds 0 until 3 seconds pass and then holds -1, and
        // the spent hint is saved, leaving 0.
        assertEquals(0, puzzle.getCellStates()[7]);
        idle(3000);
        assertEquals(-1, puzzle.getCellStates()[7]);
        loadPreferences();
        assertEquals(0, Datastore.getInstance().getHintsAvailable());

        // With no hints left, the button opens the No hints left dialog and leaves the board
        // unchanged.
        puzzle.findViewById(R.id.hintButton).performClick();
        assertEquals("No hints left", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)));
        assertEquals(-1, puzzle.getCellStates()[7]);
    }

    @Test
    public void wrongMoveFailsThePuzzleAndUndoOrPlayAgainTakesItBack() {
        levels = Robolectric.buildActivity(PuzzleLevelsActivity.class).setup();
        PuzzleActivity puzzle = openLevel(R.id.puzzleLevel1);
        int[] start = puzzle.getCellStates().clone();
        // Cell 1 is a losing move: after the reply the puzzle is failed, Play again is enabled,
        // hints are disabled and level 1 stays the highest unlocked.
        tap(puzzle.findViewById(R.id.puzzleView), 1);
        idle(1000);
        assertEquals("Not solved. Try again!", text(puzzle, R.id.puzzleStatusLabel));
        assertTrue(puzzle.findViewById(R.id.playAgainButton).isEnabled());
        assertFalse(puzzle.findViewById(R.id.hintButton).isEnabled());
        assertEquals(1, Datastore.getInstance().getUnlockedPuzzleLevel());

        // The phone's winning reply and the move before it are both taken back.
        puzzle.findViewById(R.id.undoButton).performClick();
        // Undo brings back the exact starting board, clears the status and leaves nothing more to
        // undo.
        assertArrayEquals(start, puzzle.getCellStates());
        assertEquals("", text(puzzle, R.id.puzzleStatusLabel));
        assertFalse(puzzle.findViewById(R.id.undoButton).isEnabled());

        tap(puzzle.findViewById(R.id.puzzleView), 1);
        idle(1000);
        // Play again also resets to the start, after which cell 7 still solves the puzzle.
        puzzle.findViewById(R.id.playAgainButton).performClick();
        assertArrayEquals(start, puzzle.getCellStates());
        tap(puzzle.findViewById(R.id.puzzleView), 7);
        assertEquals("Puzzle solved!", text(puzzle, R.id.puzzleStatusLabel));
    }

    /**
     * Overwrites appPreferences.txt with the given properties text and loads it, so a test begins
     * from a chosen saved state.
     */
    private void savePreferences(String properties) {
        try (FileWriter writer = new FileWriter(context.getFilesDir() + "/appPreferences.txt")) {
            writer.write(properties);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loadPreferences();
    }

    private PuzzleActivity openLevel(int levelCell) {
        levels.get().findViewById(levelCell).performClick();
        // Pausing and stopping the levels screen matches it going to the background under the
        // puzzle, so backToLevels can restart and resume it.
        levels.pause().stop();
        // The puzzle gets the same intent the level click started, so the chosen level arrives as
        // the app passes it.
        return Robolectric.buildActivity(PuzzleActivity.class,
                shadowOf(levels.get()).getNextStartedActivity()).setup().get();
    }

    private void backToLevels(PuzzleActivity puzzle) {
        // The puzzle-levels menu item must finish the puzzle screen; the kept levels controller is
        // then brought back rather than a new one being built.
        shadowOf(puzzle).clickMenuItem(R.id.puzzleLevelsMenu);
        assertTrue(puzzle.isFinishing());
        levels.restart().resume();
    }

    private static void assertHighlighted(View level, boolean highlighted) {
        // A level counts as highlighted only when its background was created from the
        // highlighted-unlocked drawable.
        assertEquals(highlighted, shadowOf(level.getBackground()).getCreatedFromResId()
                == R.drawable.puzzle_level_unlocked_highlighted_background);
    }
}
