/*
 * Shows a splash screen whose logo grows for about two seconds, then opens MainActivity at four
 * seconds and closes itself. Both timed steps are posted to one Handler, so onDestroy can cancel
 * them together. Remote Config settings, defaults and a fetch start alongside, and the fetch
 * result is only logged.
 */
package com.tortevia.tictactoenew;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.safedk.android.utils.Logger;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Created on the main thread, so it uses that thread's looper and the posted runnables may
     * touch views.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        handler = new Handler();
        Runnable increaseLogoSizeRunnable = new Runnable() {
            // Kept on the runnable itself, because the same instance reposts itself for each step.
            int increaseCount = 0;

            @Override
            public void run() {
                final int maxIncreaseCount = 64;
                ImageView logoView = findViewById(R.id.ascenty_apps_logo);
                if (increaseCount < maxIncreaseCount) {
                    ViewGroup.LayoutParams params = logoView.getLayoutParams();
                    // Grows the logo by 1 pixel each way per step. 64 steps every 30 ms take about
                    // 1.9 s, starting 1 s in, so growth ends before the 4 s hand-off. The logo
                    // needs fixed pixel sizes and a LinearLayout parent for these params.
                    logoView.setLayoutParams(new LinearLayout.LayoutParams(params.width + 1, params.height + 1));
                    increaseCount++;
                    handler.postDelayed(this, 30);
                }
            }
        };

        handler.postDelayed(increaseLogoSizeRunnable, 1000);
        handler.postDelayed(() -> {
            Intent homePage = new Intent(this, MainActivity.class);
            // finish follows so that Back from the main screen does not return to the splash.
            safedk_SplashScreenActivity_startActivity(this, homePage);
            finish();
        }, 4000);

        initializeAndFetchRemoteConfig();
    }

    @Override
    protected void onDestroy() {
        // A splash left early, or rotated, must not open the main screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initializeAndFetchRemoteConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // Set minimum fetch interval in seconds (1 hour)
                .build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);

        // Values from this XML resource apply until a fetch succeeds.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        // Success or failure is only logged; the splash does not wait on it before moving on.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.i("TicTacToe", "Remote config fetch successful");
                    } else {
                        Log.i("TicTacToe", "Remote config fetch unsuccessful");
                    }
                });
    }

    // Logs the call, then starts the activity if an intent is given
    public static void safedk_SplashScreenActivity_startActivity(SplashScreenActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tortevia/tictactoenew/SplashScreenActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored rather than passed to startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
