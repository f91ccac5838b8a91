package io.bradetra.test.services

import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.TrackPoint
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.TrackStatusType
import io.bradetra.test.utils.SharedPreferenceUtils
import java.util.TimerTask

/**
 * UnderBlockingSpeedCheckerTask
 *
 * Clase tarea TimerTask para chequear si el servicio está bajo velocidades de bloqueo luego de cierto
 * tiempo.
 *
 * @param service: Instancia del servicio [DrivingInspectorService].
 *
 */
class UnderBlockingSpeedCheckerTask(
    private val service: DrivingInspectorService) : TimerTask()  {
    /**
     * Both values are measured from the last recorded speed event. After a reset the timestamps
     * are 0, so each elapsed time equals the full currentTimeMillis value and passes the time test
     * at once.
     */
    override fun run() {
        val overSpeedTime = System.currentTimeMillis() - DrivingInspectorService.lastOverBlockingSpeedTime
        val underSpeedTime = System.currentTimeMillis() - DrivingInspectorService.lastUnderBlockingSpeedTime
        /**
         * Chequear si no se superó la velocidad de bloqueo durante el tiempo que de espera y no hubo
         * señal de beacon.
         */
        if (overSpeedTime > service.underBlockingSpeedWithoutBeaconTime &&
            underSpeedTime > service.underBlockingSpeedWithoutBeaconTime &&
            !DrivingInspectorService.overBlockingSpeed &&
            DrivingInspectorService.bluetoothDevice == null) {
            val appDatabase = AppDatabase.getInstance(service.applicationContext)
            /**
             * Modificar el copiloto en el usuario, y realizar un track stop punct.
             */
            if (DrivingInspectorService.copilot) {
                // The copilot update runs in a Get callback, so it may finish after the static
                // reset below.
                DatabaseTask(DatabaseDaoType.User, DaoActionType.Get) { user ->
                    (user as User?)?.let { userLocal ->
                        userLocal.isCopilot = false
                        DatabaseTask(DatabaseDaoType.User, DaoActionType.CreateOrUpdate, null).execute(appDatabase, userLocal)
                    }
                }.execute(appDatabase)
            }
            // A stop point is written only if some distance was travelled and a last location
            // exists. A missing accuracy is stored as 0.
            if (service.totalDistance > 0f) {
                DrivingInspectorService.lastLocation?.let { lastLocation ->
                    val trackPoint = TrackPoint(
                        lastLocation.latitude,
                        lastLocation.longitude,
                        service.totalDistance * BradeTraApplication.DISTANCE_UNIT_TYPE.conversionRatio,
                        0f,
                        0f,
                        0f,
                        DrivingInspectorService.lastAccuracy ?: 0f,
                        TrackStatusType.STOP.name)
                    DatabaseTask(DatabaseDaoType.TrackPoint, DaoActionType.Insert, null).execute(appDatabase, trackPoint)
                }
            }
            // The next trip starts again from 0 and schedules its own checker.
            service.totalDistance = 0f
            service.stopUnderBlockingSpeedChecker()
            DatabaseTask(DatabaseDaoType.InspectionPoint, DaoActionType.Empty, null).execute(appDatabase)
            /**
             * Eliminar variable con el copiloto encriptado del servicio.
             */
            BradeTraApplication.getInstance().sharedPreferences.edit().remove(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY).apply()
            /**
             * Fijar estas variables estáticas a su valor por defecto.
             */
            DrivingInspectorService.lastLocation = null
            DrivingInspectorService.lastAccuracy = null
            DrivingInspectorService.overBlockingSpeed = false
            DrivingInspectorService.copilot = false
            DrivingInspectorService.monitoringNotified = false
            DrivingInspectorService.lastOverBlockingSpeedTime = 0
            DrivingInspectorService.lastUnderBlockingSpeedTime = 0
            DrivingInspectorService.phoneUsageCounter = 0
            // This is called after every static is reset, so it sees the default values.
            service.updateVehicleInformation()
        } else {
            /** Si no se cumplen, reiniciar el chequeo **/
            service.stopUnderBlockingSpeedChecker()
            // Stopping and then starting reschedules the check. It keeps repeating until all four
            // conditions hold in the same run.
            service.startUnderBlockingSpeedChecker()
        }
    }
}
