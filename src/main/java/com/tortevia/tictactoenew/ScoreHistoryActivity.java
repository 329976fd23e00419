/*
 * Shows stored game-set results as a four-row table that pages through them four records at a
 * time. onCreate loads the records, reverses them so the newest comes first, sizes the text for
 * the device and fills page 0. Back and Next then move pageNumber by one and refill the rows.
 * updateGameSetScoreDetails turns pageNumber and a row's position into a list index, finds that
 * row's views through the static map and hides rows that have no record. The row, name and suffix
 * helpers shape each record's fields for display.
 */
package com.tortevia.tictactoenew;

import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks for all four clickable views itself, so onClick tells them apart by view id.
 */
public class ScoreHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rows per page; it must match the four entries of the row map, because each row index 0–3 is
     * looked up as key index+1.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Shared by every instance and filled once in the static block; keys run from 1 to 4 while the
     * page loop counts rows from 0, hence the +1 when reading it.
     */
    private static final Map<Integer, List<Integer>> rowNumberVsRowIdAndCellIdsMap = new LinkedHashMap<>();

    // Initializing the map that maps the row number to a list of row id and cell ids
    // First integer represents the row number
    // The list of integers: the first integer represents the row id, and all other integers represents the cell ids in the row.
    static {
        rowNumberVsRowIdAndCellIdsMap.put(1, Arrays.asList(R.id.row1, R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14));
        rowNumberVsRowIdAndCellIdsMap.put(2, Arrays.asList(R.id.row2, R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24));
        rowNumberVsRowIdAndCellIdsMap.put(3, Arrays.asList(R.id.row3, R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34));
        rowNumberVsRowIdAndCellIdsMap.put(4, Arrays.asList(R.id.row4, R.id.cell41, R.id.cell42, R.id.cell43, R.id.cell44));
    }

    /**
     * May be null when the service is missing, so onClick checks it before vibrating.
     */
    private Vibrator vibrator;

    /**
     * Zero-based page shown; page p covers list indexes p*4 to p*4+3.
     */
    private int pageNumber = 0;

    /**
     * Newest first once onCreate reverses it; paging reads it but never changes it.
     */
    private List<GameSetDetails> gameSetDetailsList;

    /**
     * Counts taps on the first legend, going 1, 2, 3 and then back to 0 on the fourth tap.
     */
    private int phonePlayerLegend1ClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score_history);

        Toolbar toolbar = findViewById(R.id.scoreHistoryToolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        setTextSizeBasedOnDeviceSize();
        Button closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        View backButton = findViewById(R.id.scoreHistoryBackButton);
        backButton.setOnClickListener(this);

        View nextButton = findViewById(R.id.scoreHistoryNextButton);
        nextButton.setOnClickListener(this);

        View phonePlayerLegend1 = findViewById(R.id.phonePlayerLegend1);
        phonePlayerLegend1.setOnClickListener(this);
        // Must be loaded before updateGameSetScoreDetails reads it for page 0; the loader returns
        // an empty list, not null, when the file is missing or unreadable.
        this.gameSetDetailsList = ScoreHistoryPersistenceProvider.getGameSetDetailsListFromLocalFile(getBaseContext());
        // This ensures latest score details is on top
        Collections.reverse(this.gameSetDetailsList);
        updateGameSetScoreDetails();

        int numOfGameSetDetailsRecords = this.gameSetDetailsList.size();
        // Next is shown only when there is more than one page: 5 records make two pages, 4 records
        // make one.
        if (numOfGameSetDetailsRecords > ScoreHistoryActivity.PAGE_SIZE) {
            nextButton.setVisibility(View.VISIBLE);
        }

        View proModeFeatureAvailableView = findViewById(R.id.proMode);
        // INVISIBLE rather than GONE keeps the badge's space in the layout in the free version.
        proModeFeatureAvailableView.setVisibility(Datastore.getInstance().isProVersion() ? View.VISIBLE : View.INVISIBLE);

        // Fetched after the first fill; it is used only by clicks, which are handled on the main
        // thread after onCreate returns.
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Log.i("TicTacToe", "OnCreate ScoreHistoryActivity");
    }

    private void setTextSizeBasedOnDeviceSize() {
        int baseFontSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());
        TextView titleColumn = findViewById(R.id.column1);
        titleColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize);

        titleColumn = findViewById(R.id.column2);
        titleColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize);

        titleColumn = findViewById(R.id.column3);
        titleColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize);

        titleColumn = findViewById(R.id.column4);
        titleColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize);

        // Cells and legends use a slightly smaller font on larger devices
        int cellFontSize = baseFontSize;
        // With a base of 18 the cells get 16 sp, while a base of 14 stays at 14, so the cut
        // applies only from 16 up.
        if (cellFontSize >= 16) {
            cellFontSize -= 2;
        }

        TextView scoreHistoryCell = findViewById(R.id.cell11);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell12);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell13);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell14);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell21);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell22);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell23);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell24);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell31);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell32);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell33);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell34);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell41);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell42);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell43);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        scoreHistoryCell = findViewById(R.id.cell44);
        scoreHistoryCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        TextView titleView = findViewById(R.id.scoreHistoryTitle);
        // The title and the Close button are 4 sp above the base, e.g. 22 sp for a base of 18.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize + 4);

        TextView noScoreHistoryView = findViewById(R.id.noScoreHistory);
        noScoreHistoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize + 2);


        TextView phonePlayerLegend1 = findViewById(R.id.phonePlayerLegend1);
        phonePlayerLegend1.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        TextView phonePlayerLegend2 = findViewById(R.id.phonePlayerLegend2);
        phonePlayerLegend2.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellFontSize);

        Button closeButton = findViewById(R.id.close);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseFontSize + 4);
    }

    /**
     * Fills one table row. The date-time value must contain a space, where it is split over two
     * lines: "D T" becomes "D" and then " T", with the space kept at the start of the second line.
     * The last column reads player 1's score, a slash, then player 2's score, e.g. 3/1.
     */
    private void updateTableRow(GameSetDetails gameSetDetails, TextView column1, TextView column2, TextView column3, TextView column4) {
        String dateTimeValue = gameSetDetails.getLocalDateTime();
        int blankSpaceIndex = dateTimeValue.indexOf(" ");
        column1.setText(dateTimeValue.substring(0, blankSpaceIndex) + "\n" + dateTimeValue.substring(blankSpaceIndex));
        column2.setText(trimPlayerName(gameSetDetails.getPlayer1Name()));
        column3.setText(trimPlayerName(gameSetDetails.getPlayer2Name()) + getSuffixForPlayer2(gameSetDetails));
        column4.setText(gameSetDetails.getPlayer1Score() + "/" + gameSetDetails.getPlayer2Score());
    }

    /**
     * Names longer than 20 characters become their first 17 characters plus "...", so a shown name
     * never exceeds 20; a 25-character name becomes 20 characters, and a 20-character name is kept
     * whole.
     */
    private String trimPlayerName(String playerName) {
        String trimmedName = playerName;
        if (playerName.length() > 20) {
            trimmedName = playerName.substring(0, 17) + "...";
        }

        return trimmedName;
    }

    /**
     * Only single-player games get a mark after the second player's name: "*" when the phone skill
     * level is exactly "Amateur", and "**" for any other level, including null. Two-player games
     * get none.
     */
    private String getSuffixForPlayer2(GameSetDetails gameSetDetails) {
        String suffix = "";
        if (PlayMode.SINGLE_PLAYER.equals(gameSetDetails.getPlayMode())) {
            suffix = "Amateur".equals(gameSetDetails.getPhoneSkillLevel()) ? "*" : "**";
        }

        return suffix;
    }

    @Override
    public void onClick(View view) {
        // Legend taps return early, so they never vibrate and never reach the navigation branches.
        if (view.getId() == R.id.phonePlayerLegend1) {
            phonePlayerLegend1ClickCount++;
            if (phonePlayerLegend1ClickCount > 3) {
                phonePlayerLegend1ClickCount = 0;
            }

            return;
        }

        // Gives 50 ms of tap feedback, but only when the vibrate-on-touch setting is on.
        if (this.vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            this.vibrator.vibrate(50);
        }

        if (view.getId() == R.id.close) {
            finish();
        } else if (view.getId() == R.id.scoreHistoryBackButton) {
            handleBackButton();
        } else if (view.getId() == R.id.scoreHistoryNextButton) {
            handleNextButton();
        }
    }

    /**
     * Rewrites all four rows for the current pageNumber; it must run after every change to
     * pageNumber, because the views keep their old text otherwise.
     */
    private void updateGameSetScoreDetails() {
        for (int rowNumber = 0; rowNumber < PAGE_SIZE; rowNumber++) {
            List<Integer> rowIdAndCellIds = ScoreHistoryActivity.rowNumberVsRowIdAndCellIdsMap.get(rowNumber + 1);
            View rowView = findViewById(rowIdAndCellIds.get(0));

            // For example, page 2, row 1 gives index 2*4+1 = 9, the tenth-newest record.
            int gameSetDetailsIndexInList = (pageNumber * PAGE_SIZE) + rowNumber;
            if (this.gameSetDetailsList.size() > gameSetDetailsIndexInList) {
                GameSetDetails gameSetDetails = this.gameSetDetailsList.get(gameSetDetailsIndexInList);
                updateTableRow(
                        gameSetDetails,
                        findViewById(rowIdAndCellIds.get(1)),
                        findViewById(rowIdAndCellIds.get(2)),
                        findViewById(rowIdAndCellIds.get(3)),
                        findViewById(rowIdAndCellIds.get(4)));

                rowView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps each empty row's space in the layout on a short
                // last page.
                rowView.setVisibility(View.INVISIBLE);
                // Index 0 is missing only when the list is empty, so the header is swapped for the
                // no-history message; this can happen only on page 0, row 0.
                if (gameSetDetailsIndexInList == 0) {
                    View tableHeader = findViewById(R.id.tableHeader);
                    tableHeader.setVisibility(View.INVISIBLE);
                    TextView noScoreHistory = findViewById(R.id.noScoreHistory);
                    noScoreHistory.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Relies on Back being visible only when pageNumber is at least 1 before the decrement.
     */
    private void handleBackButton() {
        pageNumber--;
        updateGameSetScoreDetails();

        if (pageNumber == 0) {
            View backButton = findViewById(R.id.scoreHistoryBackButton);
            backButton.setVisibility(View.INVISIBLE);
        }

        // Next reappears while records lie beyond this page: with 10 records, going back to page 1
        // checks 2*4 = 8 < 10 and shows it.
        if (((pageNumber + 1) * PAGE_SIZE) < gameSetDetailsList.size()) {
            View nextButton = findViewById(R.id.scoreHistoryNextButton);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached only while Next is visible, which means at least one record lies beyond the current
     * page.
     */
    private void handleNextButton() {
        pageNumber++;
        updateGameSetScoreDetails();

        View backButton = findViewById(R.id.scoreHistoryBackButton);
        backButton.setVisibility(View.VISIBLE);

        // With 10 records, moving to page 1 gives 8 < 10 so Next stays; moving to page 2 gives 12
        // >= 10 and hides it.
        if (((pageNumber + 1) * PAGE_SIZE) >= gameSetDetailsList.size()) {
            View nextButton = findViewById(R.id.scoreHistoryNextButton);
            nextButton.setVisibility(View.INVISIBLE);
        }
    }
}
