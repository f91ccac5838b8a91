/*
 * Runs one driving inspector for each intent it receives and keeps each inspector on a repeating
 * cycle of one-shot exact alarms while DrivingInspectorService.serviceRunning is true. setAlarm
 * puts the inspector's type name in an extra on a broadcast to InspectorBroadcastReceiver.
 * onHandleIntent reads that name back, builds the matching inspector, re-arms its alarm and runs
 * the inspection. Every inspector reports through the one shared _inspectorListener. The listener
 * stores the report with DatabaseTask, shows a notification, queues a sound for
 * AudioIntentService, updates the application's driver score and broadcasts a scorecard refresh.
 */
package io.bradetra.test.services

import android.app.AlarmManager
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.util.Log

import io.bradetra.test.R
import io.bradetra.test.activities.SplashActivity
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.AudioResource
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.GoodDriving
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.InfractionType
import io.bradetra.test.inspectors.AfterHoursUseInspector
import io.bradetra.test.inspectors.AggressiveAccelerationInspector
import io.bradetra.test.inspectors.BaseInspector
import io.bradetra.test.inspectors.DatabaseCleanerInspector
import io.bradetra.test.inspectors.ExcessiveSpeedingInspector
import io.bradetra.test.inspectors.GoodDrivingInspector
import io.bradetra.test.inspectors.HardBrakingInspector
import io.bradetra.test.inspectors.HardTurnInspector
import io.bradetra.test.inspectors.InspectorListener
import io.bradetra.test.inspectors.InspectorType
import io.bradetra.test.inspectors.PhoneUsageInspector
import io.bradetra.test.inspectors.ServerReporterInspector
import io.bradetra.test.receivers.InspectorBroadcastReceiver

import java.util.Date

class InspectorsIntentService : IntentService("InspectorsIntentService")
{
    // region Private Properties

    private val _tag = "InspectorsService"
    /**
     * The builder and the Android O channel both use this id, so a change here has to keep them
     * the same.
     */
    private val _notificationChannelId = "safe_driver_local_notification_channel_id"
    private val _notificationChannelName = "Safe Driver Local Notification Channel"
    private val _notificationChannelDescription = "Safe Driver Local Notification Channel"
    /**
     * Every notification is posted with this fixed id, so a new one replaces any notification from
     * this service that is still showing.
     */
    private val _notificationId = 8881

    // endregion

    companion object
    {
        // setAlarm writes the InspectorType name under this key and onHandleIntent reads it with
        // the same key.
        const val inspectorTypeExtra = "BradeTraInspectorTypeExtra"

        // Builds a new list of nine types on each call, so a caller can change the returned list
        // without affecting other callers.
        fun getInspectors(): MutableList<InspectorType>
        {
            val inspectors = mutableListOf<InspectorType>()

            inspectors.add(InspectorType.GoodDriving)
            inspectors.add(InspectorType.AfterHoursUse)
            inspectors.add(InspectorType.AggressiveAcceleration)
            inspectors.add(InspectorType.ExcessiveSpeeding)
            inspectors.add(InspectorType.HardBraking)
            inspectors.add(InspectorType.PhoneUsage)
            inspectors.add(InspectorType.ServerReporter)
            inspectors.add(InspectorType.DatabaseCleaner)
            inspectors.add(InspectorType.HardTurn)

            return inspectors
        }

        // inspectionInterval is in milliseconds because it is added to elapsedRealtime. For
        // example, an interval of 5000 set at elapsed time 100000 fires at 105000, and the alarm
        // also fires in Doze. The alarm fires only once, so repeated inspections depend on
        // onHandleIntent calling this again.
        fun setAlarm(context: Context, inspectorType: InspectorType, inspectionInterval: Long)
        {
            val intent = Intent(context, InspectorBroadcastReceiver::class.java)
            intent.putExtra(inspectorTypeExtra, inspectorType.name)

            // Using the ordinal as the request code gives each type its own PendingIntent. Calling
            // setAlarm again for the same type replaces that type's pending alarm and does not add
            // a second one.
            val pendingIntent = PendingIntent.getBroadcast(context, inspectorType.ordinal, intent, 0)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + inspectionInterval, pendingIntent)
        }

        // Builds the same component and request code as setAlarm, so the PendingIntent matches the
        // registered one and cancel removes only this type's alarm. PendingIntent matching ignores
        // the extras.
        fun cancelAlarm(context: Context, inspectorType: InspectorType)
        {
            val intent = Intent(context, InspectorBroadcastReceiver::class.java)
            intent.putExtra(inspectorTypeExtra, inspectorType.name)

            val pendingIntent = PendingIntent.getBroadcast(context, inspectorType.ordinal, intent, 0)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }

    // region Base Class Overrideable Methods

