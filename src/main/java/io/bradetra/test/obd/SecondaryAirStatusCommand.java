/*
 * Decodes the first data byte of the 01 12 reply into a secondary air status text during parsing.
 * The result methods then return that stored text.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

public class SecondaryAirStatusCommand extends ObdCommand {

    private String secondaryAirStatus;
    public SecondaryAirStatusCommand() {
        super("01 12");
    }

    @Override
    protected void performCalculations() {
        int airWash = buffer.get(2).intValue();
        // Only a single set bit among the lowest four is named. Zero, combinations such as 3, and
        // higher bits all give Unknown.
        switch (airWash){
            case 1 : secondaryAirStatus = "Upstream";
                break;
            case 2 : secondaryAirStatus = "Downstream of catalytic converter";
                break;
            case 4 : secondaryAirStatus = "From the outside atmosphere or off";
                break;
            case 8 : secondaryAirStatus = "Pump commanded on for diagnostics";
                break;
            default : secondaryAirStatus = "Unknown";
                break;
        }

    }

    @Override
    public String getFormattedResult() {
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult() {
        // Returns null until performCalculations has run.
        return secondaryAirStatus;
    }

    @Override
    public String getName() {
        return "Secondary Air Status";
    }
}
