/*
 * Runs the settings screen where players choose a board size, their names and the phone's skill
 * level before a game starts. Layout state is read from and written back to the Datastore
 * singleton, which this activity shares with the rest of the app. A Play click checks the names,
 * resets both win counts, saves preferences and opens GameActivity with request code 9003. The
 * online button hands control to an OnlinePlayerHandler, and handleInviteAccepted starts an online
 * game. onActivityResult passes results with code 9002 to that handler as Google sign-in results,
 * and restarts the online flow when a game returns result code 9004.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tortevia.tictactoenew.restClient.ClientAppLite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GameSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Null until the first online flow starts. Replaced on each online click and on each 9004 game
     * result, and kept so a later sign-in result can be passed to the same handler.
     */
    private OnlinePlayerHandler onlinePlayerHandler;
    /**
     * May be null if the service is missing, so vibrateIfPossible checks it before use.
     */
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so Datastore is re-initialised
        // and preferences reloaded before any view below reads from it.
        if (savedInstanceState != null) {
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        // Must come before every findViewById call, which all depend on this layout.
        setContentView(R.layout.game_settings);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        setTextSizeBasedOnDeviceSize();
        initPlayerNames();
        // Runs after initPlayerNames, so the player 2 field it enables or disables already holds
        // its stored name.
        updateGameSettingsBasedOnPlayMode();

        RadioGroup phonePlayerSkillLevel = findViewById(R.id.phonePlayerSkillLevel);
        phonePlayerSkillLevel.check(Datastore.getInstance().isExpertPlayer() ? R.id.expert : R.id.amateur);
        RadioGroup gametypeRadioGroup = findViewById(R.id.gametypeRadioGroup);
        gametypeRadioGroup.check(getPreferredGameType());
        Button onlineButton = findViewById(R.id.onlinePlayers);
        // Connectivity is checked only here, so the button stays disabled until the activity is
        // created again.
        if (!isNetworkAvailable())
            onlineButton.setEnabled(false);
        onlineButton.setOnClickListener(this);
        findViewById(R.id.play).setOnClickListener(this);
        View proModeText = findViewById(R.id.proMode);
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        proModeText.setVisibility(Datastore.getInstance().isProVersion() ? View.VISIBLE: View.INVISIBLE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Log.i("TicTacToe", "OnCreate GameSettingsActivity");
    }

    @Override
    protected void onStart() {

        // Reapplied on every start so the labels and controls match the play mode currently held
        // in Datastore.
        updateGameSettingsBasedOnPlayMode();
        super.onStart();
    }


    @Override
    public void onClick(View v) {
        vibrateIfPossible();

        if (v.getId() == R.id.onlinePlayers) {
            // A new handler is built per click, so any earlier handler is dropped.
            onlinePlayerHandler = new OnlinePlayerHandler(this);
            onlinePlayerHandler.handle();
            return;
        }

        if (v.getId() == R.id.play) {
            // On failure the check has already shown its own error dialog, so nothing more is done
            // here.
            if (!validatePlayerNames())
                return;

            Datastore.getInstance().clearPlayerNames();
            // Marks the game as local, undoing any online flag left from an earlier online game.
            Datastore.getInstance().setPlayingOnline(false);

            RadioGroup gametypeRadioGroup = findViewById(R.id.gametypeRadioGroup);
            int gameTypeCheckedRadioButtonId = gametypeRadioGroup.getCheckedRadioButtonId();
            updateGameType(gameTypeCheckedRadioButtonId);

            EditText player1NameTB = findViewById(R.id.player1NameTB);
            EditText player2NameTB = findViewById(R.id.player2NameTB);

            // The string literal "0.0" already has scale one, so both counts start at 0.0.
            BigDecimal player1Wins = new BigDecimal("0.0");
            player1Wins.setScale(1);
            BigDecimal player2Wins = new BigDecimal("0.0");
            player2Wins.setScale(1);

            // The "player1" and "player2" keys are the same ones initPlayerNames reads names back
            // with.
            Datastore.getInstance().putWinCount("player1", player1Wins);
            Datastore.getInstance().putWinCount("player2", player2Wins);
            Datastore.getInstance().putPlayerName("player1", player1NameTB.getText().toString());
            Datastore.getInstance().putPlayerName("player2", player2NameTB.getText().toString());

            RadioGroup phonePlayerSkillLevel = findViewById(R.id.phonePlayerSkillLevel);
            Datastore.getInstance().setIsExpertPlayer(phonePlayerSkillLevel.getCheckedRadioButtonId() == R.id.expert);

            // Settings are saved before the game screen opens.
            Datastore.getInstance().writeAppPreferencesToLocalFile(this, false);

            Intent intent = new Intent(this, GameActivity.class);
            // Code 9003 lets onActivityResult recognise the return from a game.
            startActivityForResult(intent, 9003);
        }
    }

    private void setTextSizeBasedOnDeviceSize() {

        // One base size is used for every control, and the title and Play button get 4 sp more, so
        // a base of 18 gives them 22.
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());

        // The casts below assume the game type group holds three RadioButtons as its first
        // children and the skill group two. Any other child type throws ClassCastException.
        TextView gameTypeLabel = findViewById(R.id.gameSettingsGameTypeLabel);
        gameTypeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((RadioButton) ((RadioGroup) findViewById(R.id.gametypeRadioGroup)).getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((RadioButton) ((RadioGroup) findViewById(R.id.gametypeRadioGroup)).getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((RadioButton) ((RadioGroup) findViewById(R.id.gametypeRadioGroup)).getChildAt(2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView player1Name = findViewById(R.id.player1Name);
        player1Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView player1NameTB = findViewById(R.id.player1NameTB);
        player1NameTB.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView player2Name = findViewById(R.id.player2Name);
        player2Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView player2NameTB = findViewById(R.id.player2NameTB);
        player2NameTB.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView phonePlayerSkillLevelLabel = findViewById(R.id.phonePlayerSkillLevelLabel);
        phonePlayerSkillLevelLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((RadioButton) ((RadioGroup) findViewById(R.id.phonePlayerSkillLevel)).getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ((RadioButton) ((RadioGroup) findViewById(R.id.phonePlayerSkillLevel)).getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        Button onlinePlayerButton = findViewById(R.id.onlinePlayers);
        onlinePlayerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        Button play = findViewById(R.id.play);
        play.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 4);
        TextView gameSettings = findViewById(R.id.gameSettings);
        gameSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 4);
    }

    public void vibrateIfPossible() {
        // A 50 ms pulse, given only when a vibrator exists and the vibrate-on-touch setting is on.
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch())
            vibrator.vibrate(50);
    }

    private void initPlayerNames() {
        // Suggestions are the keys of PLAYER_NAMES_MAP, in that map's key order.
        List<String> playerNamesList = new ArrayList<>(Constants.PLAYER_NAMES_MAP.keySet());

        AutoCompleteTextView player1NameTB = findViewById(R.id.player1NameTB);
        AutoCompleteTextView player2NameTB = findViewById(R.id.player2NameTB);
        player1NameTB.setText(Datastore.getInstance().getPlayerName("player1"));
        player2NameTB.setText(Datastore.getInstance().getPlayerName("player2"));

        ArrayAdapter<String> playerNamesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, playerNamesList);
        player1NameTB.setAdapter(playerNamesAdapter);
        player2NameTB.setAdapter(playerNamesAdapter);
        // A threshold of 1 filters after the first typed character, and a click on a field opens
        // the full list.
        player1NameTB.setThreshold(1);
        player2NameTB.setThreshold(1);

        player1NameTB.setOnClickListener(v -> player1NameTB.showDropDown());
        player2NameTB.setOnClickListener(v -> player2NameTB.showDropDown());
    }

    private Integer getPreferredGameType() {
        GameType gameType = Datastore.getInstance().getGameType();
        // Any stored type other than 3x3 or 5x5, null included, selects the "any" button.
        if (gameType == GameType.THREE_CROSS_THREE)
            return R.id._3x3RB;
        else if (gameType == GameType.FIVE_CROSS_FIVE)
            return R.id._5x5RB;
        else
            return R.id.anyRB;
    }

    private void updateGameType(int gameTypeCheckedRadioButtonId) {

        // Inverse of getPreferredGameType. If no button is checked the id is -1, which maps to
        // ANY.
        Datastore.getInstance().setGameType(gameTypeCheckedRadioButtonId == R.id._3x3RB ? GameType.THREE_CROSS_THREE :
                gameTypeCheckedRadioButtonId == R.id._5x5RB ? GameType.FIVE_CROSS_FIVE : GameType.ANY);

    }

    private void updateGameSettingsBasedOnPlayMode() {
        PlayMode playMode = Datastore.getInstance().getPlayMode();
        TextView gameSettings = findViewById(R.id.gameSettings);
        EditText player2NameTB = findViewById(R.id.player2NameTB);
        // In single-player mode the second name and online button are turned off and the phone
        // skill level is shown. Two-player mode does the reverse.
        if (playMode == PlayMode.SINGLE_PLAYER) {
            gameSettings.setText(R.string.singlePlayerGameSettings);
            player2NameTB.setEnabled(false);
            enablePhonePlayerSkillLevel(true);
            findViewById(R.id.onlinePlayers).setVisibility(View.INVISIBLE);
        } else {
            gameSettings.setText(R.string.twoPlayerGameSettings);
            player2NameTB.setEnabled(true);
            enablePhonePlayerSkillLevel(false);
            findViewById(R.id.onlinePlayers).setVisibility(View.VISIBLE);
        }
    }

    private void enablePhonePlayerSkillLevel(boolean enable) {
        TextView phonePlayerSkillLevelLabel = findViewById(R.id.phonePlayerSkillLevelLabel);
        phonePlayerSkillLevelLabel.setVisibility(enable ? View.VISIBLE: View.INVISIBLE);
        phonePlayerSkillLevelLabel.setEnabled(enable);
        // The colour switch greys the label when disabled as well as hiding it.
        phonePlayerSkillLevelLabel.setTextColor(enable ? getResources().getColor(R.color.whitePrimary) : getResources().getColor(R.color.greyPrimary));
        RadioGroup phonePlayerSkillLevel = findViewById(R.id.phonePlayerSkillLevel);
        // Each child is both disabled and hidden, so a stored skill choice stays checked but
        // cannot be changed.
        for (int i = 0; i < phonePlayerSkillLevel.getChildCount(); i++) {
            phonePlayerSkillLevel.getChildAt(i).setEnabled(enable);
            phonePlayerSkillLevel.getChildAt(i).setVisibility(enable ? View.VISIBLE: View.INVISIBLE);
        }
    }

    private boolean validatePlayerNames() {
        //Check if the names are empty, same, too long
        EditText player1NameTB = findViewById(R.id.player1NameTB);
        EditText player2NameTB = findViewById(R.id.player2NameTB);

        String player1Name = player1NameTB.getText().toString();
        String player2Name = player2NameTB.getText().toString();

        // The checks run in order and stop at the first failure, so only one dialog shows. For
        // names "" and "" only the empty-name dialog appears.
        if (checkIfPlayerNamesAreEmpty(player1Name, player2Name) || checkIfPlayerNamesAreSame(player1Name, player2Name)
            || checkIfPlayerNamesAreTooLong(player1Name, player2Name))
            return false;


        return true;
    }

    private boolean checkIfPlayerNamesAreEmpty(String player1Name, String player2Name) {
        // Only exactly empty text fails. A name of spaces passes.
        if ("".equals(player1Name) || "".equals(player2Name))
        {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_view);
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.errorMessage);
            TextView dialogBody = dialog.findViewById(R.id.dialogBody);
            dialogBody.setText(R.string.playerNamesCantBeEmpty);
            Button firstButton = dialog.findViewById(R.id.firstButton);
            // The first button is hidden so the dialog shows a single OK button. The two other
            // checks build their dialogs the same way.
            firstButton.setVisibility(View.INVISIBLE);
            Button secondButton = dialog.findViewById(R.id.secondButton);
            secondButton.setText(R.string.ok);
            secondButton.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
            return true;
        }
        return false;
    }

    private boolean checkIfPlayerNamesAreSame(String player1Name, String player2Name) {
        // The comparison is case-sensitive, so "Ann" and "ann" are accepted as different names.
        if (player1Name.equals(player2Name))
        {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_view);
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.errorMessage);
            TextView dialogBody = dialog.findViewById(R.id.dialogBody);
            dialogBody.setText(R.string.playerNamesCantBeSame);
            Button firstButton = dialog.findViewById(R.id.firstButton);
            firstButton.setVisibility(View.INVISIBLE);
            Button secondButton = dialog.findViewById(R.id.secondButton);
            secondButton.setText(R.string.ok);
            secondButton.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
            return true;
        }
        return false;
    }

    private boolean checkIfPlayerNamesAreTooLong(String player1Name, String player2Name) {
        // length() counts UTF-16 units, so a name of 21 units fails and 20 passes.
        if (player1Name.length() > 20 || player2Name.length() > 20)
        {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_view);
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.errorMessage);
            TextView dialogBody = dialog.findViewById(R.id.dialogBody);
            dialogBody.setText(R.string.playerNamesNotLongerErrorMessage);
            Button firstButton = dialog.findViewById(R.id.firstButton);
            firstButton.setVisibility(View.INVISIBLE);
            Button secondButton = dialog.findViewById(R.id.secondButton);
            secondButton.setText(R.string.ok);
            secondButton.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, with its rate item, is inflated only once enough games have been played.
        // Returning true in both cases keeps the options menu enabled.
        if (Utils.hasUserPlayedEnoughGamesToShowRateUsMenuItem(getBaseContext()))
            getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rateUs) {
            // Fall back to the web store page when no market app can handle the link
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tortevia.tictactoenew")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tortevia.tictactoenew")));
            }
        }

        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void handleInviteAccepted(ClientAppLite otherOnlinePlayer) {
        // Sets the online flags and opponent before the game starts, with this device marked as
        // the requester.
        Datastore.getInstance().setPlayingOnline(true);
        Datastore.getInstance().setOnlinePlayRequester(true);
        Datastore.getInstance().setOtherOnlinePlayer(otherOnlinePlayer);

        RadioGroup gametypeRadioGroup = findViewById(R.id.gametypeRadioGroup);
        int gameTypeCheckedRadioButtonId = gametypeRadioGroup.getCheckedRadioButtonId();
        // Game type comes from the current radio selection. Player names and skill level are not
        // read or saved here.
        updateGameType(gameTypeCheckedRadioButtonId);

        // Win counts are reset to 0.0 just as for a local game.
        BigDecimal player1Wins = new BigDecimal("0.0");
        player1Wins.setScale(1);
        BigDecimal player2Wins = new BigDecimal("0.0");
        player2Wins.setScale(1);

        Datastore.getInstance().putWinCount("player1", player1Wins);
        Datastore.getInstance().putWinCount("player2", player2Wins);

        Intent intent = new Intent(this, GameActivity.class);
        startActivityForResult(intent, 9003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On an ApiException the account stays null and null is still passed to the handler, if
        // one exists.
        if (requestCode == 9002) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            GoogleSignInAccount account = null;
            try {
                account = task.getResult(ApiException.class);
            } catch (ApiException apiException) {
            }
            //Handle the sign in
            if (onlinePlayerHandler != null)
                onlinePlayerHandler.finishSignIn(account);
        }
        else if (requestCode == 9003) {
            // A game ending with result code 9004 starts the online flow again with a fresh
            // handler.
            if (resultCode == 9004) {
                onlinePlayerHandler = new OnlinePlayerHandler(this);
                onlinePlayerHandler.handle();
            }
        }
    }
}
