/*
 * Holds an ordered list of OBD commands and runs them one after another over a Bluetooth socket's
 * streams. It then renders their results as a single JSON-style object string. addAvailablePIDs
 * fills the list by expanding a hex support bitmap into the PIDs it enables. It keeps only those
 * that CustomObdCommand recognises. Each command's completed flag, set during sendCommands,
 * decides whether getFormattedResult shows its result or "No data", so results are only meaningful
 * after sendCommands has run.
 */
package io.bradetra.test.obd;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.ArrayList;

public class CustomObdMultiCommand {
    private static final String TAG = "CustomObdMultiCommand";
    /**
     * Insertion order is kept. It sets both the order of execution and the order of keys in the
     * formatted output.
     */
    private ArrayList<CustomObdCommand> commands;
    private boolean debugEnabled;

    public CustomObdMultiCommand(boolean debugEnabled) {
        commands = new ArrayList<>();
        this.debugEnabled = debugEnabled;
    }

    public void add(CustomObdCommand command) {
        commands.add(command);
    }

    public int commandsSize() {
        return commands.size();
    }

    public boolean isFirstCommandCompleted() {
        // False for an empty list. Used as a check that the first command, which gates the others,
        // actually ran.
        return commands.size() > 0 && commands.get(0).isCompleted();
    }

    /**
     * Runs each command in list order. If the first command throws, the loop stops and the
     * remaining commands keep their earlier completed state. A failure in any later command only
     * marks that command as incomplete, and the loop continues.
     */
    public void sendCommands(BluetoothSocket socket) {
        boolean firstCommand = true;
        boolean failure;

        for (CustomObdCommand command : commands) {
            try {
                failure = false;    // No failure yet

                if (debugEnabled) {
                    Log.d(TAG, "Running: " + command.getObdCommand().getName());
                }

                // Streams are fetched from the socket for each command, so every command reads and
                // writes on the same connection in turn.
                command.getObdCommand().run(socket.getInputStream(), socket.getOutputStream());
                command.setCompleted(true);
            } catch (Exception ex) {
                if (debugEnabled) {
                    Log.e(TAG, command.getObdCommand().getName() + " exception: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }

                command.setCompleted(false);
                failure = true;
            }

            // Only the first iteration can break the loop; after it succeeds, firstCommand is
            // false and later failures are ignored here.
            if (firstCommand) {
                if (failure) {
                    break;      // If first command fails stop doing the rest
                }

                firstCommand = false;       // First command OK at this point
            }
        }
    }

    /**
     * Builds one key per command from its lowercased name with spaces turned into underscores. For
     * example, FuelSystemCommand's "Fuel System Status" becomes "fuel_system_status", giving
     * {"fuel_system_status":"Unknown"} when the value is Unknown.
     */
    public String getFormattedResult() {
        StringBuilder jsonResult = new StringBuilder();
        jsonResult.append("{\"");

        for (CustomObdCommand command : commands) {
            // Add command name
            jsonResult.append(command.getObdCommand().getName().toLowerCase().replace(" ", "_"));
            
            if (command.isExtraData()) {
                jsonResult.append("\":");
            } else {
                jsonResult.append("\":\"");
            }

            // Add result or No data
            if (command.isCompleted()) {
                jsonResult.append(command.getObdCommand().getFormattedResult());
            } else {
                jsonResult.append("No data");
            }

            if (command.isExtraData()) {
                // Each entry ends by opening the next key with a quote, which leaves two extra
                // characters after the last entry.
                jsonResult.append(",\"");
            } else {
                jsonResult.append("\",\"");
            }
        }

        // Replace last two chars with closing brace; with no command they are the opening ones
        jsonResult.replace(jsonResult.length() - 2, jsonResult.length(), commands.isEmpty() ? "{}" : "}");

        if (debugEnabled) {
            Log.d(TAG, jsonResult.toString());
        }

        return jsonResult.toString();
    }

    /**
     * Walks a hex support bitmap most significant bit first, mapping bit n to PID startPID+n. For
     * example, with startPID "00" and a first digit of B (1011), PIDs 01, 03 and 04 are enabled
     * and 02 is not. Returns true when the walk reaches PID startPID+32. That PID is never added
     * or logged, whatever its bit.
     */
    public boolean addAvailablePIDs(String mode, String startPID, String pids) {
        boolean fault = false;
        StringBuilder availablePids = new StringBuilder();
        int pidCode = Integer.parseInt(startPID, 16);
        // toHexString gives lowercase without padding; it is compared against the two-character
        // PID string built below.
        String faultPidCode = Integer.toHexString(pidCode + 32);


        for (int i = 0; i < pids.length(); i++) {
            // Pads each digit's binary form to four bits, so digit 1 gives "0001" rather than "1".
            String binaryPIDs = "000" + Integer.toBinaryString(Integer.parseInt(pids.substring(i, i + 1), 16));
            binaryPIDs = binaryPIDs.substring(binaryPIDs.length() - 4);

            for (int j = 0; j < binaryPIDs.length(); j++) {
                boolean enabled = binaryPIDs.substring(j, j + 1).equals("1");
                // Incrementing first makes the first bit stand for startPID+1, not startPID
                // itself.
                pidCode++;  // Increment before calculating pid string and add "0" to the left if needed
                String currentPid = "0" + Integer.toHexString(pidCode);
                // Keeps the last two hex digits, so PID 0x3 becomes "03".
                currentPid = currentPid.substring(currentPid.length() - 2);

                if (currentPid.equals(faultPidCode)) {
                    fault = true;
                } else if (enabled) {
                    // Only add comma if its not the first PID
                    if (availablePids.length() > 0) {
                        availablePids.append(", ");
                    }

                    availablePids.append(currentPid);

                    // Enabled PIDs are listed in the log even when no command exists for them;
                    // only recognised ones are added.
                    CustomObdCommand customObdCmd = new CustomObdCommand(mode, currentPid);

                    if (customObdCmd.isKnownCommand()) {
                        // Add supported command
                        commands.add(customObdCmd);
                    }
                }
            }
        }

        if (debugEnabled) {
            Log.i(TAG, mode + " " + startPID + ": " + availablePids.toString());
        }

        return fault;
    }
}
