package io.bradetra.test.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.bradetra.test.R;
import io.bradetra.test.domain.DistanceUnitType;
import io.bradetra.test.domain.Driver;
import io.bradetra.test.domain.GetMonthsRequest;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.Periods;
import io.bradetra.test.domain.PingStatusType;
import io.bradetra.test.domain.ReportPingRequest;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.domain.SpeedUnitType;
import io.bradetra.test.domain.Training;
import io.bradetra.test.domain.TrainingCategoryType;
import io.bradetra.test.domain.UpdateScoreRequest;
import io.bradetra.test.services.BleWatcherIntentService;
import io.bradetra.test.services.DrivingInspectorService;
import io.bradetra.test.services.RestApiCallback;
import io.bradetra.test.services.RestApiManager;
import io.bradetra.test.utils.SharedPreferenceUtils;
import io.bradetra.test.workers.ReportPingWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder for the session state: login, driver, periods and the training list. It is
 * reached through getInstance(), which returns null until onCreate has run.
 */
public class BradeTraApplication extends Application
{
    // Constants
    public static final SpeedUnitType SPEED_UNIT_TYPE = SpeedUnitType.MILES_PER_HOUR;
    public static final DistanceUnitType DISTANCE_UNIT_TYPE = DistanceUnitType.MILES;
    // Ping report interval, in minutes
    private static final long REPORT_PING_TIME_INTERVAL = 30;
    /**
     * Any broadcast with this action makes the application push the score and ask the UI to
     * refresh the scorecard.
     */
    public static final String UPDATE_SCORECARD_UI_ACTION = "SAFE_DRIVER_UPDATE_SCORECARD_UI_ACTION";
    // Static members
    private static BradeTraApplication instance = null;
    // Members
    private Periods periods;
    private List<Training> trainings;
    private Login login;
    private Driver driver;
    private RestApiManager restApiManager;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that anything started below can already reach the instance.
        instance = this;

        // Initialize crash manager collection
        Fabric.with(this, new Crashlytics());

        // Initialize members
        periods = new Periods();

        // This fixed list is built once per process, and getTrainings() returns it in this order.
        trainings = new ArrayList<>();
        trainings.add(new Training("After hours use", "videos/AfterHoursUse.png", 20, Training.VIDEO_ORIENTATION_PORTRAIT, "videos/Testing+-+After+hours+Use.mp4", TrainingCategoryType.AFTER_HOURS_USE_TRAINING));
        trainings.add(new Training("Aggressive acceleration & hard braking", "videos/AggressiveAcceleration.png", 22, Training.VIDEO_ORIENTATION_PORTRAIT, "videos/Testing+-+Aggressive+acceleration+%26+Hard+Brake.mp4", TrainingCategoryType.AGGRESSIVE_ACCELERATION_AND_HARD_BRAKING_TRAINING));
        trainings.add(new Training("Correct phone position", "videos/IncorrectPosition.png", 19, Training.VIDEO_ORIENTATION_PORTRAIT, "videos/Testing+-+Correct+Position.mp4", TrainingCategoryType.CORRECT_PHONE_POSITION_TRAINING));
        trainings.add(new Training("Exceessice speeding", "videos/ExcessiveSpeeding.png", 25, Training.VIDEO_ORIENTATION_PORTRAIT, "videos/Testing+-+Excessive+Speeding.mp4", TrainingCategoryType.EXCESSIVE_SPEEDING_TRAINING));
        trainings.add(new Training("Hard turn", "videos/HardTurn.png", 23, Training.VIDEO_ORIENTATION_PORTRAIT, "videos/Testing+-+Hard+Turn.mp4", TrainingCategoryType.HARD_TURN_TRAINING));
        trainings.add(new Training("Phone usage", "videos/PhoneUsage.png", 85, Training.VIDEO_ORIENTATION_LANDSCAPE, "videos/Testing+-+Phone+Usage.mp4", TrainingCategoryType.PHONE_USAGE_TRAINING));

        restApiManager = new RestApiManager(this);

        // Every other method reads sharedPreferences without a null check, so this must run in
        // onCreate.
        sharedPreferences = this.getSharedPreferences(this.getString(R.string.shared_preferences_filename), Context.MODE_PRIVATE);

