/*
 * Reads the fuel system status byte and maps it to a fixed description. Only the single values 1,
 * 2, 4, 8 and 16 are recognised; any other value, including combinations of these bits, reports
 * "Unknown".
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

public class FuelSystemCommand extends ObdCommand {
    private int system;

    public FuelSystemCommand() {
        super("01 03");
    }

    @Override
    protected void performCalculations() {
        // Takes the third buffered value as the status.
        system = buffer.get(2);
    }

    @Override
    public String getFormattedResult() {
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult() {
        String result = "Unknown";

        // 16 is the last case, so it needs no break.
        switch (system) {
            case 1:
                result = "Open loop due to insufficient engine temperature";
                break;
            case 2:
                result = "Closed loop, using oxygen sensor feedback to determine fuel mix";
                break;
            case 4:
                result = "Open loop due to engine load OR fuel cut due to deceleration";
                break;
            case 8:
                result = "Open loop due to system failure";
                break;
            case 16:
                result = "Closed loop, using at least one oxygen sensor but there is a fault in the feedback system";
        }

        return result;
    }

    @Override
    public String getName() {
        return "Fuel System Status";
    }
}
