/*
 * Runs one OBD report session over a Bluetooth socket as a chain of asynchronous tasks. getReport
 * starts the socket-opening task, and each listener handler starts the next task with that same
 * listener, so results flow: open socket, start protocol, request PIDs, request commands, close.
 * Any failed step jumps straight to the closing task. Only the close handler passes the report, or
 * null, to the callback. The status field records the last stage reached and backs isConnecting.
 */
package io.bradetra.test.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import io.bradetra.test.obd.tasks.CloseBluetoothSocketTask
import io.bradetra.test.obd.tasks.OpenBluetoothSocketTask
import io.bradetra.test.obd.tasks.RequestAvailableCommandsTask
import io.bradetra.test.obd.tasks.RequestAvailablePIDsTask
import io.bradetra.test.obd.tasks.StartCommunicationProtocolTask
import io.bradetra.test.obd.tasks.TasksListener
import org.json.JSONObject

class ObdDeviceManager(
    private val testMode: Boolean,
    private val debugMode: Boolean,
    private val callback: (report: String?) -> Unit
) {
    /**
     * Kept after a successful open so that the later tasks and the closing task all use the same
     * socket.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var obdReport: String? = null
    private val tag: String = "BradeTraObdDeviceMng"

    /**
     * Each handler passes itself to the next task, so that task's result comes back here. Status
     * is raised only on success, so after a failure it still names the last stage that succeeded.
     */
    private val taskListener = object : TasksListener {
        override fun onOpenBluetoothSocketReady(bluetoothSocket: BluetoothSocket?) {
            if(bluetoothSocket != null && bluetoothSocket.isConnected) {
                Log.d(tag, "Socket opened")
                this@ObdDeviceManager.bluetoothSocket = bluetoothSocket
                currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_SOCKET_CREATED
                StartCommunicationProtocolTask(this, bluetoothSocket).execute()
            }else{
                Log.e(tag, "Socket failed to open")
                CloseBluetoothSocketTask(this, bluetoothSocket, currentBluetoothDeviceStatus).execute(false)
            }
        }
        override fun onStartCommunicationProtocolReady(response: String?) {
            // Only an exact "OK" continues the chain; null or any other text closes the socket.
            if(response != null && response == "OK") {
                Log.d(tag, "Communication started")
                currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_COMMUNICATION_STARTED
                RequestAvailablePIDsTask(this, bluetoothSocket).execute(debugMode)
            }else{
                Log.e(tag, "Communication failed (response: $response)")
                CloseBluetoothSocketTask(this, bluetoothSocket, currentBluetoothDeviceStatus).execute(false)
            }
        }
        override fun onRequestAvailablePIDsReady(customObdMultiCommand: CustomObdMultiCommand?) {
            // Test mode skips the size check, so even an empty PID list moves on with one extra
            // command appended.
            if(testMode && customObdMultiCommand != null){
                Log.d(tag, "Test mode ON")
                currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_AVAILABLE_COMMANDS_OBTAINED
                customObdMultiCommand.add(CustomObdCommand("00", ""))
                RequestAvailableCommandsTask(this, bluetoothSocket).execute(customObdMultiCommand)
            }else if(customObdMultiCommand != null && customObdMultiCommand.commandsSize()>0){
                Log.d(tag, "Available PIDs obtained (size: ${customObdMultiCommand.commandsSize()})")
                currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_AVAILABLE_COMMANDS_OBTAINED
                customObdMultiCommand.add(CustomObdCommand("09","02"))
                customObdMultiCommand.add(CustomObdCommand("07",""))
                customObdMultiCommand.add(CustomObdCommand("03","" ))
                customObdMultiCommand.add(CustomObdCommand("0A",""))
                RequestAvailableCommandsTask(this, bluetoothSocket).execute(customObdMultiCommand)
            }else{
                Log.e(tag, "Available PIDs failed")
                CloseBluetoothSocketTask(this, bluetoothSocket, currentBluetoothDeviceStatus).execute(false)
            }
        }
        override fun onRequestAvailableCommandsReady(customObdMultiCommand: CustomObdMultiCommand?) {
            // Only a completed first command counts as a report. Otherwise obdReport stays null
            // from the reset in getReport.
            if(customObdMultiCommand != null && customObdMultiCommand.isFirstCommandCompleted()){
                Log.d(tag, "Report obtained")
                currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_REPORT_OBTAINED
                obdReport = customObdMultiCommand.getFormattedResult()
            }else{
                Log.e(tag, "Report failed")
            }
            // The socket is closed on both outcomes, and that close is what finally fires the
            // callback.
            CloseBluetoothSocketTask(this, bluetoothSocket, currentBluetoothDeviceStatus).execute(false)
        }
        override fun onCloseBluetoothSocketReady(restart: Boolean) {
            Log.d(tag, "Socket closed")
            currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_SOCKET_CLOSED
            // Passes this run's report, or null if it obtained none.
            callback.invoke(obdReport)
        }
    }

    private var currentBluetoothDeviceStatus: Int = BLE_DEVICE_STATUS_UNKNOWN

    fun isConnecting(): Boolean {
        // Gives true for PROCESS_STARTED through REPORT_OBTAINED (0..4). UNKNOWN (-1), before any
        // run, and SOCKET_CLOSED (5), after one, give false, so this check depends on the
        // constants' numeric order.
        return currentBluetoothDeviceStatus in BLE_DEVICE_STATUS_PROCESS_STARTED..BLE_DEVICE_STATUS_REPORT_OBTAINED
    }

    fun getReport(bluetoothDevice: BluetoothDevice){
        currentBluetoothDeviceStatus = BLE_DEVICE_STATUS_PROCESS_STARTED
        // Clears the previous run's report so that a failed run reports null instead of stale
        // data.
        obdReport = null

        OpenBluetoothSocketTask(taskListener, bluetoothDevice).execute()
    }

    companion object {
        const val BLE_DEVICE_STATUS_UNKNOWN = -1
        const val BLE_DEVICE_STATUS_PROCESS_STARTED = 0
        const val BLE_DEVICE_STATUS_SOCKET_CREATED = 1
        const val BLE_DEVICE_STATUS_COMMUNICATION_STARTED = 2
        const val BLE_DEVICE_STATUS_AVAILABLE_COMMANDS_OBTAINED = 3
        const val BLE_DEVICE_STATUS_REPORT_OBTAINED = 4
        const val BLE_DEVICE_STATUS_SOCKET_CLOSED = 5
        /**
         * Parses the report as JSON and reads the VIN property. org.json throws JSONException if
         * the text is not a JSON object or the property is missing.
         */
        fun getVin(obdReport: String): String {
            val reportObj = JSONObject(obdReport)
            return reportObj.getString(vinPropertyName)
        }
        private val vinPropertyName = "vehicle_identification_number_(vin)"
    }
}
