/*
 * Uploads locally stored driving data to a REST server, then marks or deletes the rows the server
 * accepted. When the device is online, each inspection loads the stored user and starts three
 * lookups: the first unreported good-driving record, the first unreported infraction, and the date
 * of the oldest track point. Each lookup's callback builds a request that carries the user id,
 * beacon address and VIN. Success callbacks then save the row with its reported flag set, or
 * delete the uploaded track points in batches through clearTrackPoints.
 */
package io.bradetra.test.inspectors

import android.content.Context
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.DrivingParamType
import io.bradetra.test.database.entities.GoodDriving
import io.bradetra.test.database.entities.Infraction
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.CreateEventRequest
import io.bradetra.test.domain.ReportGoodDrivingRequest
import io.bradetra.test.domain.ServiceResponse
import io.bradetra.test.domain.TrackLogRequest
import io.bradetra.test.services.DrivingInspectorService
import io.bradetra.test.services.RestApiCallback
import io.bradetra.test.services.RestApiManager
import io.bradetra.test.utils.ListUtility
import java.util.Date

class ServerReporterInspector(inspectorListener: InspectorListener) : BaseInspector(inspectorListener) {

    override val inspectorType get() = InspectorType.ServerReporter

    /**
     * Minimum age of the oldest stored track point before all track points are uploaded: 1000 * 60
     * * 5 = 300000 ms, five minutes.
     */
    internal val maxTrackPointDifferenceTime = 1000 * 60 * 5L
    /**
     * Largest number of track point ids passed to a single Delete task in clearTrackPoints.
     */
    private val maxTrackPointRecords = 500

    /**
     * 1000 * 60 = 60000 ms, one minute.
     */
    override val inspectionInterval get() = 1000 * 60L

