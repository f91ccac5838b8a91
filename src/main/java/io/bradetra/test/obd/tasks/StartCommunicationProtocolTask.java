/*
 * Prepares the OBD adapter for queries. It sends echo off, line feed off, a response timeout and
 * automatic protocol selection, in that order, each run synchronously over the socket's streams.
 * The listener gets the protocol selection's formatted result, or the exception message if any
 * step fails. Both arrive as a plain String, so the listener cannot tell success from error by
 * type.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

public class StartCommunicationProtocolTask extends AsyncTask<Void, Void, String> {

    //region Static vars
    private static final String TAG = "BradeTraStartComTask";
    /**
     * Value given to the library's TimeoutCommand in the third setup step.
     */
    private static final int COMMANDS_TIMEOUT = 125;
    //endregion Static vars

    //region Object vars
    private TasksListener listener;
    private BluetoothSocket bluetoothSocket;
    //endregion Object vars

    //region Constructors
    public StartCommunicationProtocolTask(TasksListener listener, BluetoothSocket bluetoothSocket) {
        this.listener = listener;
        this.bluetoothSocket = bluetoothSocket;
    }

    //endregion Constructors

    //region AsyncTask methods

    @Override
    protected String doInBackground(Void... params) {

        // The commands run strictly in sequence, and the first exception skips all remaining
        // steps, so a failed echo-off means no protocol is ever selected.
        try {
            // Start communication protocol
            EchoOffCommand echoOffCommand = new EchoOffCommand();
            echoOffCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());

            LineFeedOffCommand lineFeedOffCommand = new LineFeedOffCommand();
            lineFeedOffCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());

            TimeoutCommand timeoutCommand = new TimeoutCommand(COMMANDS_TIMEOUT);
            timeoutCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());

            SelectProtocolCommand selectProtocolCommand = new SelectProtocolCommand(ObdProtocols.AUTO);
            selectProtocolCommand.run(bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());

            return selectProtocolCommand.getFormattedResult();
        } catch (Exception e) {
            Log.e(TAG, "Exception communicating with Bluetooth LE device: " + e.getLocalizedMessage());
            e.printStackTrace();
            // getLocalizedMessage can be null, so the listener may receive null on failure.
            return e.getLocalizedMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {

        if (listener != null) {
            listener.onStartCommunicationProtocolReady(result);
        }
    }

    //endregion AsyncTask methods

}
