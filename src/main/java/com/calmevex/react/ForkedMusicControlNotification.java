/*
 * Wraps another MusicControlNotification so that a builder passed to show is first put inside a
 * NotificationCompatBuilderWrapper, which carries the token getter and the Android context; the
 * wrapped instance then builds and posts the notification through that wrapper. Hiding, icon
 * changes and action updates pass straight through to the wrapped instance.
 */
package com.calmevex.react;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Map;

public class ForkedMusicControlNotification extends MusicControlNotification {
    private final MusicControlNotification wrapped;
    private final TokenGetter tokenGetter;
    private final ReactApplicationContext context;

    public ForkedMusicControlNotification(MusicControlModule musicControlModule, ReactApplicationContext context, MusicControlNotification musicControlNotification, TokenGetter tokenGetter) {
        // The superclass is still set up with the module and context, but every overridden call
        // below delegates to wrapped instead.
        super(musicControlModule, context);
        this.wrapped = musicControlNotification;
        this.tokenGetter = tokenGetter;
        this.context = context;
    }

    @Override
    synchronized public void show(NotificationCompat.Builder builder, boolean isPlaying) {
        // The channel id given here only sets up the wrapper's own base builder; the built
        // notification comes from the builder passed in, through the wrapper's build.
        wrapped.show(new NotificationCompatBuilderWrapper(context, "react-native-music-control", builder, tokenGetter), isPlaying);
    }

    @Override
    public void hide() {
        wrapped.hide();
    }

    @Override
    synchronized public void setCustomNotificationIcon(String nameOfIcon) {
        wrapped.setCustomNotificationIcon(nameOfIcon);
    }

    @Override
    synchronized public void updateActions(long mask, Map<String, Integer> actionMap) {
        wrapped.updateActions(mask, actionMap);
    }

}
