package io.bradetra.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import kotlin.Unit;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import fleetserver.FleetServer;
import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.database.AppDatabase;
import io.bradetra.test.database.tasks.DaoActionType;
import io.bradetra.test.database.tasks.DatabaseDaoType;
import io.bradetra.test.database.tasks.DatabaseTask;
import io.bradetra.test.domain.CreateEventRequest;
import io.bradetra.test.domain.Login;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.utils.SharedPreferenceUtils;

/**
 * What the tests share: the host's part of the start (WorkManager's provider), waiting for the app's
 * background work, and the state that lives on between tests in one sandbox.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Creates WorkManager's initialiser provider, as Android does at process start.
     */
    public static void startWorkManager() {
        try {
            WorkManager.getInstance();
        } catch (IllegalStateException notYetCreated) {
            Robolectric.setupContentProvider(WorkManagerInitializer.class, "io.bradetra.test.workmanager-init");
        }
    }

    /**
     * Runs the enqueued unique work named after the worker class, as the job scheduler does once it
     * is due.
     */
    public static void runWork(Class<?> worker) throws Exception {
        for (WorkInfo work : WorkManager.getInstance().getWorkInfosForUniqueWork(worker.getName()).get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance().startWork(work.getId().toString());
            }
        }
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Closes the database singleton, which outlives a test otherwise.
     */
    public static void closeDatabase() {
        awaitDatabaseTasks();
        AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * Opens the launcher with the location permission granted, as the user's answer, fills its login
     * form and presses its button; returns once the answer is handled.
     */
    public static SplashActivity logIn(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.splash_email)).setText(email);
        ((EditText) splash.findViewById(R.id.splash_password)).setText(password);
        View button = splash.findViewById(R.id.splash_login_button);
        button.performClick();
        waitFor("the login answer", button::isEnabled);
        return splash;
    }

    /** Logs in through the form and opens the MainActivity that it starts. */
    public static ActivityController<MainActivity> openMain(String email, String password) {
        return Robolectric.buildActivity(MainActivity.class, shadowOf(logIn(email, password)).getNextStartedActivity()).setup();
    }

    /** Gives the fleet server an infraction of the user (speed 30), as the app reports one. */
    public static void addEvent(FleetServer server, String userId, Date date, String type, double latitude, double longitude) {
        server.answer("createEvent", SharedPreferenceUtils.parseObjectToJson(
                new CreateEventRequest(userId, date, latitude, longitude, 30, type, "beacon", "vin", 3, 0, 5)));
    }

    /** The item of MainActivity's menu with that id, as the app bar prepares it. */
    public static MenuItem menuItem(MainActivity main, int id) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Stores the login as the login form does and starts DrivingInspectorService as
     * setLogin(login, true) starts it, with the location permission granted; returns once the
     * service has its user and blocking speed. End it with endDrivingSession.
     */
    public static ServiceController<DrivingInspectorService> startDrivingSession(String loginJson) {
        BradeTraApplication application = BradeTraApplication.getInstance();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startWorkManager();
        application.setLogin(new Login(loginJson, application), true);
        Intent start = shadowOf(application).getNextStartedService();
        ServiceController<DrivingInspectorService> session =
                Robolectric.buildService(DrivingInspectorService.class, start).create().startCommand(0, 1);
        waitFor("the session's user and blocking speed", () -> session.get().getBlockingSpeed() < Float.MAX_VALUE
                && query(db -> db.userDao().get()) != null);
        return session;
    }

    /**
     * Stops the session as the system does and waits for the database work that it starts (and that
     * work starts more). The service leaves its one-minute location checker running; that is
     * stopped first, so that it cannot open the database of a finished test.
     */
    public static void endDrivingSession(ServiceController<DrivingInspectorService> session) {
        session.get().stopLocationUpdateChecker();
        session.destroy();
        for (int round = 0; round < 3; round++) {
            awaitDatabaseTasks();
        }
    }

    /**
     * Waits until the database tasks queued so far (they run one at a time) and their callbacks are
     * done.
     */
    public static void awaitDatabaseTasks() {
        AtomicBoolean done = new AtomicBoolean();
        new DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, result -> {
            done.set(true);
            return Unit.INSTANCE;
        }).execute(AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()));
        waitFor("the database tasks", done::get);
    }

    /**
     * Runs a database call off the main thread, as Room requires, and returns its result.
     */
    public static <T> T query(Function<AppDatabase, T> call) {
        FutureTask<T> task = new FutureTask<>(() -> call.apply(AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication())));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first value of a query's first row, as text (null when there is no row); args bind its "?"s.
     */
    public static String sql(String select, Object... args) {
        return query(db -> {
            try (Cursor cursor = db.query(select, args)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        });
    }

    /**
     * Gives the running session a GPS fix (accuracy 5 m) two seconds after the last one, the
     * session's update interval, and waits until its track point is stored.
     */
    public static void fix(double latitude, double longitude, float speed) {
        String stored = sql("SELECT COUNT(*) FROM TrackPoints");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        waitFor("the fix's track point", () -> !stored.equals(sql("SELECT COUNT(*) FROM TrackPoints")));
    }

    /**
     * Whether the sound waits in the app's audio queue.
     */
    public static boolean queued(int sound) {
        return sql("SELECT audioResourceId FROM AudioQueue WHERE audioResourceId = ?", sound) != null;
    }
}
