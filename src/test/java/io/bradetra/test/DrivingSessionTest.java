package io.bradetra.test;

import static io.bradetra.test.TestSupport.fix;
import static io.bradetra.test.TestSupport.query;
import static io.bradetra.test.TestSupport.queued;
import static io.bradetra.test.TestSupport.sql;
import static io.bradetra.test.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.AppDatabase;
import io.bradetra.test.database.entities.AudioResource;
import io.bradetra.test.inspectors.InspectorType;
import io.bradetra.test.services.AudioIntentService;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.services.UnderBlockingSpeedCheckerTask;

/**
 * The driving session (J13, J16, J23) with fixes and rotation events fed through the host's
 * shadows, and the audio queue (J21).
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingSessionTest {
    /** Blocking speed 10 mph, about 4.5 m/s. */
    static final String LOGIN = "{\"userID\":\"u1\",\"reward\":{\"distance\":100,\"points\":5,\"baseLine\":100},"
            + "\"safeties\":[{\"eventType\":{\"type\":\"BLOCKING_SPEED\"},\"points\":0,\"value\":10}],"
            + "\"validPackages\":[],\"ignoredPackages\":[]}";
    private static final String VEHICLE_INFORMATION = "SAFE_DRIVER_UPDATE_VEHICLE_INFORMATION_ACTION";

    private final BradeTraApplication application = BradeTraApplication.getInstance();
    private ServiceController<DrivingInspectorService> session;

    @After
    public void tearDown() {
        if (session != null) {
            TestSupport.endDrivingSession(session);
        }
        TestSupport.closeDatabase();
    }

    @Test
    public void sessionStoresTheUserArmsEveryInspectorAndKeepsTheNewestTenPoints() {
        session = TestSupport.startDrivingSession(LOGIN);

        assertEquals("u1", sql("SELECT userId FROM User"));
        assertNotNull(shadowOf(session.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(application.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("BradeTraInspectorTypeExtra"));
        }
        for (InspectorType inspector : InspectorType.values()) {
            assertTrue(inspector.name(), armed.contains(inspector.name()));
        }
        waitFor("the vehicle information", () -> lastVehicleInformation() != null);
        assertTrue(lastVehicleInformation().getBooleanExtra("BradeTraVehicleInformationServiceExtra", false));

        for (int i = 1; i <= 11; i++) {
            fix(33 + i * 0.0001, -117, 1);
            int kept = Math.min(i, 10);
            waitFor("ten points at most", () -> String.valueOf(kept).equals(sql("SELECT COUNT(*) FROM InspectionPoints")));
        }
        assertEquals("11", sql("SELECT COUNT(*) FROM TrackPoints"));

        // The last track point of the trip is in miles as every other one
        float miles = session.get().getTotalDistance() * BradeTraApplication.DISTANCE_UNIT_TYPE.getConversionRatio();
        TestSupport.endDrivingSession(session);
        session = null;
        waitFor("the stop track point", () -> sql("SELECT distance FROM TrackPoints WHERE status = ?", "STOP") != null);
        assertEquals(miles, Float.parseFloat(sql("SELECT distance FROM TrackPoints WHERE status = ?", "STOP")), 1e-5);
    }

    @Test
    public void theDatabaseIsBuiltOnceUntilItIsClosed() {
        TestSupport.closeDatabase();

        AppDatabase database = AppDatabase.Companion.getInstance(application);

        assertSame(database, AppDatabase.Companion.getInstance(application));
    }

    @Test
    public void blockingSpeedLocksAlertsOnAnUndefinedOrientationAndUnlocks() throws InterruptedException {
        SensorManager sensorManager = application.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        session = TestSupport.startDrivingSession(LOGIN);

        fix(33, -117, 20);
        waitFor("the lock", () -> lastVehicleInformation().getBooleanExtra("BradeTraVehicleInformationLockedExtra", false));
        waitFor("the activation sound", () -> queued(io.bradetra.test.R.raw.bradetra_activated_alarm));

        // A phone lying flat has no defined orientation; the alert comes past ten seconds of it
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0}).build());
        Thread.sleep(10_100);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0}).build());
        assertEquals(application.getString(io.bradetra.test.R.string.wrong_phone_orientation_message),
                shadowOf(application.getSystemService(NotificationManager.class)).getNotification(8887)
                        .extras.getCharSequence("android.text").toString());
        waitFor("the orientation sound", () -> queued(io.bradetra.test.R.raw.place_phone_correct_position_alarm));

        fix(33.0002, -117, 1);
        waitFor("the unlock", () -> !lastVehicleInformation().getBooleanExtra("BradeTraVehicleInformationLockedExtra", true));
    }

    @Test
    public void twoMinutesUnderBlockingSpeedWithoutBeaconEndTheTrip() throws ReflectiveOperationException {
        session = TestSupport.startDrivingSession(LOGIN);
        List<Integer> passengerMode = new ArrayList<>();
        DrivingInspectorService.Companion.requestPassengerMode(application, result -> {
            passengerMode.add(result);
            return kotlin.Unit.INSTANCE;
        });
        waitFor("passenger mode", () -> !passengerMode.isEmpty());
        fix(33, -117, 20);
        fix(33.0002, -117, 1);

        DrivingInspectorService.Companion.setLastOverBlockingSpeedTime(System.currentTimeMillis() - 121_000);
        DrivingInspectorService.Companion.setLastUnderBlockingSpeedTime(System.currentTimeMillis() - 121_000);
        float miles = session.get().getTotalDistance() * BradeTraApplication.DISTANCE_UNIT_TYPE.getConversionRatio();
        new UnderBlockingSpeedCheckerTask(session.get()).run();

        waitFor("the end of the trip", () -> sql("SELECT distance FROM TrackPoints WHERE status = ?", "STOP") != null
                && "0".equals(sql("SELECT COUNT(*) FROM InspectionPoints")) && "0".equals(sql("SELECT isCopilot FROM User")));
        assertEquals(miles, Float.parseFloat(sql("SELECT distance FROM TrackPoints WHERE status = ?", "STOP")), 1e-5);
        assertFalse(DrivingInspectorService.Companion.getCopilot());

        // the next trip starts from 0 and arms a checker of its own
        Field checker = DrivingInspectorService.class.getDeclaredField("underBlockingSpeedCheckerTimer");
        checker.setAccessible(true);
        assertNull(checker.get(session.get()));
        fix(33.001, -117, 20);
        assertEquals("START", sql("SELECT status FROM TrackPoints ORDER BY trackPointId DESC LIMIT 1"));
        assertNotNull(checker.get(session.get()));
    }

    @Test
    public void audioQueuePlaysEachSoundOnceOldestFirst() throws InterruptedException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioResource older = new AudioResource(io.bradetra.test.R.raw.temp_hard_turn);
        Thread.sleep(5);
        AudioResource newer = new AudioResource(io.bradetra.test.R.raw.temp_hard_braking);
        query(db -> {
            db.audioQueueDao().createOrUpdate(newer);
            db.audioQueueDao().createOrUpdate(older);
            return null;
        });

        Robolectric.buildService(AudioIntentService.class).create().startCommand(0, 1);
        waitFor("the first sound", () -> players.size() == 1 && players.get(0).isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the first sound's removal", () -> String.valueOf(newer.getAudioResourceId()).equals(sql("SELECT group_concat(audioResourceId) FROM AudioQueue")));

        // The service asks for the next sound through an alarm to AudioBroadcastReceiver
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        waitFor("the next sound's alarm", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(application).getNextStartedService();
        Robolectric.buildService(AudioIntentService.class, next).create().startCommand(0, 2);
        waitFor("the second sound", () -> players.size() == 2 && players.get(1).isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("an empty queue", () -> "0".equals(sql("SELECT COUNT(*) FROM AudioQueue")));
        assertEquals(2, players.size());
    }

    @Test
    public void audioErrorReleasesThePlayerAndRestoresTheVolume() {
        AudioManager audio = application.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(100, 0);
        failing.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        query(db -> {
            db.audioQueueDao().createOrUpdate(new AudioResource(io.bradetra.test.R.raw.temp_hard_turn));
            return null;
        });

        Robolectric.buildService(AudioIntentService.class).create().startCommand(0, 1);
        waitFor("the sound", () -> players.size() == 1 && players.get(0).isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private Intent lastVehicleInformation() {
        Intent last = null;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (VEHICLE_INFORMATION.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
