/*
 * Checks recent inspection points for hard braking and reports at most one infraction per run
 * through the inspector listener. doInspection chains four database tasks, each started from the
 * previous task's callback: the user, the latest HardBraking infraction, the HardBraking driving
 * parameter, and then the inspection points. A run stops early for a missing or copilot user, for
 * an infraction less than a minute old, or for a missing parameter. The point scan treats earlier
 * list entries as newer, because it subtracts the later entry's time from the earlier one's.
 */
package io.bradetra.test.inspectors

import android.content.Context
import android.hardware.SensorManager
import android.util.Log
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.services.DrivingInspectorService
import io.bradetra.test.utils.ListUtility
import java.util.Calendar
import java.util.Date

class HardBrakingInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    override val inspectorType: InspectorType
        get() = InspectorType.HardBraking

    private val tag = "BradeTraBrakingIns"
    /**
     * Also sets the query window: the seconds derived from this value are added to the last
     * infraction's date, or taken from the current time when there is none.
     */
    private val maxPreviousHardBrakingTime: Long = 60000 //So if a new hard breaking happens, the previous must occur 1min before
    private val maxHardBrakingTime: Long = 3000 //3s minimum window to measure the braking
    override val inspectionInterval = 1000L

    /**
     * Each task is created inside the previous task's callback, so the four lookups run strictly
     * in order and the parameter and last infraction are captured by the inner closures.
     */
    override fun doInspection(context: Context) {
        val db = AppDatabase.getInstance(context)
        DatabaseTask(
            DatabaseDaoType.User, DaoActionType.Get,
            { resultUser: Any? ->
                val user = resultUser as User?
                if (user != null && !user.isCopilot) {
                    // A copilot user, or no user at all, ends the run here without any further
                    // query.
                    DatabaseTask(
                        DatabaseDaoType.Infraction, DaoActionType.GetLast,
                        { resultInf: Any? ->
                            val infraction = resultInf as Infraction?
                            val elapsedTime =
                                if (infraction != null) Date().time - infraction.creationDate.time else Long.MAX_VALUE
                            // With no earlier infraction the elapsed time is Long.MAX_VALUE, so
                            // the check passes; otherwise more than 60000 ms must have passed
                            // since the last one.
                            if (elapsedTime > maxPreviousHardBrakingTime) {
                                DatabaseTask(
                                    DatabaseDaoType.DrivingParam, DaoActionType.Get,
                                    { resultParam: Any? ->
                                        val drivingParam = resultParam as DrivingParam? ?: return@DatabaseTask
                                        // Builds the cutoff date passed with the point query: last
                                        // infraction date plus 60 s, or, with no infraction, the
                                        // current time minus 60 s.
                                        val calendar = Calendar.getInstance()
                                        // 60000 ms divided by 1000 gives 60 seconds for the
                                        // calendar offset.
                                        val maxSeconds: Int = maxPreviousHardBrakingTime.toInt() / 1000
                                        if (infraction != null) {
                                            calendar.time = infraction.creationDate
                                            calendar.add(Calendar.SECOND, maxSeconds)
                                        } else {
                                            calendar.add(Calendar.SECOND, -maxSeconds)
                                        }

                                        DatabaseTask(
                                            DatabaseDaoType.InspectionPoint, DaoActionType.GetAll,
                                            { resultPoints: Any? ->
                                                val listPoints = ListUtility.parseList<InspectionPoint>(resultPoints)
                                                // Declared outside the point loop, so a point with
                                                // no partner at least 3000 ms older keeps the value
                                                // computed for an earlier point and is tested with
                                                // it.
                                                var accelerationMax = 0f
                                                for (point in listPoints) {
                                                    // indexOf returns the first equal entry, so the
                                                    // inner scan starts just after that entry's
                                                    // position.
                                                    val tempIndex = listPoints.indexOf(point) + 1
                                                    if (tempIndex < listPoints.size) {
                                                        // Scans every later, and so older, entry until one
                                                        // is far enough back in time.
                                                        for (i in tempIndex..(listPoints.size - 1)) {
                                                            val pointAfter = listPoints[i]
                                                            val elapsedBrakingTime =
                                                                point.creationDate.time - pointAfter.creationDate.time
                                                            // The first later entry at least 3000 ms older is
                                                            // used, and the break stops the scan, so only the
                                                            // nearest qualifying partner yields a value.
                                                            if (elapsedBrakingTime >= maxHardBrakingTime) {
                                                                // Older speed minus newer speed, positive when
                                                                // slowing down. For example, 20 then 11 over 3000 ms
                                                                // gives 9 * 1000 / 3000 = 3 m/s², about 0.31 G.
                                                                val speedDifference =
                                                                    pointAfter.speed - point.speed
                                                                // Speed difference per second: multiplying by 1000
                                                                // turns the millisecond gap into seconds.
                                                                accelerationMax =
                                                                    speedDifference * 1000 / elapsedBrakingTime
                                                                Log.d(
                                                                    tag,
                                                                    "Braking acceleration: $accelerationMax"
                                                                )
                                                                break
                                                            }
                                                        }
                                                    }
                                                    // A value above the stored parameter, in G, is reported at
                                                    // the newer point's location.
                                                    if (accelerationMax / SensorManager.GRAVITY_EARTH > drivingParam.value.toFloat()) {
                                                        // After one report the callback returns, so the
                                                        // remaining points are not examined in this run.
                                                        inspectorListener.reportInfraction(
                                                            DrivingParamType.HardBraking,
                                                            accelerationMax,
                                                            drivingParam.points,
                                                            point.latitude,
                                                            point.longitude,
                                                            point.accuracy
                                                        )
                                                        return@DatabaseTask
                                                    }
                                                }
                                            }).execute(db, calendar.time, DrivingInspectorService.maxSizeInspectionPoints)
                                    }).execute(db, DrivingParamType.HardBraking)
                            }
                        }).execute(db, DrivingParamType.HardBraking)
                }
            }).execute(db)
    }
}