    override fun doInspection(context: Context) {
        val restAPIManager =  RestApiManager(context)
        // When offline, nothing is read from the database and every pending record waits for a
        // later inspection.
        if (!restAPIManager.hasInternetConnection())
            return

        val db = AppDatabase.getInstance(context)
        DatabaseTask(DatabaseDaoType.User, DaoActionType.Get, { u ->
            val user = u as User?

            if (user == null)
                // Without a stored user none of the three uploads is attempted, because every
                // request needs user.userId.
                return@DatabaseTask

            // Fallback strings are sent in place of a missing beacon address or VIN, so requests
            // are still built when either is unknown.
            val bleName = DrivingInspectorService.bluetoothDevice?.address ?: "No beacon"

            val vin: String = DrivingInspectorService.vinValue ?: "No data"

            // Only one good-driving record is fetched per inspection, so a backlog of N records
            // takes at least N inspections to drain.
            DatabaseTask(DatabaseDaoType.GoodDriving, DaoActionType.GetFirstNotReported, { d ->
                val goodDriving = d as GoodDriving?

                if (goodDriving != null) {
                    val request = ReportGoodDrivingRequest(user.userId,
                        vin,
                        bleName,
                        goodDriving.startDate,
                        goodDriving.endDate,
                        goodDriving.distance,
                        goodDriving.points,
                        goodDriving.latitude,
                        goodDriving.longitude)

                    restAPIManager.requestReportGoodDriving(request, object : RestApiCallback {
                        override fun onResponse(serviceResponse: ServiceResponse) {
                            // Any status other than "success" leaves reported false, so the same
                            // record is fetched again on the next inspection.
                            if (serviceResponse.status == "success") {
                                goodDriving.reported = true
                                DatabaseTask(DatabaseDaoType.GoodDriving, DaoActionType.CreateOrUpdate, null).execute(db, goodDriving)
                            }
                        }
                    })
                }
            }).execute(db)

            DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.GetFirstNotReported, { i ->
                val infraction = i as Infraction?

                if (infraction != null) {
                    // Maps the stored parameter type to the event name sent to the server; any
                    // type not listed is sent as "UNKNOWN".
                    val infractionName = when(infraction.drivingParamType) {
                        DrivingParamType.AggressiveAcceleration -> "AGGRESSIVE_ACCELERATION"
                        DrivingParamType.AfterHoursUse -> "AFTER_HOURS_USE"
                        DrivingParamType.ExcessiveSpeeding -> "EXCESSIVE_SPEEDING"
                        DrivingParamType.HardBraking -> "HARD_BRAKING"
                        DrivingParamType.HardTurn -> "HARD_TURN"
                        DrivingParamType.PhoneUsage -> "PHONE_USAGE"
                        else -> "UNKNOWN"
                    }

                    val request = CreateEventRequest(user.userId,
                        infraction.creationDate,
                        infraction.latitude,
                        infraction.longitude,
                        infraction.infractionValue,
                        infractionName,
                        bleName,
                        vin,
                        infraction.infractionPoints,
                        0F,
                        infraction.accuracy)

                    restAPIManager.requestCreateEvent(request, object : RestApiCallback {
                        override fun onResponse(serviceResponse: ServiceResponse) {
                            if (serviceResponse.status == "success") {
                                infraction.reported = true
                                DatabaseTask(DatabaseDaoType.Infraction, DaoActionType.CreateOrUpdate, null).execute(db, infraction)
                            }
                        }
                    })
                }
            }).execute(db)

            // The callback result is cast to a non-null Date, so this lookup's task must always
            // return one.
            DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.GetFirstDate, { d ->
                val firstDate = d as Date

                // Age of the oldest stored track point; track points are only sent once it is old enough
                val differenceTime = if (firstDate.time > 0) Date().time - firstDate.time else 0L

                // Example: if the oldest point is six minutes old, 360000 > 300000 and every
                // stored point is sent; a first date with time 0 gives a difference of 0 and
                // nothing is sent.
                if (differenceTime > maxTrackPointDifferenceTime) {
                    DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.GetAll, { tps ->
                        val trackPoints = ListUtility.parseList<TrackPoint>(tps)

                        // Ids are recorded at the same index as their points so exactly the
                        // uploaded rows can be deleted afterwards.
                        val points = LongArray(trackPoints.size)

                        val request = TrackLogRequest(user.userId, bleName, vin)

                        trackPoints.forEachIndexed { index, point ->
                            request.addTrackPoint(io.bradetra.test.domain.TrackPoint(point.creationDate,
                                point.latitude,
                                point.longitude,
                                point.distance,
                                point.accuracy,
                                point.speed,
                                point.goodDistance,
                                point.status))

                            points[index] = point.trackPointId
                        }

                        // Connectivity is checked again because it may have changed since the
                        // check at the start of doInspection.
                        if (restAPIManager.hasInternetConnection()) {
                            restAPIManager.requestTrackLog(request, object : RestApiCallback {
                                override fun onResponse(serviceResponse: ServiceResponse) {
                                    if (serviceResponse.status == "success") {
                                        clearTrackPoints(db, points)
                                    }
                                }
                            })
                        } else {
                            // In this branch the points are deleted right after the request is
                            // issued, without waiting for any response.
                            restAPIManager.requestTrackLog(request)

                            clearTrackPoints(db, points)
                        }
                    }).execute(db)
                }
            }).execute(db)
        }).execute(db)
    }

    // Deletes the given track points in batches of at most maxTrackPointRecords
    internal fun clearTrackPoints(db: AppDatabase, trackPointIds: LongArray) {
        // Example: for 1200 ids, the first 500 are deleted and the completion callback recurses
        // with the remaining 700; that call deletes 500 more and recurses with 200, which the else
        // branch deletes in one task. Each batch starts only after the previous Delete task calls
        // back. An empty array also goes to the else branch.
        if (trackPointIds.size > maxTrackPointRecords) {
            val listDelete = trackPointIds.slice(IntRange(0, maxTrackPointRecords - 1)).toLongArray()
            val listRemaining = trackPointIds.slice(IntRange(maxTrackPointRecords, trackPointIds.size - 1)).toLongArray()
            DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.Delete, { clearTrackPoints(db, listRemaining) }).execute(db, listDelete)
        } else {
            DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.Delete, null).execute(db, trackPointIds)
        }
    }
}
