/*
 * Records push receive events as a JSON array string in the app's private preferences, adding one
 * entry per call.
 */
package com.seldedex.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldedex.MainApplication;

public class PushNotificationAnalytics {
    private static final String RECEIVE_EVENTS = "push_receive_events";

    // Appends {message_uuid, time} to the stored JSON list of receive events
    public static void saveReceiveMessageEvent(String messageUuid, Context context) {
        SharedPreferences sp = context.getSharedPreferences(MainApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // With nothing stored yet, the default "[]" parses to an empty array, so the first call
        // for m1 stores [{"message_uuid":"m1","time":<millis>}]. Repeated uuids are not filtered,
        // so each delivery adds an entry.
        JsonArray events = new JsonParser().parse(sp.getString(RECEIVE_EVENTS, "[]")).getAsJsonArray();
        JsonObject event = new JsonObject();
        event.addProperty("message_uuid", messageUuid);
        event.addProperty("time", System.currentTimeMillis());
        events.add(event);
        sp.edit().putString(RECEIVE_EVENTS, events.toString()).commit();
    }
}
