/*
 * Decides whether the given user may enter passenger (copilot) mode and reports the outcome to
 * callback as an int result code. With no Bluetooth device known, the user is marked copilot
 * locally. With a device, the server is first asked through requestIsCoDriver, using the user id,
 * the device address and the VIN. Each success path saves the user, then in the save's callback
 * sets the shared copilot flag, writes it to shared preferences, broadcasts a vehicle-information
 * intent and reports success. A missing user, address or VIN yields MISSING_INFO, and any
 * non-success server status yields UNIQUE_DRIVER.
 */
package io.bradetra.test.services

import android.content.Context
import android.content.Intent
import io.bradetra.test.application.BradeTraApplication
import io.bradetra.test.database.AppDatabase
import io.bradetra.test.database.entities.User
import io.bradetra.test.database.tasks.DaoActionType
import io.bradetra.test.database.tasks.DatabaseDaoType
import io.bradetra.test.database.tasks.DatabaseTask
import io.bradetra.test.domain.IsCoDriverRequest
import io.bradetra.test.utils.SharedPreferenceUtils

/**
 * User callback for passenger mode.
 */
@Suppress("RedundantLambdaArrow")
class PassengerModeUserCallback(
    private val context: Context,
    private val callback: (Int) -> Unit,
    private val appDatabase: AppDatabase
) : Function1<User?, Unit> {
    override fun invoke(user: User?) {
        // Check user
        if (user == null) {
            // No database write or broadcast happens for a null user.
            callback(DrivingInspectorService.PASSENGER_MODE_RESULT_MISSING_INFO)
        } else {
            if (DrivingInspectorService.bluetoothDevice == null) {
                // Proceed without bluetooth device
                user.isCopilot = true
                // Everything in this callback runs only from the CreateOrUpdate task's callback,
                // so success is reported only through it.
                val userTask = DatabaseTask(
                    DatabaseDaoType.User,
                    DaoActionType.CreateOrUpdate,
                    {
                        // The shared flag is set before it is written to preferences and read into
                        // the intent extras, so both carry true.
                        DrivingInspectorService.copilot = true
                        BradeTraApplication.getInstance().sharedPreferences.edit().putBoolean(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY, DrivingInspectorService.copilot).apply()
                        val intent = Intent("SAFE_DRIVER_UPDATE_VEHICLE_INFORMATION_ACTION")
                        // The extras snapshot the current shared service fields at broadcast time.
                        // The device extra is read again here rather than reused from the earlier
                        // null check.
                        intent.putExtra("BradeTraVehicleInformationLockedExtra", false)
                        intent.putExtra("BradeTraVehicleInformationCopilotExtra", DrivingInspectorService.copilot)
                        intent.putExtra("BradeTraVehicleInformationServiceExtra", DrivingInspectorService.serviceRunning)
                        intent.putExtra("BradeTraVehicleInformationMonitoringExtra", DrivingInspectorService.monitoringNotified)
                        intent.putExtra("BradeTraVehicleInformationDescriptionExtra", DrivingInspectorService.vehicleDescription)
                        intent.putExtra("BradeTraVehicleInformationDeviceExtra", DrivingInspectorService.bluetoothDevice != null)
                        context.sendBroadcast(intent) // Send to app
                        callback(DrivingInspectorService.PASSENGER_MODE_RESULT_SUCCESS)
                    })
                userTask.execute(appDatabase, user)
            } else {
                // Proceed with bluetooth device
                val btDeviceAddress = DrivingInspectorService.bluetoothDevice?.address
                // The address comes through a safe call; if it or vinValue is null, MISSING_INFO
                // is returned without any network request.
                if (btDeviceAddress == null || DrivingInspectorService.vinValue == null) {
                    callback(DrivingInspectorService.PASSENGER_MODE_RESULT_MISSING_INFO)
                } else {
                    val copilotRequest = IsCoDriverRequest(user.userId, btDeviceAddress, DrivingInspectorService.vinValue,true)
                    // A new RestApiManager is created for each request, using the same context
                    // that sends the broadcast.
                    val restApiManager = RestApiManager(context)
                    restApiManager.requestIsCoDriver(copilotRequest, RestApiCallback { serviceResponse ->
                        if (serviceResponse.status == RestApiManager.RESPONSE_STATUS_SUCCESS) {
                            user.isCopilot = true
                            val userTask = DatabaseTask(
                                DatabaseDaoType.User,
                                DaoActionType.CreateOrUpdate,
                                {
                                    DrivingInspectorService.copilot = true
                                    BradeTraApplication.getInstance().sharedPreferences.edit().putBoolean(SharedPreferenceUtils.ENCRYPTED_COPILOT_KEY, DrivingInspectorService.copilot).apply()
                                    val intent = Intent("SAFE_DRIVER_UPDATE_VEHICLE_INFORMATION_ACTION")
                                    intent.putExtra("BradeTraVehicleInformationLockedExtra", false)
                                    intent.putExtra("BradeTraVehicleInformationCopilotExtra", DrivingInspectorService.copilot)
                                    intent.putExtra("BradeTraVehicleInformationServiceExtra", DrivingInspectorService.serviceRunning)
                                    intent.putExtra("BradeTraVehicleInformationMonitoringExtra", DrivingInspectorService.monitoringNotified)
                                    intent.putExtra("BradeTraVehicleInformationDescriptionExtra", DrivingInspectorService.vehicleDescription)
                                    intent.putExtra("BradeTraVehicleInformationDeviceExtra", DrivingInspectorService.bluetoothDevice != null)
                                    context.sendBroadcast(intent) // Send to app
                                    callback(DrivingInspectorService.PASSENGER_MODE_RESULT_SUCCESS)
                                })
                            userTask.execute(appDatabase, user)
                        } else { // Bad request
                            // Every other status, not only a refusal, is reported as
                            // UNIQUE_DRIVER, and the user is not saved.
                            callback(DrivingInspectorService.PASSENGER_MODE_RESULT_UNIQUE_DRIVER)
                        }
                    })
                }
            }
        }
    }
}
