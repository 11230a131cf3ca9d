package com.calmevex.react;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Gives the media session token at the time a notification is built.
 */
public interface TokenGetter {
    /**
     * Called once per notification build; the token returned goes on that notification.
     */
    MediaSessionCompat.Token getToken();
}
