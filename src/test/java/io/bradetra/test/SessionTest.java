/*
 * Drives the login, logout and period-change flows through the real activities against a
 * FleetServer. The server is started on port 8080 and WorkManager's provider is created before
 * each test, and both the server and the database are closed after it. Login is performed by
 * filling and pressing SplashActivity's form. Results are checked in three places: the request the
 * server recorded, the encrypted login saved in shared preferences, and the views or started
 * intents. Menu actions are invoked directly through onOptionsItemSelected, with items built the
 * way the app bar prepares them.
 */
package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;

import java.util.Calendar;

import fleetserver.FleetServer;
import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Login;
import io.bradetra.test.utils.SharedPreferenceUtils;

/** Log in, log out and period change against the fleet server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Assigned anew before each test and stopped after it, so edits made through data() are
     * confined to that test's server.
     */
    private FleetServer server;

    @Before
    public void startServer() throws Exception {
        server = FleetServer.start(8080);
        // Creates WorkManager's provider only if getInstance still throws, so it is safe to call
        // more than once in the same sandbox.
        TestSupport.startWorkManager();
    }

    @After
    public void stopServer() {
        server.stop();
        // Waits for the queued database tasks before closing the singleton, so that no task runs
        // against a closed database.
        TestSupport.closeDatabase();
    }

    @Test
    public void goodLoginOpensMainActivityAndStoresTheLogin() {
        SplashActivity splash = TestSupport.logIn("tom@fleet.test", "tom123");

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Index 0 is the first login request the server received in this test.
        assertEquals("tom@fleet.test", server.received("login").get(0).getAsJsonObject().get("email").getAsString());
        // The login is saved encrypted under ENCRYPTED_LOGIN_KEY, so it is decrypted before being
        // parsed into a Login. The expected values are those the server sends back for this
        // account.
        Login stored = SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(storedLogin()), Login.class);
        assertEquals("U101", stored.getUserId());
        assertEquals("tom@fleet.test", stored.getEmail());
        assertEquals(75, stored.getSpeedLimit());
    }

    @Test
    public void allowedHoursFromHalfPastMidnightToNoonAreHoursZeroToTwelve() {
        // The entry is edited before logging in so that the login answer carries these times.
        JsonObject afterHours = server.data().getAsJsonObject("rules").getAsJsonArray("safeties").get(5).getAsJsonObject();
        afterHours.addProperty("fromTime", "12:30 AM");
        afterHours.addProperty("toTime", "12:00 PM");

        TestSupport.logIn("tom@fleet.test", "tom123");

        Login stored = SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(storedLogin()), Login.class);
        // This is a 12-hour clock read case by case: "12:30 AM" becomes hour 0 with minutes 30,
        // while "12:00 PM" keeps hour 12.
        assertEquals(0, stored.getStartHour());
        assertEquals(30, stored.getStartMinutes());
        assertEquals(12, stored.getStopHour());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() {
        SplashActivity splash = TestSupport.logIn("tom@fleet.test", "wrong");

        // The shown text is the server's rejection message, not one produced by the app.
        assertEquals("Wrong email or password", ((TextView) splash.findViewById(R.id.splash_message_text)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A null result means nothing was written under the login key.
        assertNull(storedLogin());
    }

    @Test
    public void logOutClearsTheSessionAndShowsTheLoginForm() {
        MainActivity main = openMain();

        main.onOptionsItemSelected(TestSupport.menuItem(main, R.id.nav_log_out));

        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(storedLogin());
        // Logging out clears both the in-memory login and the stored copy.
        assertNull(BradeTraApplication.getInstance().getLogin());
    }

    @Test
    public void previousMonthShowsThatMonthsScorecard() {
        // Two braking events are added first, and only then is the date moved back one month for
        // the speeding event. The split is therefore two this month and one the month before. All
        // events exist on the server before the activity opens.
        Calendar date = Calendar.getInstance();
        addEvent(date, "HARD_BRAKING");
        addEvent(date, "HARD_BRAKING");
        date.add(Calendar.MONTH, -1);
        addEvent(date, "EXCESSIVE_SPEEDING");
        MainActivity main = openMain();
        TextView braking = main.findViewById(R.id.scorecard_hard_braking);
        TextView speeding = main.findViewById(R.id.scorecard_excessive_speeding);
        // The scorecard fills in asynchronously, so the test waits until it shows "2", meaning
        // both braking events were counted.
        TestSupport.waitFor("this month's scorecard", () -> braking.getText().toString().equals("2"));
        // Choosing the item before the app enables it would not change the period, so the test
        // waits for it first.
        TestSupport.waitFor("the months with data", () -> TestSupport.menuItem(main, R.id.main_previous_period).isEnabled());

        main.onOptionsItemSelected(TestSupport.menuItem(main, R.id.main_previous_period));

        TestSupport.waitFor("last month's scorecard", () -> speeding.getText().toString().equals("1"));
        // Last month has only the speeding event, so braking reads "0".
        assertEquals("0", braking.getText().toString());
    }

    private void addEvent(Calendar date, String type) {
        // Each event is placed at latitude 0, longitude 0, and TestSupport.addEvent gives it speed
        // 30.
        TestSupport.addEvent(server, "U101", date.getTime(), type, 0, 0);
    }

    private static MainActivity openMain() {
        return TestSupport.openMain("tom@fleet.test", "tom123").get();
    }

    private static String storedLogin() {
        // Returns null when no login is stored.
        return BradeTraApplication.getInstance().getSharedPreferences().getString(SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY, null);
    }
}
