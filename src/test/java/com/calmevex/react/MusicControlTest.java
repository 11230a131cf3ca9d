/*
 * Starts the app's React host under Robolectric and drives the music-control module the way
 * JavaScript would. It checks the posted notification's title, artist, ongoing flag and media
 * session token, then its compact actions for different control counts, a custom small icon, and
 * its removal when controls stop.
 */
package com.calmevex.react;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.WritableNativeMap;
import com.seldedex.MainActivity;
import com.seldedex.MainApplication;
import com.seldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MusicControlTest {
    private static final String[] CONTROLS = {"play", "pause", "stop", "nextTrack"};

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private MusicControlModule module;

    /** Enables the first count controls, then sets now playing, as JS does. */
    private Notification play(int count) {
        // Every control is switched on or off on each call, so a control enabled by an earlier
        // call does not linger. For example, count 2 enables play and pause and disables stop and
        // nextTrack.
        for (int i = 0; i < CONTROLS.length; i++) {
            module.enableControl(CONTROLS[i], i < count);
        }
        WritableNativeMap metadata = new WritableNativeMap();
        metadata.putString("title", "Song");
        metadata.putString("artist", "Band");
        metadata.put("isPlaying", true);
        module.setNowPlaying(metadata);
        return notifications.getNotification(MusicControlNotification.NOTIFICATION_ID);
    }

    @Test
    public void nowPlayingShowsAMediaNotificationWithTheSessionTokenUntilStopped() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The module comes from the React context created while the activity was set up, so the
        // calls below reach the same instance that posts the observed notification.
        module = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule(MusicControlModule.class);

        Notification notification = play(2);
        assertEquals(1, notifications.size());
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(module.session.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // With play and pause enabled, both appear in the compact view as indices 0 and 1. Three
        // controls give 0, 1 and 2, while zero or all four controls leave the extra unset.
        assertArrayEquals(new int[]{0, 1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertArrayEquals(new int[]{0, 1, 2}, play(3).extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertNull(play(0).extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertNull(play(4).extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        module.setCustomNotificationIcon("notification");
        // The test expects the name "notification" to resolve to R.mipmap.notification on the next
        // notification built.
        assertEquals(R.mipmap.notification, play(1).getSmallIcon().getResId());

        module.stopControl();
        assertEquals(0, notifications.size());
    }
}
