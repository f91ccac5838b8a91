/*
 * Deletes the good-driving records and infractions that the GetAll tasks return for the previous
 * calendar month, and asks to run again at the next local midnight. doInspection builds one
 * millisecond-exact date range, then issues two independent GetAll tasks over it. Each result
 * callback turns the returned rows into an id array and issues a Delete task for that table. The
 * two chains share only the database instance and the range, and nothing orders one against the
 * other.
 */
package io.bradetra.test.inspectors

import android.content.Context

import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.GoodDriving
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.utils.ListUtility

import java.util.Calendar

class DatabaseCleanerInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    override fun doInspection(context: Context) {
        val database = AppDatabase.getInstance(context)
        // Range covering the whole previous month
        val startCalendar = Calendar.getInstance()
        // Stepping back a month before setting day 1 lands on the first of the previous month even
        // from the 31st, because Calendar clamps the day. From 15 March the start is 1 February
        // 00:00:00.000.
        startCalendar.add(Calendar.MONTH, -1)
        startCalendar.set(Calendar.DAY_OF_MONTH, 1)
        startCalendar.set(Calendar.HOUR_OF_DAY, 0)
        startCalendar.set(Calendar.MINUTE, 0)
        startCalendar.set(Calendar.SECOND, 0)
        startCalendar.set(Calendar.MILLISECOND, 0)
        val endCalendar = Calendar.getInstance()
        endCalendar.set(Calendar.DAY_OF_MONTH, 1)
        endCalendar.set(Calendar.HOUR_OF_DAY, 0)
        endCalendar.set(Calendar.MINUTE, 0)
        endCalendar.set(Calendar.SECOND, 0)
        endCalendar.set(Calendar.MILLISECOND, 0)
        // Midnight on the first of this month minus 1 ms is the last instant of the previous
        // month, e.g. 29 February 23:59:59.999 in a leap year, so the end stays before the current
        // month.
        endCalendar.add(Calendar.MILLISECOND, -1)

        // An empty result still produces a zero-length id array and a Delete task.
        val goodDrivingCallback: (Any?) -> Unit = { result: Any? ->
            val goodDrivings = ListUtility.parseList<GoodDriving>(result)
            val goodDrivingIds = LongArray(goodDrivings.size)
            for (i in goodDrivings.indices) {
                goodDrivingIds[i] = goodDrivings[i].goodDrivingId
            }
            val deleteTask = DatabaseTask(DatabaseDaoType.GoodDriving, DaoActionType.Delete, null)
            deleteTask.execute(database, goodDrivingIds)
        }
        val getTask = DatabaseTask(DatabaseDaoType.GoodDriving, DaoActionType.GetAll, goodDrivingCallback)
        getTask.execute(database, startCalendar.time, endCalendar.time)

        val infractionCallback: (Any?) -> Unit = { result: Any? ->
            val infractions = ListUtility.parseList<Infraction>(result)
            val infractionIds = LongArray(infractions.size)
            for (i in infractions.indices) {
                infractionIds[i] = infractions[i].infractionId
            }
            val deleteTask = DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.Delete, null)
            deleteTask.execute(database, infractionIds)
        }
        val getInfractionTask = DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.GetAll, infractionCallback)
        getInfractionTask.execute(database, startCalendar.time, endCalendar.time)
    }

    override val inspectorType: InspectorType get() {
        return InspectorType.DatabaseCleaner
    }

    /**
     * Milliseconds until the next local midnight, so cleanups follow day boundaries; at 22:30 this
     * returns 5,400,000.
     */
    override val inspectionInterval: Long get() {
        val now = Calendar.getInstance()
        val nextDay = Calendar.getInstance()
        nextDay.add(Calendar.DAY_OF_MONTH, 1)
        nextDay.set(Calendar.HOUR_OF_DAY, 0)
        nextDay.set(Calendar.MINUTE, 0)
        nextDay.set(Calendar.SECOND, 0)
        nextDay.set(Calendar.MILLISECOND, 0)
        return nextDay.timeInMillis - now.timeInMillis
    }
}
