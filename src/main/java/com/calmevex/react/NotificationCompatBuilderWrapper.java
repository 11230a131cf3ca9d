/*
 * Adapts a NotificationCompat.Builder so that building it adds a media-style layout tied to a
 * media session token. Nearly every setter is forwarded to the wrapped builder, so that builder
 * holds the notification's content. The action list is shared between the two objects. When build
 * runs, it adds a MediaStyle (with compact-view buttons for up to three actions) to the wrapped
 * builder and then builds the wrapped builder. The result therefore depends on the wrapped
 * builder's state at the moment build is called.
 */
package com.calmevex.react;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

/**
 * Only the methods overridden here reach the wrapped builder; anything else set on this object
 * stays in its own base state, which build never reads apart from the shared action list.
 */
public class NotificationCompatBuilderWrapper extends NotificationCompat.Builder {
    private final NotificationCompat.Builder wrapped;
    /**
     * Supplies the media session token each time build runs, so a token that changes between
     * builds is picked up fresh.
     */
    private final TokenGetter tokenGetter;

    public NotificationCompatBuilderWrapper(Context context, String channelId, NotificationCompat.Builder builder, TokenGetter tokenGetter) {
        // The context and channel id only set up this object's own base state; the channel used at
        // build time is whatever the wrapped builder holds.
        super(context, channelId);
        this.wrapped = builder;
        this.tokenGetter = tokenGetter;
        // Both fields now point at the same list object, so actions added through the forwarded
        // addAction are the ones counted in build.
        this.mActions = wrapped.mActions; // Duplicate actions from one builder to the other
    }

    @Override
    public Notification build() {
        // A new MediaStyle is created on every build, so earlier compact-view settings never carry
        // over.
        MediaStyle mediaStyle = new MediaStyle().setMediaSession(tokenGetter.getToken());
        // Compact view shows the first actions by index: with 2 actions it gets indices 0 and 1.
        // With zero actions, or four or more, no compact-view actions are set.
        if (mActions.size() == 1) {
            mediaStyle.setShowActionsInCompactView(0);
        } else if (mActions.size() == 2) {
            mediaStyle.setShowActionsInCompactView(0, 1);
        } else if (mActions.size() == 3) {
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        }
        // setStyle is overridden below to forward, so this puts the media style on the wrapped
        // builder; it has to come before the wrapped build for the style to be included.
        setStyle(mediaStyle);
        // Builds from the wrapped builder, not from this object's own base state.
        return this.wrapped.build();
    }

    @Override
    public NotificationCompat.Builder setWhen(long when) {
        // Each forwarding setter returns the wrapped builder rather than this wrapper, so a
        // chained call after it, including build, acts on the wrapped builder directly and skips
        // the media-style step above.
        return wrapped.setWhen(when);
    }

    @Override
    public NotificationCompat.Builder setShowWhen(boolean show) {
        return wrapped.setShowWhen(show);
    }

    @Override
    public NotificationCompat.Builder setUsesChronometer(boolean b) {
        return wrapped.setUsesChronometer(b);
    }

    @Override
    public NotificationCompat.Builder setSmallIcon(int icon) {
        return wrapped.setSmallIcon(icon);
    }

    @Override
    public NotificationCompat.Builder setSmallIcon(int icon, int level) {
        return wrapped.setSmallIcon(icon, level);
    }

    @Override
    public NotificationCompat.Builder setContentTitle(CharSequence title) {
        return wrapped.setContentTitle(title);
    }

    @Override
    public NotificationCompat.Builder setContentText(CharSequence text) {
        return wrapped.setContentText(text);
    }

    @Override
    public NotificationCompat.Builder setSubText(CharSequence text) {
        return wrapped.setSubText(text);
    }

    @Override
    public NotificationCompat.Builder setRemoteInputHistory(CharSequence[] text) {
        return wrapped.setRemoteInputHistory(text);
    }

    @Override
    public NotificationCompat.Builder setNumber(int number) {
        return wrapped.setNumber(number);
    }

    @Override
    public NotificationCompat.Builder setContentInfo(CharSequence info) {
        return wrapped.setContentInfo(info);
    }

    @Override
    public NotificationCompat.Builder setProgress(int max, int progress, boolean indeterminate) {
        return wrapped.setProgress(max, progress, indeterminate);
    }

    @Override
    public NotificationCompat.Builder setContent(RemoteViews views) {
        return wrapped.setContent(views);
    }

    @Override
    public NotificationCompat.Builder setContentIntent(PendingIntent intent) {
        return wrapped.setContentIntent(intent);
    }

    @Override
    public NotificationCompat.Builder setDeleteIntent(PendingIntent intent) {
        return wrapped.setDeleteIntent(intent);
    }

