/*
 * Robolectric tests of the OBD screen that is opened from MainActivity's menu. Each test sets up
 * the default Bluetooth adapter and its LE scanner first, opens the screen through openObdScreen,
 * then drives it by clicking buttons with click and reading TextViews with text. Robolectric
 * replaces Elm327.Device with its shadow for every test here, and the fields of an Elm327 instance
 * supply the expected vehicle values. The three tests cover a found adapter and its data,
 * Bluetooth switched off, and the timing of a scan that is restarted on resume.
 */
package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

import elm327.Elm327;
import io.bradetra.test.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327.Device.class)
public class ObdFragmentTest {
    /**
     * Set anew by openObdScreen in each test; pause, resume, stop and destroy all go through it,
     * in that order.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Runs after every test, so the next test's activity starts with the database closed.
     */
    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void obdScreenSetsUpTheAdapterAndShowsTheVehiclesData() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetooth.getRemoteDevice("00:1D:A5:68:98:8A");
        shadowOf(device).setName("VEEPEAK");
        // The speed, rpm, VIN and trouble code assertions below read this instance's fields
        // instead of literals, so they follow whatever values it holds.
        Elm327 adapter = new Elm327(device);
        // The scan result pairs the device with a signal strength of -60, so the screen's scan can
        // find it once it starts.
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(new byte[]{8, 0x09, 'V', 'E', 'E', 'P', 'E', 'A', 'K'}), -60, 0));

        openObdScreen(true);
        // The device name and connection status are read only after the communication status reads
        // OK.
        TestSupport.waitFor("adapter set-up", () -> text(R.id.obd_communication_status).equals("OK"));
        assertEquals("VEEPEAK", text(R.id.obd_device_name));
        assertEquals("Connected!", text(R.id.obd_connection_status));

        click(R.id.obd_request_pids_button);
        // 01, 05, 0C, 0D, 2F, then the VIN and the three trouble code commands
        assertEquals("Available PIDs commands: 9", text(R.id.obd_available_pids));

        click(R.id.obd_request_available_commands_button);
        String report = text(R.id.obd_available_commands_result);
        assertTrue(report, report.contains("\"vehicle_speed\":\"" + adapter.speed + "km/h\""));
        assertTrue(report, report.contains("\"engine_rpm\":\"" + adapter.rpm + "RPM\""));
        assertTrue(report, report.contains("\"vehicle_identification_number_(vin)\":\"" + adapter.vin + "\""));
        assertTrue(report, report.contains("\"trouble_codes\":\"" + adapter.storedCodes[0] + "\""));
        assertTrue(report, report.contains("\"pending_trouble_codes\":\"" + adapter.pendingCodes[0] + "\""));

        // PID 01 0C gives engine speed in quarter revolutions per minute as four hex digits; an
        // rpm of 800, for example, would be 3200 and show as 0C80.
        assertEquals(String.format("%04X", adapter.rpm * 4), queryPid("01", "0C"));
        // 0F is not among the supported PIDs counted above, so the screen shows its failure text.
        assertEquals("Failed to get PID 01 0F info!", queryPid("01", "0F"));
    }

    @Test
    public void obdScreenWithBluetoothOffSaysSo() {
        openObdScreen(false);

        assertEquals("Bluetooth is disabled!", text(R.id.obd_device_name));
        // With Bluetooth off, the screen starts ACTION_REQUEST_ENABLE to ask the user to turn it
        // on.
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // the user refuses: the screen resumes without asking again, and asks on a later resume
        controller.pause();
        // The result is delivered between pause and resume, which is the order Android uses when
        // an activity started for a result returns.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Idling runs the work the resume posted before the text is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Bluetooth not enabled!", text(R.id.obd_device_name));
        // Null means the refusal did not lead to a second request on that same resume.
        assertNull(shadowOf(main).getNextStartedActivity());
        // A later resume, with Bluetooth still off, makes the request again.
        controller.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aScanRestartedOnResumeRunsItsOwnFullPeriod() {
        // Taken before the screen opens, so the scanner's registered callbacks can be checked
        // later.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        openObdScreen(true);
        // The scan is 10 s in when the pause and resume restart it.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.pause().resume();

        // If the first scan's timeout had kept running, its failure text would appear within these
        // 10 s; the empty name shows that the timeout was dropped.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", text(R.id.obd_device_name));
        // A registered callback means the restarted scan is still running.
        assertFalse(scanner.getScanCallbacks().isEmpty());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No scan result was added in this test, so the restarted scan gives up somewhere between
        // 10 and 15 s after it began.
        assertEquals("Failed to detect Veepeak device!", text(R.id.obd_device_name));

        // a screen left within the period hears no more of its scan
        controller.pause().resume();
        // Any scan timeout still posted after destroy runs during this 15 s idle, so it would
        // execute inside this test.
        controller.pause().stop().destroy();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    /**
     * Sets the adapter state before the activity exists, so the screen sees it on its first
     * resume, and declares the LE feature the screen checks for. setup() takes the activity
     * through create, start and resume; the OBD menu item then shows the screen, and waitFor holds
     * until its views exist.
     */
    private void openObdScreen(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.onOptionsItemSelected(TestSupport.menuItem(main, R.id.nav_obd));
        TestSupport.waitFor("OBD screen", () -> main.findViewById(R.id.obd_device_name) != null);
    }

    /**
     * Types the mode and PID into the screen's inputs, sends the request, and returns what the
     * result view shows.
     */
    private String queryPid(String mode, String pid) {
        ((TextView) main.findViewById(R.id.obd_mode_value)).setText(mode);
        ((TextView) main.findViewById(R.id.obd_pid_value)).setText(pid);
        click(R.id.obd_request_pid_button);
        return text(R.id.obd_pid_info);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here; the idle then runs whatever the click posted to the main looper.
        assertTrue(main.findViewById(id).performClick());
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * Every caller passes the id of a TextView; any other view type would throw
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
