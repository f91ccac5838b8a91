/*
 * Builds an OBD command asking which PIDs are supported for a given mode, starting from one of the
 * PID block bases. The command text is the mode and start PID joined by a space, and the result is
 * the raw reply with its first four characters removed. getStartingPIDs supplies the seven block
 * bases, from "00" to "C0", in ascending order for callers to iterate.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

import java.util.ArrayList;

/**
 * No conversion is done in performCalculations; the result is cut from rawData each time it is
 * requested.
 */
public class CustomAvailablePIDsCommand extends ObdCommand
{
    public static final String TEST_MODE = "00";
    public static final String SHOW_CURRENT_DATA_MODE = "01";
    public static final String SHOW_FREEZE_FRAME_DATA_MODE = "02";
    public static final String SHOW_STORED_DIAGNOSTIC_TROUBLE_CODES_MODE = "03";
    public static final String CLEAR_DIAGNOSTIC_TROUBLE_CODES_AND_STORED_VALUES_MODE = "04";
    public static final String TEST_RESULTS_OXYGEN_SENSOR_MONITORING_NON_CAN_ONLY_MODE = "05";
    public static final String TEST_RESULTS_OXYGEN_SENSOR_MONITORING_CAN_ONLY_MODE = "06";
    public static final String SHOW_PENDING_DIAGNOSTIC_TROUBLE_CODES_MODE = "07";
    public static final String CONTROL_OPERATION_OF_ON_BOARD_COMPONENT_SYSTEM_MODE = "08";
    public static final String REQUEST_VEHICLE_INFORMATION_MODE = "09";
    public static final String PERMANENT_DIAGNOSTIC_TROUBLE_CODES_MODE = "0A";

    public static final String FROM_01_TO_20_STARING_PID = "00";
    public static final String FROM_21_TO_40_STARING_PID = "20";
    public static final String FROM_41_TO_60_STARING_PID = "40";
    public static final String FROM_61_TO_80_STARING_PID = "60";
    public static final String FROM_81_TO_A0_STARING_PID = "80";
    public static final String FROM_A1_TO_C0_STARING_PID = "A0";
    public static final String FROM_C1_TO_E0_STARING_PID = "C0";

    private String mode;
    private String startPID;

    public CustomAvailablePIDsCommand(String mode, String startPID)
    {
        // For mode "01" and start PID "20" the text sent is "01 20" and getName gives "Available
        // PIDs For 01 20".
        super(mode + " " + startPID);
        this.mode = mode;
        this.startPID = startPID;
    }

    @Override
    protected void performCalculations()
    {
    }

    @Override
    public String getName()
    {
        return "Available PIDs For " + mode + " " + startPID;
    }

    @Override
    public String getFormattedResult()
    {
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult()
    {
        // Drops the first four characters of the reply, so "ABCDEFGH" gives "EFGH"; a reply
        // shorter than four characters makes substring throw StringIndexOutOfBoundsException, and
        // a null rawData becomes the text "null", giving an empty result.
        return String.valueOf(rawData).substring(4);
    }

    /**
     * Returns a new list on each call, so callers may change it without affecting others.
     */
    public static ArrayList<String> getStartingPIDs()
    {
        ArrayList<String> startingPIDs = new ArrayList<>();

        startingPIDs.add(FROM_01_TO_20_STARING_PID);
        startingPIDs.add(FROM_21_TO_40_STARING_PID);
        startingPIDs.add(FROM_41_TO_60_STARING_PID);
        startingPIDs.add(FROM_61_TO_80_STARING_PID);
        startingPIDs.add(FROM_81_TO_A0_STARING_PID);
        startingPIDs.add(FROM_A1_TO_C0_STARING_PID);
        startingPIDs.add(FROM_C1_TO_E0_STARING_PID);

        return startingPIDs;
    }
}
