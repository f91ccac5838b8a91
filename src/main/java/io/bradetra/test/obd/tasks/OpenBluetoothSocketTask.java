/*
 * Creates an insecure RFCOMM socket to the given device for a fixed service record UUID and
 * connects it off the UI thread, then passes the socket to the listener. Failures are only logged,
 * so the listener can get null if creation failed, or an unconnected socket if connect failed.
 */
package io.bradetra.test.obd.tasks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class OpenBluetoothSocketTask extends AsyncTask<Void, Void, Void> {

    //region Static vars
    private static final String TAG = "BradeTraOpenBTTask";
    //endregion Static vars

    //region Object vars
    private static final UUID KNOWN_SOCKET_SERVICE_RECORD = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private TasksListener listener;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    //endregion Object vars

    //region Constructors
    public OpenBluetoothSocketTask(TasksListener listener, BluetoothDevice bluetoothDevice) {
        this.listener = listener;
        this.bluetoothDevice = bluetoothDevice;
    }
    //endregion Constructors

    //region AsyncTask methods

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(KNOWN_SOCKET_SERVICE_RECORD);
            // connect() blocks until the link is up or fails, which is why it runs in
            // doInBackground rather than on the UI thread.
            bluetoothSocket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Exception opening Bluetooth LE socket: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        if (listener != null) {
            // The socket may be null or unconnected here, so the listener has to check it before
            // use.
            listener.onOpenBluetoothSocketReady(bluetoothSocket);
        }
    }

    //endregion AsyncTask methods

}
