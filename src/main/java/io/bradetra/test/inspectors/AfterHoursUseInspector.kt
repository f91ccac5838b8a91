/*
 * Flags driving outside the allowed hours by chaining asynchronous database lookups, each started
 * inside the previous one's callback, so every step runs only after the one before it succeeds.
 * The chain reads the user, then the last AfterHoursUse infraction, then the driving parameter
 * holding the allowed window, then an inspection point for the location, and ends in one
 * reportInfraction call. Any failed check stops the chain without reporting: a copilot user, speed
 * not over the blocking threshold, a recent infraction or a missing parameter. State in
 * DrivingInspectorService is only read here.
 */
package io.bradetra.test.inspectors

import android.content.Context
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
import io.bradetra.test.utils.TimeUtility
import java.util.Calendar
import java.util.Date

class AfterHoursUseInspector(inspectorListener: InspectorListener): BaseInspector(inspectorListener) {
    /**
     * Interval of 60,000 ms, one minute.
     */
    override val inspectionInterval = 60_000L 
    override val inspectorType = InspectorType.AfterHoursUse

    /**
     * Cooldown of one hour in ms: a new infraction is raised only if the last one is older than
     * this.
     */
    val maxPreviousAfterHoursUseTime = 3600000L


    override fun doInspection(context: Context) {
        val database = AppDatabase.getInstance(context)

        //First, get current user
        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get) { userResult: Any? ->
            val user = userResult as User?
            if (user!= null && !user.isCopilot) {
                //Check if the speed is over the blocking threshold
                if (DrivingInspectorService.overBlockingSpeed) {
                    //Get last after hours use infraction
                    DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.GetLast) { infractionResult: Any? ->
                        val lastAfterHoursUseInfraction = infractionResult as Infraction?
                        val milliseconds = lastAfterHoursUseInfraction?.let { Date().time - it.creationDate.time } ?: Long.MAX_VALUE
                        // With no earlier infraction the age is Long.MAX_VALUE, so the check
                        // passes; an infraction 30 minutes old gives 1,800,000 ms, below
                        // 3,600,000, and ends the chain.
                        if (milliseconds > maxPreviousAfterHoursUseTime) {
                            //Get allowed time for driving
                            DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get) { paramResult: Any? ->
                                val drivingParam = paramResult as DrivingParam? ?: return@DatabaseTask
                                // The parameter value must hold a start and an end time separated
                                // by a comma; trailing empty pieces are dropped, and fewer than
                                // two pieces makes the indexing below throw.
                                val limits = drivingParam.value.split(",").dropLastWhile { it.isEmpty() }
                                val start = TimeUtility.parseTime(limits[0])
                                val end = TimeUtility.parseTime(limits[1])

                                // Being before start or after end counts as outside the allowed
                                // window.
                                val now = Calendar.getInstance()

                                //If now is outside the allowed driving hours, report infraction
                                if (now.before(start) || now.after(end)) {
                                    //Get last location
                                    DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.GetFirst) { pointResult: Any? ->
                                        val inspectionPoint = pointResult as InspectionPoint?
                                        
                                        val latitude: Double
                                        val longitude: Double
                                        val accuracy: Float
                                        if (inspectionPoint != null) {
                                            latitude = inspectionPoint.latitude
                                            longitude = inspectionPoint.longitude
                                            accuracy = inspectionPoint.accuracy
                                        } else {
                                            // Without a stored point, the service's last known fix
                                            // is used, and each missing value falls back to zero.
                                            latitude = DrivingInspectorService.lastLocation?.latitude ?: 0.0
                                            longitude = DrivingInspectorService.lastLocation?.longitude ?: 0.0
                                            accuracy = DrivingInspectorService.lastAccuracy ?: 0.0f
                                        }

                                        // The measured value is passed as 0.0f; the points come
                                        // from the same driving parameter.
                                        inspectorListener.reportInfraction(DrivingParamType.AfterHoursUse, 0.0f, drivingParam.points, latitude, longitude, accuracy)
                                    }.execute(database)
                                }

                            }.execute(database, DrivingParamType.AfterHoursUse)
                        }

                    }.execute(database, DrivingParamType.AfterHoursUse)
                }

            }
        }.execute(database)

    }

}
