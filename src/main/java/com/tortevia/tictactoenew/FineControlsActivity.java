/*
 * Shows the settings screen and keeps it in step with the Datastore singleton. onCreate fills each
 * switch, the background spinner and the nickname field from the Datastore, then registers this
 * activity as their listener. Each switch toggle or spinner choice updates the Datastore and
 * rewrites the preferences file at once, while the nickname is only saved when the close button is
 * pressed.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class FineControlsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Vibrator vibrator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated, possibly in a new process, so the
        // Datastore is set up and reloaded before any value below is read from it.
        if (savedInstanceState != null) {
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }

        setContentView(R.layout.fine_controls);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Runs after setContentView, since it looks up the views by id.
        setTextSizeBasedOnDeviceSize();

        Button close = findViewById(R.id.close);
        close.setOnClickListener(this);

        SwitchCompat vibrateOnTouch = findViewById(R.id.vibrationOnTouch);
        // Each switch gets its stored state before its listener, so setting it up does not fire
        // onCheckedChanged and rewrite the file.
        vibrateOnTouch.setChecked(Datastore.getInstance().isVibrateOnTouch());
        vibrateOnTouch.setOnCheckedChangeListener(this);

        SwitchCompat applauseSound = findViewById(R.id.applauseSound);
        applauseSound.setChecked(Datastore.getInstance().isApplauseSound());
        applauseSound.setOnCheckedChangeListener(this);

        Spinner gameBackgroundType = findViewById(R.id.gameBackgroundType);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Constants.GAME_BACKGROUNDS);
        gameBackgroundType.setAdapter(adapter);
        gameBackgroundType.setOnItemSelectedListener(this);
        // This call comes after the listener is set, so the initial selection can reach
        // onItemSelected, which stores and writes back the same value.
        gameBackgroundType.setSelection(Constants.GAME_BACKGROUNDS.indexOf(Datastore.getInstance().getGameBackgroundType()));

        SwitchCompat invisibleOnline = findViewById(R.id.invisibleOnline);
        invisibleOnline.setChecked(Datastore.getInstance().isInvisibleOnline());
        invisibleOnline.setOnCheckedChangeListener(this);

        SwitchCompat stayAnonymous = findViewById(R.id.stayAnonymous);
        stayAnonymous.setChecked(Datastore.getInstance().isStayAnonymous());
        stayAnonymous.setOnCheckedChangeListener(this);

        EditText nickName = findViewById(R.id.nickName);
        // No listener here: updateNickNameIfChanged reads the field's text back when the screen is
        // closed.
        nickName.setText(Datastore.getInstance().getNickName());

        SwitchCompat optOutOfPersonalisedAds = findViewById(R.id.optOutOfPersonalisedAds);
        optOutOfPersonalisedAds.setChecked(Datastore.getInstance().isOptOutOfPersonalisedAds());
        optOutOfPersonalisedAds.setOnCheckedChangeListener(this);

        boolean isProVersion = Datastore.getInstance().isProVersion();
        View proMode = findViewById(R.id.proMode);
        // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
        proMode.setVisibility(isProVersion ? View.VISIBLE : View.INVISIBLE);

        // Can be null when no vibrator service is available; onClick checks before use.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Log.i("TicTacToe", "OnCreate FineControlsActivity");
    }

    private void setTextSizeBasedOnDeviceSize() {
        int textSize = Utils.getTextSizeBasedOnDeviceDiagonalSize(getBaseContext());

        TextView fineControls = findViewById(R.id.fineControls);
        // The heading and the close button use the base size plus 2 sp, and every other control
        // uses the base size.
        fineControls.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
        TextView vibrateOnTouch = findViewById(R.id.vibrationOnTouch);
        vibrateOnTouch.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView applauseSound = findViewById(R.id.applauseSound);
        applauseSound.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView gameBackgroundType = findViewById(R.id.gameBackground);
        gameBackgroundType.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView invisibleOnline = findViewById(R.id.invisibleOnline);
        invisibleOnline.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView stayAnonymous = findViewById(R.id.stayAnonymous);
        stayAnonymous.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView nickNameLabel = findViewById(R.id.nickNameLabel);
        nickNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView nickName = findViewById(R.id.nickName);
        nickName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        TextView optOutOfPersonalisedAds = findViewById(R.id.optOutOfPersonalisedAds);
        optOutOfPersonalisedAds.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView close = findViewById(R.id.close);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.vibrationOnTouch) {
            Datastore.getInstance().setVibrateOnTouch(isChecked);
        } else if (buttonView.getId() == R.id.applauseSound) {
            Datastore.getInstance().setApplauseSound(isChecked);
        } else if (buttonView.getId() == R.id.invisibleOnline) {
            Datastore.getInstance().setInvisibleOnline(isChecked);
        } else if (buttonView.getId() == R.id.stayAnonymous) {
            Datastore.getInstance().setStayAnonymous(isChecked);
        } else if (buttonView.getId() == R.id.optOutOfPersonalisedAds) {
            Datastore.getInstance().setOptOutOfPersonalisedAds(isChecked);
        }
        // Runs for any checked change, writing the whole preferences file after each toggle.
        Datastore.getInstance().writeAppPreferencesToLocalFile(this);
    }

    @Override
    public void onClick(View view) {
        if (vibrator != null && Datastore.getInstance().isVibrateOnTouch()) {
            // Gives a 50 ms pulse for every click, before the click is handled.
            vibrator.vibrate(50);
        }
        if (view.getId() == R.id.close) {
            // The nickname is only saved on this path, before finish, so leaving the screen
            // another way keeps the stored nickname.
            updateNickNameIfChanged();
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner holds the GAME_BACKGROUNDS strings, so the chosen item is stored as that
        // string.
        Datastore.getInstance().setGameBackgroundType((String) parent.getItemAtPosition(position));
        Datastore.getInstance().writeAppPreferencesToLocalFile(this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void updateNickNameIfChanged() {
        EditText nickName = findViewById(R.id.nickName);
        String nickNameString = nickName.getText().toString();
        // An empty field is ignored and an unchanged name skips the write, so the stored nickname
        // is neither cleared nor needlessly rewritten.
        if (!"".equals(nickNameString) && !Datastore.getInstance().getNickName().equals(nickNameString)) {
            // Names are cut to 13 characters, so a 20-character entry keeps only its first 13.
            String sanitized = nickNameString.length() > 13 ? nickNameString.substring(0, 13) : nickNameString;
            // Replacing newlines and tabs with spaces after truncation keeps the length at most
            // 13; a name with a tab between two words is saved with a space there instead.
            sanitized = sanitized.replaceAll("\n", " ").replaceAll("\t", " ");
            Datastore.getInstance().setNickName(sanitized);
            Datastore.getInstance().writeAppPreferencesToLocalFile(this);
        }
    }
}
