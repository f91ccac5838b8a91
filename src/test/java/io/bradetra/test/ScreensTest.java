/*
 * Robolectric tests of the screens reached from MainActivity's menu, each run against a
 * FleetServer that is started on port 8080 before the test and stopped after it, together with
 * WorkManager. Tests seed the server with TestSupport.addEvent, goodDriving and edits to
 * server.data(), log in through TestSupport.openMain or logIn, and move between screens with
 * select. They then wait until views show the expected text; rows, texts and items turn lists,
 * views and spinner adapters into strings for comparison. The subordinate and scoring rule tests
 * edit server data after the screen has loaded and then pause and resume to have it read again.
 * The last tests check Periods, SubordinateEvents and the month sent under a non-Latin locale.
 */
package io.bradetra.test;

import static io.bradetra.test.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import fleetserver.FleetServer;
import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.VideoPlayerActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.domain.ReportGoodDrivingRequest;
import io.bradetra.test.domain.SubordinateEvents;
import io.bradetra.test.domain.TrainingCategoryType;
import io.bradetra.test.fragments.TrainingFragment;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.utils.SharedPreferenceUtils;

/** The screens of MainActivity's menu (J3, J5-J10) on data given to the fleet server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Taken when JUnit builds each test instance; tests read strings, the driver and the login
     * from it.
     */
    private final BradeTraApplication app = BradeTraApplication.getInstance();
    private FleetServer server;
    /**
     * Only the lock test starts a driving session.
     */
    private ServiceController<DrivingInspectorService> session;

    @Before
    public void startServer() throws Exception {
        server = FleetServer.start(8080);
        TestSupport.startWorkManager();
    }

    @After
    public void stopServer() {
        // Ended before the server stops, and only when a test started one.
        if (session != null) {
            TestSupport.endDrivingSession(session);
        }
        server.stop();
        TestSupport.closeDatabase();
    }

    @Test
    public void scorecardShowsTheMonthsScoreAndCountsOfThePickedDriver() {
        String[] types = {"EXCESSIVE_SPEEDING", "HARD_BRAKING", "PHONE_USAGE", "AGGRESSIVE_ACCELERATION", "HARD_TURN", "AFTER_HOURS_USE"};
        // Type i gets i + 1 events, so the six counts read 1 to 6 in the order of types.
        for (int i = 0; i < types.length; i++) {
            for (int n = 0; n <= i; n++) {
                TestSupport.addEvent(server, "U100", new Date(), types[i], 0, 0);
            }
        }
        // Adds 5 good driving points for the logged-in driver.
        goodDriving("U100", new Date(), 5);
        // The second driver has one hard braking this month and one excessive speeding last month:
        // 100 - 3 = 97 now and 100 - 5 = 95 for last month.
        TestSupport.addEvent(server, "U101", new Date(), "HARD_BRAKING", 0, 0);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        TestSupport.addEvent(server, "U101", lastMonth.getTime(), "EXCESSIVE_SPEEDING", 0, 0);
        MainActivity main = TestSupport.openMain("sara@fleet.test", "sara123").get();
        TextView score = main.findViewById(R.id.scorecard_score_value);
        int[] counts = {R.id.scorecard_excessive_speeding, R.id.scorecard_hard_braking, R.id.scorecard_phone_usage,
                R.id.scorecard_aggressive_acceleration, R.id.scorecard_hard_turns, R.id.scorecard_after_hours_use};

        // 100 + 5 - (1 x 5 + 2 x 3 + 3 x 4 + 4 x 3 + 5 x 2 + 6 x 2)
        waitFor("Sara's score", () -> text(score).equals("48"));
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), texts(main, counts));
        Spinner drivers = main.findViewById(R.id.scorecard_driver_spinner);
        // The logged-in driver comes first, followed by the others.
        assertEquals(List.of("Sara Mendez", "Tom Baker", "Lena Ortiz"), items(drivers.getAdapter()));

        // Selection 1 is the second driver; the score and all six counts switch to that driver.
        drivers.setSelection(1);
        waitFor("Tom's score", () -> text(score).equals("97"));
        assertEquals(List.of("0", "1", "0", "0", "0", "0"), texts(main, counts));

        // the picked driver of an older month is shown with that month's counts
        waitFor("the months with data", () -> TestSupport.menuItem(main, R.id.main_previous_period).isEnabled());
        select(main, R.id.main_previous_period);
        waitFor("Tom's score last month", () -> text(score).equals("95"));
        // Changing driver keeps last month selected; the first driver had no events then, so the
        // score is 100 and every count is zero.
        drivers.setSelection(0);
        waitFor("Sara's score last month", () -> text(score).equals("100"));
        assertEquals(List.of("0", "0", "0", "0", "0", "0"), texts(main, counts));
    }

    @Test
    public void overTheBlockingSpeedTheLockAsksAndNoTellsThePassengerModeResult() {
        // Logs in through the server directly and starts the driving session from the data field
        // of its answer.
        String login = JsonParser.parseString(server.answer("login", "{\"email\":\"tom@fleet.test\",\"password\":\"tom123\"}"))
                .getAsJsonObject().get("data").getAsString();
        session = TestSupport.startDrivingSession(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button lock = main.findViewById(R.id.scorecard_lock_button);
        TextView status = main.findViewById(R.id.scorecard_driver_text);

        // After this location fix the scorecard shows the lock, the activated status and the
        // locked phone icon.
        TestSupport.fix(33, -117, 20);
        waitFor("the lock", () -> lock.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.scorecard_bradetra_activated), text(status));
        assertEquals(R.drawable.ic_phone_locked, phoneIcon(main));

        // the car's adapter is near but its VIN not read yet
        DrivingInspectorService.Companion.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8A"));
        assertEquals(app.getString(R.string.scorecard_missing_info), answerNo(lock));
        // the server knows nobody else in that vehicle
        DrivingInspectorService.Companion.setVinValue("1FTBW3XM5HKA00101");
        assertEquals(app.getString(R.string.scorecard_unique_driver), answerNo(lock));
        DrivingInspectorService.Companion.setBluetoothDevice(null);
        // With no adapter set, the No answer turns on passenger mode, which hides the lock and
        // shows the unlocked phone icon.
        assertEquals(app.getString(R.string.scorecard_passenger_mode_activated), answerNo(lock));
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(app.getString(R.string.scorecard_passenger_mode), text(status));
        assertEquals(R.drawable.ic_phone_unlocked, phoneIcon(main));
    }

    @Test
    public void anEmptyMonthShowsItsMessageAndAMonthWithDataItsRows() {
        // Fixed at 9:30 so the row's time can be predicted; Calendar.add keeps today's day of
        // month, clamped if last month is shorter.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.HOUR_OF_DAY, 9);
        lastMonth.set(Calendar.MINUTE, 30);
        // One hard braking for the logged-in driver and two excessive speedings for another give
        // leaderboard scores of 100 - 3 = 97 and 100 - 2 x 5 = 90.
        TestSupport.addEvent(server, "U101", lastMonth.getTime(), "HARD_BRAKING", 0, 0);
        TestSupport.addEvent(server, "U102", lastMonth.getTime(), "EXCESSIVE_SPEEDING", 0, 0);
        TestSupport.addEvent(server, "U102", lastMonth.getTime(), "EXCESSIVE_SPEEDING", 0, 0);
        // MainActivity is built from the intent that the login screen started.
        Intent next = shadowOf(TestSupport.logIn("tom@fleet.test", "tom123")).getNextStartedActivity();
        MainActivity main;
        // the server answers once the block ends: Alerts are opened before the scorecard has the driver
        synchronized (server) {
            // setup() and the Alerts selection both run while the server is held.
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            select(main, R.id.nav_alerts);
        }
        ListView alerts = main.findViewById(R.id.alerts_alerts_list);
        TextView alertsMessage = main.findViewById(R.id.alerts_message_text);
        // The current month has no events, so Alerts shows its empty message and hides the list.
        waitFor("no alerts", () -> text(alertsMessage).equals(app.getString(R.string.alerts_no_events_for_this_period)));
        assertEquals(View.GONE, alerts.getVisibility());
        waitFor("the months with data", () -> TestSupport.menuItem(main, R.id.main_previous_period).isEnabled());
        select(main, R.id.main_previous_period);
        // Calendar months count from 0, hence the + 1: month index 2 shows as 3.
        String date = (lastMonth.get(Calendar.MONTH) + 1) + "/" + lastMonth.get(Calendar.DAY_OF_MONTH) + " 9:30 AM";
        // Only the logged-in driver's own hard braking is listed; the other driver's two events do
        // not appear among these alerts.
        waitFor("last month's alerts", () -> alerts.getVisibility() == View.VISIBLE
                && rows(alerts).equals(List.of("Hard braking " + date)));
        assertEquals("", text(alertsMessage));

        select(main, R.id.nav_leaderboard);
        ListView leaders = main.findViewById(R.id.leaderboard_list);
        TextView leadersMessage = main.findViewById(R.id.leaderboard_message_text);
        // Both drivers that had events last month, ranked by score.
        List<String> board = List.of("1. Tom Baker 97", "2. Lena Ortiz 90");
        waitFor("last month's leaderboard", () -> rows(leaders).equals(board));
        // The current month has no events, so there are no leaders.
        select(main, R.id.main_next_period);
        waitFor("no leaders", () -> text(leadersMessage).equals(app.getString(R.string.leaderboard_no_leaders_for_period)));
        assertEquals(View.GONE, leaders.getVisibility());
        select(main, R.id.main_previous_period);
        // Going back to last month shows the list again and clears the message.
        waitFor("last month's leaderboard again", () -> leaders.getVisibility() == View.VISIBLE && text(leadersMessage).isEmpty());
        assertEquals(board, rows(leaders));
    }

    @Test
    public void alertsFilterByDriverAndTheDetailShowsTheAlertAndItsTraining() {
        // The first of the current month keeps every seeded event in this month whatever today is,
        // and the one-hour step below stays on the same day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 14);
        day.set(Calendar.MINUTE, 5);
        day.set(Calendar.SECOND, 9);
        TestSupport.addEvent(server, "U100", day.getTime(), "HARD_BRAKING", 0, 0);
        // One hour later: good driving for the logged-in driver, and excessive speeding with a map
        // position for the second driver, both at 3:05 PM.
        day.add(Calendar.HOUR_OF_DAY, 1);
        goodDriving("U100", day.getTime(), 5);
        TestSupport.addEvent(server, "U101", day.getTime(), "EXCESSIVE_SPEEDING", 33.1, -117.2);
        // Rows show month/day without leading zeros.
        String date = (day.get(Calendar.MONTH) + 1) + "/1";
        MainActivity main = TestSupport.openMain("sara@fleet.test", "sara123").get();
        // Alerts is opened only after the driver has loaded.
        waitFor("the driver", () -> app.getDriver() != null);
        select(main, R.id.nav_alerts);
        ListView alerts = main.findViewById(R.id.alerts_alerts_list);

        // With All picked, each driver's name heads that driver's rows, newest first, and a driver
        // with no alerts keeps a bare header.
        waitFor("everyone's alerts", () -> rows(alerts).equals(List.of("Sara Mendez", "Good driving " + date + " 3:05 PM",
                "Hard braking " + date + " 2:05 PM", "Tom Baker", "Excessive speeding " + date + " 3:05 PM", "Lena Ortiz")));
        Spinner drivers = main.findViewById(R.id.alerts_driver_spinner);
        assertEquals(List.of("All", "Sara Mendez", "Tom Baker", "Lena Ortiz"), items(drivers.getAdapter()));
        // Picking a single driver lists only that driver's rows, with no header.
        drivers.setSelection(1);
        waitFor("Sara's alerts", () -> rows(alerts).size() == 2);
        drivers.setSelection(2);
        waitFor("Tom's alerts", () -> rows(alerts).equals(List.of("Excessive speeding " + date + " 3:05 PM")));

        // Clicking the only row opens its detail screen.
        alerts.performItemClick(null, 0, 0);
        TestSupport.waitFor("the detail", () -> main.findViewById(R.id.alert_detail_infraction_name) != null);
        // Unlike the list, the detail keeps the seconds from the seeded time and writes am/pm in
        // lowercase.
        assertEquals(List.of("Excessive speeding\n(30 mph)", date, "3:05:09 pm"), texts(main,
                R.id.alert_detail_infraction_name, R.id.alert_detail_infraction_date, R.id.alert_detail_infraction_time));
        assertEquals(R.drawable.ic_rules_exc_speeding, shadowOf(((ImageView) main.findViewById(R.id.alert_detail_infraction_icon)).getDrawable()).getCreatedFromResId());
        // The map's first marker sits exactly on the seeded coordinates, hence the zero tolerance
        // below.
        LatLng marker = ((SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.alert_detail_infraction_map))
                .getMap().getMarkers().get(0).getPosition();
        assertEquals(33.1, marker.latitude, 0);
        assertEquals(-117.2, marker.longitude, 0);
        // The preview starts the player with the category's video in orientation 0; the button
        // opens the training list instead.
        main.findViewById(R.id.alert_detail_infraction_suggested_training_preview).performClick();
        assertVideo(main, "videos/Testing+-+Excessive+Speeding.mp4", 0);
        main.findViewById(R.id.alert_detail_infraction_suggested_training_button).performClick();
        waitFor("the training list", () -> shown(main) instanceof TrainingFragment);
    }

    @Test
    public void alertsOfADriverWhoGainsASubordinateFilterByDriver() {
        // This event belongs to a driver who is not yet under the logged-in driver, so it is not
        // shown at first.
        TestSupport.addEvent(server, "U102", new Date(), "HARD_BRAKING", 0, 0);
        ActivityController<MainActivity> controller = TestSupport.openMain("tom@fleet.test", "tom123");
        MainActivity main = controller.get();
        select(main, R.id.nav_alerts);
        Spinner drivers = main.findViewById(R.id.alerts_driver_spinner);
        TextView message = main.findViewById(R.id.alerts_message_text);
        waitFor("Tom alone", () -> text(message).equals(app.getString(R.string.alerts_no_events_for_this_period)));
        // The driver filter is disabled while the logged-in driver has no subordinates.
        assertFalse(drivers.isEnabled());

        // Lena now drives under Tom
        server.data().getAsJsonArray("users").get(2).getAsJsonObject().addProperty("supervisor", "U101");
        // The pause and resume make the screen fetch its data again, which picks up the new
        // subordinate.
        controller.pause().resume();
        // Three items: All, the logged-in driver and the new subordinate.
        waitFor("Tom and Lena", () -> items(drivers.getAdapter()).size() == 3);
        assertTrue(drivers.isEnabled());
        // Selection 2 is the subordinate, whose only event is the hard braking seeded first.
        drivers.setSelection(2);
        ListView alerts = main.findViewById(R.id.alerts_alerts_list);
        waitFor("Lena's alerts", () -> rows(alerts).size() == 1 && rows(alerts).get(0).startsWith("Hard braking"));
    }

    @Test
    public void scoringRulesShowGoodDrivingThenTheRulesByPointsOnceTheServerHasThem() {
        // rules is edited in place, and the server's later answers show the edits without a
        // restart.
        JsonObject rules = server.data().getAsJsonObject("rules");
        JsonArray safeties = rules.getAsJsonArray("safeties");
        // The reward becomes 7 points and the fifth safety rule 6, which moves hard turns to the
        // top of the list.
        rules.getAsJsonObject("reward").addProperty("points", 7);
        safeties.get(4).getAsJsonObject().addProperty("points", 6);
        ActivityController<MainActivity> controller = TestSupport.openMain("tom@fleet.test", "tom123");
        MainActivity main = controller.get();
        // Emptied after MainActivity is open, so the Scoring rules screen receives no rules and
        // shows its error message.
        rules.add("safeties", new JsonArray());

        select(main, R.id.nav_scoring_rules);
        ListView list = main.findViewById(R.id.scoring_rules_list);
        TextView message = main.findViewById(R.id.scoring_rules_message_text);
        waitFor("no rules", () -> text(message).equals(app.getString(R.string.scoring_rules_error_message)));
        assertEquals(View.GONE, list.getVisibility());

        // a rule without an event type is skipped
        JsonArray withUntyped = new JsonArray();
        withUntyped.add(new JsonObject());
        withUntyped.addAll(safeties);
        rules.add("safeties", withUntyped);
        // The resume fetches the rules again.
        controller.pause().resume();
        // Good driving comes first, then the rules from most to fewest points; the untyped entry
        // adds no row.
        waitFor("the rules", () -> list.getVisibility() == View.VISIBLE && rows(list).equals(List.of("Good driving +7",
                "Hard turns -6", "Excessive speeding -5", "Phone usage -4", "Aggressive acceleration -3", "Hard braking -3", "After hours use -2")));
        assertEquals("", text(message));
    }

    @Test
    public void trainingVideosOfACategoryOpenTheRowsVideo() {
        MainActivity main = TestSupport.openMain("tom@fleet.test", "tom123").get();
        select(main, R.id.nav_training);

        ((Spinner) main.findViewById(R.id.training_category_spinner)).setSelection(TrainingCategoryType.PHONE_USAGE_TRAINING.ordinal());
        ListView list = main.findViewById(R.id.training_list);
        waitFor("the category's videos", () -> rows(list).equals(List.of("Phone usage 1:25")));
        list.performItemClick(null, 0, 0);
        // A training row opens the player in orientation 1, while the alert detail's preview used
        // 0.
        assertVideo(main, "videos/Testing+-+Phone+Usage.mp4", 1);
    }

    @Test
    public void profileShowsTheDriverAndItsSwitchStoresPhoneBlocking() {
        // A JSON null role for the first user shows the not-reported text; that user also has no
        // supervisor.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().add("role", JsonNull.INSTANCE);
        MainActivity main = TestSupport.openMain("sara@fleet.test", "sara123").get();
        waitFor("the driver", () -> app.getDriver() != null);

        select(main, R.id.nav_profile);
        assertEquals(List.of("Sara Mendez", "U100", app.getString(R.string.profile_role_not_reported), app.getString(R.string.profile_none_supervisor)),
                texts(main, R.id.profile_name, R.id.profile_id, R.id.profile_role, R.id.profile_supervisor));
        Switch phoneBlocking = main.findViewById(R.id.profile_enable_phone_blocking);
        assertTrue(phoneBlocking.isChecked());
        // Switching off stores false under EnablePhoneBlocking in DrivingParams and clears the
        // flag on the login.
        phoneBlocking.performClick();
        waitFor("the stored setting", () -> "false".equals(TestSupport.sql("SELECT value FROM DrivingParams WHERE drivingParamType = ?", "EnablePhoneBlocking")));
        assertFalse(app.getLogin().isPhoneBlockerEnable());
    }

    @Test
    public void onTheThirtyFirstAShorterMonthIsStillAskedForByItself() {
        // Day 31 of a 31-day month, where moving to a 30-day month can overflow.
        Calendar thirtyFirst = new GregorianCalendar(2025, Calendar.MAY, 31);
        // CALLS_REAL_METHODS keeps every other Calendar static real; only getInstance is stubbed,
        // and the mock closes when the try ends.
        try (MockedStatic<Calendar> clock = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
            // Each call gets its own clone, so one caller's changes do not leak into the next.
            clock.when(Calendar::getInstance).thenAnswer(call -> thirtyFirst.clone());
            Periods periods = new Periods("[\"042025\"]");
            // On a lenient calendar still at day 31, setting a 30-day month would roll into the
            // following month; the assert checks that the period stays the one asked for.
            periods.setCurrentPeriod(2025, 4);
            assertEquals("042025", periods.getCurrentPeriod());
        }
    }

    @Test
    public void underAnArabicLocaleTheMonthIsAskedForAndScoredInAsciiDigits() {
        // Restored in finally, since the default locale is JVM-wide and would otherwise carry into
        // later tests.
        Locale device = Locale.getDefault();
        // Formatting with this default locale may produce non-ASCII digits.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            TestSupport.openMain("tom@fleet.test", "tom123");
            waitFor("the score", () -> !server.received("updateScore").isEmpty());
            // The expected month uses Locale.US and MMyyyy, so it has ASCII digits.
            String month = new SimpleDateFormat("MMyyyy", Locale.US).format(new Date());
            // Both the mainScreen request's month and the updateScore period must equal it.
            assertEquals(month, server.received("mainScreen").get(0).getAsJsonObject().get("monthSelected").getAsString());
            assertEquals(month, server.received("updateScore").get(0).getAsJsonObject().get("period").getAsString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aSubordinateWithoutNameOrInfractionsHasNoEvents() {
        // A missing infractions array and a missing driver name each give no events.
        assertEquals(0, new SubordinateEvents("{\"infractions\":[]}").eventsSize());
        assertEquals(List.of(), new SubordinateEvents("{\"driverName\":\"Lena Ortiz\"}").getEvents());
    }

    /**
     * Reports good driving for userId through the server's answer path, with start and end both
     * set to end and worth the given points.
     */
    private void goodDriving(String userId, Date end, float points) {
        server.answer("reportGoodDriving", SharedPreferenceUtils.parseObjectToJson(
                new ReportGoodDrivingRequest(userId, "vin", "beacon", end, end, 10, points, 0, 0)));
    }

    private static void select(MainActivity main, int id) {
        main.onOptionsItemSelected(TestSupport.menuItem(main, id));
        // The idle runs the fragment change and other work the selection posted before callers
        // read views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment in MainActivity's container. */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static String answerNo(Button lock) {
        // Reset so a toast from an earlier answer is not mistaken for this one.
        ShadowToast.reset();
        lock.performClick();
        // Presses No on the dialog the lock opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Returns the text of the toast that the No answer produces, once it appears.
        waitFor("the passenger mode result", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertVideo(MainActivity main, String link, int orientation) {
        // The next started activity must be VideoPlayerActivity carrying the given link and
        // orientation; -1 stands for a missing orientation extra.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(link, video.getStringExtra("BradeTraVideoPlayerLinkExtra"));
        assertEquals(orientation, video.getIntExtra("BradeTraVideoPlayerOrientationExtra", -1));
    }

    private static int phoneIcon(MainActivity main) {
        // The resource id the phone status drawable was created from.
        return shadowOf(((ImageView) main.findViewById(R.id.scorecard_phone_status)).getDrawable()).getCreatedFromResId();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static List<String> texts(MainActivity main, int... ids) {
        // Texts in the same order as the ids.
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(main.findViewById(id)));
        }
        return texts;
    }

    private static List<String> items(Adapter adapter) {
        // Each adapter item as its toString.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Each row as the list shows it: its first line, then its second if it has one. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yields an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView builds each row fresh, so rows not on screen are read too.
            View row = adapter.getView(i, null, list);
            TextView second = row.findViewById(android.R.id.text2);
            // Rows with no text2 view, such as driver headers, give only their first line.
            rows.add(text(row.findViewById(android.R.id.text1)) + (second == null ? "" : " " + text(second)));
        }
        return rows;
    }
}
