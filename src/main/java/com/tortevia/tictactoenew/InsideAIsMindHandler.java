/*
 * Shows a dialog holding a private copy of the current board, on which the user plays moves for
 * both sides and sees, for each empty cell, what the minimax search predicts. Each move or undo
 * updates the copy, the game status and the turn, clears the old insights, and submits a new
 * search to a one-thread executor at the depth chosen in the dropdown. The search results are
 * posted back to the handler and drawn by the GameView as an icon plus a label per cell. While a
 * search runs, moves, undo and depth changes are blocked. handle() must run first, because it
 * creates the dialog and executor that every other method uses.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Dialog that shows what AI player is thinking such as 1) how many moves before the outcome will be realized 2) if for a specific outcome, it is
 * WIN/LOSS/DRAW. Uses the core MiniMax algorithm to gather insights.
 */
public class InsideAIsMindHandler implements IGameViewConsumer, AdapterView.OnItemSelectedListener { // NOSONAR

    /**
     * Maps each search outcome to the icon drawn in its cell; looked up once per cell when
     * building insights.
     */
    private static final Map<MiniMaxOutcome, Integer> outcomeVsDrawableIdMap = new HashMap<MiniMaxOutcome, Integer>() { // NOSONAR
        {
            put(MiniMaxOutcome.WIN, R.drawable.win_insight);
            put(MiniMaxOutcome.DRAW, R.drawable.draw_insight);
            put(MiniMaxOutcome.UNKNOWN, R.drawable.unknown_insight);
            put(MiniMaxOutcome.LOSE, R.drawable.lose_insight);
        }
    };
    /**
     * Depth choices offered by the dropdown. The 3x3 board has 9 cells, which is also its single
     * choice; the 5x5 board offers three smaller depths.
     */
    private static final int[] MOVE_DEPTH_DROPDOWN_VALUES_3x3 = new int[] { 9 };
    private static final int[] MOVE_DEPTH_DROPDOWN_VALUES_5x5 = new int[] { 4, 5, 6 };
    private final GameActivity gameActivity;
    private final Handler handler;
    /**
     * Cells played inside this dialog, most recent on top. Only these can be undone, not the moves
     * copied from the activity.
     */
    private final Stack<Integer> positionStack;
    private Dialog insideAIsMindDialog;
    /**
     * Copy of the activity's board, so moves played here never change the real game. The value -1
     * marks an empty cell; otherwise the cell holds the turn value (0 or 1) of the player who
     * filled it.
     */
    private int[] cellStates;
    private int gameTurnToPlay;
    private GameStatus gameStatus;

    /**
     * True from submitting a search until its result is applied on the handler thread.
     */
    private boolean minimaxInProgress = false;

    private ExecutorService executor;
    private int[] moveDepthDropdownValues;

    public InsideAIsMindHandler(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
        this.handler = new Handler();
        this.positionStack = new Stack<>();
    }

    public void handle() {
        this.cellStates = Arrays.copyOf(gameActivity.getCellStates(), gameActivity.getCellStates().length);
        this.gameTurnToPlay = gameActivity.getGameTurnToPlay();
        this.gameStatus = gameActivity.getGameStatus();
        // A new single-thread executor is created for each dialog, so searches run one at a time
        // in submission order; the dismiss button shuts it down.
        this.executor = Executors.newFixedThreadPool(1);// NOSONAR

        this.insideAIsMindDialog = new Dialog(gameActivity);
        insideAIsMindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        insideAIsMindDialog.setContentView(getDialogLayoutId());
        GameView gameView = insideAIsMindDialog.findViewById(R.id.gameView);
        gameView.setGameViewConsumer(this);
        updateGameTurnLabel();
        configureMoveDepthDropdown();

        // always disable backButton on start. will enable after 1st move is played
        View backButton = insideAIsMindDialog.findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> handleBackButtonClick());
        // Starts disabled because the position stack is empty.
        enableDisableBackButton();

        // dismiss closes the dialog and stops the background executor
        View dismissButton = insideAIsMindDialog.findViewById(R.id.dismissButton);
        dismissButton.setOnClickListener(view -> {
            vibrateIfPossible();
            insideAIsMindDialog.dismiss();
            // Shutdown accepts no new searches but lets one already submitted run to completion.
            executor.shutdown();
        });

