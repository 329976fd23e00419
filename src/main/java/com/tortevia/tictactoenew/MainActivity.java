/*
 * Entry screen. onCreate initialises the Datastore singleton and loads saved preferences before
 * inflating the layout. It then checks a consent file in the app's files directory and, unless
 * that file holds the expected line, opens a two-step dialog that cannot be cancelled. The age
 * answer is saved through Datastore before the consent file is written. The animation view is
 * paused and resumed with the activity.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortevia.tictactoenew.graphics.MainAnimationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The main screen. Sets up the Datastore for the whole app, asks for consent and age on the first
 * launch, shows the animation whose taps are counted, and opens PlayModeActivity from start.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private MainAnimationView gameViewForMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init must run before any getInstance call, and the saved preferences are loaded here,
        // ahead of the consent dialog that sets and saves isChild.
        Datastore.init(getBaseContext());
        Datastore.getInstance().readAppPreferencesFromLocalFile(this);

        setContentView(R.layout.activity_main);

        gameViewForMain = findViewById(R.id.gameViewForMain);
        findViewById(R.id.start).setOnClickListener(this);

        // The dialog appears on every launch until the consent file's first line matches, so a
        // missing, unreadable or empty file asks again.
        if (!hasUserConsented()) {
            showConsentDialog();
        }

        Log.i("TicTacToe", "OnCreate MainActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameViewForMain.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameViewForMain.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start) {
            startActivity(new Intent(MainActivity.this, PlayModeActivity.class));
        }
    }

    private boolean hasUserConsented() {
        File userConsentFile = new File(getFilesDir(), FileConstants.USER_CONSENT_FILE_NAME);
        if (userConsentFile.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(userConsentFile))) {
                // readLine returns null for an empty file and equals(null) is false, so an empty
                // file counts as no consent.
                return FileConstants.USER_CONSENT_LINE.equals(bufferedReader.readLine());
            } catch (IOException e) {
                Log.w("TicTacToe", "Failed to read user consent");
            }
        }
        return false;
    }

    /**
     * The consent is asked first; its OK turns the same dialog into the age check. The answer to
     * the age check sets isChild, which decides the ads and the subscribe button, and is saved
     * with the consent so later launches skip the dialog.
     */
    private void showConsentDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.consent_dialog);
        // Back or an outside tap cannot close it, so it closes only through the age-check answers.
        dialog.setCancelable(false);
        TextView title = dialog.findViewById(R.id.dialogTitle);
        title.setText(R.string.userConsentDialogTitle);
        TextView body = dialog.findViewById(R.id.dialogBody);
        body.setText(R.string.userConsentDialogBody);
        Button firstButton = dialog.findViewById(R.id.firstButton);
        Button secondButton = dialog.findViewById(R.id.secondButton);
        // The consent step offers OK alone; the hidden first button comes back as No in the age
        // check.
        firstButton.setVisibility(View.GONE);
        secondButton.setText(R.string.ok);
        // The same dialog is reused by swapping texts and listeners, so the second button becomes
        // Yes and the first becomes No.
        secondButton.setOnClickListener(v -> {
            title.setText(R.string.ageCheckDialogTitle);
            body.setText(R.string.ageCheckDialogBody);
            firstButton.setVisibility(View.VISIBLE);
            firstButton.setText(R.string.noButton);
            firstButton.setOnClickListener(v1 -> onAgeCheckAnswered(dialog, false));
            secondButton.setText(R.string.yesButton);
            secondButton.setOnClickListener(v1 -> onAgeCheckAnswered(dialog, true));
        });
        dialog.show();
    }

    /**
     * Yes passes true for isChild and No passes false.
     */
    private void onAgeCheckAnswered(Dialog dialog, boolean isChild) {
        dialog.dismiss();
        Datastore.getInstance().setChild(isChild);
        // Preferences are saved before the consent file, so if the file write fails the choice is
        // kept but the dialog returns on the next launch.
        Datastore.getInstance().writeAppPreferencesToLocalFile(this);
        try (FileWriter fileWriter = new FileWriter(new File(getFilesDir(), FileConstants.USER_CONSENT_FILE_NAME))) {
            // FileWriter replaces any earlier content; the line has no line break, which readLine
            // still returns whole.
            fileWriter.write(FileConstants.USER_CONSENT_LINE);
        } catch (IOException e) {
            Log.w("TicTacToe", "Failed to persist user consent");
        }
    }
}
