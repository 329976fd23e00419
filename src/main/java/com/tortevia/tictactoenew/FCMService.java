/*
 * Receives Firebase Cloud Messaging callbacks for the app. onNewToken stores each new registration
 * token in the Datastore and writes the preferences file at once, setting up the Datastore first
 * when no app UUID is loaded. onMessageReceived turns a data payload with a non-empty title and
 * body into a notification that opens MainActivity when tapped.
 */
package com.tortevia.tictactoenew;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    private static final String TITLE_FIELD = "title";
    private static final String BODY_FIELD = "body";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "fcm_default_channel";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "TicTacToe Notifications";

    @Override
    public void onNewToken(String token) {
        // A new token may start the app's process before any screen has set up the Datastore.
        if (Datastore.getInstance().getAppUuid() == null) {
            // Reading the stored preferences before the write below keeps that write from losing
            // values saved earlier.
            Datastore.init(getBaseContext());
            Datastore.getInstance().readAppPreferencesFromLocalFile(this);
        }
        Datastore.getInstance().setFcmToken(token);
        Datastore.getInstance().writeAppPreferencesToLocalFile(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            String title = "";
            String body = "";

            // The assignments inside the condition fill title and body. Body is only read when
            // title is non-empty, and a message that lacks either field, or has either one empty,
            // shows nothing.
            if (!(title = data.getOrDefault(TITLE_FIELD, "")).isEmpty() &&
                    !(body = data.getOrDefault(BODY_FIELD, "")).isEmpty()) {
                Intent intent = new Intent(this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are closed so
                // the tap returns to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT;
                // From Android 12 a PendingIntent must state its mutability, so immutable is added
                // there. Older levels keep only one-shot, so the intent can be sent once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, pendingIntentFlag);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tictactoe_icon))
                                .setColor(getResources().getColor(R.color.pureYellow))
                                .setContentTitle(title)
                                .setContentText(body)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Runs for every message from Android 8, which has channels. Creating a channel with
                // an existing id does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID,
                            DEFAULT_NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                // A fixed id makes each new notification replace the previous one still showing,
                // so at most one from this service is visible.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }
}
