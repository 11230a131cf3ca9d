/*
 * Drives BBDGcmListenerService.onMessageReceived with messages built from string pairs, after
 * launching MainActivity either in the foreground or paused. Each test checks the outcome in three
 * places: the next activity started on the application, the notifications held by Robolectric's
 * notification manager shadow, and entries in the BbPref shared preferences such as
 * pending_messages, badge_count and push_receive_events. JUnit creates a new instance for each
 * test, so the service and notification shadow fields are built fresh each time.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.seldedex.gcm.BBDGcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * setupService creates the service and runs its onCreate before any message is delivered.
     */
    private final BBDGcmListenerService service = Robolectric.setupService(BBDGcmListenerService.class);

    /** Starts the app and leaves it in the foreground, or paused. */
    private void launch(boolean paused) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (paused) {
            // When paused, the app counts as not in the foreground. The tests show this switches
            // the service from opening the pop-up to posting notifications.
            controller.pause();
        }
    }

    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value, so ("title", "Hello") stores title=Hello. An odd
        // count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Gives the first notification with that title, or null, in which case the caller's .extras
     * throws.
     */
    private Notification notificationTitled(String title) {
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void foregroundMessageOpensThePopUpAndIsCountedOnce() {
        launch(false);
        receive("message_uuid", "u1", "title", "Hello", "message", "Body", "custom", "x");
        // The same message_uuid arrives twice. The single pending entry and a badge count of 1
        // show that it is counted once.
        receive("message_uuid", "u1", "title", "Hello", "message", "Body", "custom", "x");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("showPopUp", false));
        assertEquals("u1", intent.getStringExtra("message_uuid"));
        assertEquals("Hello", intent.getStringExtra("title"));
        assertEquals("Body", intent.getStringExtra("message"));
        assertEquals("x", intent.getStringExtra("custom"));
        // In the foreground no notification is posted, while the message is kept as pending and
        // counted in the badge.
        assertEquals(0, notifications.size());
        assertEquals(Set.of("u1"), app.getSharedPreferences("BbPref", Context.MODE_PRIVATE).getStringSet("pending_messages", null));
        assertEquals(1, app.getSharedPreferences("BbPref", Context.MODE_PRIVATE).getInt("badge_count", 0));
    }

    @Test
    public void pausedPlainMessagePostsANotificationThatOpensTheApp() {
        launch(true);
        receive("message_uuid", "u1", "title", "Hello", "message", "Body", "notification_id", "1000");
        // A notification_id of "-1" and a missing id each still post a notification, three in all,
        // while "1000" is used as the id.
        receive("message_uuid", "u2", "title", "Second", "message", "Body", "notification_id", "-1");
        receive("message_uuid", "u3", "title", "Third", "message", "Body");

        Notification notification = notifications.getNotification(1000);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("pushpay_channel_id_01", notification.getChannelId());
        assertEquals(3, notifications.size());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Tapping the notification opens MainActivity with the message's uuid.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u1", intent.getStringExtra("message_uuid"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pausedRichMessageShowsTheSubtitleOrTheDownloadedPicture() throws Exception {
        LocalServer server = new LocalServer();
        // A real PNG from the app's resources, so the download decodes into a picture.
        // /missing.png below gets a 404.
        String image = server.serve("/image.png", Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/notification.png")));
        launch(true);
        try {
            receive("message_uuid", "u1", "rich_content", "1", "title", "Text", "subtitle", "Sub", "message", "Body");
            receive("message_uuid", "u2", "rich_content", "1", "title", "Picture", "message", "", "image_url", image);
            receive("message_uuid", "u3", "rich_content", "1", "title", "Broken", "message", "", "image_url", server.url("/missing.png"));
        } finally {
            // The server stops before the assertions, so each picture must be fetched while
            // onMessageReceived runs.
            server.stop();
        }

        Bundle text = notificationTitled("Text").extras;
        // A subtitle with no picture gives the big-text style. The collapsed text is the subtitle,
        // and the expanded text is the subtitle, a newline, then the body.
        assertEquals(Notification.BigTextStyle.class.getName(), text.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Sub", text.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sub\nBody", text.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Bundle picture = notificationTitled("Picture").extras;
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.get(Notification.EXTRA_PICTURE));
        Bundle broken = notificationTitled("Broken").extras;
        // A failed download still posts the notification, just without a picture.
        assertNull(broken.get(Notification.EXTRA_PICTURE));
        String events = app.getSharedPreferences("BbPref", Context.MODE_PRIVATE).getString("push_receive_events", "");
        // Receive events form a JSON array of message_uuid and numeric time in arrival order. The
        // pattern checks the u1 entry fully, then u2 and u3 after it.
        assertTrue(events, events.matches("\\[\\{\"message_uuid\":\"u1\",\"time\":\\d+},\\{\"message_uuid\":\"u2\".*u3.*]"));
    }

    @Test
    public void silentPushStartsTheAppOnlyInTheForeground() {
        launch(true);
        receive("content-available", "1", "db_url", "http://127.0.0.1/db");
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second activity now in the foreground makes the silent push start MainActivity with
        // db_url and the silent_push flag. It posts nothing and records no pending message.
        launch(false);
        receive("content-available", "1", "db_url", "http://127.0.0.1/db");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1/db", intent.getStringExtra("db_url"));
        assertTrue(intent.getBooleanExtra("silent_push", false));
        assertEquals(0, notifications.size());
        assertNull(app.getSharedPreferences("BbPref", Context.MODE_PRIVATE).getStringSet("pending_messages", null));
    }

    @Test
    public void richContentTakesThePlainPathWhenTheFlagIsOff() {
        launch(true);
        // Written after launch and before the message, so the service reads it when the message
        // arrives. With the flag false, rich_content is ignored: there is no style template, the
        // text is the body, and no receive event is recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rich_push_notifications_enabled", false).commit();
        receive("message_uuid", "u1", "rich_content", "1", "title", "Text", "subtitle", "Sub", "message", "Body");

        Notification notification = notificationTitled("Text");
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(app.getSharedPreferences("BbPref", Context.MODE_PRIVATE).getString("push_receive_events", null));
    }
}
