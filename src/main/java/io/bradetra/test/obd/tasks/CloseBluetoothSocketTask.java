/*
 * Shuts down an OBD link on a background thread. If the socket is connected and the stored device
 * status has reached the communication-started level, it first sends the library's close command
 * over the socket streams, then closes the socket itself. It then hands the caller's first boolean
 * flag to the listener on the UI thread. A failure in either step is logged and does not stop the
 * next step.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.github.pires.obd.commands.protocol.CloseCommand;

import io.bradetra.test.obd.ObdDeviceManager;

import java.io.IOException;

public class CloseBluetoothSocketTask extends AsyncTask<Boolean, Void, Boolean> {

    //region Private vars
    private static final String TAG = "BradeTraCloseBTTask";

    private TasksListener listener;
    private BluetoothSocket bluetoothSocket;
    private int currentBluetoothDeviceStatus;
    //endregion Private vars

    //region Constructors
    public CloseBluetoothSocketTask(TasksListener listener, BluetoothSocket bluetoothSocket, int currentBluetoothDeviceStatus) {
        this.listener = listener;
        this.bluetoothSocket = bluetoothSocket;
        this.currentBluetoothDeviceStatus = currentBluetoothDeviceStatus;
    }
    //endregion Constructors

    //region AsyncTask methods

    @Override
    protected Boolean doInBackground(Boolean... flags) {
        if ((bluetoothSocket != null) && bluetoothSocket.isConnected()) {

            // The close command is sent only when the status is at or above this threshold; lower
            // statuses skip straight to closing the socket.
            if (currentBluetoothDeviceStatus >= ObdDeviceManager.BLE_DEVICE_STATUS_COMMUNICATION_STARTED) {

                try {
                    CloseCommand closeCommand = new CloseCommand();
                    closeCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());

                    Log.d(TAG, "Bluetooth LE communication closed");
                } catch (Exception e) {
                    Log.e(TAG, "Exception trying to close communication with Bluetooth LE device: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            try {
                bluetoothSocket.close();
                Log.d(TAG, "Bluetooth LE socket closed");
            } catch (IOException e) {
                Log.e(TAG, "Exception trying to close Bluetooth LE socket: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // This clears only this task's reference, so the task holds no closed socket; any
            // reference the caller keeps still points at the closed socket.
            bluetoothSocket = null;
        }

        // The result does not report success: it echoes the first execute argument, or false when
        // none is given. For example, execute(true) yields true even if both close steps threw.
        return (flags.length > 0) && flags[0];
    }

    @Override
    protected void onPostExecute(Boolean sync) {

        if (listener != null) {
            listener.onCloseBluetoothSocketReady(sync);
        }
    }

    //endregion AsyncTask methods

}
