package io.bradetra.test;

import static io.bradetra.test.TestSupport.fix;
import static io.bradetra.test.TestSupport.query;
import static io.bradetra.test.TestSupport.queued;
import static io.bradetra.test.TestSupport.sql;
import static io.bradetra.test.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import fleetserver.FleetServer;

import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.entities.GoodDriving;
import io.bradetra.test.database.entities.Infraction;
import io.bradetra.test.database.entities.TrackPoint;
import io.bradetra.test.domain.Driver;
import io.bradetra.test.domain.InfractionType;
import io.bradetra.test.domain.TotalInfractions;
import io.bradetra.test.inspectors.InspectorType;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.services.InspectorsIntentService;

/**
 * The inspectors (J13-J15, J22), each woken by its alarm through InspectorBroadcastReceiver and
 * InspectorsIntentService, over the fixes of a running session.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorsTest {
    private final BradeTraApplication application = BradeTraApplication.getInstance();
    private FleetServer server;
    private ServiceController<DrivingInspectorService> session;

    /**
     * Blocking speed 10 mph (4.5 m/s), speed limit 50 mph (22.4 m/s), acceleration 0.4 G, braking
     * 0.2 G, turning 1 G, one second of phone use, allowed hours one to two hours from now, reward past
     * 0.01 miles (16 m).
     */
    @Before
    public void startSession() throws Exception {
        server = FleetServer.start(8080);
        Calendar hour = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        hour.add(Calendar.HOUR_OF_DAY, 1);
        String from = format.format(hour.getTime());
        hour.add(Calendar.HOUR_OF_DAY, 1);
        String to = format.format(hour.getTime());
        session = TestSupport.startDrivingSession("{\"userID\":\"U101\",\"reward\":{\"distance\":0.01,\"points\":5,\"baseLine\":100},\"safeties\":["
                + "{\"eventType\":{\"type\":\"BLOCKING_SPEED\"},\"points\":0,\"value\":10},"
                + "{\"eventType\":{\"type\":\"EXCESSIVE_SPEEDING\"},\"points\":10,\"value\":50},"
                + "{\"eventType\":{\"type\":\"AGGRESSIVE_ACCELERATION\"},\"points\":5,\"value\":0.4},"
                + "{\"eventType\":{\"type\":\"HARD_BRAKING\"},\"points\":5,\"value\":0.2},"
                + "{\"eventType\":{\"type\":\"HARD_TURN\"},\"points\":5,\"value\":1},"
                + "{\"eventType\":{\"type\":\"PHONE_USAGE\"},\"points\":5,\"value\":1},"
                + "{\"eventType\":{\"type\":\"AFTER_HOURS_USE\"},\"points\":5,\"fromTime\":\"" + from + "\",\"toTime\":\"" + to + "\"}],"
                + "\"validPackages\":[{\"name\":\"com.fleet.maps\"}],\"ignoredPackages\":[]}");
        application.setDriver(new Driver("{\"user\":{\"userID\":\"U101\",\"name\":\"Tom\",\"surname\":\"Baker\",\"photo\":\"\",\"rol\":\"driver\","
                + "\"nameFather\":\"\"},\"goodDrivingPoints\":0,\"faults\":[{\"event\":{\"type\":\"EXCESSIVE_SPEEDING\"},\"total\":1}]}", "12/2026"));
    }

    @After
    public void tearDown() {
        TestSupport.endDrivingSession(session);
        server.stop();
        TestSupport.closeDatabase();
    }

    @Test
    public void fastFixesGiveOneExcessiveSpeedingAndTheStopAHardBraking() throws InterruptedException {
        fix(33, -117, 25);
        Thread.sleep(5_100);
        fix(33, -117, 25);
        fix(33, -117, 5);

        inspect(InspectorType.ExcessiveSpeeding);
        waitFor("the speeding infraction", () -> infractions(DrivingParamType.ExcessiveSpeeding) == 1);
        assertEquals(application.getString(R.string.infraction_excessive_speeding_message), notificationText());
        waitFor("its sound", () -> queued(R.raw.temp_excessive_speeding));
        assertEquals(2, total(InfractionType.EXCESSIVE_SPEEDING));
        assertTrue(broadcast(BradeTraApplication.UPDATE_SCORECARD_UI_ACTION));

        inspect(InspectorType.HardBraking);
        waitFor("the hard braking", () -> infractions(DrivingParamType.HardBraking) == 1);

        // The server reporter sends the oldest unreported infraction and marks it reported
        inspect(InspectorType.ServerReporter);
        waitFor("the speeding reported", () -> "ExcessiveSpeeding".equals(sql("SELECT group_concat(drivingParamType) FROM Infractions WHERE reported")));
        assertEquals("EXCESSIVE_SPEEDING", server.received("createEvent").get(0).getAsJsonObject().get("event").getAsString());
    }

    @Test
    public void speedingBurstsWithNormalSpeedBetweenAreNoExcessiveSpeeding() throws InterruptedException {
        fix(33, -117, 25);
        fix(33.0002, -117, 10);
        Thread.sleep(5_100);
        fix(33.0004, -117, 25);

        inspect(InspectorType.ExcessiveSpeeding);
        // The check reads user, last infraction, points and rule, one task after another
        for (int round = 0; round < 4; round++) {
            TestSupport.awaitDatabaseTasks();
        }
        assertEquals(0, infractions(DrivingParamType.ExcessiveSpeeding));
    }

    @Test
    public void twoFixesThreeSecondsApartGiveAggressiveAcceleration() throws InterruptedException {
        // 5 m/s speeding up to 20 in 3 s: 0.5 G
        fix(33, -117, 5);
        Thread.sleep(3_100);
        fix(33.0002, -117, 20);

        inspect(InspectorType.AggressiveAcceleration);
        waitFor("the aggressive acceleration", () -> infractions(DrivingParamType.AggressiveAcceleration) == 1);
    }

    @Test
    public void sharpTurnGivesAHardTurn() {
        // 22 m north twice, then 21 m towards east-north-east: a turn of 59 degrees at 15 m/s
        fix(33, -117, 15);
        fix(33.0002, -117, 15);
        fix(33.0004, -117, 15);
        fix(33.0005, -116.9998, 15);

        inspect(InspectorType.HardTurn);
        waitFor("the hard turn", () -> infractions(DrivingParamType.HardTurn) == 1);
        assertEquals("11.25", sql("SELECT infractionValue FROM Infractions"));
    }

    @Test
    public void gentleDrivingStaysUnderTheLimitsInG() throws InterruptedException {
        // 5 m/s speeding up to 10 in 3 s (0.16 G), a turn of 59 degrees at 10 m/s (0.51 G), slowing to 5 in 5 s (0.1 G)
        fix(33, -117, 5);
        Thread.sleep(3_100);
        fix(33.0002, -117, 10);
        fix(33.0004, -117, 10);
        fix(33.0005, -116.9998, 10);
        Thread.sleep(5_100);
        fix(33.0006, -116.9996, 5);

        inspect(InspectorType.AggressiveAcceleration);
        inspect(InspectorType.HardBraking);
        inspect(InspectorType.HardTurn);
        // The turn's check reads user, last infraction, rule and points, one task after another
        for (int round = 0; round < 5; round++) {
            TestSupport.awaitDatabaseTasks();
        }
        assertEquals("0", sql("SELECT COUNT(*) FROM Infractions"));
    }

    @Test
    public void aFleetWithOnlyABlockingSpeedGivesNoInfractionOrReward() {
        query(db -> db.getOpenHelper().getWritableDatabase().delete("DrivingParams", "drivingParamType != ?", new Object[]{"BlockingSpeed"}));
        fix(33, -117, 30);
        inspect(InspectorType.AfterHoursUse);
        fix(33.0003, -117, 1);
        for (InspectorType inspector : new InspectorType[]{InspectorType.ExcessiveSpeeding, InspectorType.AggressiveAcceleration,
                InspectorType.HardBraking, InspectorType.HardTurn, InspectorType.GoodDriving}) {
            inspect(inspector);
        }
        for (int round = 0; round < 5; round++) {
            TestSupport.awaitDatabaseTasks();
        }
        assertEquals("0", sql("SELECT COUNT(*) FROM Infractions"));
        assertEquals("0", sql("SELECT COUNT(*) FROM GoodDrivings"));
    }

    @Test
    public void drivingOutsideTheAllowedHoursGivesAfterHoursUse() {
        fix(33, -117, 20);

        inspect(InspectorType.AfterHoursUse);
        waitFor("the after-hours use", () -> infractions(DrivingParamType.AfterHoursUse) == 1);
    }

    @Test
    public void foreignAppInFrontPastTheLimitGivesPhoneUsage() {
        fix(33, -117, 20);
        fix(33.0003, -117, 20);
        UsageStatsManager usage = application.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent("com.fleet.maps", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        inspect(InspectorType.PhoneUsage);
        shadowOf(usage).addEvent("com.social.chat", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        inspect(InspectorType.PhoneUsage);

        // Only the foreign app counts, and phone blocking brings this app back to the front
        Intent front = waitForStartedActivity();
        assertEquals(SplashActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(1, DrivingInspectorService.Companion.getPhoneUsageCounter());
        assertEquals(0, infractions(DrivingParamType.PhoneUsage));
        waitFor("the app's name on the server", () -> server.received("addPackages").size() == 1);
        assertEquals("com.social.chat", server.received("addPackages").get(0).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());

        inspect(InspectorType.PhoneUsage);
        waitFor("the phone usage", () -> infractions(DrivingParamType.PhoneUsage) == 1);
        assertEquals("33.0003", sql("SELECT latitude FROM Infractions"));
        assertEquals(0, DrivingInspectorService.Companion.getPhoneUsageCounter());

        // The app sent once while it stayed in front leaves it; the next foreign app counts and is sent
        shadowOf(usage).addEvent("com.social.chat", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        inspect(InspectorType.PhoneUsage);
        shadowOf(usage).addEvent("com.video.player", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        inspect(InspectorType.PhoneUsage);
        waitFor("the next app on the server", () -> server.received("addPackages").size() == 2);
        assertEquals("com.video.player", server.received("addPackages").get(1).getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, DrivingInspectorService.Companion.getPhoneUsageCounter());
    }

    @Test
    public void rewardDistanceGivesGoodDriving() {
        fix(33, -117, 1);
        fix(33.0002, -117, 1);

        inspect(InspectorType.GoodDriving);
        waitFor("the good driving", () -> "1".equals(sql("SELECT COUNT(*) FROM GoodDrivings")));
        assertEquals(application.getString(R.string.good_driving_message), notificationText());
        waitFor("its sound", () -> queued(R.raw.temp_good_driving));
        assertEquals(95, application.getDriver().getScore(100, application.getLogin().getScoringRules()), 0);
        waitFor("the distance starting again", () -> Float.parseFloat(sql("SELECT goodDrivingDistance FROM User")) == 0);

        // The server reporter sends the good driving, and the track log once its oldest point is five minutes old
        TrackPoint old = new TrackPoint(33, -117, 0, 0, 0, 0, 5, "START");
        old.setCreationDate(new Date(System.currentTimeMillis() - 360_000));
        query(db -> {
            db.trackPointDao().insert(old);
            return null;
        });
        inspect(InspectorType.ServerReporter);
        waitFor("the good driving reported and the track log sent", () -> "1".equals(sql("SELECT reported FROM GoodDrivings"))
                && "0".equals(sql("SELECT COUNT(*) FROM TrackPoints")));
        assertEquals(1, server.received("reportGoodDriving").size());
        assertEquals(3, server.received("trackLog").get(0).getAsJsonObject().get("trackPoints").getAsJsonArray().size());
    }

    @Test
    public void cleanerDeletesLastMonthsRows() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        Date now = new Date();
        query(db -> {
            for (Date date : new Date[]{lastMonth.getTime(), now}) {
                Infraction infraction = new Infraction(DrivingParamType.HardTurn, 6, 5, 33, -117, 5);
                infraction.setCreationDate(date);
                db.infractionDao().createOrUpdate(infraction);
                GoodDriving goodDriving = new GoodDriving(date, 16, 5, 33, -117);
                goodDriving.setEndDate(date);
                db.goodDrivingDao().createOrUpdate(goodDriving);
            }
            return null;
        });

        inspect(InspectorType.DatabaseCleaner);
        String kept = String.valueOf(now.getTime());
        waitFor("only this month's rows", () -> kept.equals(sql("SELECT group_concat(creationDate) FROM Infractions"))
                && kept.equals(sql("SELECT group_concat(endDate) FROM GoodDrivings")));
    }

    /**
     * Fires the inspector's alarm, runs the InspectorsIntentService that its receiver starts and
     * waits until the inspection's first database task is done.
     */
    private void inspect(InspectorType inspector) {
        shadowOf(application.getSystemService(AlarmManager.class)).fireAlarm(alarm(inspector));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        while (!InspectorsIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(application).getNextStartedService();
        }
        Robolectric.buildService(InspectorsIntentService.class, started).create().startCommand(0, 1);
        // The service sets the inspector's next alarm, then starts the inspection
        waitFor(inspector + "'s next alarm", () -> alarm(inspector) != null);
        TestSupport.awaitDatabaseTasks();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(InspectorType inspector) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (inspector.name().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(InspectorsIntentService.inspectorTypeExtra))) {
                return alarm;
            }
        }
        return null;
    }

    private Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        waitFor("a started activity", () -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        return started[0];
    }

    private static int infractions(DrivingParamType type) {
        return Integer.parseInt(sql("SELECT COUNT(*) FROM Infractions WHERE drivingParamType = ?", type.name()));
    }

    private String notificationText() {
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(8881)
                .extras.getCharSequence("android.text").toString();
    }

    private int total(InfractionType type) {
        for (TotalInfractions infractions : application.getDriver().getInfractions()) {
            if (infractions.getInfractionType() == type) {
                return infractions.getTotal();
            }
        }
        return 0;
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
