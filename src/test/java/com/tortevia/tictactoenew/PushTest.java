/*
 * Exercises FCMService as Robolectric builds it. Data messages go straight to onMessageReceived
 * and are checked against the shadow NotificationManager, and a new token is delivered through
 * handleIntent with the NEW_TOKEN action. The token test reads GameServerStandIn's clientApps map
 * by reflection, polling until the record keyed by the app UUID holds the token. It stops the
 * server in a finally block.
 */
package com.tortevia.tictactoenew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.gameserver.GameServerStandIn;

/**
 * A push message's title and body become a notification that opens the main screen; the
 * push token is kept with the preferences and sent to the game server.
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
        // A message with a title but no body posts nothing.
        assertEquals(0, shadowOf(notifications).size());

        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "New puzzles").addData("body", "Ten more to solve").build());
        // The title-only message before it posted nothing, so the first notification is this one.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New puzzles", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten more to solve", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's saved intent names MainActivity, so tapping the notification opens
        // the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsSavedWithTheEarlierSettingsAndReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameServerStandIn standIn = TestSupport.startStandIn();
        try {
            // An earlier run of the app saved its settings.
            TestSupport.loadPreferences();
            // Chatter is saved as false so the test can later see that saving the token kept this
            // earlier value.
            Datastore.getInstance().setChatter(false);
            Datastore.getInstance().writeAppPreferencesToLocalFile(context, false);
            // Read before the statics are cleared, since the server record is looked up by this
            // UUID.
            String appUuid = Datastore.getInstance().getAppUuid().toString();
            // The token comes in a new process, before any screen has set up the Datastore.
            for (String name : new String[] {"s_Instance", "persistedAppUuid"}) {
                // Setting the static s_Instance and persistedAppUuid to null makes the service
                // meet a Datastore that no screen has set up.
                Field field = Datastore.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }

            Robolectric.buildService(FCMService.class).create().get().handleIntent(
                    new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
            // The token is saved to the file straight away, and the chatter=false from the earlier
            // save must survive that save rather than be replaced.
            assertEquals("token-1", TestSupport.saved().getProperty("fcmToken"));
            assertEquals("false", TestSupport.saved().getProperty("chatter"));

            Field field = GameServerStandIn.class.getDeclaredField("clientApps");
            field.setAccessible(true);
            // The upload to the server is not waited for, so this polls up to 500 times at 10 ms
            // apart, about five seconds, before the final check.
            for (int step = 0; step < 500 && !"token-1".equals(fcmTokenAt(standIn, field, appUuid)); step++) {
                Thread.sleep(10);
            }
            assertEquals("token-1", fcmTokenAt(standIn, field, appUuid));
        } finally {
            TestSupport.stopStandIn(standIn);
        }
    }

    /** The push token in the stand-in's record of the client app, read as the server holds it. */
    @SuppressWarnings("unchecked")
    private static String fcmTokenAt(GameServerStandIn standIn, Field clientApps, String appUuid) throws Exception {
        // Reads the map while holding the GameServerStandIn object's monitor; path and asText give
        // an empty string rather than null when the record has no fcmToken.
        synchronized (standIn) {
            ObjectNode clientApp = ((Map<String, ObjectNode>) clientApps.get(standIn)).get(appUuid);
            return clientApp == null ? null : clientApp.path("fcmToken").asText();
        }
    }
}
