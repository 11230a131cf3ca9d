/*
 * Runs an HTTP download on AsyncTask's background thread and streams the body into the target
 * file. The outcome is then reported through a React Native callback from onPostExecute, with a
 * null result meaning success.
 */
package com.seldedex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file, run with (url, targetPath). The callback gets (null, targetPath) on
 * success and (error message) on failure, on the main thread.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "DownloadTask";

    private final Callback callback;
    /**
     * Set in doInBackground and read in onPostExecute, which runs after it, so the success
     * callback can report the path.
     */
    private String targetPath;

    public DownloadTask(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        targetPath = params[1];
        File target = new File(targetPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                // Any status other than 200, such as 404, returns an error string before the
                // target file is opened, so no file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Download failed with HTTP " + connection.getResponseCode();
                }
                // Creates any missing parent directories. An existing file at the target path is
                // overwritten by FileOutputStream.
                target.getParentFile().mkdirs();
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed", e);
            // Removes whatever was partly written before the I/O failure.
            target.delete();
            return "Download failed: " + e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) {
            callback.invoke(null, targetPath);
        } else {
            callback.invoke(error);
        }
    }
}
