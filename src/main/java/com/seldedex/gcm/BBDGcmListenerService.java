/*
 * Handles incoming Firebase data messages by reading their payload fields and then taking one of
 * three paths. A silent push starts the main activity with a database URL, but only while the app
 * is in the foreground. Any other message is recorded as pending, given an id, and either shown as
 * an in-app popup (app in foreground) or posted as a system notification. The system notification
 * is either a plain legacy one or a rich one with HTML text or a large picture, depending on a
 * feature flag and on the payload. The foreground check reads a shared static string on
 * MainApplication, and the notification-id counter is a static field shared by every message.
 */
package com.seldedex.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldedex.MainActivity;
import com.seldedex.MainApplication;
import com.seldedex.bbcontacts.BbContactsManager;
import com.seldedex.utils.FeatureFlag;
import com.seldedex.utils.PendingMessagesUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class BBDGcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "BBDGcmListenerService";
    /**
     * The legacy and rich paths both post on this single channel, so both paths get the same
     * importance, lights and vibration.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "pushpay_channel_id_01";
    /**
     * Counter for the ids of notifications whose payload has none, used by both the legacy and rich
     * paths. It is not synchronized.
     */
    private static int sNotificationId;

    /**
     * Tells a key that is missing apart from one that maps to null: a present key with a null
     * value returns null, not the default.
     */
    static <T> T getOrDefault(Map<String, T> map, String key, T defaultValue) {
        T value = map.get(key);
        if(value == null && !map.containsKey(key)) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        String title = data.get("title");
        String subTitle = data.get("subtitle");
        String imageUrl = data.get("image_url");
        String messageUuid = data.get("message_uuid");
        String dbUrl = data.get("db_url");
        // Any value above zero turns rich content on, for example "2"; a value that is not numeric
        // makes parseInt throw, and the message is then dropped.
        boolean richContentEnabled = Integer.parseInt(getOrDefault(data, "rich_content", "0")) > 0;
        int contentAvailable = Integer.parseInt(getOrDefault(data, "content-available", "0"));

        Log.d(TAG, "message received");

        // A silent push that arrives while the app is paused, or while that flag is null, matches
        // neither branch, so nothing happens.
        if (contentAvailable == 1 && MainApplication.applicationOnPause != null && MainApplication.applicationOnPause.equals("false")) {
            sendSilentNotification(dbUrl);
        } else if (contentAvailable != 1) { // Don't show a notification if this is a silent push

            //Record the received push message as pending
            PendingMessagesUtil.addMessage(messageUuid, getApplicationContext());

            // A payload that explicitly carries "-1" is treated the same as one with no id.
            // Example: with the counter at 0, the first message without an id gets id 1.
            int notificationId = Integer.parseInt(getOrDefault(data, "notification_id", "-1"));
            if (notificationId == -1) {
                // Otherwise take the next id in the sequence
                notificationId = ++sNotificationId;
            }

            // The full payload is passed along so that every field reaches the activity as an
            // intent extra.
            sendNotification(message, title, subTitle, imageUrl, richContentEnabled, messageUuid, notificationId, data.entrySet());
        }
    }

    /**
     * Starts the activity directly instead of posting a notification; the activity can tell this
     * launch apart by the silent_push extra.
     */
    private void sendSilentNotification(String dbUrl) {
        Log.d(TAG, "Silent push");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("db_url", dbUrl);
        intent.putExtra("silent_push", true);

        startActivity(intent);
    }

    private void sendNotification(String message, String title, String subTitle, String imageUrl, boolean richContentEnabled, String messageUuid, int notificationId, Set<Map.Entry<String, String>> entrySet) {

        Intent intent = new Intent(BBDGcmListenerService.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each payload key becomes a string extra with the same name.
        for (Map.Entry<String, String> ent : entrySet) {
            intent.putExtra(ent.getKey(), ent.getValue());
        }

        // In the foreground, the message is shown as a popup inside the running activity and no
        // system notification is posted.
        if (MainApplication.applicationOnPause != null && MainApplication.applicationOnPause.equals("false")) {
            Log.d(TAG, "application on pause false");

            intent.putExtra("showPopUp", true);
            startActivity(intent);
        } else {
            Log.d(TAG, "application on pause true");

            // getIdentifier returns 0 when no mipmap named notification exists.
            int resIconId = getResources().getIdentifier("notification", "mipmap", getPackageName());

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Using the notification id as the request code keeps each notification's pending
            // intent and payload extras separate; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // The rich layout needs both the app-side feature flag and the payload's rich_content
            // field; the receive event is logged for rich messages only.
            if (FeatureFlag.isRichPushNotificationsEnabled(this) && richContentEnabled) {
                PushNotificationAnalytics.saveReceiveMessageEvent(messageUuid, getApplicationContext());
                sendNotification(message, title, subTitle, imageUrl, notificationId, pendingIntent);
            } else {
                sendNotificationLegacy(message, title, notificationId, resIconId, pendingIntent);
            }
        }

        // Runs on both the popup and the system-notification paths.
        NotificationBadge.incrementBadgeCount(getApplicationContext(), messageUuid);
    }

    private void sendNotificationLegacy(String message, String title, int notificationId, int resIconId, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            // The pattern waits 0 ms, vibrates for 1000 ms, pauses for 500 ms, then vibrates for
            // 1000 ms.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            // Creating a channel that already exists with the same id does not reset user-changed
            // settings, so this can run on every message.
            notificationManager.createNotificationChannel(mChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(resIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        notificationManager.notify(
                notificationId,
                notificationBuilder.build()
        );
    }

    /**
     * Create and show a rich push notification.
     */
    private void sendNotification(String message, String title, String subTitle, String imageUrl, int notificationId, PendingIntent pendingIntent) {
        NotificationMessage notificationMessage = new NotificationMessage(message, imageUrl, subTitle, title);
        Notification notification = composeNotification(notificationMessage, pendingIntent);
        sendNotification(notification, notificationId);
    }

    private void sendNotification(Notification notification, int notificationId) {
        // Channel setup runs before notify on every send, so the channel exists before the
        // notification is posted on Android O and later.
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager);
        notificationManager.notify(notificationId, notification);
    }

    private void createNotificationChannel(NotificationManager notificationManager) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.setVibrationPattern(new long[] {0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Wraps the text in a sans-serif-medium font tag and parses it as HTML; null input gives null,
     * so an empty content text stays unset.
     */
    private static Spanned boldString(@Nullable CharSequence text) {
        if (text == null) {
            return null;
        }
        return parseHtmlString(String.format("<font face='sans-serif-medium'>%s</font>", text));
    }

    private static Spanned parseHtmlString(@Nullable String html) {
        if (html == null) {
            return null;
        }
        // The flag-taking overload exists only on Android N and later; older versions fall back to
        // the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    private Notification composeNotification(NotificationMessage message, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = buildBaseNotification(message, pendingIntent);
        // The picture-only layout is used only when there is no body but there is an image URL;
        // every other case, including no text and no image, uses the text layout.
        if (TextUtils.isEmpty(message.body) && !TextUtils.isEmpty(message.imageUrl)) {
            builder = buildImageNotification(builder, message.imageUrl);
        } else {
            builder = buildTextNotification(builder, message);
        }
        return builder.build();
    }

    private NotificationCompat.Builder buildBaseNotification(NotificationMessage message, PendingIntent pendingIntent) {
        Context context = getApplicationContext();
        // The collapsed line shows the bold subtitle when there is one, and otherwise the plain
        // body.
        CharSequence compactText = TextUtils.isEmpty(message.subtitle) ? message.body : boldString(message.subtitle);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(getResources().getIdentifier("notification", "mipmap", getPackageName()))
                .setContentTitle(message.title)
                .setContentText(compactText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
    }

    /**
     * Download failures yield null instead of an exception, so callers pass a null bitmap on to
     * the builder.
     */
    private static Bitmap downloadImage(@NonNull String url) {
        try {
            // This downloads on the messaging service's calling thread, so posting the
            // notification waits until the download finishes.
            return BbContactsManager.getBitmapFromURL(url);
        } catch (IOException e) {
            return null;
        }
    }

    private NotificationCompat.Builder buildImageNotification(NotificationCompat.Builder builder, @NonNull String imageUrl) {
        Bitmap image = downloadImage(imageUrl);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigLargeIcon(null)
                .bigPicture(image);
        return builder.setLargeIcon(image).setStyle(bigPictureStyle);
    }

    private NotificationCompat.Builder buildTextNotification(NotificationCompat.Builder builder, NotificationMessage message) {
        if (!TextUtils.isEmpty(message.imageUrl)) {
            // A message with both text and an image gets the image only as the large icon, never
            // as a big picture.
            builder.setLargeIcon(downloadImage(message.imageUrl));
        }
        Spanned messageBody = parseHtmlString(message.body);
        if (!TextUtils.isEmpty(message.subtitle)) {
            // The body is parsed first and its plain text is put back into the new HTML, so markup
            // in the body does not survive here. Example: subtitle "Hi" and body "<b>x</b>" become
            // a medium-weight "Hi", a line break, then plain "x".
            messageBody = parseHtmlString(String.format("<font face='sans-serif-medium'>%s</font><br>%s", message.subtitle, messageBody));
        }
        // The expanded text shows the subtitle and body together, while the collapsed line set in
        // buildBaseNotification shows only one of them.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(messageBody);
        return builder.setStyle(bigTextStyle);
    }
}
