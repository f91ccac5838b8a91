/*
 * Turns each accurate location fix into stored records and keeps the vehicle's speed state
 * current. onLocationChanged accepts a fix only when its accuracy is below the service limit. It
 * pauses the service's update checker and adds the distance from the previous accepted fix to the
 * running total. It then chains DatabaseTask callbacks: one reads the user, credits good-driving
 * distance and saves a TrackPoint; the other inserts an InspectionPoint and trims that table to
 * its size limit. Last, it updates the shared last-location and over-speed state on
 * DrivingInspectorService, may request an OBD report, and restarts the checker.
 */
package io.bradetra.test.services

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.InspectionPoint
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.TrackStatusType
import java.util.Date

/**
 * Listener for device location service.
 */
@Suppress("RedundantLambdaArrow")
class DrivingInspectorServiceLocationListener(private val service: DrivingInspectorService): LocationListener {
    /**
     * A fix is used only when non-null and its accuracy is strictly less than
     * maxLocationAccuracyValue; an equal value is rejected.
     */
    override fun onLocationChanged(location: Location?) {
        // Validate location
        if (location != null && location.accuracy < service.maxLocationAccuracyValue) {
            // Cancel the location update checker
            service.stopLocationUpdateChecker()

            // Extract relevant information
            val latitude = location.latitude
            val longitude = location.longitude
            // distanceTo gives metres from the last accepted fix; the first accepted fix has no
            // predecessor and counts as 0.
            val distance = if (DrivingInspectorService.lastLocation != null) location.distanceTo(DrivingInspectorService.lastLocation) else 0.0f
            val speed = location.speed
            val bearing = location.bearing
            val accuracy = location.accuracy
            // Status is chosen before the distance is added. The first fix adds 0, so a second fix
            // 12 m away is still START; the total becomes 12, and only the third fix is DRIVING.
            val status = if (service.totalDistance == 0.0f) TrackStatusType.START.name else TrackStatusType.DRIVING.name
            service.totalDistance += distance

            // Update database
            val appDatabase = AppDatabase.getInstance(service.applicationContext)
            // The Get callback receives the stored user as its argument; the track point is built
            // inside it because it needs the user's good-driving distance.
            val userTask = DatabaseTask(DatabaseDaoType.User,
                DaoActionType.Get,
                {
                    // With no stored user, neither the user update nor the TrackPoint insert
                    // happens.
                    val user = it as User? ?: return@DatabaseTask
                    // Only a driver who is not a copilot is credited with distance.
                    if (!user.isCopilot) {
                        user.goodDrivingDistance += distance
                        // Long.MIN_VALUE marks a start date that was never set, so the date is set
                        // by the first credited fix and then kept.
                        if (user.goodDrivingStartDate.time == Long.MIN_VALUE) {
                            user.goodDrivingStartDate = Date()
                        }
                        val updateUserTask = DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null)
                        updateUserTask.execute(appDatabase, user)
                    }
                    // Distances and speed are multiplied by the app's unit ratios before storage;
                    // bearing and accuracy keep their raw values.
                    val trackToSave = TrackPoint(
                        latitude, longitude,
                        service.totalDistance * BradeTraApplication.DISTANCE_UNIT_TYPE.conversionRatio,
                        user.goodDrivingDistance * BradeTraApplication.DISTANCE_UNIT_TYPE.conversionRatio,
                        speed * BradeTraApplication.SPEED_UNIT_TYPE.conversionRatio,
                        bearing, accuracy, status)
                    val saveTrackTask = DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.Insert, null)
                    saveTrackTask.execute(appDatabase, trackToSave)
                })
            // This user chain and the inspection chain below are started one after the other;
            // neither waits for the other's callback.
            userTask.execute(appDatabase)

