/*
 * Exercises the OBD path with Elm327's device shadow registered through Config. The first test
 * logs in, builds the DrivingInspectorService that the login started, and then sends it a second
 * start command carrying the Bluetooth device. Once the session has a blocking speed, a GPS fix
 * above that speed triggers the report. The test then checks that the report reached the server's
 * "vehicle" call with the adapter's VIN and speed, and that the scorecard shows the vehicle. The
 * second test calls ObdDeviceManager directly and shows that a second report run on the same
 * device yields null.
 */
package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import elm327.Elm327;
import fleetserver.FleetServer;
import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.obd.ObdDeviceManager;
import io.bradetra.test.services.DrivingInspectorService;

/** J17: over the blocking speed, the OBD report of the beacon's vehicle reaches the server and names the vehicle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327.Device.class)
public class VehicleReportTest {
    @Test
    public void overBlockingSpeedTheObdReportReachesTheServerAndTheScorecardShowsTheVehicle() throws Exception {
        // The server is started outside the try block so that finally can always stop it. The
        // service stays null until built, so only a service that was actually created gets
        // destroyed.
        FleetServer server = FleetServer.start(8080);
        ServiceController<DrivingInspectorService> service = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.startWorkManager();
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            // GPS is enabled so that the fix simulated later can reach the session.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            MainActivity main = TestSupport.openMain("tom@fleet.test", "tom123").get();
            // the session the log in started; then the beacon watcher hands it the vehicle's device
            service = Robolectric.buildService(DrivingInspectorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8A");
            // The values this adapter reports, its vin and speed, are the ones expected in the
            // report assertions.
            Elm327 adapter = new Elm327(device);
            // This second start command uses startId 2 and carries the device under the extra key
            // the service reads.
            service.withIntent(new Intent(app, DrivingInspectorService.class)
                    .putExtra("BradeTraDrivingInspectorServiceBluetoothDeviceExtra", device)).startCommand(0, 2);
            DrivingInspectorService session = service.get();
            // The blocking speed stays Float.MAX_VALUE until the session has one, so the test
            // waits for it to drop below that.
            TestSupport.waitFor("the blocking speed", () -> session.getBlockingSpeed() < Float.MAX_VALUE);

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setAccuracy(5);
            // Location speed is in metres per second and is set one above the threshold; for
            // example, a blocking speed of 20 gives a fix of 21.
            fix.setSpeed(session.getBlockingSpeed() + 1);
            shadowOf(locationManager).simulateLocation(fix);

            TextView vehicle = main.findViewById(R.id.scorecard_vehicle_text);
            // The vehicle text comes from the server's answer to the report.
            TestSupport.waitFor("the vehicle on the scorecard", () -> vehicle.getText().toString().equals("Ford Transit - BT-101"));
            JsonObject request = server.received("vehicle").get(0).getAsJsonObject();
            assertEquals(adapter.vin, request.get("vinNumber").getAsString());
            assertEquals(adapter.vin, DrivingInspectorService.Companion.getVinValue());
            // The report travels as a JSON string, with vehicle_speed written as the adapter's
            // speed followed by "km/h".
            assertTrue(request.get("report").getAsString().contains("\"vehicle_speed\":\"" + adapter.speed + "km/h\""));
        } finally {
            if (service != null) {
                // Destroying the service ends the session before the database is closed.
                service.destroy();
            }
            server.stop();
            TestSupport.closeDatabase();
        }
    }

    @Test
    public void aReportRunThatFailsAfterOneThatSucceededGivesNoReport() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8A");
        // The adapter is set up on the device so that the manager's report run has something to
        // talk to.
        new Elm327(device);
        List<String> reports = new ArrayList<>();
        // Each callback result, whether a report or null, is appended in order, so index 0 belongs
        // to the first run and index 1 to the second.
        ObdDeviceManager manager = new ObdDeviceManager(false, false, report -> {
            reports.add(report);
            return Unit.INSTANCE;
        });
        manager.getReport(device);
        // getReport returns before the report arrives, so each run is awaited through the list's
        // size.
        TestSupport.waitFor("the first report", () -> reports.size() == 1);
        assertNotNull(reports.get(0));
        manager.getReport(device); // the first run closed the adapter's socket, which does not open again
        TestSupport.waitFor("the second run", () -> reports.size() == 2);
        // A run that cannot open the socket hands null to the callback instead of a report.
        assertNull(reports.get(1));
    }
}
