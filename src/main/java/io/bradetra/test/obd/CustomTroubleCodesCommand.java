/*
 * Requests and decodes diagnostic trouble codes for the stored, pending or permanent mode chosen
 * at construction. Raw response text is read up to the '>' prompt with spaces dropped. The text is
 * then stripped of line breaks and response prefixes according to its shape. It is finally decoded
 * four hex characters at a time into codes such as P0133, joined with ", ". The codes builder is
 * created only during calculation, so results are read after a run.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

public class CustomTroubleCodesCommand extends ObdCommand {
    public static final String TROUBLE_CODES_TYPE = "03";
    public static final String PENDING_TROUBLE_CODES_TYPE = "07";
    public static final String PERMANENT_TROUBLE_CODES_TYPE = "0A";
    /**
     * Indexed by the top two bits of each code's first hex digit.
     */
    private static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private String troubleCodesType;
    private StringBuilder codes = null;

    public CustomTroubleCodesCommand(String troubleCodesType) {
        super(troubleCodesType);
        this.troubleCodesType = troubleCodesType;
    }

    @Override
    protected void performCalculations() {
        codes = new StringBuilder();
        String result = getResult();
        String workingData;
        int startIndex = 0;

        // Remove line breaks
        workingData = result.replaceAll("[\r\n]", "");

        // Validate result to determine length/type
        if ((workingData.length() <= 16) && (workingData.length() % 4 == 0)) {
            // Single frame - skip the 4 header characters
            startIndex = 4;
        } else if (result.contains(":")) {
            // Multi-frame response with numbered lines
            workingData = result.replaceAll("[\r\n].:", "");
            startIndex = 7;
        } else {
            // Remove the response prefix according to the type of command
            switch (troubleCodesType) {
                case PENDING_TROUBLE_CODES_TYPE:
                    // Removes the response prefix at the start and after each line break, along
                    // with any remaining breaks, so decoding starts at index 0.
                    workingData = result.replaceAll("^47|[\r\n]47|[\r\n]", "");
                    break;
                case PERMANENT_TROUBLE_CODES_TYPE:
                    workingData = result.replaceAll("^4A|[\r\n]4A|[\r\n]", "");
                    break;
                default:
                    workingData = result.replaceAll("^43|[\r\n]43|[\r\n]", "");
                    break;
            }
        }

        // Each code takes four characters. For "C135", digit C makes b the byte 0xC0, so (b &
        // 0xC0) >> 6 is 3, giving U. (b & 0x30) >> 4 is 0, which yields U0135.
        while(startIndex < workingData.length()) {
            byte b = hexStringToByteArray(workingData.charAt(startIndex));
            String tc = "" + dtcLetters[((b & 0xC0) >> 6)];
            tc += hexArray[(b & 0x30) >> 4];
            tc += workingData.substring(startIndex + 1, startIndex + 4);
            startIndex += 4;

            // A zero code ends decoding; codes found before it are kept.
            if (tc.equals("P0000"))
                return;

            if (codes.length() > 0) {
                codes.append(", ");
            }

            codes.append(tc);
        }
    }

    private byte hexStringToByteArray(char s) {
        // Puts the digit's value in the high nibble, so the masks above read its upper and lower
        // bit pairs.
        return (byte) ((Character.digit(s, 16) << 4));
    }

    public String formatResult() {
        return codes.toString();
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(codes);
    }

    @Override
    protected void fillBuffer() {
    }

    @Override
    protected void readRawData(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        // read until `>` arrives OR end of stream reached (-1)
        char c;
        while (true) {
            byte b = (byte) in.read();
            if (b == -1) {
                break;
            }
            c = (char) b;
            if (c == '>') {
                break;
            }
            if (c != ' ') {
                res.append(c);
            }
        }
        rawData = res.toString().trim();
    }

    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /**
     * This name, lowercased with underscores, becomes the command's key in the multi-command JSON
     * output.
     */
    @Override
    public String getName() {
        switch (troubleCodesType) {
            case TROUBLE_CODES_TYPE:
                return AvailableCommandNames.TROUBLE_CODES.getValue();

            case PENDING_TROUBLE_CODES_TYPE:
                return AvailableCommandNames.PENDING_TROUBLE_CODES.getValue();

            case PERMANENT_TROUBLE_CODES_TYPE:
                return AvailableCommandNames.PERMANENT_TROUBLE_CODES.getValue();

            default:
                return "Custom Trouble Codes";
        }
    }
}
