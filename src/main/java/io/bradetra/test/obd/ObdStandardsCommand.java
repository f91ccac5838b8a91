/*
 * Interprets the reply to the OBD request 01 1C as the name of an OBD standard. The base command
 * sends the request and fills buffer. performCalculations keeps the first data byte in value.
 * getCalculatedResult turns that number into text, and getFormattedResult returns the same text.
 * The value field is the only state, so the text reflects whichever reply was parsed last.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

public class ObdStandardsCommand extends ObdCommand {

    /**
     * Holds the raw data byte. It stays 0 until performCalculations runs, and 0 is reported as
     * Unknown.
     */
    private int value= 0;
    public ObdStandardsCommand() {
        // The base command uses this request string, sends it, and collects the reply bytes into
        // buffer.
        super("01 1C");
    }


    @Override
    protected void performCalculations() {
        // Indexes 0 and 1 hold the echoed request bytes, so index 2 is the first data byte. A
        // reply shorter than three bytes makes this get fail.
        value = buffer.get(2).intValue();
    }

    @Override
    public String getFormattedResult() {
        // The formatted and the calculated result are the same text.
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult() {
        String result = "Unknown";
        // Numbers with no case fall through to the default and keep Unknown, for example 14, 15,
        // 16, 22, 27 or anything above 33. For example, 6 gives EOBD (Europe).
        switch (value) {
            case 1:
                result = "OBD-II as defined by the CARB";
                break;
            case 2:
                result = "OBD as defined by the EPA";
                break;
            case 3:
                result = "OBD and OBD-II";
                break;
            case 4:
                result = "OBD-I";
                break;
            case 5:
                result = "Not OBD compliant";
                break;
            case 6:
                result = "EOBD (Europe)";
                break;
            case 7:
                result = "EOBD and OBD-II";
                break;
            case 8:
                result = "EOBD and OBD";
                break;
            case 9:
                result = "EOBD, OBD and OBD II";
                break;
            case 10:
                result = "JOBD (Japan)";
                break;
            case 11:
                result = "JOBD and OBD II";
                break;
            case 12:
                result = "JOBD and EOBD";
                break;
            case 13:
                result = "JOBD, EOBD, and OBD II";
                break;
            case 17:
                result = "Engine Manufacturer Diagnostics (EMD)";
                break;
            case 18:
                result = "Engine Manufacturer Diagnostics Enhanced (EMD+)";
                break;
            case 19:
                result = "Heavy Duty On-Board Diagnostics (Child/Partial) (HD OBD-C)";
                break;
            case 20:
                result = "Heavy Duty On-Board Diagnostics (HD OBD)";
                break;
            case 21:
                result = "World Wide Harmonized OBD (WWH OBD)";
                break;
            case 23:
                result = "Heavy Duty Euro OBD Stage I without NOx control (HD EOBD-I)";
                break;
            case 24:
                result = "Heavy Duty Euro OBD Stage I with NOx control (HD EOBD-I N)";
                break;
            case 25:
                result = "Heavy Duty Euro OBD Stage II without NOx control (HD EOBD-II)";
                break;
            case 26:
                result = "Heavy Duty Euro OBD Stage II with NOx control (HD EOBD-II N)";
                break;
            case 28:
                result = "Brazil OBD Phase 1 (OBDBr-1)";
                break;
            case 29:
                result = "Brazil OBD Phase 2 (OBDBr-2)";
                break;
            case 30:
                result = "Korean OBD (KOBD)";
                break;
            case 31:
                result = "India OBD I (IOBD I)";
                break;
            case 32:
                result = "India OBD II (IOBD II)";
                break;
            case 33:
                result = "Heavy Duty Euro OBD Stage VI (HD EOBD-IV)";
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public String getName() {
        return "Obd Standards Conform";
    }
}
