/*
 * A broadcast receiver sets up the app-wide BeaconManager and binds one static consumer, on API 18
 * and above, unless a consumer is already bound. It configures scan periods, background mode and
 * an iBeacon parser before binding. When the beacon service connects, the consumer installs a
 * monitor notifier. On a serial executor it then fetches the beacon list from BeaconApi and starts
 * monitoring one region per entry. Entering a region fetches that region's messages and posts one
 * notification per message, and a tap opens the app's launch activity. Static helpers read or
 * delete a beacons.json file in the app's data directory.
 */
package com.seldedex.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BeaconBroadcastReceiver";

    /**
     * Shared by every receiver instance so that repeated broadcasts reuse one consumer. It stays
     * null until an onReceive on API 18 or later finds no bound consumer, so getConsumer can
     * return null before that.
     */
    private static BeaconConsumer consumer;

    public static BeaconConsumer getConsumer() {
        return consumer;
    }

    /**
     * Binding and unbinding go through the application context, because a receiver's own context
     * is not allowed to bind services. The real setup happens in onBeaconServiceConnect, which
     * BeaconManager calls once bind succeeds.
     */
    private class InternalBeaconConsumer implements BeaconConsumer {
        private Context context;
        /**
         * Pre-incremented before each post, so the first message gets id 1 and later ones get 2, 3
         * and so on. Each message therefore gets its own notification instead of replacing the
         * previous one. Only the serial-executor tasks touch it, and they run one at a time.
         */
        private int notificationId = 0;

        public InternalBeaconConsumer(Context context) {
            this.context = context;
        }

        @Override
        public void onBeaconServiceConnect() {
            Log.d(TAG, "onBeaconServiceConnect");

            // This is the same application-wide instance that onReceive configured. It is captured
            // final so the notifier callbacks can start and stop ranging on it.
            final BeaconManager manager = BeaconManager.getInstanceForApplication(context);

            // The notifier is installed before the task below starts monitoring, so no region
            // event can arrive without a handler.
            manager.setMonitorNotifier(new MonitorNotifier() {
                                           @Override
                                           public void didEnterRegion(final Region region) {
                                               Log.d(TAG, "Entered region: " + region);

                                               // The messages are fetched off the main thread, one region at a time
                                               AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // The region's unique id is the "uuid" field from
                                                       // the beacon list that built the Region, so the
                                                       // messages API is queried by that value.
                                                       String responseStr = BeaconApi.getBeaconInfo(region.getUniqueId());

                                                       Log.d(TAG, "API Response: " + responseStr);

                                                       JsonParser parser = new JsonParser();

                                                       // The response must be a top-level JSON array, and
                                                       // each element must carry string "title" and "uuid"
                                                       // fields.
                                                       JsonArray beaconMessages = parser.parse(responseStr).getAsJsonArray();

                                                       for (int i=0; i < beaconMessages.size(); i++) {
                                                           JsonObject message = beaconMessages.get(i).getAsJsonObject();
                                                           String messageTitle = message.get("title").getAsString();
                                                           String messageUuid = message.get("uuid").getAsString();

                                                           JsonObject messageData = new JsonObject();
                                                           messageData.addProperty("title", messageTitle);
                                                           messageData.addProperty("message_uuid", messageUuid);

                                                           Log.d(TAG, "Not in Foreground");
                                                           // The launcher mipmap icon is looked up by name at
                                                           // runtime. The notification title is the app label
                                                           // taken from the application info.
                                                           int iconResId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
                                                           int appNameResId = context.getApplicationInfo().labelRes;

                                                           // setAutoCancel removes the notification when it is
                                                           // tapped, and DEFAULT_ALL turns on the default
                                                           // sound, vibration and lights.
                                                           NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Beacon.NOTIFICATION_CHANNEL_ID)
                                                                   .setAutoCancel(true)
                                                                   .setDefaults(Notification.DEFAULT_ALL)
                                                                   .setTicker(messageTitle)
                                                                   .setContentTitle(context.getString(appNameResId))
                                                                   .setContentText(messageTitle)
                                                                   .setSmallIcon(iconResId)
                                                                   .setContentIntent(buildPendingIntentForMessage(messageUuid, messageTitle));

                                                           NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                           Beacon.createNotificationChannel(notificationManager);
                                                           // With notificationId at 0, this posts under id 1,
                                                           // which is the same value
                                                           // buildPendingIntentForMessage used as its request
                                                           // code (notificationId + 1) just before.
                                                           notificationManager.notify(++notificationId, builder.build());
                                                       }
                                                   }
                                               });
                                           }

                                           // Builds an explicit intent for the package's launch
                                           // activity, so the package must have a launcher
                                           // activity. The message uuid and title travel as
                                           // extras. A distinct request code per notification
                                           // keeps each PendingIntent separate, so one message's
                                           // extras do not overwrite another's. FLAG_ONE_SHOT lets
                                           // each intent fire only once.
                                           private PendingIntent buildPendingIntentForMessage(String messageUuid, String messageTitle) {
                                               Intent messageIntent = new Intent();
                                               String appClassName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
                                               messageIntent.setClassName(context, appClassName);
                                               messageIntent.setPackage(context.getPackageName());
                                               messageIntent.putExtra("message_uuid", messageUuid);
                                               messageIntent.putExtra("message", messageTitle);
                                               messageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                               // SINGLE_TOP delivers the intent to an existing top
                                               // instance instead of stacking a new one. NEW_TASK
                                               // is required when starting an activity from a
                                               // non-activity context.
                                               messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                               // The request code is the id the notification is posted under next
                                               return PendingIntent.getActivity(context, notificationId + 1, messageIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                           }

                                           @Override
                                           public void didExitRegion(Region region) {
                                               // Leaving a region only logs here; ranging is
                                               // stopped in didDetermineStateForRegion when the
                                               // state becomes OUTSIDE.
                                               Log.d(TAG, "Exited region: " + region);
                                           }

                                           @Override
                                           public void didDetermineStateForRegion(int state, Region region) {
                                               Log.d(TAG, "didDetermineStateForRegion: " + region);
                                               // INSIDE starts ranging and OUTSIDE stops it; any
                                               // other state is only logged. A RemoteException is
                                               // logged, and monitoring of the region continues.
                                               if (state == MonitorNotifier.INSIDE) {
                                                   try {
                                                       Log.d(TAG, "Beginning to auto range region: " + region);
                                                       manager.startRangingBeaconsInRegion(region);
                                                   } catch (RemoteException re) {
                                                       Log.e(TAG, "Cannot turn on ranging for region during didDetermineState: " + region.getUniqueId(), re);
                                                   }
                                               } else if (state == MonitorNotifier.OUTSIDE) {
                                                   try {
                                                       manager.stopRangingBeaconsInRegion(region);
                                                   } catch (RemoteException re) {
                                                       Log.e(TAG, "Cannot turn off ranging for region during didDetermineState: " + region.getUniqueId(), re);
                                                   }
                                               } else {
                                                   Log.d(TAG, "Unknown region state: " + state + " for region: " + region.getUniqueId());
                                               }
                                           }
                                       }
            );

            // The beacon list is fetched off the main thread that the service connects on
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String responseStr = BeaconApi.getBeaconsForMonitoring();
                        JsonParser parser = new JsonParser();
                        // The reply is an object whose "beacons" array lists the regions to
                        // monitor. An exception anywhere stops the remaining entries, but regions
                        // already started keep being monitored.
                        JsonArray beaconInfo = parser.parse(responseStr).getAsJsonObject().get("beacons").getAsJsonArray();

                        Log.d(TAG, "Begin reading beacon info");
                        Log.d(TAG, "Beacon info JSON: " + beaconInfo.toString());

                        for (int i=0; i < beaconInfo.size(); i++) {
                            JsonObject beacon = beaconInfo.get(i).getAsJsonObject();

                            String regionUuid = beacon.get("uuid").getAsString();
                            String major = null;
                            if (beacon.has("major")) {
                                major = beacon.get("major").getAsString();
                            }
                            String minor = null;
                            if (beacon.has("minor")) {
                                minor = beacon.get("minor").getAsString();
                            }
                            // getAsString also turns a JSON number into text, so a major of 5
                            // becomes "5" before Identifier.parse reads it.
                            Identifier deviceUuid = Identifier.parse(beacon.get("device_uuid").getAsString());
                            // An absent major or minor becomes a null identifier, which AltBeacon
                            // treats as a wildcard. For example, an entry with only "major": "5"
                            // matches any minor under that major.
                            Identifier deviceMajor = major != null ? Identifier.parse(major) : null;
                            Identifier deviceMinor = minor != null ? Identifier.parse(minor) : null;

                            manager.startMonitoringBeaconsInRegion(new Region(regionUuid, deviceUuid, deviceMajor, deviceMinor));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public Context getApplicationContext() {
            // This is already the application context, because onReceive passes
            // context.getApplicationContext() to the constructor.
            return this.context;
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
            Log.d(TAG, "UNBIND Broadcast Service ");
            context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
            Log.d(TAG, "BIND Broadcast Service ");
            return context.getApplicationContext().bindService(intent, serviceConnection, i);
        }
    }

    /**
     * The path is built from the package name under /data/data. If the file is missing,
     * File.delete just returns false, and that result is ignored.
     */
    public static void deleteBeaconInfo(Context context) {
        File mrbeaconFile = new File("/data/data/"+context.getApplicationContext().getPackageName()+ "/beacons.json");
        mrbeaconFile.delete();
    }

    /**
     * The whole file is read in a single read, sized by available(), and decoded with the platform
     * default charset. A missing file raises FileNotFoundException, an IOException, so the method
     * returns null.
     */
    public static String readBeaconInfo(Context context) {
        try {
            File mrbeaconFile = new File("/data/data/"+context.getApplicationContext().getPackageName()+ "/beacons.json");

            FileInputStream fis = new FileInputStream(mrbeaconFile);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            return new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GOT ON RECEIVE W/ INTENT " + intent.getAction());

        // Returns early below API 18 (Android 4.3), so neither the consumer nor the manager setup
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "Not starting up beacon service because we do not have API version "+Build.VERSION_CODES.JELLY_BEAN_MR2+" (Android 4.3). We have "+Build.VERSION.SDK_INT);
            return;
        }

        // Allows performing network operations in the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        BeaconManager manager = BeaconManager.getInstanceForApplication(context.getApplicationContext());

        // Once a consumer is bound, repeated broadcasts neither reconfigure the manager nor bind
        // again.
        if (manager.isAnyConsumerBound()) {
            Log.d(TAG, "Already started. Ignoring intent.");
        } else {
            Log.d(TAG, "Should start");

            // Times are in milliseconds. In the foreground the manager scans for 1.2 s and then
            // pauses 2.3 s. In the background each 70 s cycle is 10 s of scanning followed by 60 s
            // idle.
            manager.setForegroundScanPeriod(1200);
            manager.setForegroundBetweenScanPeriod(2300);
            manager.setBackgroundScanPeriod(10000);
            manager.setBackgroundBetweenScanPeriod(60000);

            // Background mode is set up front, so the background periods apply from the first
            // scan.
            manager.setBackgroundMode(true);

            // Detect the iBeacon protocol
            manager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            Log.d(TAG, "Manger is: "+manager);

            if (consumer == null) {
                Log.d(TAG, "Creating new internal beacon consumer");
                consumer = new InternalBeaconConsumer(context.getApplicationContext());
            } else {
                Log.d(TAG, "Internal beacon consumer already created");
            }

            Log.d(TAG, "Binding");
            // When the beacon service connects, bind leads to consumer.onBeaconServiceConnect,
            // which is where monitoring is set up.
            manager.bind(consumer);
        }
    }
}
