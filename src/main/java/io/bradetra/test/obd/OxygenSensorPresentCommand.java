/*
 * Reads the reply to request 01 13 and describes its first data byte as a count of oxygen sensors.
 * Any byte with no matching description is returned as the plain number.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

public class OxygenSensorPresentCommand extends ObdCommand {

    private int value= 0;
    public OxygenSensorPresentCommand() {
        super("01 13");
    }


    @Override
    protected void performCalculations() {
        // Index 2 is the first data byte after the two echoed request bytes.
        value = buffer.get(2).intValue();
    }

    @Override
    public String getFormattedResult() {
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult() {
        String result;
        // Only values whose set bits run unbroken upward from the lowest bit get a name. For
        // example, 15 gives Four oxygen sensors, while 5 or 0 is returned as its decimal digits.
        switch (value) {
            case 1:
                result = "One oxygen sensor";
                break;
            case 3:
                result = "Two oxygen sensors";
                break;
            case 7:
                result = "Three oxygen sensors";
                break;
            case 15:
                result = "Four oxygen sensors";
                break;
            case 31:
                result = "Five oxygen sensors";
                break;
            case 63:
                result = "Six oxygen sensors";
                break;
            case 127:
                result = "Seven oxygen sensors";
                break;
            case 255:
                result = "Eight oxygen sensors";
                break;
            default:
                result = String.valueOf(value);
                break;
        }
        return result;
    }

    @Override
    public String getName() {
        return "Oxygen Sensor Present";
    }
}
