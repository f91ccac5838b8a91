/*
 * Restarts the app's background work for a logged-in user after a boot, reboot, or package added
 * or replaced broadcast. It reads the user through DatabaseTask, and only if one exists does it
 * read the EnableBeacon driving parameter in a second, nested DatabaseTask. A true value starts
 * BleWatcherIntentService with the user's id; any other value starts DrivingInspectorService, as a
 * foreground service on Android O and later. A missing user or parameter ends the chain without
 * starting anything.
 */
package io.bradetra.test.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.bradetra.test.database.AppDatabase;
import io.bradetra.test.database.entities.DrivingParam;
import io.bradetra.test.database.entities.DrivingParamType;
import io.bradetra.test.database.entities.User;
import io.bradetra.test.database.tasks.DaoActionType;
import io.bradetra.test.database.tasks.DatabaseDaoType;
import io.bradetra.test.database.tasks.DatabaseTask;
import io.bradetra.test.services.BleWatcherIntentService;
import io.bradetra.test.services.DrivingInspectorService;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    //region Private vars
    private static final String TAG = "BradeTraBootCompleted";
    //endregion Private vars

    //region BroadcastReceiver implementation

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is checked for null before the equals calls, so an intent without an action
        // falls through to the else branch instead of throwing.
        if ((context != null) && (intent != null) && (intent.getAction() != null)
                && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals(Intent.ACTION_REBOOT)
                || intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))) {

            AppDatabase database = AppDatabase.Companion.getInstance(context);

            // The two lookups are chained: the parameter query is started inside the user
            // callback, so it never runs without a user. The captured user supplies the id for the
            // watcher start.
            new DatabaseTask(DatabaseDaoType.User, DaoActionType.Get,
                    userResult -> {
                        User user = (User) userResult;

                        if (user != null) {
                            new DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get,
                                    paramResult -> {
                                        DrivingParam drivingParam = (DrivingParam) paramResult;

                                        if (drivingParam != null) {
                                            // Boolean.valueOf(String) is true only for "true" in
                                            // any case. Null or any other text counts as false and
                                            // starts the inspector service instead.
                                            if (Boolean.valueOf(drivingParam.getValue())) {
                                                BleWatcherIntentService.Companion.startWatching(context, user.getUserId());
                                                Log.d(TAG, "BLE Watcher Service started.");
                                            } else {
                                                // From API 26, startForegroundService is required
                                                // here, and the started service must then call
                                                // startForeground within the platform's time limit.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    context.startForegroundService(new Intent(context, DrivingInspectorService.class));
                                                } else {
                                                    context.startService(new Intent(context, DrivingInspectorService.class));
                                                }

                                                Log.d(TAG, "Driving Inspector Service started.");
                                            }
                                        }
                                        return null;
                                    }
                            ).execute(database, DrivingParamType.EnableBeacon);

                        } else {
                            Log.w(TAG, "No user logged.");
                        }
                        return null;
                    }
            ).execute(database);

        } else {
            // This branch also runs for a null intent, a null action, or any other action, not
            // only a null context, so the message covers more cases than it says.
            Log.e(TAG, "Context is null");
        }
    }

    //endregion BroadcastReceiver implementation

}
