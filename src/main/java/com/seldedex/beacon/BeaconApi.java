package com.seldedex.beacon;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Beacon server requests. The URLs and the device id are set from JS through the Beacon module.
 */
public class BeaconApi {
    private static final String TAG = "BBDBeaconApi";

    /**
     * These stay null until JS sets them; concatenating a null part puts the text "null" into the
     * URL.
     */
    public static String urlPrefix;
    public static String urlSuffix;
    public static String versionUrl;
    public static String uuid;

    // The messages of a region: a JSON array of objects with "title" and "uuid"
    public static String getBeaconInfo(String regionId) {
        return get(urlPrefix + regionId + urlSuffix);
    }

    // The beacons to monitor: {"beacons": [{"uuid", "device_uuid", "major", "minor"}]}
    public static String getBeaconsForMonitoring() {
        return get(versionUrl);
    }

    // A failed request is logged and gives an empty JSON array
    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Every request carries the device id, whichever URL it goes to.
            connection.setRequestProperty("Device-Id", uuid);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 only at end of stream; a short read just loops again.
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The whole body is buffered before decoding as UTF-8, so multibyte characters are
                // never split across reads.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Request to " + url + " failed", e);
            return "[]";
        }
    }
}
