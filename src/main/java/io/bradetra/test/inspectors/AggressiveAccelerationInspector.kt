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

/**
 * Runs every second. It compares recent inspection points, newest against older ones, and reports
 * when acceleration exceeds the parameter value, at most once per minute.
 */
class AggressiveAccelerationInspector(inspectorListener: InspectorListener): BaseInspector(inspectorListener) {
    override val inspectionInterval = 1000L 
    override val inspectorType = InspectorType.AggressiveAcceleration

    val tag = "BradeTraAccIns"

    /**
     * 60000 ms is both the minimum gap between reported infractions and the look-back window when
     * there is none.
     */
    val maxPreviousAggressiveAccelerationTime = 60000L
    /**
     * This is used as the minimum gap between two points before acceleration is computed, because
     * shorter gaps are treated as too short for accuracy.
     */
    val maxAggressiveAccelerationTime = 3000L


    override fun doInspection(context: Context){
        val database = AppDatabase.getInstance(context)

        //First, get current user
        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get) { userResult: Any? ->
            val user = userResult as User?
            if (user!= null && !user.isCopilot) {
                //Get last aggressive acceleration infraction
                DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.GetLast) { infractionResult: Any? ->
                    val lastAggressiveAccelerationInfraction = infractionResult as Infraction?
                    val milliseconds = lastAggressiveAccelerationInfraction?.let { Date().time - it.creationDate.time }
                            ?: Long.MAX_VALUE
                    if (milliseconds > maxPreviousAggressiveAccelerationTime) {
                        //Get max allowed acceleration
                        DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get) { paramResult: Any? ->
                            val drivingParam = paramResult as DrivingParam? ?: return@DatabaseTask
                            //Get inspection points from after the last aggressive acceleration period, or from the last period if there is none
                            val previousAggressiveAcceleration = Calendar.getInstance()
                            // 60000 / 1000 = 60 seconds, because Calendar.add takes whole seconds
                            // here.
                            val time = (maxPreviousAggressiveAccelerationTime / 1000).toInt()
                            // Points start 60 s after the last infraction, so readings from that
                            // episode are not judged again. The check above guarantees this moment is
                            // already past.
                            if (lastAggressiveAccelerationInfraction != null) {
                                previousAggressiveAcceleration.setTime(lastAggressiveAccelerationInfraction.creationDate)
                                previousAggressiveAcceleration.add(Calendar.SECOND, time)
                            } else {
                                // With no infraction, only points from the last 60 seconds are
                                // read.
                                previousAggressiveAcceleration.add(Calendar.SECOND, -time)
                            }

                            DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.GetAll) {list: Any?->
                                val inspectionPoints = ListUtility.parseList<InspectionPoint>(list)

                                // This carries over between points: a point with no partner at
                                // least 3 s older is judged by the last value computed.
                                var maxAcceleration = 0.0f

                                //Check acceleration for each point against the max allowed acceleration
                                for (inspectionPoint in inspectionPoints) {
                                    //Calculate acceleration with each previous point meeting at least the minimum interval to calculate acceleration
                                    var index = inspectionPoints.indexOf(inspectionPoint) + 1
                                    if (index < inspectionPoints.size) {
                                        // Later entries must be older, since millis is the current
                                        // point's time minus the partner's and is only positive in
                                        // newest-first order.
                                        for (i in index..inspectionPoints.size -1) {
                                            val auxPoint = inspectionPoints.get(i)

                                            //Get time interval between the two points
                                            val millis = (inspectionPoint.creationDate.time - auxPoint.creationDate.time)

                                            //If time interval is the minimum for accuracy. Otherwise interval is too short and still collecting points
                                            if (millis >= maxAggressiveAccelerationTime) {
                                                //Calculate acceleration between points per second
                                                maxAcceleration = (inspectionPoint.speed - auxPoint.speed) * 1000 / millis

                                                // The acceleration is the speed change per second.
                                                // For example, speed 20 against 5 three seconds
                                                // earlier gives 15 * 1000 / 3000 = 5 m/s², about 0.51 G.
                                                Log.d(tag, "Aggressive acceleration: " + maxAcceleration)

                                                // The first partner at least 3 s older is used, so
                                                // the shortest qualifying interval decides.
                                                break
                                            }

                                            //Interval too short, continue collecting points
                                            if (i == inspectionPoints.size - 1) {
                                                break
                                            }
                                        }
                                    }

                                    //Check if acceleration is over the limit, which is in G
                                    if (maxAcceleration / SensorManager.GRAVITY_EARTH > drivingParam.value.toFloat()) {
                                        //Acceleration over the limit, report infraction and stop checking acceleration
                                        inspectorListener.reportInfraction(DrivingParamType.AggressiveAcceleration, maxAcceleration, drivingParam.points, inspectionPoint.latitude, inspectionPoint.longitude, inspectionPoint.accuracy)
                                        // At most one infraction is reported per run.
                                        break
                                    }
                                }

                            }.execute(database, previousAggressiveAcceleration.time, DrivingInspectorService.maxSizeInspectionPoints)

                        }.execute(database, DrivingParamType.AggressiveAcceleration)
                    }

                }.execute(database, DrivingParamType.AggressiveAcceleration)
            }
        }.execute(database)

    }
}
