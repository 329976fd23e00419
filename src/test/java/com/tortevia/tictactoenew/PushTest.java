package com.tortevia.tictactoenew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 18: a push message's title and body become a notification that opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void titleAndBodyBecomeANotificationOpeningTheMainScreen() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        FCMService service = Robolectric.buildService(FCMService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "New puzzles").build());
        assertEquals(0, shadowOf(notifications).size());

        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "New puzzles").addData("body", "Ten more to solve").build());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New puzzles", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten more to solve", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
