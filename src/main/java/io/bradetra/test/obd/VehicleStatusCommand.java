/*
 * Decodes the four data bytes of the 01 01 reply. The first byte gives the malfunction lamp state
 * and the trouble code count. The second byte gives three common monitors and selects compression
 * or spark ignition naming. The third and fourth bytes give the remaining monitors.
 * performCalculations fills codeCount, milOn and the availableTests map. getFormattedResult then
 * serialises all three as a JSON-style object, while getCalculatedResult exposes only the count.
 * Each test appears only when its availability bit is set. Its value is Incomplete when the
 * matching completion bit is set and Complete otherwise.
 */
package io.bradetra.test.obd;

import android.util.ArrayMap;

import com.github.pires.obd.commands.ObdCommand;

public class VehicleStatusCommand extends ObdCommand {

    /**
     * Number of confirmed emissions-related DTCs available for the most recent
     * driving cycle.
     *
     */
    private int codeCount = 0;

    /**
     * Malfunction Indicator Lamp Status. (MIL)
     */
    private boolean milOn = false;

    /**
     * Maps a snake_case test name to Complete or Incomplete. It is filled only by
     * performCalculations and read by getFormattedResult.
     */
    ArrayMap<String, String> availableTests = new ArrayMap<String, String>();

    public VehicleStatusCommand() {
        super("01 01");
    }

    @Override
    protected void performCalculations() {
        // ignore first two bytes [hh hh] of the response
        int value = buffer.get(2).intValue();

        // Bit 7 is the lamp flag and bits 0 to 6 are the count. For example, 0x83 gives milOn true
        // and codeCount 3.
        milOn = (value & (1 << 7)) == (1 << 7);
        codeCount = value & 0x7F;

        // Padding with seven zeros and then keeping the last eight characters gives an
        // eight-character string for any byte. String index 0 is bit 7 and index 7 is bit 0, so 5
        // becomes 00000101.
        String binaryString = "0000000" + Integer.toBinaryString(buffer.get(3).intValue());
        binaryString = binaryString.substring(binaryString.length() - 8);
        // The availability flags at indexes 5, 6 and 7 pair with completion flags at indexes 1, 2
        // and 3. A set completion flag means the test is Incomplete.
        if (binaryString.substring(5, 6).equals("1")) { //if components test is available
            availableTests.put("components_test", binaryString.substring(1, 2).equals("1") ? "Incomplete" : "Complete");
        }
        if (binaryString.substring(6, 7).equals("1")) { //if Fuel system test is available
            availableTests.put("fuel_system_test", binaryString.substring(2, 3).equals("1") ? "Incomplete" : "Complete");
        }
        if (binaryString.substring(7, 8).equals("1")) { //if Misfire test is available
            availableTests.put("misfire_test", binaryString.substring(3, 4).equals("1") ? "Incomplete" : "Complete");
        }
        // The third data byte marks which monitors exist and the fourth marks which are still
        // incomplete. Both use the same index-to-bit layout, so index i refers to the same monitor
        // in each.
        String binaryStringTests = "0000000" + Integer.toBinaryString(buffer.get(4).intValue());
        binaryStringTests = binaryStringTests.substring(binaryStringTests.length() - 8);
        String binaryStringSupport = "0000000" + Integer.toBinaryString(buffer.get(5).intValue());
        binaryStringSupport = binaryStringSupport.substring(binaryStringSupport.length() - 8);

        // Index 4, which is bit 3 of the second byte, chooses compression ignition names. When it
        // is clear, the same two bytes are read with spark ignition names.
        if (binaryString.substring(4, 5).equals("1")) { //if tests for compression ignition is available
            for (int i = 0; i < 8; i++) {
                if (binaryStringTests.substring(i, i + 1).equals("1")) {
                    String status = null;
                    // Indexes 3 and 5 have no name here, so those bits are skipped even when set.
                    switch (i) {
                        case 0:
                            status = "egr_and_or_vvt_system";
                            break;
                        case 1:
                            status = "pm_filter_monitoring";
                            break;
                        case 2:
                            status = "exhaust_gas_sensor";
                            break;
                        case 4:
                            status = "boost_pressure";
                            break;
                        case 6:
                            status = "nox_scr_monitor";
                            break;
                        case 7:
                            status = "nmhc_catalyst";
                            break;
                    }
                    if (status != null) {
                        // For example, a tests byte of 0x80 with a support byte of 0x00 stores
                        // egr_and_or_vvt_system as Complete.
                        String statusIsAvailable = binaryStringSupport.substring(i, i + 1).equals("1") ? "Incomplete" : "Complete";
                        availableTests.put(status, statusIsAvailable);
                    }
                }
            }
        } else {
            for (int i = 0; i < 8; i++) { //if tests for spark ignition is available
                if (binaryStringTests.substring(i, i + 1).equals("1")) {
                    String status = null;
                    switch (i) {
                        case 0:
                            status = "egr_system";
                            break;
                        case 1:
                            status = "oxygen_sensor_heater";
                            break;
                        case 2:
                            status = "oxygen_sensor";
                            break;
                        case 3:
                            status = "a_c_refrigerant";
                            break;
                        case 4:
                            status = "secondary_air_system";
                            break;
                        case 5:
                            status = "evaporative_system";
                            break;
                        case 6:
                            status = "heated_catalyst";
                            break;
                        case 7:
                            status = "catalyst";
                            break;
                    }
                    if (status != null) {
                        String statusIsAvailable = binaryStringSupport.substring(i, i + 1).equals("1") ? "Incomplete" : "Complete";
                        availableTests.put(status, statusIsAvailable);
                    }
                }
            }
        }
    }

    @Override
    public String getFormattedResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"mil_is_on\":");
        sb.append(milOn ? "true" : "false");
        sb.append(",\"trouble_codes_count\":");
        sb.append(codeCount);
        // Every piece ends with a comma and an opening quote ready for the next key, so the text
        // always ends with those two characters before the replace below.
        sb.append(",\"");
        if (availableTests.size() > 0) {
            for (String testName : availableTests.keySet()) {
                sb.append(testName);
                sb.append("\":\"");
                sb.append(availableTests.get(testName));
                sb.append("\",\"");
            }
        }
        // drop the trailing ,"
        sb.replace(sb.length() - 2, sb.length(), "}");
        // With no tests the text is {"mil_is_on":false,"trouble_codes_count":0}. With tests, each
        // value keeps its closing quote and only the final comma and quote become the brace.
        return sb.toString();
    }

    @Override
    public String getCalculatedResult() {
        // Gives only the trouble code count, without the lamp state or the tests.
        return String.valueOf(codeCount);
    }

    @Override
    public String getName() {
        return "Status Of Vehicle";
    }
}
