/*
 * Callbacks through which each task in this package reports its result on the UI thread, one
 * method per task. Each is called from onPostExecute, and only when a listener was supplied.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothSocket;

import io.bradetra.test.obd.CustomObdMultiCommand;

public interface TasksListener {

    void onRequestAvailablePIDsReady(CustomObdMultiCommand customObdMultiCommand);

    /**
     * The result echoes the flag passed to CloseBluetoothSocketTask, not whether closing worked.
     */
    void onCloseBluetoothSocketReady(boolean result);

    /**
     * The socket may be null or unconnected when opening failed.
     */
    void onOpenBluetoothSocketReady(BluetoothSocket bluetoothSocket);

    void onRequestAvailableCommandsReady(CustomObdMultiCommand customObdMultiCommand);

    void onStartCommunicationProtocolReady(String communicationProtocol);

}
