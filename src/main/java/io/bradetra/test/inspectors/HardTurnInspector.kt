/*
 * Detects hard turns from recent inspection points and reports at most one infraction per run
 * through the inspector listener. doInspection chains four database tasks, each started from the
 * previous task's callback: the user, the latest HardTurn infraction, the HardTurn driving
 * parameter, and then the inspection points. For each start point it looks ahead until enough
 * distance has been covered with accurate fixes, takes one bearing, and compares it with the
 * bearing from the previous start. A turn sharper than 45 degrees is reported only if the
 * estimated centrifugal acceleration in G exceeds the parameter.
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
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Flags a hard turn when the heading changes by more than 45 degrees between measured segments.
 * Speed squared over a fixed 20 corner radius, in G, must also exceed the HardTurn parameter.
 */
class HardTurnInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    override val inspectorType: InspectorType
        get() = InspectorType.HardTurn

    private val tag = "BradeTraTurnIns"
    /**
     * Also sets the point query window: last infraction date plus 60 s, or the current time minus
     * 60 s when there is no infraction.
     */
    private val maxPreviousHardTurnTime: Long = 60000 //So if a new hard turn happens, the previous must occur 1min before
    /**
     * Threshold in degrees for the smallest angle between two consecutive bearings.
     */
    private val maxHardTurnAngle = 45.0
    /**
     * Compared with the running sum of the points' distance fields, not with a straight-line
     * distance.
     */
    private val minDistanceBetweenLocations = 10f
    /**
     * Both the start and the end point need an accuracy strictly below this value.
     */
    private val minAccuracyValue = 10f
    private val fixedAverageCornerRadius = 20f
    override val inspectionInterval = 1000L

    /**
     * The nested callbacks enforce the order user, infraction, parameter, points, and the inner
     * closures capture the infraction and parameter.
     */
    override fun doInspection(context: Context) {
        val db = AppDatabase.getInstance(context)
        DatabaseTask(
            DatabaseDaoType.User, DaoActionType.Get,
            { resultUser: Any? ->
                val user = resultUser as User?
                if (user != null && !user.isCopilot) {
                    DatabaseTask(
                        DatabaseDaoType.Infraction, DaoActionType.GetLast,
                        { resultInf: Any? ->
                            val infraction = resultInf as Infraction?
                            val elapsedTime =
                                if (infraction != null) Date().time - infraction.creationDate.time else Long.MAX_VALUE
                            // With no earlier infraction the elapsed time is Long.MAX_VALUE, so
                            // the check passes; otherwise more than 60000 ms must have passed.
                            if (elapsedTime > maxPreviousHardTurnTime) {
                                DatabaseTask(
                                    DatabaseDaoType.DrivingParam, DaoActionType.Get,
                                    { resultParam: Any? ->
                                        val drivingParam = resultParam as DrivingParam? ?: return@DatabaseTask
                                        // Cutoff date for the point query, for example last
                                        // infraction date plus 60 s, or now minus 60 s when there
                                        // is none.
                                        val calendar = Calendar.getInstance()
                                        val maxSeconds: Int = maxPreviousHardTurnTime.toInt() / 1000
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
                                                // At least three points are needed: two bearings
                                                // require two start points, each with a later end
                                                // point.
                                                if (listPoints.size > 2) {
                                                    // -1 marks that no bearing has been computed yet,
                                                    // since real bearings here are never negative.
                                                    var bearing = -1.0
                                                    var previousBearing: Double
                                                    var totalDistance: Float
                                                    var hasViolated = false
                                                    // The last point never serves as a start because it
                                                    // has no later point to end a segment.
                                                    val loopMax = listPoints.size - 1
                                                    var i = 0
                                                    // The outer loop ends as soon as an infraction is
                                                    // reported, so each run reports at most one.
                                                    while (i < loopMax && !hasViolated) {
                                                        val pointStart = listPoints[i]
                                                        // Distance is reset for each start point and summed
                                                        // over the points from i + 1 up to the current end.
                                                        totalDistance = 0f
                                                        var j = i + 1
                                                        // If the distance is reached but an accuracy check
                                                        // fails, the search keeps adding later points to the
                                                        // same segment.
                                                        while (j < listPoints.size) {
                                                            val pointEnd = listPoints[j]
                                                            totalDistance += pointEnd.distance
                                                            //Only consider values with enough accuracy and traveled distance
                                                            if (totalDistance >= minDistanceBetweenLocations &&
                                                                pointStart.accuracy < minAccuracyValue &&
                                                                pointEnd.accuracy < minAccuracyValue
                                                            ) {
                                                                //Bearing between both points, in degrees
                                                                previousBearing = bearing
                                                                // y and x are spherical trigonometry terms from the
                                                                // two latitudes and the longitude difference,
                                                                // converted to radians.
                                                                val y =
                                                                    sin(Math.toRadians(pointEnd.latitude)) * cos(
                                                                        Math.toRadians(pointStart.latitude)
                                                                    ) -
                                                                            cos(Math.toRadians(pointEnd.latitude)) * sin(
                                                                        Math.toRadians(pointStart.latitude)
                                                                    ) * cos(
                                                                        Math.toRadians(pointStart.longitude - pointEnd.longitude)
                                                                    )
                                                                val x =
                                                                    sin(Math.toRadians(pointEnd.longitude - pointStart.longitude)) * cos(
                                                                        Math.toRadians(pointEnd.latitude)
                                                                    )
                                                                // atan2 gives -180 to 180 degrees, and adding 180
                                                                // shifts this to 0 to 360, so any computed bearing
                                                                // is at least 0 and differs from the -1 marker.
                                                                bearing =
                                                                    ((atan2(
                                                                        y,
                                                                        x
                                                                    ) * 180 / Math.PI) + 180)
                                                                // The first bearing of a run only records a value;
                                                                // comparison starts with the second one.
                                                                if (previousBearing >= 0) {
                                                                    val minAngle =
                                                                        Math.min(
                                                                            bearing,
                                                                            previousBearing
                                                                        )
                                                                    val maxAngle =
                                                                        Math.max(
                                                                            bearing,
                                                                            previousBearing
                                                                        )
                                                                    val directAngle =
                                                                        maxAngle - minAngle
                                                                    // The wrap-around angle across 0/360: bearings 350
                                                                    // and 10 give a direct angle of 340 and an inverse
                                                                    // angle of 360 + 10 - 350 = 20, so the difference is
                                                                    // 20.
                                                                    val inverseAngle =
                                                                        360 + minAngle - maxAngle
                                                                    val angleDifference =
                                                                        Math.min(
                                                                            directAngle,
                                                                            inverseAngle
                                                                        )
                                                                    // A change of more than 45 degrees leads to the
                                                                    // acceleration check; a smaller change only updates
                                                                    // the stored bearing.
                                                                    if (angleDifference > maxHardTurnAngle) {
                                                                        // Uses the start point's speed only; the end point's
                                                                        // speed does not enter the estimate.
                                                                        val speedMS =
                                                                            pointStart.speed
                                                                        // Speed squared over the fixed radius: a speed of 15
                                                                        // gives 225 / 20 = 11.25 m/s², about 1.15 G, against the parameter in G.
                                                                        val centrifugalAcc = Math.pow(
                                                                            speedMS.toDouble(),
                                                                            2.0
                                                                        )
                                                                            .toFloat() / fixedAverageCornerRadius
                                                                        Log.d(
                                                                            tag,
                                                                            "Hard Turn: $centrifugalAcc"
                                                                        )
                                                                        // Dividing by SensorManager.GRAVITY_EARTH converts
                                                                        // to G, the unit the parameter value is compared in.
                                                                        if (centrifugalAcc / SensorManager.GRAVITY_EARTH > drivingParam.value.toFloat()) {
                                                                            inspectorListener.reportInfraction(
                                                                                DrivingParamType.HardTurn,
                                                                                centrifugalAcc,
                                                                                drivingParam.points,
                                                                                pointStart.latitude,
                                                                                pointStart.longitude,
                                                                                pointStart.accuracy
                                                                            )
                                                                            // Setting the flag and breaking ends the inner loop;
                                                                            // after i is incremented the outer condition fails,
                                                                            // so no further segments are checked.
                                                                            hasViolated = true
                                                                            break
                                                                        }
                                                                    }
                                                                }
                                                                // Only one bearing is taken per start point: once a
                                                                // qualifying end point is found, the search moves on
                                                                // to the next start.
                                                                break
                                                            }
                                                            j++
                                                        }
                                                        // The next start is the following point, not the end
                                                        // point just used, so segments overlap.
                                                        i++
                                                    }
                                                }
                                            }).execute(db, calendar.time, DrivingInspectorService.maxSizeInspectionPoints)
                                    }).execute(db, DrivingParamType.HardTurn)
                            }
                        }).execute(db, DrivingParamType.HardTurn)
                }
            }).execute(db)
    }
}
