/*
 * Turns an OBD mode and PID pair of hex strings into a matching library or local command object,
 * and records whether that pair was recognised. Modes 01 and 02 share one PID table; modes 03, 07
 * and 0A map to the trouble-code command and ignore the PID; mode 09 supports only PID 02. Besides
 * the command, each instance holds two flags for the multi-command runner. One records whether the
 * last run succeeded. The other records whether the result is embedded as raw JSON rather than as
 * a quoted string.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.AbsoluteLoadCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.fuel.FuelTrimCommand;
import com.github.pires.obd.commands.fuel.WidebandAirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.FuelTrim;

public class CustomObdCommand {
    /**
     * Stays null whenever knownCommand is false, so callers must check isKnownCommand before using
     * it.
     */
    private ObdCommand obdCommand;
    /**
     * Starts true in the constructor and is cleared by whichever default branch rejects the mode
     * or PID.
     */
    private boolean knownCommand;
    /**
     * False until the runner marks a run as successful; it is reset to false when a later run
     * fails.
     */
    private boolean completed;
    /**
     * Set only for PID 01 of modes 01 and 02; otherwise it keeps its default of false.
     */
    private boolean extraData;

    /**
     * Both arguments must be non-null, because each is upper-cased before matching. Upper-casing
     * lets a lowercase PID such as "0a", as produced by addAvailablePIDs, match the "0A" case
     * label.
     */
    public CustomObdCommand(String mode, String pid) {
        mode = mode.toUpperCase();
        pid = pid.toUpperCase();

        knownCommand = true;

        switch(mode) {
            // Mode 00 builds the same command whatever PID is given.
            case "00":
                obdCommand = new TestObdCommand();
                break;
            // Mode 02 falls through to the mode 01 table, so both modes build the same command
            // object for a given PID.
            case "01":
            case "02":
                switch(pid) {
                    case "01":
                        obdCommand = new VehicleStatusCommand();
                        // The vehicle-status result is inserted into the JSON output without
                        // surrounding quotes.
                        extraData = true;
                        break;
                    case "03":
                        obdCommand = new FuelSystemCommand();
                        break;
                    case "04":
                        obdCommand = new LoadCommand();
                        break;
                    case "05":
                        obdCommand = new EngineCoolantTemperatureCommand();
                        break;
                    case "06":
                        // PIDs 06 to 09 reuse one command class, with the trim kind and bank
                        // chosen by the enum value.
                        obdCommand = new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1);
                        break;
                    case "07":
                        obdCommand = new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1);
                        break;
                    case "08":
                        obdCommand = new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2);
                        break;
                    case "09":
                        obdCommand = new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2);
                        break;
                    case "0A":
                        obdCommand = new FuelPressureCommand();
                        break;
                    case "0B":
                        obdCommand = new IntakeManifoldPressureCommand();
                        break;
                    case "0C":
                        obdCommand = new RPMCommand();
                        break;
                    case "0D":
                        obdCommand = new SpeedCommand();
                        break;
                    case "0E":
                        obdCommand = new TimingAdvanceCommand();
                        break;
                    case "0F":
                        obdCommand = new AirIntakeTemperatureCommand();
                        break;
                    case "10":
                        obdCommand = new MassAirFlowCommand();
                        break;
                    case "11":
                        obdCommand = new ThrottlePositionCommand();
                        break;
                    case "12":
                        obdCommand = new SecondaryAirStatusCommand();
                        break;
                    case "13":
                        obdCommand = new OxygenSensorPresentCommand();
                        break;
                    case "14":
                        // PIDs 14 to 1B each pass their own PID string, giving eight separate
                        // sensor commands from one class.
                        obdCommand = new OxygenSensorCommand("14");
                        break;
                    case "15":
                        obdCommand = new OxygenSensorCommand("15");
                        break;
                    case "16":
                        obdCommand = new OxygenSensorCommand("16");
                        break;
                    case "17":
                        obdCommand = new OxygenSensorCommand("17");
                        break;
                    case "18":
                        obdCommand = new OxygenSensorCommand("18");
                        break;
                    case "19":
                        obdCommand = new OxygenSensorCommand("19");
                        break;
                    case "1A":
                        obdCommand = new OxygenSensorCommand("1A");
                        break;
                    case "1B":
                        obdCommand = new OxygenSensorCommand("1B");
                        break;
                    case "1C":
                        obdCommand = new ObdStandardsCommand();
                        break;
                    case "1F":
                        obdCommand = new RuntimeCommand();
                        break;
                    case "21":
                        obdCommand = new DistanceMILOnCommand();
                        break;
                    case "23":
                        obdCommand = new FuelRailPressureCommand();
                        break;
                    case "2F":
                        obdCommand = new FuelLevelCommand();
                        break;
                    case "31":
                        obdCommand = new DistanceSinceCCCommand();
                        break;
                    case "33":
                        obdCommand = new BarometricPressureCommand();
                        break;
                    case "34":
                        obdCommand = new WidebandAirFuelRatioCommand();
                        break;
                    case "42":
                        obdCommand = new ModuleVoltageCommand();
                        break;
                    case "43":
                        obdCommand = new AbsoluteLoadCommand();
                        break;
                    case "44":
                        obdCommand = new AirFuelRatioCommand();
                        break;
                    case "46":
                        obdCommand = new AmbientAirTemperatureCommand();
                        break;
                    case "51":
                        obdCommand = new FindFuelTypeCommand();
                        break;
                    case "5C":
                        obdCommand = new OilTempCommand();
                        break;
                    case "5E":
                        obdCommand = new ConsumptionRateCommand();
                        break;
                    // Any PID not listed here, such as 1D or 20, leaves obdCommand null and marks
                    // the pair as unknown.
                    default:
                        knownCommand = false;
                        break;
                }
                break;
            case "03":
                // The trouble-code type constants equal the mode strings, so modes 03, 07 and 0A
                // each select their own response-prefix handling.
                obdCommand = new CustomTroubleCodesCommand(CustomTroubleCodesCommand.TROUBLE_CODES_TYPE);
                break;
            case "07":
                obdCommand = new CustomTroubleCodesCommand(CustomTroubleCodesCommand.PENDING_TROUBLE_CODES_TYPE);
                break;
            case "09":
                // Only the VIN request is supported in mode 09; every other PID is rejected.
                switch(pid) {
                    case "02":
                        obdCommand = new VinCommand();
                        break;
                    default:
                        knownCommand = false;
                        break;
                }
                break;
            case "0A":
                obdCommand = new CustomTroubleCodesCommand(CustomTroubleCodesCommand.PERMANENT_TROUBLE_CODES_TYPE);
                break;
            // Unlisted modes, including the 04 to 06 range, are rejected whatever the PID.
            default:
                knownCommand = false;
                break;
        }
    }

    /**
     * Returns null for an unknown mode and PID pair.
     */
    public ObdCommand getObdCommand() {
        return obdCommand;
    }

    public boolean isKnownCommand() {
        return knownCommand;
    }

    /**
     * Called by the multi-command runner with true after a successful run and with false after an
     * exception.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    // Indicates if the command result is embedded without quotes, e.g. the vehicle status
    public boolean isExtraData() {
        // Fixed at construction, so it reflects the PID and never the outcome of a run.
        return extraData;
    }
}
