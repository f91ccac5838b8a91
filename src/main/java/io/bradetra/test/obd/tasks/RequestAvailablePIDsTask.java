/*
 * Finds which mode 01 PIDs the vehicle supports. It walks the starting PIDs from
 * CustomAvailablePIDsCommand in order, runs each availability query over the socket, and feeds the
 * formatted result into a new CustomObdMultiCommand. That object then goes to the listener. The
 * optional first boolean turns on error logging and is also given to the multi-command.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import io.bradetra.test.obd.CustomAvailablePIDsCommand;
import io.bradetra.test.obd.CustomObdMultiCommand;

public class RequestAvailablePIDsTask extends AsyncTask<Boolean, Void, CustomObdMultiCommand> {

    //region Static vars
    private static final String TAG = "BradeTraReqPIDsTask";
    //endregion Static vars

    //region Object vars
    private TasksListener listener;
    private BluetoothSocket bluetoothSocket;
    //endregion Object vars

    //region Constructors
    public RequestAvailablePIDsTask(TasksListener listener, BluetoothSocket bluetoothSocket) {
        this.listener = listener;
        this.bluetoothSocket = bluetoothSocket;
    }

    //endregion Constructors

    //region AsyncTask methods

    @Override
    protected CustomObdMultiCommand doInBackground(Boolean... booleans) {
        // Without an argument, this defaults to false, so failures are silent.
        boolean showErrorTrace = (booleans.length > 0) && booleans[0];

        CustomObdMultiCommand customObdMultiCommand = new CustomObdMultiCommand(showErrorTrace);

        // The loop stops early when addAvailablePIDs returns false or any query throws. PIDs after
        // that point are never queried, and the partly filled object is still returned.
        for (String pid : CustomAvailablePIDsCommand.getStartingPIDs()) {
            CustomAvailablePIDsCommand customAvailablePIDsCommand = new CustomAvailablePIDsCommand("01", pid);
            try {
                customAvailablePIDsCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());
                if (!customObdMultiCommand.addAvailablePIDs("01", pid, customAvailablePIDsCommand.getFormattedResult())) {
                    break;
                }
            } catch (Exception e) {
                if (showErrorTrace) {
                    Log.e(TAG, "Exception finding " + customAvailablePIDsCommand.getName());
                    e.printStackTrace();
                }
                break;
            }
        }

        return customObdMultiCommand;
    }

    @Override
    protected void onPostExecute(CustomObdMultiCommand customObdMultiCommand) {

        if (listener != null) {
            listener.onRequestAvailablePIDsReady(customObdMultiCommand);
        }
    }

    //endregion AsyncTask methods

}
