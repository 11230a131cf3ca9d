package com.calmevex.react;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the music-control library's module that the fork wraps: owns the media session and
 * the notification, and shows what JS sets as now playing with the controls JS enabled.
 */
public class MusicControlModule extends ReactContextBaseJavaModule {
    static final String CHANNEL_ID = "react-native-music-control";
    private static final Map<String, Integer> CONTROLS = new LinkedHashMap<>();

    static {
        CONTROLS.put("play", (int) PlaybackStateCompat.ACTION_PLAY);
        CONTROLS.put("pause", (int) PlaybackStateCompat.ACTION_PAUSE);
        CONTROLS.put("stop", (int) PlaybackStateCompat.ACTION_STOP);
        CONTROLS.put("nextTrack", (int) PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        CONTROLS.put("previousTrack", (int) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    }

    MediaSessionCompat session;
    MusicControlNotification notification;
    private long controls;

    public MusicControlModule(ReactApplicationContext context) {
        super(context);
        session = new MediaSessionCompat(context, "MusicControl");
        notification = new MusicControlNotification(this, context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public String getName() {
        return "MusicControlManager";
    }

    @ReactMethod
    public void setNowPlaying(ReadableMap metadata) {
        // Only title, artist and isPlaying are read here, and the media session is left untouched.
        // The library's setNowPlaying also takes fields such as album, duration and artwork and
        // updates the session.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getReactApplicationContext(), CHANNEL_ID)
                .setContentTitle(metadata.getString("title"))
                .setContentText(metadata.getString("artist"));
        notification.show(builder, metadata.hasKey("isPlaying") && metadata.getBoolean("isPlaying"));
    }

    @ReactMethod
    public void enableControl(String name, boolean enabled) {
        Integer action = CONTROLS.get(name);
        if (action == null) {
            return;
        }
        controls = enabled ? controls | action : controls & ~action;
        notification.updateActions(controls, CONTROLS);
    }

    @ReactMethod
    public void setCustomNotificationIcon(String name) {
        notification.setCustomNotificationIcon(name);
    }

    @ReactMethod
    public void stopControl() {
        notification.hide();
    }
}
