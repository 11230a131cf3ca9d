/*
 * Immutable holder of a rich push notification's body, image URL, subtitle and title, whose fields
 * are readable from within the gcm package.
 */
package com.seldedex.gcm;

/**
 * The content of a rich push notification.
 */
public class NotificationMessage {
    final String body;
    final String imageUrl;
    final String subtitle;
    final String title;

    public NotificationMessage(String body, String imageUrl, String subtitle, String title) {
        this.body = body;
        this.imageUrl = imageUrl;
        this.subtitle = subtitle;
        this.title = title;
    }
}
