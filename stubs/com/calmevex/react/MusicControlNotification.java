package com.calmevex.react;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the music-control library's notification: one action per enabled control, the
 * small icon, ongoing while playing, posted under one fixed id.
 */
public class MusicControlNotification {
    static final int NOTIFICATION_ID = 100;

    private final ReactApplicationContext context;
    private final List<NotificationCompat.Action> actions = new ArrayList<>();
    private int smallIcon;

    public MusicControlNotification(MusicControlModule module, ReactApplicationContext context) {
        this.context = context;
        this.smallIcon = context.getApplicationInfo().icon;
    }

    public synchronized void updateActions(long mask, Map<String, Integer> actionMap) {
        actions.clear();
        for (Map.Entry<String, Integer> entry : actionMap.entrySet()) {
            if ((mask & entry.getValue()) != 0) {
                // Actions here have no PendingIntent and reuse the small icon, so pressing one
                // does nothing. The library gives each control its own icon and an intent that
                // reports the press.
                actions.add(new NotificationCompat.Action(smallIcon, entry.getKey(), null));
            }
        }
    }

    public synchronized void show(NotificationCompat.Builder builder, boolean isPlaying) {
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        builder.setSmallIcon(smallIcon);
        builder.setOngoing(isPlaying);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void hide() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    public synchronized void setCustomNotificationIcon(String nameOfIcon) {
        smallIcon = context.getResources().getIdentifier(nameOfIcon, "mipmap", context.getPackageName());
    }
}
