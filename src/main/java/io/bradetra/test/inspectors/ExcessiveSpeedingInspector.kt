/*
 * Reports at most one excessive-speeding infraction per run when recent inspection points stay
 * above the stored speed limit for more than five seconds. Each run chains database tasks through
 * nested callbacks: first the user, skipped when absent or a copilot, then the last speeding
 * infraction, then the inspection points since a start moment, then the ExcessiveSpeeding driving
 * param. Only after these does it scan the points. A one-minute cooldown after the last infraction
 * blocks new reports and also moves the scan window past it. The inspector asks to run every two
 * seconds.
 */
package io.bradetra.test.inspectors

import android.content.Context

import io.bradetra.test.application.BradeTraApplication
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

class ExcessiveSpeedingInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    /**
     * Length in ms (5000) that a run of over-limit points must exceed before it counts.
     */
    private val maxExcessiveSpeedingTime: Long = 5 * 1000
    /**
     * Cooldown in ms (60000) after the last speeding infraction; it also sets how far back the
     * scan window reaches.
     */
    private val maxPreviousExcessiveSpeedingTime: Long = 1 * 60 * 1000

    override fun doInspection(context: Context) {
        val database = AppDatabase.getInstance(context)
        val userCallback = { userResult: Any? ->
            val user = userResult as User?
            if (user != null && !user.isCopilot) {
                val infractionCallback = { result: Any? ->
                    val infraction = result as Infraction?
                    val lastInfractionTimeDiff =
                        if (infraction != null)
                            Date().time - infraction.creationDate.time
                        else
                            Long.MAX_VALUE

                    if (lastInfractionTimeDiff > maxPreviousExcessiveSpeedingTime) {
                        // Scan start is 60 s after the last infraction, or 60 s before now when
                        // there is none. If the last infraction was 90 s ago, the window begins 30
                        // s ago, so points from before the cooldown ended are left out.
                        val infractionMoment = Calendar.getInstance()
                        val maxPreviousExcessiveSpeedingSeconds = (maxPreviousExcessiveSpeedingTime / 1000).toInt()
                        if (infraction != null) {
                            infractionMoment.time = infraction.creationDate
                            infractionMoment.add(Calendar.SECOND, maxPreviousExcessiveSpeedingSeconds)
                        }
                        else {
                            infractionMoment.add(Calendar.SECOND, -maxPreviousExcessiveSpeedingSeconds)
                        }

                        // An empty point list ends the run without reading the speed limit.
                        val inspectionPointsCallback = { pointsResult: Any? ->
                            val inspectionPoints = ListUtility.parseList<InspectionPoint>(pointsResult)
                            if (!inspectionPoints.isEmpty()) {
                                val drivingParamCallback = callback@{ paramResult: Any? ->
                                    val drivingParam = paramResult as DrivingParam? ?: return@callback
                                    // Stores the moment when the driver began to speed excessively
                                    var excessiveSpeedingMoment: Date? = null
                                    for (inspectionPoint in inspectionPoints) {
                                        // The param value holds the limit; a speed exactly equal
                                        // to it does not count.
                                        val isExcessiveSpeeding = inspectionPoint.speed > drivingParam.value.toFloat()

                                        if (isExcessiveSpeeding) {
                                            if (excessiveSpeedingMoment != null) {
                                                // This is the difference between the point that
                                                // opened the run and the current point. It passes
                                                // 5000 only when the opener is later, e.g. opener at
                                                // 12:00:10 and current point at 12:00:04 gives 6000.
                                                val excessiveSpeedingTime =
                                                    excessiveSpeedingMoment.time - inspectionPoint.creationDate.time
                                                if (excessiveSpeedingTime > maxExcessiveSpeedingTime) {
                                                    // Speed is multiplied by the configured unit's
                                                    // conversion ratio before reporting; location and
                                                    // accuracy come from the point that crossed the
                                                    // threshold.
                                                    inspectorListener.reportInfraction(
                                                        drivingParam.drivingParamType,
                                                        inspectionPoint.speed * BradeTraApplication.SPEED_UNIT_TYPE.conversionRatio,
                                                        drivingParam.points,
                                                        inspectionPoint.latitude,
                                                        inspectionPoint.longitude,
                                                        inspectionPoint.accuracy)
                                                    // Stops after the first report, so one run yields at
                                                    // most one infraction.
                                                    break
                                                }
                                            }
                                            else {
                                                excessiveSpeedingMoment = inspectionPoint.creationDate
                                            }
                                        }
                                        else {
                                            // A point under the limit ends the burst
                                            excessiveSpeedingMoment = null
                                        }
                                    }
                                }
                                val drivingParamTask = DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get, drivingParamCallback)
                                drivingParamTask.execute(database, DrivingParamType.ExcessiveSpeeding)
                            }
                        }
                        val inspectionPointsTask = DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.GetAll, inspectionPointsCallback)
                        // The query gets the window start and the service's cap on inspection
                        // points.
                        inspectionPointsTask.execute(database, infractionMoment.time, DrivingInspectorService.maxSizeInspectionPoints)
                    }
                }
                val infractionTask = DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.GetLast, infractionCallback)
                infractionTask.execute(database, DrivingParamType.ExcessiveSpeeding)
            }
        }
        val userTask = DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, userCallback)
        userTask.execute(database)
    }

    override val inspectorType: InspectorType get() {
        return InspectorType.ExcessiveSpeeding
    }

    override val inspectionInterval: Long get() {
        return 2 * 1000
    }
}