    @Override
    public NotificationCompat.Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
        return wrapped.setFullScreenIntent(intent, highPriority);
    }

    @Override
    public NotificationCompat.Builder setTicker(CharSequence tickerText) {
        return wrapped.setTicker(tickerText);
    }

    @Override
    public NotificationCompat.Builder setTicker(CharSequence tickerText, RemoteViews views) {
        return wrapped.setTicker(tickerText, views);
    }

    @Override
    public NotificationCompat.Builder setLargeIcon(Bitmap icon) {
        return wrapped.setLargeIcon(icon);
    }

    @Override
    public NotificationCompat.Builder setSound(Uri sound) {
        return wrapped.setSound(sound);
    }

    @Override
    public NotificationCompat.Builder setSound(Uri sound, int streamType) {
        return wrapped.setSound(sound, streamType);
    }

    @Override
    public NotificationCompat.Builder setVibrate(long[] pattern) {
        return wrapped.setVibrate(pattern);
    }

    @Override
    public NotificationCompat.Builder setLights(int argb, int onMs, int offMs) {
        return wrapped.setLights(argb, onMs, offMs);
    }

    @Override
    public NotificationCompat.Builder setOngoing(boolean ongoing) {
        return wrapped.setOngoing(ongoing);
    }

    @Override
    public NotificationCompat.Builder setColorized(boolean colorize) {
        return wrapped.setColorized(colorize);
    }

    @Override
    public NotificationCompat.Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
        return wrapped.setOnlyAlertOnce(onlyAlertOnce);
    }

    @Override
    public NotificationCompat.Builder setAutoCancel(boolean autoCancel) {
        return wrapped.setAutoCancel(autoCancel);
    }

    @Override
    public NotificationCompat.Builder setLocalOnly(boolean localOnly) {
        return wrapped.setLocalOnly(localOnly);
    }

    @Override
    public NotificationCompat.Builder setCategory(String category) {
        return wrapped.setCategory(category);
    }

    @Override
    public NotificationCompat.Builder setDefaults(int defaults) {
        return wrapped.setDefaults(defaults);
    }

    @Override
    public NotificationCompat.Builder setPriority(int priority) {
        return wrapped.setPriority(priority);
    }

    @Override
    public NotificationCompat.Builder addPerson(String uri) {
        return wrapped.addPerson(uri);
    }

    @Override
    public NotificationCompat.Builder setGroup(String groupKey) {
        return wrapped.setGroup(groupKey);
    }

    @Override
    public NotificationCompat.Builder setGroupSummary(boolean isGroupSummary) {
        return wrapped.setGroupSummary(isGroupSummary);
    }

    @Override
    public NotificationCompat.Builder setSortKey(String sortKey) {
        return wrapped.setSortKey(sortKey);
    }

    @Override
    public NotificationCompat.Builder addExtras(Bundle extras) {
        return wrapped.addExtras(extras);
    }

    @Override
    public NotificationCompat.Builder setExtras(Bundle extras) {
        return wrapped.setExtras(extras);
    }

    @Override
    public Bundle getExtras() {
        // Returns the wrapped builder's bundle, so edits to it change the wrapped notification's
        // extras.
        return wrapped.getExtras();
    }

    @Override
    public NotificationCompat.Builder addAction(int icon, CharSequence title, PendingIntent intent) {
        return wrapped.addAction(icon, title, intent);
    }

    @Override
    public NotificationCompat.Builder addAction(NotificationCompat.Action action) {
        // The action lands in the shared list, so it also raises the count that build uses to pick
        // compact-view indices.
        return wrapped.addAction(action);
    }

    @Override
    public NotificationCompat.Builder setStyle(NotificationCompat.Style style) {
        // A style set by the caller is replaced when build sets the media style.
        return wrapped.setStyle(style);
    }

    @Override
    public NotificationCompat.Builder setColor(int argb) {
        return wrapped.setColor(argb);
    }

    @Override
    public NotificationCompat.Builder setVisibility(int visibility) {
        return wrapped.setVisibility(visibility);
    }

    @Override
    public NotificationCompat.Builder setPublicVersion(Notification notification) {
        return wrapped.setPublicVersion(notification);
    }

    @Override
    public NotificationCompat.Builder setCustomContentView(RemoteViews contentView) {
        return wrapped.setCustomContentView(contentView);
    }

    @Override
    public NotificationCompat.Builder setCustomBigContentView(RemoteViews contentView) {
        return wrapped.setCustomBigContentView(contentView);
    }

    @Override
    public NotificationCompat.Builder setCustomHeadsUpContentView(RemoteViews contentView) {
        return wrapped.setCustomHeadsUpContentView(contentView);
    }

    @Override
    public NotificationCompat.Builder setChannelId(String channelId) {
        // Changes the channel the built notification uses, because the notification comes from the
        // wrapped builder.
        return wrapped.setChannelId(channelId);
    }

    @Override
    public NotificationCompat.Builder setTimeoutAfter(long durationMs) {
        return wrapped.setTimeoutAfter(durationMs);
    }

    @Override
    public NotificationCompat.Builder setShortcutId(String id) {
        return wrapped.setShortcutId(id);
    }

    @Override
    public NotificationCompat.Builder setBadgeIconType(int icon) {
        return wrapped.setBadgeIconType(icon);
    }

    @Override
    public NotificationCompat.Builder setGroupAlertBehavior(int groupAlertBehavior) {
        return wrapped.setGroupAlertBehavior(groupAlertBehavior);
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Extender extender) {
        return wrapped.extend(extender);
    }

}