            // Save the inspection
            val inspectionToSave = InspectionPoint(latitude, longitude, distance, speed, bearing, accuracy)
            val inspectionTask = DatabaseTask(
                DatabaseDaoType.InspectionPoint,
                DaoActionType.Insert,
                {
                    // The size is read only from the insert's callback, so the count includes the
                    // point just added.
                    val sizeTask = DatabaseTask(
                        DatabaseDaoType.InspectionPoint,
                        DaoActionType.GetSize,
                        {
                            // At most one point is deleted per accepted fix. With a limit of 100,
                            // a count of 101 after the insert triggers one delete, leaving 100.
                            if (it as Int > DrivingInspectorService.maxSizeInspectionPoints) {
                                val getLastTask = DatabaseTask(
                                    DatabaseDaoType.InspectionPoint,
                                    DaoActionType.GetLast,
                                    {
                                        // Whatever point GetLast returns is deleted; if it returns
                                        // null, nothing is deleted.
                                        val point = it as InspectionPoint? ?: return@DatabaseTask
                                        val deleteTask = DatabaseTask(
                                            DatabaseDaoType.InspectionPoint,
                                            DaoActionType.Delete,
                                            null
                                        )
                                        deleteTask.execute(appDatabase, point)
                                    })
                                getLastTask.execute(appDatabase)
                            }
                        })
                    sizeTask.execute(appDatabase)
                })
            inspectionTask.execute(appDatabase, inspectionToSave)

            // Store last tracked location
            DrivingInspectorService.lastLocation = location
            // These fields change only for accepted fixes, so the next distance is measured from
            // the last accurate fix, not from the last one reported.
            DrivingInspectorService.lastAccuracy = accuracy
            // Speed is compared raw, before any unit conversion. Timestamps and the vehicle update
            // fire only when the state flips, not on every fix.
            if (speed > service.blockingSpeed) {
                if (!DrivingInspectorService.overBlockingSpeed) {
                    DrivingInspectorService.lastOverBlockingSpeedTime = System.currentTimeMillis()
                    DrivingInspectorService.overBlockingSpeed = true
                    service.updateVehicleInformation()
                }
                // An OBD report is requested only when a device is known, no report is held, no
                // connection is in progress, and more than requestObdReportDelay has passed since
                // the last report. While over speed, this check repeats on every fix.
                if (DrivingInspectorService.bluetoothDevice != null && DrivingInspectorService.obdReport == null && !service.obdDeviceManager.isConnecting() && System.currentTimeMillis() - service.lastObdReportObtainedTime > service.requestObdReportDelay) {
                    DrivingInspectorService.bluetoothDevice?.let {
                        service.obdDeviceManager.getReport(it) // Request report
                    }
                }
            } else if (DrivingInspectorService.overBlockingSpeed) {
                // Crossing back under the speed records the time and refreshes vehicle information
                // once, mirroring the upward transition.
                DrivingInspectorService.lastUnderBlockingSpeedTime = System.currentTimeMillis()
                DrivingInspectorService.overBlockingSpeed = false
                service.updateVehicleInformation()
            }
            // The checker is stopped at the start and re-armed only here, so a rejected fix leaves
            // it running as it was.
            service.startLocationUpdateChecker() // Register the location update checker

            // Notify
            Log.d(service.tag, """
            Location saved ->
             - latitude: $latitude º
             - longitude: $longitude º
             - distance: $distance mts
             - speed: $speed mts/s
             - bearing: $bearing º
             - accuracy: $accuracy mts""".trimIndent())
        } else {
            // Rejected fixes change no state: the total, lastLocation and the checker are all left
            // as they were.
            Log.d(service.tag, "Location not valid or bad accuracy")
        }
    }

    /**
     * The provider callbacks only log at warning level; they do not stop tracking or touch the
     * update checker.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.w(service.tag, "Provider status changed ($status): $provider")
    }

    override fun onProviderEnabled(provider: String?) {
        Log.w(service.tag, "Provider enabled: $provider")
    }

    override fun onProviderDisabled(provider: String?) {
        Log.w(service.tag, "Provider disabled: $provider")
    }
}