        // Registered for the whole process lifetime and unregistered in onTerminate.
        registerReceiver(updateScorecardUiBroadcastReceiver, new IntentFilter(UPDATE_SCORECARD_UI_ACTION));
    }

    @Override
    public void onTerminate() {
        updateAppStatus(PingStatusType.INACTIVE);
        unregisterReceiver(updateScorecardUiBroadcastReceiver);
        // This reads the field, not getLogin(). If the login was never loaded in this process,
        // DrivingInspectorService is left running.
        if (login != null && !login.isBeaconEnable()) {
            stopService(new Intent(BradeTraApplication.this, DrivingInspectorService.class));
        }
        super.onTerminate();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Apply override config:
        final Configuration override = new Configuration(newConfig);
        // The copy leaves newConfig untouched. Only the application context's resources get the
        // forced font scale.
        adjustFontScale(getApplicationContext(), override);
    }

    /**
     * Pins fontScale to 1 so the system font size setting is ignored. With density 2.0,
     * scaledDensity becomes 1 * 2.0 = 2.0, so sp equals dp. Nothing is done when the scale is
     * already 1.
     */
    private void adjustFontScale(Context context, Configuration configuration)
    {
        if (configuration.fontScale != 1)
        {
            configuration.fontScale = 1;
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
            context.getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    public static BradeTraApplication getInstance() {
        return instance;
    }

    /**
     * The period is stored before the broadcast so receivers read the new value. A tab id not
     * listed below only updates the period.
     */
    public void setPeriod(final int year, final int month, final int tabItemId) {
        periods.setCurrentPeriod(year, month);

        switch (tabItemId) {
            case R.id.nav_scorecard:
                updateScorecardInformation();
                break;
            case R.id.nav_leaderboard:
                updateLeaderboardInformation();
                break;
            case R.id.nav_alerts:
                updateAlertsInformation();
                break;
        }
    }

    public Periods getPeriods() {
        return periods;
    }

    public List<Training> getTrainings() {
        return trainings;
    }

    /**
     * login must be non-null, because saveLogin dereferences it. refreshTripInformation is
     * unboxed, so null throws.
     */
    public void setLogin(final Login login, final Boolean refreshTripInformation) {
        this.login = login;

        saveLogin();

        if (refreshTripInformation) {
            // WorkManager tags each request with its worker class name. This cancels every
            // ReportPingWorker request, not only the unique one replaced below.
            WorkManager.getInstance().cancelAllWorkByTag(ReportPingWorker.class.getName());
            // WorkManager runs periodic work no more often than every 15 minutes, so 30 is within
            // range.
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(ReportPingWorker.class, REPORT_PING_TIME_INTERVAL, TimeUnit.MINUTES).build();
            WorkManager.getInstance().enqueueUniquePeriodicWork(ReportPingWorker.class.getName(), ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);

            updateAppStatus(PingStatusType.ACTIVE);

            if (login.isBeaconEnable()) {
                startBeaconMonitoring();
            } else {
                Intent drivingInspectorIntent = new Intent(BradeTraApplication.this, DrivingInspectorService.class);
                drivingInspectorIntent.putExtra("BradeTraDrivingInspectorServiceUserIdExtra", login.getUserId());

                // From API 26 a service started from the background must be a foreground service.
                // It has to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(drivingInspectorIntent);
                } else {
                    startService(drivingInspectorIntent);
                }
            }
        }

        // Without a connection, or on a non-"success" reply, periods keeps its previous value. On
        // success it is replaced asynchronously, so callers may see the old object briefly.
        if (restApiManager.hasInternetConnection()) {
            final GetMonthsRequest getMonthsRequest = new GetMonthsRequest(login.getUserId());
            restApiManager.requestGetMonths(getMonthsRequest, new RestApiCallback() {
                @Override
                public void onResponse(final ServiceResponse serviceResponse) {
                    if (serviceResponse.getStatus().equals("success")) {
                        periods = new Periods(serviceResponse.getData());
                    }
                }
            });
        }
    }

    /**
     * Stores the login as encrypted JSON. apply() writes asynchronously. The remaining calls
     * attach login settings to crash reports.
     */
    private void saveLogin() {
        final String key = SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY;
        final String value = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(login));
        sharedPreferences.edit().putString(key, value).apply();

        Crashlytics.setUserIdentifier(login.getUserId());
        Crashlytics.setUserEmail(login.getEmail());

        // Only hour and minute are set on today's date. For example, start 8 and 30 gives "8:30
        // AM", with the AM/PM marker following the default locale.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Calendar loginTime = Calendar.getInstance();
        loginTime.set(Calendar.HOUR_OF_DAY, login.getStartHour());
        loginTime.set(Calendar.MINUTE, login.getStartMinutes());
        Crashlytics.setString("hour_starts", format.format(loginTime.getTime()));
        loginTime.set(Calendar.HOUR_OF_DAY, login.getStopHour());
        loginTime.set(Calendar.MINUTE, login.getStopMinutes());
        Crashlytics.setString("hour_stops", format.format(loginTime.getTime()));

        Crashlytics.setFloat("gforce_acceleration", login.getAccelerationGForce());
        Crashlytics.setFloat("gforce_braking", login.getBrakingGForce());
        Crashlytics.setFloat("gforce_turning", login.getTurningGForce());

        Crashlytics.setFloat("speed_blocking", login.getBlockingSpeed());
        Crashlytics.setFloat("speed_limit", login.getSpeedLimit());

        Crashlytics.setBool("beacon_enabled", login.isBeaconEnable());

        Crashlytics.setInt("phone_usage", login.getMaxPhoneUsage());
    }

    /**
     * Restores the login lazily from preferences. It returns null when nothing is stored, such as
     * before the first login or after closeSession.
     */
    public Login getLogin() {
        if (login == null) {
            final String key = SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY;
            final String value = sharedPreferences.getString(key, null);

            if (value != null) {
                login = SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(value), Login.class);
            }
        }

        return login;
    }

    /**
     * driver must be non-null. The score is sent only if the login field is already loaded,
     * because getLogin() is not called here.
     */
    public void setDriver(final Driver driver) {
        this.driver = driver;

        saveDriver();

        if (login != null) {
            final UpdateScoreRequest updateScoreRequest = new UpdateScoreRequest(login.getUserId(), driver.getScore(login.getScoreBaseLine(), login.getScoringRules()));
            restApiManager.requestUpdateScore(updateScoreRequest);
        }
    }

    private void saveDriver() {
        final String key = SharedPreferenceUtils.ENCRYPTED_DRIVER_KEY;
        final String value = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(driver));
        sharedPreferences.edit().putString(key, value).apply();
    }

    public Driver getDriver() {
        if (driver == null) {
            final String key = SharedPreferenceUtils.ENCRYPTED_DRIVER_KEY;
            final String value = sharedPreferences.getString(key, null);

            if (value != null) {
                driver = SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(value), Driver.class);
            }
        }

        return driver;
    }

    /**
     * Read-modify-write of the stored ping request. The first call creates a new request with the
     * given status.
     */
    public void updateAppStatus(final PingStatusType status) {
        ReportPingRequest reportPingRequest;

        final String key = SharedPreferenceUtils.ENCRYPTED_PING_EVENTS_KEY;
        final String value = sharedPreferences.getString(key, null);

        if (value == null) {
            reportPingRequest = new ReportPingRequest(status);
        } else {
            reportPingRequest = SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(value), ReportPingRequest.class);
            reportPingRequest.updateStatus(status);
        }

        final String updateValue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(reportPingRequest));
        sharedPreferences.edit().putString(key, updateValue).apply();
    }

    /**
     * Stopping the worker first keeps it from reporting during teardown.
     */
    public void closeSession() {
        WorkManager.getInstance().cancelAllWorkByTag(ReportPingWorker.class.getName());

        updateAppStatus(PingStatusType.INACTIVE);

        // This must run before login is cleared below. It needs the login, reloaded from
        // preferences if necessary, to choose which service to stop.
        stopBeaconMonitoring();

        sharedPreferences.edit().
                remove(SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_DRIVER_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_EVENTS_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_LEADERBOARD_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_SCORING_RULES_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_LAST_AFTER_HOURS_USE_INFRACTION_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_LAST_EXCESSIVE_SPEED_INFRACTION_KEY).
                remove(SharedPreferenceUtils.ENCRYPTED_PING_EVENTS_KEY).
                apply();

        login = null;
        driver = null;
        periods = new Periods();
    }

    public RestApiManager getRestApiManager() {
        return restApiManager;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void startBeaconMonitoring() {
        if (login != null) {
            BleWatcherIntentService.Companion.startWatching(this, login.getUserId());
        }
    }

    /**
     * With no stored login, or beacons disabled, this stops DrivingInspectorService instead of the
     * beacon watcher.
     */
    private void stopBeaconMonitoring() {
        if (login == null) {
            getLogin();
        }

        if (login != null && login.isBeaconEnable()) {
            BleWatcherIntentService.Companion.stopWatching(this);
        } else {
            stopService(new Intent(BradeTraApplication.this, DrivingInspectorService.class));
        }
    }

    private BroadcastReceiver updateScorecardUiBroadcastReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateScorecardInformation();
        }
    };

    /**
     * The score is sent only when both login and driver are loaded. The UI refresh broadcast is
     * sent in every case.
     */
    private void updateScorecardInformation() {
        if (login != null && driver != null) {
            final UpdateScoreRequest updateScoreRequest = new UpdateScoreRequest(login.getUserId(), driver.getScore(login.getScoreBaseLine(), login.getScoringRules()));
            restApiManager.requestUpdateScore(updateScoreRequest);
        }

        Intent intent = new Intent("SAFE_DRIVER_UPDATE_DRIVER_INFORMATION_ACTION");
        sendBroadcast(intent);
    }

    private void updateLeaderboardInformation() {
        Intent intent = new Intent("SAFE_DRIVER_UPDATE_LEADERBOARD_INFORMATION_ACTION");
        sendBroadcast(intent);
    }

    private void updateAlertsInformation() {
        Intent intent = new Intent("SAFE_DRIVER_UPDATE_ALERTS_INFORMATION_ACTION");
        sendBroadcast(intent);
    }
}
