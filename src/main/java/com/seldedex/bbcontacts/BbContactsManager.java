/*
 * Exposes a React Native module named BbContactsManager and a static helper that downloads an
 * image over HTTP and decodes it into a Bitmap.
 */
package com.seldedex.bbcontacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BbContactsManager extends ReactContextBaseJavaModule {

    public BbContactsManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BbContactsManager";
    }

    /**
     * Downloads and decodes an image; a failed request throws IOException.
     */
    public static Bitmap getBitmapFromURL(String src) throws IOException {
        // The finally block disconnects whether decoding succeeds or the stream throws. Bytes that
        // BitmapFactory cannot decode come back as null, not as an exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }
}
