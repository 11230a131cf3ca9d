/*
 * Native module that monitors beacon regions with the AltBeacon BeaconManager and reports region
 * events to JavaScript, or as notifications when the app is not in the foreground. JS registers
 * one-shot callbacks per event type with addCallback and starts monitoring with
 * startMonitoringForRegion. The monitor notifier, installed in onBeaconServiceConnect, fills a map
 * for each event, and invokeCallbacks hands it to the callbacks waiting on that type. On entering
 * a region, the notifier fetches the region's messages through BeaconApi, whose URL parts and
 * device id JS sets through the setters here. Activity lifecycle callbacks keep the manager bound
 * and switch it between foreground and background scanning.
 */
package com.seldedex.beacon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class Beacon extends ReactContextBaseJavaModule implements Application.ActivityLifecycleCallbacks, BeaconConsumer {
    private static final String TAG = "BBDAndroidBeacon";
    static final String NOTIFICATION_CHANNEL_ID = "beacon_messages";
    /**
     * Application-wide manager instance; binding this module connects it to the scanning service,
     * after which onBeaconServiceConnect runs.
     */
    private BeaconManager iBeaconManager;
    /**
     * Callbacks are kept by event type until the next event of that type: React Native lets a
     * callback be invoked once, so JS adds it again for each event it wants.
     */
    private Map<String, List<Callback>> callbacks = new HashMap<>();
    
    /**
     * Registers for lifecycle events, configures the shared manager, then binds. The notifier is
     * therefore installed only once the service connects, and scanning starts in foreground mode.
     */
    public Beacon(ReactApplicationContext reactContext) {
        super(reactContext);
        ((Application) reactContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        this.iBeaconManager = BeaconManager.getInstanceForApplication(reactContext.getApplicationContext());
        this.resetBeaconManager();
        this.iBeaconManager.bind(this);
        this.iBeaconManager.setBackgroundMode(false);
    }

    /**
     * Unbinds the consumer held by BeaconBroadcastReceiver, if any, so this module drives the
     * manager. It then sets scan timing in milliseconds: in the foreground a 1.2 s scan every 3.5
     * s (1200 + 2300), in the background a 10 s scan followed by 60 s idle. It also registers a
     * parser with the layout given.
     */
    private void resetBeaconManager() {
        BeaconConsumer consumer = BeaconBroadcastReceiver.getConsumer();
        if (consumer != null) {
            this.iBeaconManager.unbind(consumer);
        }
        this.iBeaconManager.setForegroundScanPeriod(1200);
        this.iBeaconManager.setForegroundBetweenScanPeriod(2300);
        this.iBeaconManager.setBackgroundScanPeriod(10000);
        this.iBeaconManager.setBackgroundBetweenScanPeriod(60000);
        this.iBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        this.iBeaconManager.setBackgroundMode(false);
    }


    /**
     * Appends the callback to the list for its type, creating the list on first use. For example,
     * addCallback(cb, "exitedRegion") waits for the next exit event. The method is synchronized
     * with invokeCallbacks because registrations come from the JS thread while events arrive from
     * the notifier and its background task.
     */
    @ReactMethod
    public synchronized void addCallback(Callback callback, String type) {
        if (callbacks.containsKey(type)) {
            callbacks.get(type).add(callback);
        } else {
            List<Callback> list = new ArrayList<Callback>();
            list.add(callback);
            callbacks.put(type, list);
        }
    }

    /**
     * Removes the whole list before invoking, so each callback fires at most once; an event with
     * no waiting callback is dropped, not queued.
     */
    private synchronized void invokeCallbacks(String event, WritableNativeMap map) {
        if (callbacks.containsKey(event)) {
            // Each callback is invoked once, with a map of its own, as the bridge consumes both
            for (Callback callback : callbacks.remove(event)) {
                Log.d(TAG, "Invoking callback for event: " + event);
                callback.invoke(map.copy());
            }
        }
    }

    // Android 8 and later drop a notification whose channel does not exist
    static void createNotificationChannel(NotificationManager notificationManager) {
        // Creating a channel whose id already exists leaves it in place, so this may run before
        // every notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Beacon messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Requires device_uuid and uuid; major and minor are optional, and a missing one becomes null,
     * which matches any value. The JS uuid becomes the region's unique id, which later events
     * report as identifier and which is sent to BeaconApi on entry. Without Bluetooth LE the call
     * returns silently.
     */
    @ReactMethod
    public void startMonitoringForRegion(ReadableMap region) {
        Log.d(TAG, "startMonitoringForRegion:" + region);
        if (!hasBluetoothAvailability()) {
            Log.d(TAG, "Bluetooth LE not available or no permissions on this device");
            return;
        }
        try {
            Identifier deviceUuid = Identifier.parse(region.getString("device_uuid"));
            String major = (region.hasKey("major") ? region.getString("major") : null);
            String minor = (region.hasKey("minor") ? region.getString("minor") : null);
            Region beaconRegion = new Region(region.getString("uuid"), deviceUuid, (major != null ? Identifier.parse(major) : null), (minor != null ? Identifier.parse(minor) : null));
            Log.d(TAG, "Beginning to monitor region: " + beaconRegion);
            iBeaconManager.startMonitoringBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot start monitoring region " + region.getString("uuid"), e);
        }
    }

    /**
     * checkAvailability throws when Bluetooth LE is unsupported; that and any other exception
     * count as not available.
     */
    private boolean hasBluetoothAvailability() {
        try {
            return iBeaconManager.checkAvailability();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops every region the manager reports as monitored; a failure on one region is logged and
     * the loop goes on with the rest.
     */
    @ReactMethod
    public void stopMonitoringAllRegions() {
        Log.d(TAG, "stopMonitoringALlRegions");
        for (Region region : iBeaconManager.getMonitoredRegions()) {
            try {
                iBeaconManager.stopMonitoringBeaconsInRegion(region);
                Log.d(TAG, "Stopped monitoring region: " + region);
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot stop monitoring region: " + region.getUniqueId(), e);
            }
        }
    }

    /**
     * These setters write static BeaconApi fields, which every later getBeaconInfo call shares,
     * including calls made by an already running notifier.
     */
    @ReactMethod
    public void setUrlPrefix(String prefix) {
        BeaconApi.urlPrefix = prefix;
    }

    @ReactMethod
    public void setUrlSuffix(String suffix) {
        BeaconApi.urlSuffix = suffix;
    }
    @ReactMethod
    public void setVersionUrl(String versionUrl) {
        BeaconApi.versionUrl = versionUrl;
    }
    @ReactMethod
    public void setDeviceId(String deviceId) {
        BeaconApi.uuid = deviceId;
    }

    /**
     * Each lifecycle event leaves the manager bound. Start and resume switch to foreground
     * scanning, pause switches to background scanning, and stop keeps the current mode.
     */
    public void onActivityStarted(final Activity a) {
        Log.d(TAG, "[BEACON LIFECYCLE EVENT] Start");
        this.iBeaconManager.bind(this);
        this.iBeaconManager.setBackgroundMode(false);
    }

    public void onActivityResumed(final Activity a) {
        Log.d(TAG, "[BEACON LIFECYCLE EVENT] Resume");
        if (!this.iBeaconManager.isBound(this)) {
            this.iBeaconManager.bind(this);
        }
        this.iBeaconManager.setBackgroundMode(false);
    }

    public void onActivityPaused(final Activity a) {
        Log.d(TAG, "[BEACON LIFECYCLE EVENT] Pause");
        if (!this.iBeaconManager.isBound(this)) {
            this.iBeaconManager.bind(this);
        }
        this.iBeaconManager.setBackgroundMode(true);
    }

    public void onActivityStopped(final Activity a) {
        Log.d(TAG, "[BEACON LIFECYCLE EVENT] Stop");
        if (!this.iBeaconManager.isBound(this)) {
            this.iBeaconManager.bind(this);
        }
    }

    public void onActivityCreated(final Activity a, final Bundle savedInstanceState) {}

    public void onActivitySaveInstanceState(final Activity a, final Bundle savedInstanceState) {}

    /**
     * Unbinds only when bound, and an IllegalArgumentException from unbind is swallowed, so a
     * repeated destroy does not throw.
     */
    public void onActivityDestroyed(final Activity a) {
        Log.d(TAG, "[BEACON LIFECYCLE EVENT] Destroy");
        if (this.iBeaconManager.isBound(this)) {
            try {
                this.iBeaconManager.unbind(this);
            }
            catch (IllegalArgumentException e) {}
        }
    }

    /**
     * Runs after bind connects to the service and replaces any earlier notifier, so state held in
     * the notifier, such as notificationId, restarts at 0 after each reconnect.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect");
        this.iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
            private int notificationId = 0;
            // On API 21 and later, looks for a foreground-importance process that lists this
            // package. On older versions, it compares the package of the top task's activity.
            private boolean isForeground(){
                ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    for(ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()){
                        if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                            for(String activeProcess : appProcess.pkgList) {
                                if(activeProcess.equals(getApplicationContext().getPackageName())) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                    ComponentName componentInfo = taskInfo.get(0).topActivity;
                    if(componentInfo.getPackageName().equals(getApplicationContext().getPackageName())) return true;
                }
                return false;
            }

            @Override
            public void didEnterRegion(final Region region) {
                Log.d(TAG, "Entered region: " + region);
                // The notifier runs on the main thread, so the messages are fetched on a background
                // thread, one region at a time; the reply must be a JSON array of objects with
                // "title" and "uuid".
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        String response = BeaconApi.getBeaconInfo(region.getUniqueId());
                        Log.d(TAG, "API Response: " + response);
                        JsonParser parser = new JsonParser();
                        // Each array element is one message. In the foreground it goes to the
                        // enteredRegion callbacks; otherwise it is posted as a notification. The
                        // first invocation removes those callbacks, so a second message in the
                        // same reply reaches JS only if a callback was added again in between.
                        JsonArray array = parser.parse(response).getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject object = array.get(i).getAsJsonObject();
                            final String title = object.get("title").getAsString();
                            final String messageUuid = object.get("uuid").getAsString();
                            if (isForeground()) {
                                Log.d(TAG, "In Foreground");
                                WritableNativeMap map = new WritableNativeMap();
                                map.putString("title", title);
                                map.putString("message_uuid", messageUuid);
                                invokeCallbacks("enteredRegion", map);
                            } else {
                                Log.d(TAG, "Not in Foreground");
                                final Context context = getApplicationContext();
                                // Build the notification
                                int icon = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
                                int appName = context.getApplicationInfo().labelRes;
                                NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setTicker(title).setContentTitle(context.getString(appName)).setContentText(title).setSmallIcon(icon).setContentIntent(buildPendingIntentForMessage(messageUuid, title));
                                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                createNotificationChannel(notificationManager);
                                // Pre-increment gives ids 1, 2, 3 and so on, so each message gets
                                // its own notification instead of replacing the previous one.
                                notificationManager.notify(++notificationId, builder.build());
                            }
                        }
                    }
                });
            }

            // Targets the app's launcher activity with the message uuid and text as extras, so
            // tapping the notification opens the app on that message.
            private PendingIntent buildPendingIntentForMessage(String messageUuid, String message) {
                Context context = getApplicationContext();
                Intent pushIntent = new Intent();
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                String className = launchIntent.getComponent().getClassName();
                pushIntent.setClassName(context, className);
                pushIntent.setPackage(context.getPackageName());
                pushIntent.putExtra("message_uuid", messageUuid);
                pushIntent.putExtra("message", message);
                pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the id the notification is posted under next, so each message
                // keeps its own extras; FLAG_ONE_SHOT lets each PendingIntent fire only once.
                return PendingIntent.getActivity(context, notificationId + 1, pushIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Reports the exit under the region's unique id, the uuid given to
            // startMonitoringForRegion.
            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "Exited region: " + region);
                WritableNativeMap map = new WritableNativeMap();
                map.putString("identifier", region.getUniqueId());
                invokeCallbacks("exitedRegion", map);
            }

            // Always sends a regionState; a state other than INSIDE or OUTSIDE is logged and sent
            // with the preset "inside".
            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.d(TAG, "didDetermineStateForRegion: " + region);
                WritableNativeMap map = new WritableNativeMap();
                map.putString("identifier", region.getUniqueId());
                map.putString("regionState", "inside");
                //1 for inside, 0 for outside
                if (state == MonitorNotifier.INSIDE) {
                    Log.d(TAG, "Inside region: " + region.getUniqueId());
                    map.putString("regionState", "inside");
                } else if (state == MonitorNotifier.OUTSIDE) {
                    Log.d(TAG, "Outside region: " + region.getUniqueId());
                    map.putString("regionState", "outside");
                } else {
                    Log.d(TAG, "Unknown region state: " + state + " for region: " + region.getUniqueId());
                }
                invokeCallbacks("determinedRegionState", map);
            }
        });
    }

    /**
     * BeaconConsumer works through this context. The React application context is returned, and
     * bindService and unbindService below use the same one.
     */
    @Override
    public Context getApplicationContext() {
        return this.getReactApplicationContext();
    }

    @Override
    public void unbindService(final ServiceConnection serviceConnection) {
        Log.d(TAG, "unbindService");
        // Unbind from the same context the service was bound with
        this.getReactApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection serviceConnection, final int i) {
        Log.d(TAG, "bindService");
        return this.getReactApplicationContext().bindService(intent, serviceConnection, i);
    }

    @Override
    public String getName() {
        // Name under which JS finds this module among the native modules.
        return "Beacon";
    }
}
