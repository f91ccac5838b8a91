/*
 * Rewards the user once their accumulated good-driving distance passes the stored reward distance,
 * then resets the counter. Nested callbacks fetch the RewardDistance param, then the user, then
 * the last inspection point for a location. Only the last step reports and writes the reset user
 * back.
 */
package io.bradetra.test.inspectors

import android.content.Context

import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.DrivingParam
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask

import java.util.Date

class GoodDrivingInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    override val inspectorType: InspectorType get() {
        return InspectorType.GoodDriving
    }

    override fun doInspection(context: Context) {
        val database = AppDatabase.getInstance(context)
        // Without a stored reward-distance param there is nothing to check.
        val drivingParamCallback: (Any?) -> Unit = callback@{ paramResult: Any? ->
            val drivingParam = paramResult as DrivingParam? ?: return@callback

            // A null user, or a distance not above the param value, ends the run with no report.
            val userCallback = { userResult: Any? ->
                val user = userResult as User?
                if (user != null && user.goodDrivingDistance > drivingParam.value.toFloat()) {
                    // The reported distance is the threshold, not the user's actual distance. With
                    // no last point, the location falls back to 0.0, 0.0. The reset then sets
                    // distance to 0 and the start date to Date(Long.MIN_VALUE) before
                    // CreateOrUpdate persists the user.
                    val inspectionPointCallback: (Any?) -> Unit = { inspectionPointResult: Any? ->
                        val inspectionPoint = inspectionPointResult as InspectionPoint?
                        inspectorListener.reportGoodDriving(
                            user.goodDrivingStartDate,
                            drivingParam.value.toFloat(),
                            drivingParam.points,
                            inspectionPoint?.latitude ?: 0.0,
                            inspectionPoint?.longitude ?: 0.0)
                        user.goodDrivingDistance = 0F
                        user.goodDrivingStartDate = Date(Long.MIN_VALUE)
                        DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null).execute(database, user)
                    }
                    val getLastInspectionPointTask = DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.GetLast, inspectionPointCallback)
                    getLastInspectionPointTask.execute(database)
                }
            }
            val task = DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, userCallback)
            task.execute(database)
        }
        val task = DatabaseTask(DatabaseDaoType.DrivingParam, DaoActionType.Get, drivingParamCallback)
        task.execute(database, DrivingParamType.RewardDistance)
    }

    /**
     * Runs every 10 s (10000 ms).
     */
    override val inspectionInterval: Long get() {
        return 10 * 1000
    }
}
