/*
 * Finds an OBD adapter by Bluetooth LE scan, opens an RFCOMM socket to it and lets the user query
 * its supported PIDs or read a single PID. onResume starts the scan, and the first result leads to
 * connectToDeviceTask, which on success runs startCommunicationTask to set up the adapter and
 * enable controls. The buttons then run getAvailablePIDsTask, which fills customObdMultiCommand;
 * getAvailableCommandsTask, which sends those commands; and getPIDInfoTask. onPause stops
 * scanning, closes the socket and clears the device so the next resume starts over.
 */
package io.bradetra.test.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.CloseCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import io.bradetra.test.R;
import io.bradetra.test.obd.CustomAvailablePIDsCommand;
import io.bradetra.test.obd.CustomObdCommand;
import io.bradetra.test.obd.CustomObdMultiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ObdFragment extends Fragment {

    private static final String TAG = "BradeTraOBD";

    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * request.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int SCAN_PERIOD = 15000;   // 15 seconds
    /**
     * Exact device name used by the scan filter; only devices advertising this name reach
     * scanCallback.
     */
    private static final String BLE_DEVICE_NAME = "VEEPEAK";
    /**
     * Passed to TimeoutCommand while startCommunicationTask sets up the adapter.
     */
    private static final int COMMANDS_TIMEOUT = 125;

    private TextView deviceName;
    private TextView connectionStatus;
    private TextView communicationStatus;
    private Button requestPIDs;
    private TextView availablePIDs;
    private Button requestAvailableCommands;
    private TextView availableCommandsResult;
    private EditText modeValue;
    private EditText pidValue;
    private Button requestPid;
    private TextView pidInfo;
    private ProgressBar progressBar;

    /**
     * Holds the first device the scan reports; while it is non-null, later scan results are
     * ignored. onPause resets it.
     */
    private BluetoothDevice veepeakDevice;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Opened by connectToDeviceTask and used by every command task, which read and write its
     * streams directly.
     */
    private BluetoothSocket socket;
    /**
     * Created in onViewCreated and replaced on each PIDs request; getAvailablePIDsTask fills it,
     * and getAvailableCommandsTask sends whatever it holds at that moment.
     */
    private CustomObdMultiCommand customObdMultiCommand;
    // Set when the user refuses to enable Bluetooth; the resume that follows then asks no more.
    private boolean enableBluetoothRefused;
    // Runs the scan timer; onPause removes a pending one.
    private final Handler scanHandler = new Handler();

    /**
     * Service record UUID used to create the RFCOMM socket in connectToDeviceTask.
     */
    private static final UUID KNOWN_SOCKET_SERVICE_RECORD = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only the first match is kept and connected to, so later advertisements from the same
            // or another device do not start a second connection.
            if (veepeakDevice == null) {
                veepeakDevice = result.getDevice();
                updateTextView(R.id.obd_device_name, veepeakDevice.getName());

                connectToDeviceTask();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged; they never set the device or start a connection.
            for (ScanResult result : results) {
                Log.i(TAG, "BLE Scan result: " + result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Error code: " + errorCode);
        }
    };

    public static ObdFragment newInstance() {
        return new ObdFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_obd, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deviceName = view.findViewById(R.id.obd_device_name);
        connectionStatus = view.findViewById(R.id.obd_connection_status);
        communicationStatus = view.findViewById(R.id.obd_communication_status);
        requestPIDs = view.findViewById(R.id.obd_request_pids_button);
        availablePIDs = view.findViewById(R.id.obd_available_pids);
        requestAvailableCommands = view.findViewById(R.id.obd_request_available_commands_button);
        availableCommandsResult = view.findViewById(R.id.obd_available_commands_result);
        modeValue = view.findViewById(R.id.obd_mode_value);
        pidValue = view.findViewById(R.id.obd_pid_value);
        requestPid = view.findViewById(R.id.obd_request_pid_button);
        pidInfo = view.findViewById(R.id.obd_pid_info);
        progressBar = view.findViewById(R.id.obd_progress_bar);

        // Each button clears its own output view first, because updateTextView appends to these
        // three views rather than replacing their text.
        requestPIDs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                availablePIDs.setText("");
                getAvailablePIDsTask();
            }
        });

        requestAvailableCommands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                availableCommandsResult.setText("");
                getAvailableCommandsTask();
            }
        });

        requestPid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pidInfo.setText("");
                getPIDInfoTask();
            }
        });

        // Gives getAvailableCommandsTask an object to use before any PIDs request;
        // getAvailablePIDsTask replaces it.
        customObdMultiCommand = new CustomObdMultiCommand(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        PackageManager packageManager = getActivity().getPackageManager();
        // Without LE support no scan is attempted, and the device-name view reports the missing
        // hardware.
        boolean hasLE = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (hasLE) {
            // After a refusal only this one resume skips the scan; because the flag is reset here,
            // the following resume asks again.
            if (!enableBluetoothRefused) {
                startBleScan();
            }
            enableBluetoothRefused = false;
        } else {
            deviceName.setText("No BLE hardware present!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel the method returns before calling super.
        if (requestCode == REQUEST_ENABLE_BT) {
            // Any result other than cancel starts the scan straight away instead of waiting for
            // the next resume.
            if (resultCode == Activity.RESULT_CANCELED) {
                updateTextView(R.id.obd_device_name, "Bluetooth not enabled!");
                enableBluetoothRefused = true;
                return;
            } else {
                startBleScan();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Stops the scan so no further result reaches scanCallback, and drops the pending timeout
        // runnable before the fields are cleared.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
        }
        scanHandler.removeCallbacksAndMessages(null);
        // The close command is sent before the socket is closed; each step has its own catch, so a
        // failing close command still lets socket.close() run.
        if ((socket != null) && (socket.isConnected())) {
            try {
                new CloseCommand().run(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to close communication with Veepeak device: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception trying to close socket: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // Clearing these lets the next onResume scan pick a device afresh.
        bluetoothLeScanner = null;
        socket = null;
        veepeakDevice = null;

        super.onPause();
    }

    private void startBleScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A missing or disabled adapter triggers the system enable request; its answer goes to
        // onActivityResult, which calls this method again unless the user cancelled.
        if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            deviceName.setText("Bluetooth is disabled!");
        } else {
            // getBluetoothLeScanner can return null; in that case no timer is posted and no scan
            // starts.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                // After SCAN_PERIOD the runnable stops the scan, unless onPause has stopped it and
                // removed the runnable first.
                scanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothLeScanner != null) {
                            bluetoothLeScanner.stopScan(scanCallback);
                            bluetoothLeScanner.flushPendingScanResults(scanCallback);
                        }

                        if (veepeakDevice == null) {
                            progressBar.setVisibility(View.GONE);
                            updateTextView(R.id.obd_device_name, "Failed to detect Veepeak device!");
                        }
                    }
                }, SCAN_PERIOD);

                // Low-power scan mode with a name filter, so only advertisements whose device name
                // equals BLE_DEVICE_NAME are reported.
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();

                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setDeviceName(BLE_DEVICE_NAME)
                        .build();

                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scanFilter);

                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }
    }

    /**
     * Every view update from the tasks goes through here on the UI thread. The first three ids
     * replace the text; the last three append, adding a newline only when text already exists, so
     * appending "A" to an empty view and then "B" gives "A" and "B" on separate lines. Any other
     * id is ignored.
     */
    private void updateTextView(final int textViewId, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (textViewId) {
                    case R.id.obd_device_name:
                        deviceName.setText(message);
                        break;

                    case R.id.obd_connection_status:
                        connectionStatus.setText(message);
                        break;

                    case R.id.obd_communication_status:
                        communicationStatus.setText(message);
                        break;

                    case R.id.obd_available_pids:
                        String currentPIDsText = availablePIDs.getText().toString();
                        currentPIDsText = currentPIDsText + (currentPIDsText.length() == 0 ? "" : "\n") + message;
                        availablePIDs.setText(currentPIDsText);
                        break;

                    case R.id.obd_available_commands_result:
                        String currentText = availableCommandsResult.getText().toString();
                        currentText = currentText + (currentText.length() == 0 ? "" : "\n") + message;
                        availableCommandsResult.setText(currentText);
                        break;

                    case R.id.obd_pid_info:
                        String currentInfoText = pidInfo.getText().toString();
                        currentInfoText = currentInfoText + (currentInfoText.length() == 0 ? "" : "\n") + message;
                        pidInfo.setText(currentInfoText);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void connectToDeviceTask() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // connect() blocks until the link is up or throws IOException.
                    socket = veepeakDevice.createInsecureRfcommSocketToServiceRecord(KNOWN_SOCKET_SERVICE_RECORD);
                    socket.connect();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    // onPause closes only a connected socket, so one whose connect failed is
                    // closed here.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // socket stays null when creating it threw, and is not connected when connect()
                // failed; both cases show the failure message and go no further.
                if ((socket == null) || (!socket.isConnected())) {
                    updateTextView(R.id.obd_connection_status, "Failed to connect!");
                } else {
                    // Adapter setup is only started over a connected socket.
                    startCommunicationTask();
                    updateTextView(R.id.obd_connection_status, "Connected!");
                }
            }
        });
    }

    private void startCommunicationTask() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The four setup commands run in this order over the same streams. An exception in
                // any of them skips the remaining commands and the enabling of the controls, and
                // only the failure status is shown.
                try {
                    // initialize the OBD adapter
                    new EchoOffCommand().run(socket.getInputStream(), socket.getOutputStream());
                    new LineFeedOffCommand().run(socket.getInputStream(), socket.getOutputStream());
                    new TimeoutCommand(COMMANDS_TIMEOUT).run(socket.getInputStream(), socket.getOutputStream());
                    // should auto select protocol
                    SelectProtocolCommand selectProtocolCommand = new SelectProtocolCommand(ObdProtocols.AUTO);
                    selectProtocolCommand.run(socket.getInputStream(), socket.getOutputStream());

                    // Shows the adapter's reply to the protocol selection as the communication
                    // status.
                    updateTextView(R.id.obd_communication_status, selectProtocolCommand.getFormattedResult());

                    progressBar.setVisibility(View.GONE);

                    // Only the PIDs button and the single-PID controls are enabled here;
                    // requestAvailableCommands stays disabled until getAvailablePIDsTask has
                    // gathered commands.
                    requestPIDs.setEnabled(true);

                    modeValue.setEnabled(true);
                    pidValue.setEnabled(true);
                    requestPid.setEnabled(true);
                } catch (Exception exception) {
                    updateTextView(R.id.obd_communication_status, "Failed to communicate with OBD adapter!");
                    exception.printStackTrace();
                }
            }
        });
    }

    private void getAvailablePIDsTask() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each press gathers the commands afresh.
                customObdMultiCommand = new CustomObdMultiCommand(true);
                // Mode 01 ranges are queried in the order getStartingPIDs returns them. A false
                // result from addAvailablePIDs ends the loop, while an exception in one range,
                // including a non-hex reply, is logged and the loop moves on to the next range.
                List<String> startingPIDs = CustomAvailablePIDsCommand.getStartingPIDs();
                String mode = "01";
                for (String startingPID : startingPIDs) {
                    CustomAvailablePIDsCommand availablePIDsCommand = new CustomAvailablePIDsCommand(mode, startingPID);
                    try {
                        availablePIDsCommand.run(socket.getInputStream(), socket.getOutputStream());
                        String result = availablePIDsCommand.getFormattedResult();
                        if (!addAvailablePIDs(mode, startingPID, result)) {
                            break;
                        }
                    } catch (Exception exception) {
                        Log.e(TAG, "Failed finding " + availablePIDsCommand.getName());
                        exception.printStackTrace();
                    }
                }

                // Four fixed commands are added after the discovered ones, so the count shown
                // below includes them.
                customObdMultiCommand.add(new CustomObdCommand("09", "02"));
                customObdMultiCommand.add(new CustomObdCommand("07", ""));
                customObdMultiCommand.add(new CustomObdCommand("03", ""));
                customObdMultiCommand.add(new CustomObdCommand("0A", ""));

                String availablePIDsCount = "Available PIDs commands: " + customObdMultiCommand.commandsSize();
                updateTextView(R.id.obd_available_pids, availablePIDsCount);

                // Enabled even when every range failed; in that case only the four fixed commands
                // are sent.
                requestAvailableCommands.setEnabled(true);
            }
        });
    }

    private void getAvailableCommandsTask() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sends every command gathered in the current customObdMultiCommand over the
                // socket and appends the combined formatted result.
                customObdMultiCommand.sendCommands(socket);
                String result = customObdMultiCommand.getFormattedResult();
                updateTextView(R.id.obd_available_commands_result, result);
            }
        });
    }

    private void getPIDInfoTask() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Mode and PID are used exactly as typed, and CustomPidCommand joins them with a
                // space, so "01" and "0C" give the command "01 0C". Any failure, including an
                // empty or invalid entry, ends in the failure message.
                String mode = modeValue.getText().toString();
                String pid = pidValue.getText().toString();

                try {
                    CustomPidCommand pidCommand = new CustomPidCommand(mode, pid);
                    pidCommand.run(socket.getInputStream(), socket.getOutputStream());
                    updateTextView(R.id.obd_pid_info, pidCommand.getFormattedResult());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    updateTextView(R.id.obd_pid_info, "Failed to get PID " + mode + " " + pid + " info!");
                }
            }
        });
    }

    // Decodes the hex bitmask of supported PIDs; returns true when the next range is flagged as supported
    private boolean addAvailablePIDs(String mode, String startingPID, String result) {
        StringBuilder response = new StringBuilder();
        boolean keepGettingPIDs = false;
        // startingPID is the first PID of a 32-PID range. For example, "20" gives actualPID 0x20
        // and lastPID "40". Each hex digit of result covers four PIDs, so for "BE1FA813" the first
        // digit B (1011) marks 21 available, 22 not, 23 and 24 available, and so on up to 40.
        int actualPID = Integer.parseInt(startingPID, 16);
        // lastPID is built without padding while newPID is padded to two digits, and the two match
        // at the range's 32nd bit. For startingPID "00", lastPID is "20", and that bit sets
        // keepGettingPIDs instead of being listed.
        String lastPID = Integer.toHexString(actualPID + 32);
        for (int i = 0; i < result.length(); i++) {
            String hexValue = result.substring(i, i + 1);
            // Prefixing three zeros and keeping the last four characters makes every hex digit
            // exactly four bits, so 2 becomes "10", then "00010", then "0010".
            String binaryValue = "000" + Integer.toBinaryString(Integer.parseInt(hexValue, 16));
            binaryValue = binaryValue.substring(binaryValue.length() - 4);

            for (int j = 0; j < binaryValue.length(); j++) {
                String binaryPINValue = binaryValue.substring(j, j + 1);
                boolean pidAvailable = binaryPINValue.equals("1");

                // Incremented before use because the first bit of a range stands for startingPID +
                // 1.
                actualPID += 1;
                String newPID = "0" + Integer.toHexString(actualPID);
                newPID = newPID.substring(newPID.length() - 2);

                if (newPID.equals(lastPID)) {
                    keepGettingPIDs = true;
                } else if (pidAvailable) {
                    if (response.length() > 0) {
                        response.append(", ");
                    }
                    response.append(newPID);

                    // Every available PID is logged, but only those that CustomObdCommand
                    // recognises are added to the multi command.
                    CustomObdCommand obdCommand = new CustomObdCommand(mode, newPID);
                    if (obdCommand.isKnownCommand()) {
                        customObdMultiCommand.add(obdCommand);
                    }
                }
            }
        }

        Log.i(TAG, mode + " " + startingPID + ": " + response.toString());

        return keepGettingPIDs;
    }

    /**
     * Sends an arbitrary mode and PID as one command and returns the reply without its first four
     * characters, as both the formatted and the calculated result.
     */
    public class CustomPidCommand extends ObdCommand {

        private String info = "";

        public CustomPidCommand(String mode, String pid) {
            super(mode + " " + pid);
        }

        @Override
        protected void performCalculations() {
            // A raw result shorter than four characters throws here, and getPIDInfoTask then shows
            // its failure message.
            info = getResult().substring(4);
        }

        @Override
        public String getFormattedResult() {
            return info;
        }

        @Override
        public String getCalculatedResult() {
            return info;
        }

        @Override
        public String getName() {
            return "CustomPidCommand";
        }
    }
}
