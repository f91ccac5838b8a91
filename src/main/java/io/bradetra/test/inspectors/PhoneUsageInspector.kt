package io.bradetra.test.inspectors

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.Package
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.AddPackageRequest
import io.bradetra.test.services.DrivingInspectorService
import io.bradetra.test.utils.ListUtility

/**
 * Runs every second. For a user who is not a copilot and is above the blocking speed, each run that
 * finds another app in the foreground (neither this one nor a stored Valid or Ignored package)
 * counts one second of phone usage, reports the app to the server once while it stays in front
 * and, while phone blocking is enabled, brings this app back to the front. Past the PhoneUsage
 * limit it reports an infraction and the count starts again.
 */
class PhoneUsageInspector(inspectorListener: InspectorListener): BaseInspector(inspectorListener) {
    override val inspectionInterval = 1000L
    override val inspectorType = InspectorType.PhoneUsage

    /**
     * How far back the usage events are read to find the app in the foreground.
     */
    private val foregroundLookupTime = 60 * 60 * 1000L

    override fun doInspection(context: Context) {
        val database = AppDatabase.getInstance(context)

        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get) { userResult: Any? ->
            val user = userResult as User?
            // The usage statistics are read only while the user is driving over the blocking speed.
            val reading = user != null && !user.isCopilot && DrivingInspectorService.overBlockingSpeed
            val foregroundPackage = if (reading) getForegroundPackage(context) else null
            // A foreign app is sent to the server once, at the reading that finds it newly in front.
            val newInFront = foregroundPackage != DrivingInspectorService.phoneUsagePackage
            if (reading) DrivingInspectorService.phoneUsagePackage = foregroundPackage
            if (foregroundPackage != null && foregroundPackage != context.packageName) {
                DatabaseTask(DatabaseDaoType.Package, DaoActionType.GetAll) { packagesResult: Any? ->
                    val knownPackages = ListUtility.parseList<Package>(packagesResult).map { it.name }
                    if (foregroundPackage !in knownPackages) {
                        DrivingInspectorService.phoneUsageCounter++
                        if (newInFront) {
                            BradeTraApplication.getInstance().restApiManager.requestAddPackages(listOf(AddPackageRequest(foregroundPackage)))
                        }

                        DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get) { blockingResult: Any? ->
                            if ((blockingResult as DrivingParam?)?.value == "true") {
                                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            }
                        }.execute(database, DrivingParamType.EnablePhoneBlocking)

                        DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get) { paramResult: Any? ->
                            val drivingParam = paramResult as DrivingParam? ?: return@DatabaseTask
                            if (DrivingInspectorService.phoneUsageCounter > drivingParam.value.toInt()) {
                                val usage = DrivingInspectorService.phoneUsageCounter
                                DrivingInspectorService.phoneUsageCounter = 0
                                DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.GetFirst) { pointResult: Any? ->
                                    val inspectionPoint = pointResult as InspectionPoint?
                                    inspectorListener.reportInfraction(DrivingParamType.PhoneUsage, usage.toFloat(), drivingParam.points,
                                        inspectionPoint?.latitude ?: DrivingInspectorService.lastLocation?.latitude ?: 0.0,
                                        inspectionPoint?.longitude ?: DrivingInspectorService.lastLocation?.longitude ?: 0.0,
                                        inspectionPoint?.accuracy ?: DrivingInspectorService.lastAccuracy ?: 0.0f)
                                }.execute(database)
                            }
                        }.execute(database, DrivingParamType.PhoneUsage)
                    }
                }.execute(database)
            }
        }.execute(database)
    }

    /**
     * The package of the newest activity moved to the foreground, from the system's usage
     * statistics, or null when there is none or that app moved to the background since.
     */
    private fun getForegroundPackage(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(now - foregroundLookupTime, now)
        val event = UsageEvents.Event()
        var foregroundPackage: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPackage = event.packageName
            } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && event.packageName == foregroundPackage) {
                foregroundPackage = null
            }
        }
        return foregroundPackage
    }
}
