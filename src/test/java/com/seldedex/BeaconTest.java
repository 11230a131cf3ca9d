/*
 * Runs the beacon features end to end under Robolectric against a local HTTP server: JS-driven
 * region monitoring, background mode following the activity, and region events reaching JS
 * callbacks in the foreground or notifications in the background. It also covers monitoring
 * started by the boot broadcast. Before each test, setUp clears the beacon library's singletons
 * and the receiver's consumer, turns Bluetooth LE on, and serves region r1's two messages. Region
 * work runs on AsyncTask's serial executor, which drain waits on.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.react.bridge.WritableNativeMap;
import com.seldedex.beacon.Beacon;
import com.seldedex.beacon.BeaconApi;
import com.seldedex.beacon.BeaconBroadcastReceiver;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String DEVICE_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Region r1 matches any major and minor of the device uuid. The simulated enter, exit and
     * state events all report it.
     */
    private final Region region = new Region("r1", Identifier.parse(DEVICE_UUID), null, null);
    private LocalServer server;

    private static WritableNativeMap map(String... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        // Arguments pair up as key then value, so map("uuid", "r1") gives {uuid: r1]; an odd count
        // would fail on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Before
    public void setUp() throws Exception {
        // A new process would start without the beacon library's and the receiver's singletons
        for (Field field : new Field[]{BeaconManager.class.getDeclaredField("sInstance"),
                MonitoringStatus.class.getDeclaredField("sInstance"),
                BeaconBroadcastReceiver.class.getDeclaredField("consumer")}) {
            // The fields are private statics that persist between tests in one JVM. Clearing them
            // through reflection keeps a manager or consumer from an earlier test from being
            // reused.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The first test expects no region to be monitored once the adapter is off, so both the
        // feature and the adapter start enabled here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new LocalServer();
        server.serve("/regions/r1/messages", "[{\"title\":\"Welcome\",\"uuid\":\"m1\"},{\"title\":\"Coffee\",\"uuid\":\"m2\"}]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits for the region work that runs off the main thread. */
    private static void drain() throws Exception {
        // The serial executor runs tasks one at a time in order, so once this empty task
        // completes, every region task queued before it has finished.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
    }

    /** The notification is posted on a channel that exists, and a tap opens MainActivity with its own message. */
    private void assertOpensMessage(int id, String message, String messageUuid) {
        Notification notification = notifications().getNotification(id);
        // A notification posted to a channel that was never created is not shown, so the channel
        // is checked to exist.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(message, intent.getStringExtra("message"));
        assertEquals(messageUuid, intent.getStringExtra("message_uuid"));
    }

    private void setForeground(boolean foreground) {
        // Robolectric's ActivityManager reports the process list set here, so the code under test
        // sees the app as either foreground or cached.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[]{app.getPackageName()};
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void monitoringAndBackgroundModeFollowJsAndTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Beacon beacon = ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(Beacon.class);
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);

        // A region given without major and minor is monitored with only its first identifier,
        // while r2 carries all three. The loop below checks both.
        beacon.startMonitoringForRegion(map("uuid", "r1", "device_uuid", DEVICE_UUID));
        beacon.startMonitoringForRegion(map("uuid", "r2", "device_uuid", DEVICE_UUID, "major", "1", "minor", "2"));
        assertEquals(2, manager.getMonitoredRegions().size());
        for (Region monitored : manager.getMonitoredRegions()) {
            boolean second = monitored.getUniqueId().equals("r2");
            assertEquals(Identifier.parse(DEVICE_UUID), monitored.getId1());
            assertEquals(second ? Identifier.parse("1") : null, monitored.getId2());
            assertEquals(second ? Identifier.parse("2") : null, monitored.getId3());
        }
        beacon.stopMonitoringAllRegions();
        assertEquals(0, manager.getMonitoredRegions().size());

        controller.pause();
        assertTrue(manager.getBackgroundMode());
        controller.resume();
        assertEquals(false, manager.getBackgroundMode());

        // Starting monitoring with the adapter off, and then also without the LE feature, adds
        // nothing. The count therefore stays at the 0 left by the earlier stop.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        beacon.startMonitoringForRegion(map("uuid", "r1", "device_uuid", DEVICE_UUID));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        beacon.startMonitoringForRegion(map("uuid", "r1", "device_uuid", DEVICE_UUID));
        assertEquals(0, manager.getMonitoredRegions().size());
    }

    @Test
    public void regionEventsGoToJsInTheForegroundAndToNotificationsInTheBackground() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Beacon beacon = ((MainApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(Beacon.class);
        // BeaconApi.getBeaconInfo joins prefix, region id and suffix, so the test expects r1's
        // messages to be requested from /regions/r1/messages on the local server.
        beacon.setUrlPrefix(server.url("/regions/"));
        beacon.setUrlSuffix("/messages");
        beacon.setDeviceId("device-1");
        // React Native lets a JS callback be invoked once, and each invocation takes a map of its own
        List<Object> events = new ArrayList<>();
        // Two enteredRegion callbacks are registered. A single enter fires both, each with its own
        // map of the first message, Welcome.
        for (String type : new String[]{"enteredRegion", "enteredRegion", "exitedRegion", "determinedRegionState"}) {
            beacon.addCallback(args -> events.add(args[0]), type);
        }
        MonitorNotifier notifier = BeaconManager.getInstanceForApplication(app).getMonitoringNotifier();

        setForeground(true);
        notifier.didEnterRegion(region);
        // The message fetch for an enter finishes on the executor, so drain is needed before the
        // list can be checked. The exit and state events below are recorded without it.
        drain();
        notifier.didExitRegion(region);
        notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region); // no callback left until JS adds one
        // Each callback is spent after one use, so a newly added one receives the next state
        // event, which gives the outside entry.
        beacon.addCallback(args -> events.add(args[0]), "determinedRegionState");
        notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
        WritableNativeMap welcome = map("title", "Welcome", "message_uuid", "m1");
        assertEquals(List.of(welcome, welcome, map("identifier", "r1"), map("identifier", "r1", "regionState", "inside"),
                map("identifier", "r1", "regionState", "outside")), events);
        assertTrue(events.get(0) != events.get(1));
        // Nothing is posted in the foreground. The server saw exactly one request, and it carried
        // the id given to setDeviceId.
        assertEquals(0, notifications().size());
        assertEquals(List.of("device-1"), server.deviceIds);

        // Once the process looks cached, an enter posts one notification per message, numbered
        // from 1 in list order.
        setForeground(false);
        notifier.didEnterRegion(region);
        drain();
        assertEquals(2, notifications().size());
        assertOpensMessage(1, "Welcome", "m1");
        assertOpensMessage(2, "Coffee", "m2");
    }

    @Test
    public void bootBroadcastMonitorsTheServedBeaconsOnce() throws Exception {
        // No activity is built in this test, so BeaconApi's statics are set directly, and
        // versionUrl takes the URL that serve returns for the beacon list.
        BeaconApi.urlPrefix = server.url("/regions/");
        BeaconApi.urlSuffix = "/messages";
        BeaconApi.versionUrl = server.serve("/beacons", "{\"beacons\":[{\"uuid\":\"r1\",\"device_uuid\":\"" + DEVICE_UUID
                + "\"},{\"uuid\":\"r2\",\"device_uuid\":\"" + DEVICE_UUID + "\",\"major\":\"1\",\"minor\":\"2\"}]}");

        // The broadcast returns without waiting for the server: the beacon list is fetched off the main thread
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // The latch blocks the serial executor, so the beacon fetch queued by the broadcast cannot
        // run until countDown. This lets the test see zero regions first.
        CountDownLatch network = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        int monitoredBeforeTheReply = manager.getMonitoredRegions().size();
        network.countDown();
        // Asserted only after countDown, so a failing check cannot leave the executor thread
        // blocked for later tests.
        assertEquals(0, monitoredBeforeTheReply);
        drain();
        assertEquals(2, manager.getMonitoredRegions().size());
        assertTrue(manager.getBackgroundMode());

        // A second boot broadcast makes no new request, since the server still holds one device
        // id, so the beacon list is fetched once.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.deviceIds.size());

        // An enter after boot posts both of r1's messages as notifications 1 and 2.
        manager.getMonitoringNotifier().didEnterRegion(region);
        drain();
        assertEquals(2, notifications().size());
        assertOpensMessage(1, "Welcome", "m1");
        assertOpensMessage(2, "Coffee", "m2");
    }
}