    override fun onHandleIntent(intent: Intent?)
    {
        val inspector: BaseInspector?

        if (intent != null)
        {
            val inspectorTypeExtra = intent.getStringExtra(inspectorTypeExtra)
            // The extra must hold the exact name of an InspectorType constant, because valueOf
            // throws IllegalArgumentException for any other string.
            val inspectorType = InspectorType.valueOf(inspectorTypeExtra)

            // This when is used as an expression over the enum, so it must be exhaustive, and a
            // new InspectorType constant will not compile until it has a branch here.
            inspector = when (inspectorType)
            {
                InspectorType.AfterHoursUse -> AfterHoursUseInspector(_inspectorListener)
                InspectorType.AggressiveAcceleration -> AggressiveAccelerationInspector(_inspectorListener)
                InspectorType.ExcessiveSpeeding -> ExcessiveSpeedingInspector(_inspectorListener)
                InspectorType.GoodDriving -> GoodDrivingInspector(_inspectorListener)
                InspectorType.HardBraking -> HardBrakingInspector(_inspectorListener)
                InspectorType.PhoneUsage -> PhoneUsageInspector(_inspectorListener)
                InspectorType.ServerReporter -> ServerReporterInspector(_inspectorListener)
                InspectorType.DatabaseCleaner -> DatabaseCleanerInspector(_inspectorListener)
                InspectorType.HardTurn -> HardTurnInspector(_inspectorListener)
            }

            // Re-arming the alarm before the inspection keeps the cycle going. Once serviceRunning
            // is false, no new alarm is set and no inspection runs, so the chain for this type
            // ends with this intent.
            if (DrivingInspectorService.serviceRunning)
            {
                Log.d(_tag, "Setting alarm and doing inspection of " + inspector.inspectorType.name)
                setAlarm(applicationContext, inspector.inspectorType, inspector.inspectionInterval)
                inspector.doInspection(applicationContext)
            }
            else
            {
                Log.d(_tag, "Canceling inspection of " + inspector.inspectorType.name)
            }
        }
        else
        {
            Log.w(_tag, "Intent is null")
        }
    }

    // endregion

    // region Private Methods

    private val _inspectorListener: InspectorListener = object: InspectorListener
    {
        // Stores the infraction and clears the stored user's good-driving progress. It then gives
        // the same feedback as a good-driving report, passing zero points because infractions
        // carry no reward.
        override fun reportInfraction(drivingParamType: DrivingParamType, infractionValue: Float, infractionPoints: Float, latitude: Double, longitude: Double, accuracy: Float)
        {
            // Every task in this listener uses the application context to get the database, so the
            // tasks are not tied to this short-lived service.
            val database = AppDatabase.getInstance(applicationContext)

            val infraction = Infraction(drivingParamType, infractionValue, infractionPoints, latitude, longitude, accuracy)

            DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.CreateOrUpdate, null).execute(database, infraction)

            // Resets the good driving progress of the stored user
            val checkPointsCallback: ((Any?) -> Unit) =
                checkPoints@{ result ->

                    val user = result as User?
                    if (user == null) return@checkPoints

                    // The user is only read through DaoActionType.Get with no arguments, and its
                    // result arrives as Any?. A null result means no user is stored, so nothing is
                    // reset.
                    user.goodDrivingDistance = 0.0f
                    // Sets the distance to zero and the start date to the earliest value a Date
                    // can hold.
                    user.goodDrivingStartDate = Date(Long.MIN_VALUE)

                    DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null).execute(database, user)
                }

            DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, checkPointsCallback).execute(database)

            sendNotification(drivingParamType)
            playAudio(drivingParamType)
            // updateScorecardFragment ignores points for infraction types, so 0f has no effect
            // here.
            updateScorecardFragment(drivingParamType, 0f)

            Log.d(_tag, "Infraction reported ->\n - drivingParamType: %s\n - infractionValue: %s\n - latitude: %s\n - longitude: %s\n - accuracy: %s".format(
                drivingParamType.name, infractionValue, latitude, longitude, accuracy))
        }

        // Stores a GoodDriving record but does not change the stored user. The notification, sound
        // and scorecard update all use DrivingParamType.RewardDistance, and the scorecard receives
        // the reported points.
        override fun reportGoodDriving(startDate: Date, distance: Float, points: Float, latitude: Double, longitude: Double)
        {
            val database = AppDatabase.getInstance(applicationContext)

            val goodDriving = GoodDriving(startDate, distance, points, latitude, longitude)

            DatabaseTask(DatabaseDaoType.GoodDriving, DaoActionType.CreateOrUpdate, null).execute(database, goodDriving)

            sendNotification(DrivingParamType.RewardDistance)
            playAudio(DrivingParamType.RewardDistance)
            updateScorecardFragment(DrivingParamType.RewardDistance, points)

            // endDate is read from the new entity because it is not a parameter of this method.
            Log.d(_tag, "GoodDriving reported ->\n - startDate: %s\n - endDate: %s\n - distance: %s\n - points: %s\n - latitude: %s\n - longitude: %s".format(
                startDate, goodDriving.endDate, distance, points, latitude, longitude))
        }
    }

    /**
     * Picks the message for the type. Any type without a branch gives an empty message, and then
     * no notification is posted.
     */
    private fun sendNotification(drivingParamType: DrivingParamType)
    {
        val message: String = when (drivingParamType)
        {
            DrivingParamType.RewardDistance -> getString(R.string.good_driving_message)
            DrivingParamType.ExcessiveSpeeding -> getString(R.string.infraction_excessive_speeding_message)
            DrivingParamType.AggressiveAcceleration -> getString(R.string.infraction_aggressive_acceleration_message)
            DrivingParamType.PhoneUsage -> getString(R.string.infraction_phone_usage_message)
            DrivingParamType.HardBraking -> getString(R.string.infraction_hard_braking_message)
            DrivingParamType.HardTurn -> getString(R.string.infraction_hard_turns_message)
            DrivingParamType.AfterHoursUse -> getString(R.string.infraction_after_hour_use_message)
            else -> ""
        }

        if (message.isNotEmpty())
        {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent that opens SplashActivity.
            val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, SplashActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationBuilder = NotificationCompat.Builder(this, _notificationChannelId)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setSmallIcon(R.drawable.ic_notification)
            notificationBuilder.color = getColor(R.color.colorPrimary)
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setContentTitle(getString(R.string.app_name))
            notificationBuilder.setContentText(message)

            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // On Android O and later a notification is only shown if its channel exists. The
            // channel is created again on every call, which is allowed for an id that already
            // exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                val notificationChannel = NotificationChannel(_notificationChannelId, _notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.description = _notificationChannelDescription

                // Turns off launcher badges for this channel.
                if (notificationChannel.canShowBadge())
                {
                    notificationChannel.setShowBadge(false)
                }

                notificationManager.createNotificationChannel(notificationChannel)
            }

            notificationManager.notify(_notificationId, notificationBuilder.build())
        }
    }

    /**
     * Maps the type to a raw sound resource, using 0 for any type without a sound, and queues only
     * non-zero ids.
     */
    private  fun playAudio(drivingParamType: DrivingParamType)
    {
        val audioResourceId = when (drivingParamType)
        {
            DrivingParamType.RewardDistance -> R.raw.temp_good_driving
            DrivingParamType.ExcessiveSpeeding -> R.raw.temp_excessive_speeding
            DrivingParamType.AggressiveAcceleration -> R.raw.temp_aggressive_acceleration
            DrivingParamType.PhoneUsage -> R.raw.temp_phone_usage
            DrivingParamType.HardBraking -> R.raw.temp_hard_braking
            DrivingParamType.HardTurn -> R.raw.temp_hard_turn
            DrivingParamType.AfterHoursUse -> R.raw.temp_after_hours_use
            else -> 0
        }

        if (audioResourceId != 0)
        {
            // Playback is not started here. The resource id is written to the AudioQueue table,
            // and the completion callback then starts AudioIntentService.
            val database = AppDatabase.getInstance(applicationContext)
            val resource = AudioResource(audioResourceId)

            // Starts playback once the resource is queued
            val onCompleted: ((Any?) -> Unit) =
                {
                    startService(Intent(applicationContext, AudioIntentService::class.java))
                }

            DatabaseTask(DatabaseDaoType.AudioQueue, DaoActionType.CreateOrUpdate, onCompleted).execute(database, resource)
        }
    }

    /**
     * Turns the type into a name that either adds points or records an infraction on the in-memory
     * driver. For example, HardBraking gives "HARD_BRAKING", valueOf turns that back into
     * InfractionType.HARD_BRAKING, and addInfraction receives it.
     */
    private fun updateScorecardFragment(drivingParamType: DrivingParamType, points: Float)
    {
        val infactionTypeName: String = when (drivingParamType)
        {
            // This literal is only a non-empty marker, because RewardDistance takes the
            // addGoodDrivingPoints branch and never reaches InfractionType.valueOf.
            DrivingParamType.RewardDistance -> "GOOD_DRIVING"
            DrivingParamType.ExcessiveSpeeding -> InfractionType.EXCESSIVE_SPEEDING.name
            DrivingParamType.AggressiveAcceleration -> InfractionType.AGGRESSIVE_ACCELERATION.name
            DrivingParamType.PhoneUsage -> InfractionType.PHONE_USAGE.name
            DrivingParamType.HardBraking -> InfractionType.HARD_BRAKING.name
            DrivingParamType.HardTurn -> InfractionType.HARD_TURN.name
            DrivingParamType.AfterHoursUse -> InfractionType.AFTER_HOURS_USE.name
            else -> ""
        }

        if (infactionTypeName.isNotEmpty())
        {
            // Any type without a branch gives an empty name, so the driver is left unchanged and
            // no broadcast is sent.
            val application = BradeTraApplication.getInstance()

            val driver = application.driver
            // With no driver set, the score stays unchanged but the refresh broadcast below is
            // still sent.
            if (driver != null)
            {
                if (drivingParamType == DrivingParamType.RewardDistance) {
                    driver.addGoodDrivingPoints(points)
                } else {
                    driver.addInfraction(InfractionType.valueOf(infactionTypeName))
                }

                // Writes the driver back through the application's setter after it is modified.
                application.driver = driver
            }

            // Sent as an implicit broadcast on a fixed action string, so any receiver that
            // refreshes the scorecard must register for exactly this action.
            val intent = Intent("SAFE_DRIVER_UPDATE_SCORECARD_UI_ACTION")
            applicationContext.sendBroadcast(intent)
        }
    }

    // endregion
}
