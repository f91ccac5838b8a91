/*
 * Reacts to the outcome of a user lookup by reporting the driver's presence near a vehicle beacon
 * to the server and publishing the resulting vehicle description. The callback builds one
 * VehicleRequest from the beacon address, the service's VIN and its OBD report. When a connection
 * is available, it sends that request with a response handler. Otherwise it sends the request
 * without one and reads the description from the database right away. Results are shared through
 * the static vehicleDescription field of DrivingInspectorService, and
 * service.updateVehicleInformation() is called after that field is set.
 */
package io.bradetra.test.services

import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.ServiceResponse
import io.bradetra.test.domain.Vehicle
import io.bradetra.test.domain.VehicleRequest
import java.util.Timer
import java.util.TimerTask

/**
 * ReportVehicleStatusChangedCallback
 *
 * Callback para reportar el cambio de estado del vehículo.
 *
 * @param service: Instancia del servicio [DrivingInspectorService].
 * @param bluetoothAddress: Dirección bluetooth del beacon.
 * @param inVehicle: Si el conductor está en el vehículo.
 * @param appDatabase: Instancia de base de datos.
 *
 */
internal class ReportVehicleStatusChangedCallback(
    private val service: DrivingInspectorService,
    private val bluetoothAddress: String,
    private val inVehicle: Boolean,
    private val appDatabase: AppDatabase) : (Any?) -> Unit {
    /**
     * p1 is cast with as User?, so null does nothing at all, while a value of any other type makes
     * the cast throw.
     */
    override fun invoke(p1: Any?) {
        /**
         * Informar el estado del vehículo al conductor.
         */
        val user: User? = p1 as User?
        user?.let {
            // When the service has no VIN yet, the literal "error" is used, and that same value
            // goes into the request, the stored entity and the database lookup.
            val vin = DrivingInspectorService.vinValue ?: "error"
            val restApiManager = RestApiManager(service.applicationContext)
            // One request object is shared by the first call, the delayed retry and the offline
            // call, so all of them report the same inVehicle flag and OBD report.
            val vehicleRequest = VehicleRequest(user.userId, bluetoothAddress, vin, DrivingInspectorService.obdReport, inVehicle)
            if (restApiManager.hasInternetConnection()) {
                restApiManager.requestVehicle(vehicleRequest, object : RestApiCallback {
                    /**
                     * Al recibir la respuesta del servidor.
                     * @param response: Respuesta del servidor.
                     */
                    override fun onResponse(response: ServiceResponse) {
                        // Any status other than RESPONSE_STATUS_SUCCESS goes to the database
                        // fallback below instead of using response.data.
                        if (response.status == RestApiManager.RESPONSE_STATUS_SUCCESS) {
                            val data = response.data
                            val vehicle = Vehicle(data,
                                BradeTraApplication.SPEED_UNIT_TYPE,
                                bluetoothAddress,
                                vin,
                                DrivingInspectorService.obdReport)

                            // The make is lowercased before matching, so for example "Dummy
                            // Motors" becomes "dummy motors", matches, and the result is not
                            // stored yet but requested again later.
                            if (Regex("dummy").containsMatchIn(vehicle.make.toLowerCase())) {
                                /** Si es dummy, reintentar luego de una demora **/
                                val timer = Timer()
                                // The task runs once, requestVehicleInformationDelay milliseconds
                                // after scheduling, on the Timer's own thread, which it ends.
                                timer.schedule(object : TimerTask() {
                                     override fun run() {
                                        // Cancelling here ends the Timer's thread after this
                                        // single run, so each dummy response starts exactly one
                                        // retry thread.
                                        timer.cancel()
                                         /**
                                          * Realizar la petición de información del vehículo luego de
                                          * una demora.
                                          */
                                        restApiManager.requestVehicle(vehicleRequest, object : RestApiCallback {
                                            override fun onResponse(response: ServiceResponse) {
                                                // The retry only acts on success and never checks
                                                // for "dummy" again, so a second dummy make is
                                                // stored as it is, and a failed retry leaves
                                                // vehicleDescription unchanged.
                                                if (response.status == RestApiManager.RESPONSE_STATUS_SUCCESS) {
                                                    val data = response.data
                                                    val localVehicle = Vehicle(data,
                                                        BradeTraApplication.SPEED_UNIT_TYPE,
                                                        bluetoothAddress,
                                                        vin,
                                                        DrivingInspectorService.obdReport)
                                                    /**
                                                     * Crear o actualizar un nuevo vehículo.
                                                     */
                                                    val vehicleEntity = io.bradetra.test.database.entities.Vehicle(bluetoothAddress, vin, localVehicle.toString())
                                                    // The entity is keyed by beacon address and VIN, and
                                                    // its description is the Vehicle's toString(), which
                                                    // is what later Get lookups return.
                                                    DatabaseTask(DatabaseDaoType.Vehicle, DaoActionType.CreateOrUpdate, null).execute(appDatabase, vehicleEntity)
                                                    /**
                                                     * Actualizar información del vehículo.
                                                     */
                                                    DrivingInspectorService.vehicleDescription = if (inVehicle) vehicleEntity.description else null
                                                    // vehicleDescription is set first, with null when
                                                    // the driver left the vehicle, because
                                                    // updateVehicleInformation reads it from the static
                                                    // field.
                                                    service.updateVehicleInformation()
                                                }
                                            }
                                        })
                                    }
                                }, service.requestVehicleInformationDelay)
                            } else {
                                /**
                                 * Crear o actualizar un nuevo vehículo.
                                 */
                                val vehicleEntity = io.bradetra.test.database.entities.Vehicle(bluetoothAddress, vin, vehicle.toString())
                                DatabaseTask(DatabaseDaoType.Vehicle, DaoActionType.CreateOrUpdate, null).execute(appDatabase, vehicleEntity)
                                /**
                                 * Actualizar información del vehículo.
                                 */
                                DrivingInspectorService.vehicleDescription = if (inVehicle) vehicleEntity.description else null
                                service.updateVehicleInformation()
                            }
                        } else {
                            /**
                             * Si falla, solicitar la información del vehículo en base de datos.
                             */
                            if (inVehicle) {
                                // This is a fallback to the last description stored for this
                                // address and VIN. If nothing is stored, the description becomes
                                // null.
                                DatabaseTask(DatabaseDaoType.Vehicle, DaoActionType.Get) { vehicle ->
                                    DrivingInspectorService.vehicleDescription = (vehicle as io.bradetra.test.database.entities.Vehicle?)?.description
                                    service.updateVehicleInformation()
                                }.execute(appDatabase, bluetoothAddress, vin)
                            } else {
                                // When the driver is not in the vehicle, the description is
                                // cleared without touching the database.
                                DrivingInspectorService.vehicleDescription = null
                                service.updateVehicleInformation()
                            }
                        }
                    }
                })
            } else {
                // Offline, the request is still sent without a callback, and the description is
                // taken from local data only, just as in the failure branch above.
                restApiManager.requestVehicle(vehicleRequest)
                if (inVehicle) {
                    // The lookup is asynchronous, so updateVehicleInformation runs only inside the
                    // callback, after the stored description is known.
                    DatabaseTask(DatabaseDaoType.Vehicle, DaoActionType.Get) { vehicle ->
                        DrivingInspectorService.vehicleDescription = (vehicle as io.bradetra.test.database.entities.Vehicle?)?.description
                        service.updateVehicleInformation()
                    }.execute(appDatabase, bluetoothAddress, vin)
                } else {
                    DrivingInspectorService.vehicleDescription = null
                    service.updateVehicleInformation()
                }
            }
        }
    }
}
