/*
 * Reads one oxygen sensor's voltage and short-term fuel trim. The position chosen at construction
 * both completes the request and fixes the sensor number used in the name. performCalculations
 * decodes the two data bytes into float fields and a flag. The result methods only read those
 * fields, so they report zeros until a reply has been parsed. When the trim byte is 255, the
 * formatted text replaces the trim with a note that the sensor is not used in trim calculation.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

public class OxygenSensorCommand extends ObdCommand{

    /**
     * Indicates the Oxygen sensor 1 position.
     */
    public static final String OXYGEN_SENSOR_ONE = "14";
    /**
     * Indicates the Oxygen sensor 2 position.
     */
    public static final String OXYGEN_SENSOR_TWO = "15";
    /**
     * Indicates the Oxygen sensor 3 position.
     */
    public static final String OXYGEN_SENSOR_THREE = "16";
    /**
     * Indicates the Oxygen sensor 4 position.
     */
    public static final String OXYGEN_SENSOR_FOUR = "17";
    /**
     * Indicates the Oxygen sensor 5 position.
     */
    public static final String OXYGEN_SENSOR_FIVE = "18";
    /**
     * Indicates the Oxygen sensor 6 position.
     */
    public static final String OXYGEN_SENSOR_SIX = "19";
    /**
     * Indicates the Oxygen sensor 7 position.
     */
    public static final String OXYGEN_SENSOR_SEVEN = "1A";

    /**
     * Indicates the Oxygen sensor 8 position.
     */
    public static final String OXYGEN_SENSOR_EIGHT = "1B";
    
    /**
     * Set when the trim byte is exactly 255, which makes getFormattedResult leave out the trim
     * value.
     */
    private boolean notForTrimCalculation;
    private float voltage;
    private float shortTrim;
    private String sensorNumber;

    public OxygenSensorCommand(String position) {
        // The position is appended to mode 01, so OXYGEN_SENSOR_THREE gives the request 01 16.
        super("01 " + position);
        notForTrimCalculation = false;
        voltage = 0;
        shortTrim = 0;
        // Only the eight position constants set a number. Any other position still builds a
        // request but leaves sensorNumber null, and getName then prints it that way.
        switch (position) {
            case OxygenSensorCommand.OXYGEN_SENSOR_ONE:
                sensorNumber = "1";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_TWO:
                sensorNumber = "2";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_THREE:
                sensorNumber = "3";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_FOUR:
                sensorNumber = "4";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_FIVE:
                sensorNumber = "5";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_SIX:
                sensorNumber = "6";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_SEVEN:
                sensorNumber = "7";
                break;
            case OxygenSensorCommand.OXYGEN_SENSOR_EIGHT:
                sensorNumber = "8";
                break;
        }
    }

    @Override
    protected void performCalculations() {
        //Voltage: A/200
        int volt = buffer.get(2).intValue();
        //Short trim: (B-128)*100/128
        int shortTrimInt = buffer.get(3).intValue();
        // The flag is taken from the raw byte before the trim is computed. The trim is still
        // calculated either way.
        notForTrimCalculation = shortTrimInt == 255;
        // Float division keeps fractions. For example, A = 100 gives 0.5 V.
        voltage = volt / 200f;
        // (B*100/128) - 100 equals (B-128)*100/128. B = 128 gives 0, B = 64 gives -50, and B = 255
        // would give about 99.2 but is flagged instead.
        shortTrim = ((shortTrimInt*100)/128f) - 100;
    }

    @Override
    public String getFormattedResult() {
        // Both numbers are rounded to one decimal. For example, A = 100 and B = 64 print as 0.5V |
        // -50.0%.
        String result = String.format("%.1f%s | %.1f%s", voltage, getVoltsUnit(), shortTrim, getShortTrimUnit());
        if (notForTrimCalculation){
            result = String.format("%.1f%s | Sensor not used in trim calculation", voltage, getVoltsUnit());
        }
        return result;
    }

    @Override
    public String getResultUnit() {
        return getVoltsUnit() + " | " + getShortTrimUnit();
    }

    @Override
    public String getCalculatedResult() {
        // Unlike the formatted text, this gives the unrounded float values and prints the trim
        // even when the flag is set.
        return String.valueOf(voltage) + " | " + String.valueOf(shortTrim);
    }

    @Override
    public String getName() {
        return "Oxygen Sensor " + sensorNumber;
    }

    public String getShortTrimUnit() {return "%";}
    public String getVoltsUnit() {
        return "V";
    }
}
