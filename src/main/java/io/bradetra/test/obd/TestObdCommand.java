/*
 * Stands in for a command without any exchange with the vehicle. run only counts its calls and
 * throws InterruptedException once the count reaches MAX_TEST_TRIES. The results are fixed text.
 */
package io.bradetra.test.obd;

import com.github.pires.obd.commands.ObdCommand;

import java.io.InputStream;
import java.io.OutputStream;

public class TestObdCommand extends ObdCommand {

    private static final int MAX_TEST_TRIES = 12;
    private int tryCount;

    public TestObdCommand() {
        super("");
    }

    @Override
    public void run(InputStream in, OutputStream out) throws InterruptedException{
        // The count is checked after the increment, so calls one to eleven return normally and
        // every call from the twelfth on throws.
        tryCount++;
        if(tryCount >= MAX_TEST_TRIES){
            throw new InterruptedException("Test is finished.");
        }
    }

    @Override
    public String getFormattedResult() {
        return getCalculatedResult();
    }

    @Override
    public String getCalculatedResult() {
        return "No data";
    }

    @Override
    protected void performCalculations() {  }

    @Override
    public String getName() {
        return "Vehicle Identification Number (VIN)";
    }
}