        // user must use dismissButton to dismiss
        insideAIsMindDialog.setCancelable(false);
        insideAIsMindDialog.show();
    }

    /**
     * Picks the layout from the device diagonal reported by Utils: below 5.8 uses the small
     * layout, above 8.0 the large one, and anything in between the default. For example, 6.5 uses
     * inside_ai_mind.
     */
    private int getDialogLayoutId() { // NOSONAR
        int dialogLayoutId = R.layout.inside_ai_mind;
        float deviceDiagonalSize = Utils.getDeviceDiagonalSize(gameActivity);
        if (deviceDiagonalSize < 5.8f) {
            dialogLayoutId = R.layout.inside_ai_mind_small;
        } else if (deviceDiagonalSize > 8.0f) {
            dialogLayoutId = R.layout.inside_ai_mind_large;
        }
        return dialogLayoutId;
    }

    /**
     * Builds, on the executor, a two-element array per analysed cell, holding the icon drawable
     * and a label string, then installs them on the handler thread. When the game is over, both
     * maps stay empty, so the board shows no insights.
     */
    private void updateGameViewWithMiniMaxInsights() {
        this.minimaxInProgress = true;
        insideAIsMindDialog.findViewById(R.id.updateLabel).setVisibility(View.VISIBLE);
        enableDisableBackButton(); // i.e., disable if minimaxInProgress
        enableDisableMoveDepthDropdown();
        executor.submit(() -> {
            final Map<Integer, Object[]> insightsMap = new HashMap<>(); // NOSONAR
            Map<Integer, MiniMaxAlgorithm.MiniMaxResult> miniMaxResultMap = new HashMap<>(); // NOSONAR
            Map<Integer, Integer> moveScoreMap = new HashMap<>(); // NOSONAR
            if (gameStatus == GameStatus.GAME_IN_PLAY) {
                miniMaxResultMap = MiniMaxAlgorithm.getMiniMaxResultMap(gameTurnToPlay, cellStates, getMoveDepth());
                // Heuristic scores, used only to label cells whose search outcome is UNKNOWN.
                moveScoreMap = getMoveScoreMap();
            }
            for (Integer cellPosition : miniMaxResultMap.keySet()) {
                MiniMaxAlgorithm.MiniMaxResult miniMaxResult = miniMaxResultMap.get(cellPosition);
                Object[] insight = new Object[] { gameActivity.getResources().getDrawable(outcomeVsDrawableIdMap.get(miniMaxResult.outcome)), "" };
                // An unknown outcome is labelled with its heuristic score. Otherwise the label is
                // the number of moves until the outcome, with the singular format only for exactly
                // 1; for example, a depth of 3 uses movesFmt with 3.
                if (miniMaxResult.outcome == MiniMaxOutcome.UNKNOWN) {
                    insight[1] = String.format(gameActivity.getString(R.string.scoreFmt), moveScoreMap.get(cellPosition));
                } else {
                    int resId = miniMaxResult.moveDepth == 1 ? R.string.moveFmt : R.string.movesFmt;
                    insight[1] = String.format(gameActivity.getString(resId), miniMaxResult.moveDepth);
                }
                insightsMap.put(cellPosition, insight);
            }
            // Clearing the flag here, after the insights are set, means controls reopen only once
            // the new results are visible.
            handler.post(() -> { // NOSONAR
                GameView gameView = insideAIsMindDialog.findViewById(R.id.gameView);
                gameView.setCellInsights(insightsMap);
                gameView.invalidate();
                minimaxInProgress = false;
                insideAIsMindDialog.findViewById(R.id.updateLabel).setVisibility(View.INVISIBLE);
                enableDisableBackButton(); // enables if no longer minimaxInProgress and positionStack not empty
                enableDisableMoveDepthDropdown();
            });
        });
    }

    /**
     * Splits the board into the current player's cells, the opponent's cells and the empty (-1)
     * cells, then has AmateurPlayer score the empty ones. The returned map is keyed by cell
     * position.
     */
    private Map<Integer, Integer> getMoveScoreMap() {
        int currentPlayerTurn = gameTurnToPlay;
        int otherPlayerTurn = gameTurnToPlay == 0 ? 1 : 0;
        List<Integer> currentPlayerMoves = Utils.getCellPositions(currentPlayerTurn, cellStates);
        List<Integer> otherPlayerMoves = Utils.getCellPositions(otherPlayerTurn, cellStates);
        List<Integer> availableMoves = Utils.getCellPositions(-1, cellStates);
        AmateurPlayer amateurPlayer = new AmateurPlayer();
        return amateurPlayer.sortUnfilledPositionsByFoMDesc(currentPlayerMoves, otherPlayerMoves, availableMoves, false);
    }

    private void configureMoveDepthDropdown() {
        // Any board size other than 5 lines gets the 3x3 choices.
        moveDepthDropdownValues = getNumOfLines() == 5 ? MOVE_DEPTH_DROPDOWN_VALUES_5x5 : MOVE_DEPTH_DROPDOWN_VALUES_3x3;
        Spinner spinner = insideAIsMindDialog.findViewById(R.id.moveDepthDropdown);
        List<String> spinnerData = Arrays.stream(moveDepthDropdownValues).boxed().map(value -> Integer.toString(value)).collect(Collectors.toList());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(insideAIsMindDialog.getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerData);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(0); // selects the first depth by default
        spinner.setOnItemSelectedListener(this);
    }

    private int getMoveDepth() {
        AppCompatSpinner spinner = insideAIsMindDialog.findViewById(R.id.moveDepthDropdown);
        int selectedPosition = spinner.getSelectedItemPosition();
        // The spinner index maps straight into this array, because the adapter was built from it
        // in the same order.
        return moveDepthDropdownValues[selectedPosition];
    }

    @Override
    public int getNumOfLines() {
        return gameActivity.getNumOfLines();
    }

    @Override
    public int[] getCellStates() {
        return cellStates;
    }

    @Override
    public void updateCellState(int position) {
        // Ignores taps on cells outside the board or already filled, and all taps once the game
        // has ended.
        if (cellStates == null || position >= cellStates.length || cellStates[position] != -1 || gameStatus != GameStatus.GAME_IN_PLAY) {
            return;
        }

        if (minimaxInProgress) { // protects potential corner case of moving back (> 1) move multiple times and making subsequent moves in a loop
            return;
        }

        cellStates[position] = gameTurnToPlay;
        positionStack.push(position);
        // Status is evaluated for the player who just moved, and the turn then flips only if the
        // game is still in play. For example, when cross (0) completes a line, the status becomes
        // CROSS_WINNER and the turn stays 0.
        updateGameStatus(); // before toggling game-turn
        toggleGameTurnToPlay(); // after updating game-status
        GameView gameView = insideAIsMindDialog.findViewById(R.id.gameView);
        // Clears the previous position's insights so they are not shown while the new search runs.
        gameView.setCellInsights(null);
        gameView.invalidate(); // before background thread
        updateGameTurnLabel();
        updateGameViewWithMiniMaxInsights(); // invoked once every valid move
    }

    private void updateGameStatus() {
        // Only the player who just moved is checked for a line; with no line and no empty cell,
        // the game is a draw.
        if (Utils.checkIfGameIsWon(gameTurnToPlay, cellStates)) {
            this.gameStatus = gameTurnToPlay == 0 ? GameStatus.CROSS_WINNER : GameStatus.CIRCLE_WINNER;
        } else {
            List<Integer> unfilledPositions = Utils.getCellPositions(-1, cellStates);
            if (unfilledPositions.isEmpty()) {
                this.gameStatus = GameStatus.GAME_DRAW;
            } else {
                this.gameStatus = GameStatus.GAME_IN_PLAY;
            }
        }
    }

    private void handleBackButtonClick() {
        vibrateIfPossible();

        if (positionStack.isEmpty()) {
            return;
        }

        if (minimaxInProgress) { // protects potential corner case of moving back (> 1) move multiple times and making subsequent moves in a loop
            return;
        }

        int cellPositionToUndo = positionStack.pop();
        cellStates[cellPositionToUndo] = -1;
        // Toggling before recomputing the status gives the correct turn in both cases. After a
        // normal move, the status is in play, so the turn flips back to the player whose move is
        // undone. After a win, the status is not in play, so the turn already belongs to the
        // winner and stays there. The status is then recomputed for that player.
        toggleGameTurnToPlay();
        updateGameStatus(); // after toggling game-turn => restores last game status

        GameView gameView = insideAIsMindDialog.findViewById(R.id.gameView);
        gameView.setCellInsights(null); // clear up any old insights
        gameView.invalidate(); // before background thread

        updateGameTurnLabel();
        updateGameViewWithMiniMaxInsights(); // you've gone back a move. So, insights must be updated.
    }

    private void enableDisableBackButton() { // i.e, if minimaxInProgress : disable else enable
        // Enabled only when there is a move to undo and no search is running.
        boolean enableBackButton = !positionStack.isEmpty() && !minimaxInProgress;
        insideAIsMindDialog.findViewById(R.id.backButton).setEnabled(enableBackButton);
    }

    private void updateGameTurnLabel() {
        TextView gameTurnTextView = insideAIsMindDialog.findViewById(R.id.moveTurn);
        gameTurnTextView.setText(gameTurnToPlay == 0 ? R.string.moveTurnCross : R.string.moveTurnCircle);
    }

    private void toggleGameTurnToPlay() {
        // Because the turn flips only while the game is in play, the last mover keeps the turn
        // after a win or draw, which the undo path relies on.
        if (gameStatus == GameStatus.GAME_IN_PLAY) {
            gameTurnToPlay = gameTurnToPlay == 0 ? 1 : 0;
        }
    }

    private void enableDisableMoveDepthDropdown() { // i.e, if minimaxInProgress : disable else enable
        boolean enableDropdown = !minimaxInProgress;
        insideAIsMindDialog.findViewById(R.id.moveDepthDropdown).setEnabled(enableDropdown);
    }

    @Override
    public void vibrateIfPossible() {
        gameActivity.vibrateIfPossible();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Any depth selection, including the spinner's initial one, reruns the search at the new
        // depth.
        updateGameViewWithMiniMaxInsights();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
