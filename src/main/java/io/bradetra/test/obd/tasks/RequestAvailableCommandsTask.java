/*
 * Sends a prepared batch of OBD commands over an already open socket in the background. It returns
 * that same batch object, now holding whatever sendCommands recorded, to the listener on the UI
 * thread.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import io.bradetra.test.obd.CustomObdMultiCommand;

public class RequestAvailableCommandsTask extends AsyncTask<CustomObdMultiCommand, Void, CustomObdMultiCommand> {

    //region Object vars
    private TasksListener listener;
    private BluetoothSocket bluetoothSocket;
    //endregion Object vars

    //region Constructors
    public RequestAvailableCommandsTask(TasksListener listener, BluetoothSocket bluetoothSocket) {
        this.listener = listener;
        this.bluetoothSocket = bluetoothSocket;
    }

    //endregion Constructors

    //region AsyncTask methods

    @Override
    protected CustomObdMultiCommand doInBackground(CustomObdMultiCommand... customObdMultiCommands) {
        // Only the first argument is used, and at least one must be passed. A null or empty batch
        // skips sending but is still passed on, so the listener may receive null.
        if ((customObdMultiCommands[0] != null) && (customObdMultiCommands[0].commandsSize() > 0)) {
            customObdMultiCommands[0].sendCommands(bluetoothSocket);
        }

        return customObdMultiCommands[0];
    }

    @Override
    protected void onPostExecute(CustomObdMultiCommand customObdMultiCommand) {

        if (listener != null) {
            listener.onRequestAvailableCommandsReady(customObdMultiCommand);
        }
    }

    //endregion AsyncTask methods

}
