package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import fleetserver.FleetServer;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.entities.DrivingParam;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.entities.User;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.PingStatusType;
import io.bradetra.test.domain.ReportPingRequest;
import io.bradetra.test.services.AudioIntentService;
import io.bradetra.test.services.BleWatcherIntentService;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.utils.SharedPreferenceUtils;
import io.bradetra.test.workers.BleWatcherWorker;
import io.bradetra.test.workers.ReportPingWorker;

@RunWith(RobolectricTestRunner.class)
public class BeaconBootPingTest {
    private static final String BEACON_LOGIN = "{\"userID\":\"U101\",\"reward\":{\"distance\":10,\"points\":5,\"baseLine\":100},"
            + "\"safeties\":[{\"eventType\":{\"type\":\"ENABLE_BEACON\"},\"beacon\":true},"
            + "{\"eventType\":{\"type\":\"BLOCKING_SPEED\"},\"value\":10}],\"validPackages\":[],\"ignoredPackages\":[]}";

    @Before
    public void startWorkManager() {
        TestSupport.startWorkManager();
        WorkManager.getInstance().cancelAllWork();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void beaconInRangeStartsTheDrivingServiceAndOnceGoneStopsIt() throws Exception {
        BradeTraApplication app = BradeTraApplication.getInstance();
        ShadowApplication host = shadowOf(app);
        app.setLogin(new Login(BEACON_LOGIN, app), true);
        TestSupport.waitFor("beacon work", BeaconBootPingTest::beaconWorkEnqueued);

        TestSupport.runWork(BleWatcherWorker.class);
        TestSupport.waitFor("watcher start", () -> host.peekNextStartedService() != null);
        Intent watcher = host.getNextStartedService();
        assertEquals(BleWatcherIntentService.class.getName(), watcher.getComponent().getClassName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BleWatcherIntentService> watcherService =
                Robolectric.buildService(BleWatcherIntentService.class, watcher).create().startCommand(0, 1);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        TestSupport.waitFor("beacon scan", () -> !scanner.getActiveScans().isEmpty());
        assertEquals("VEEPEAK", scanner.getActiveScans().get(0).scanFilters().get(0).getDeviceName());

        ScanCallback scan = scanner.getActiveScans().get(0).scanCallback();
        BluetoothDevice beacon = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(beacon).setName("VEEPEAK");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon, null, -80, 0));
        assertNull(host.peekNextStartedService());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon, null, -60, 0));
        Intent driving = host.getNextStartedService();
        assertEquals(beacon, driving.getParcelableExtra(BleWatcherIntentService.drivingInspectorServiceBluetoothDeviceExtra));
        ServiceController<DrivingInspectorService> drivingService =
                Robolectric.buildService(DrivingInspectorService.class, driving).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.scorecard_vehicle_detected),
                shadowOf(drivingService.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        TestSupport.waitFor("alarm sound", () -> host.peekNextStartedService() != null);
        assertEquals(AudioIntentService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertEquals(R.raw.vehicle_detected_alarm, (int) TestSupport.query(db -> db.audioQueueDao().getFirst().getAudioResourceId()));

        // Log out, then the beacon goes unseen for over two minutes. The watcher's 15 s timeout runs
        // on its timer thread; the main looper stays still meanwhile, so the stop comes from the
        // unseen check, not from the logged-out check that runs on the main looper.
        app.closeSession();
        assertFalse(beaconWorkEnqueued());
        DrivingInspectorService.Companion.setLastDeviceDetectedTime(System.currentTimeMillis() - 3 * 60_000);
        Intent stopped;
        long end = System.currentTimeMillis() + 20_000;
        while ((stopped = host.getNextStoppedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(DrivingInspectorService.class.getName(), stopped.getComponent().getClassName());
        // the watcher stays in the foreground while it goes on scanning
        assertFalse(shadowOf(watcherService.get()).isForegroundStopped());
        drivingService.destroy();
        TestSupport.waitFor("watcher end", () -> ShadowLog.getLogsForTag("BleWatcherService").stream()
                .anyMatch(log -> log.msg.equals("BLE service disabled")));
    }

    @Test
    public void bootStartsTheServiceTheStoredUserNeedsOrNoneWithoutUser() throws Exception {
        BradeTraApplication app = BradeTraApplication.getInstance();
        ShadowApplication host = shadowOf(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.waitFor("boot without user", () -> ShadowLog.getLogsForTag("BradeTraBootCompleted").stream()
                .anyMatch(log -> log.msg.equals("No user logged.")));
        assertNull(host.peekNextStartedService());

        storeUserWithBeacon("false");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.waitFor("driving service start", () -> host.peekNextStartedService() != null);
        assertEquals(DrivingInspectorService.class.getName(), host.getNextStartedService().getComponent().getClassName());

        storeUserWithBeacon("true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.waitFor("beacon work", BeaconBootPingTest::beaconWorkEnqueued);
        assertNull(host.peekNextStartedService());
    }

    @Test
    public void pingWorkerSendsTheRecordedStatusesAndStoresThemBack() throws Exception {
        FleetServer server = FleetServer.start(8080);
        BradeTraApplication app = BradeTraApplication.getInstance();
        app.setLogin(new Login(BEACON_LOGIN, app), true);
        app.updateAppStatus(PingStatusType.RUNNING);
        app.updateAppStatus(PingStatusType.INACTIVE);

        TestSupport.runWork(ReportPingWorker.class);
        TestSupport.waitFor("ping", () -> !server.received("reportPing").isEmpty() && storedPing(app).getUserID() != null);
        server.stop();
        JsonObject ping = server.received("reportPing").get(0).getAsJsonObject();
        assertEquals("U101", ping.get("userID").getAsString());
        assertEquals("No data", ping.get("vin").getAsString());
        assertEquals("No beacon", ping.get("beacon").getAsString());
        List<String> sent = new ArrayList<>();
        ping.getAsJsonArray("pingEvents").forEach(event -> sent.add(event.getAsJsonObject().get("status").getAsString()));
        assertEquals(Arrays.asList("ACTIVE", "RUNNING", "INACTIVE"), sent);
        // Stored back with the user: the sent INACTIVE interval closed, a new one open.
        ReportPingRequest stored = storedPing(app);
        assertEquals("U101", stored.getUserID());
        assertEquals(4, stored.getPingEvents().size());
        assertNull(stored.getPingEvents().get(3).getToTime());
    }

    private static ReportPingRequest storedPing(BradeTraApplication app) {
        return SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(app.getSharedPreferences()
                .getString(SharedPreferenceUtils.ENCRYPTED_PING_EVENTS_KEY, null)), ReportPingRequest.class);
    }

    private static void storeUserWithBeacon(String enableBeacon) throws Exception {
        TestSupport.query(db -> {
            db.userDao().createOrUpdate(new User("u1", false));
            db.drivingParamDao().createOrUpdate(Collections.singletonList(new DrivingParam(DrivingParamType.EnableBeacon, 0, enableBeacon)));
            return null;
        });
    }

    private static boolean beaconWorkEnqueued() {
        try {
            return WorkManager.getInstance().getWorkInfosForUniqueWork(BleWatcherWorker.class.getName()).get().stream()
                    .anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
