/*
 * Keeps the uuids of unread messages as a string set in the app's private preferences. Adding a
 * uuid already present leaves the set unchanged.
 */
package com.seldedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldedex.MainApplication;

import java.util.HashSet;
import java.util.Set;

public class PendingMessagesUtil {
    private static final String PENDING_MESSAGES = "pending_messages";

    // Adds the message uuid to the stored set of messages not yet read
    public static void addMessage(String messageUuid, Context context) {
        SharedPreferences sp = context.getSharedPreferences(MainApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A copy is edited because the set that getStringSet returns must not be modified.
        Set<String> messages = new HashSet<>(sp.getStringSet(PENDING_MESSAGES, new HashSet<String>()));
        messages.add(messageUuid);
        sp.edit().putStringSet(PENDING_MESSAGES, messages).commit();
    }
}
