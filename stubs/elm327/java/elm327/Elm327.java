// Stand-in for the car's OBD adapter, an ELM327 (a device, not to be had here).
package elm327;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * It answers the commands the app writes to the device's RFCOMM socket (Robolectric's shadow socket) from a
 * simulated vehicle: AT E0/E1, L0/L1, ST, SP, PC answer OK; "01 xx" a supported-PID bit mask or the
 * PID's bytes; "09 02" the VIN (CAN multi-frame); "03", "07", "0A" the stored, pending and permanent
 * trouble codes; anything else NO DATA. No banner; echo and line feeds on until turned off; CAN style
 * uppercase hex; every reply ends with a blank line and the ">" prompt.
 * It takes the place of the socket's output stream, so each command is answered on the app's own
 * thread, into the stream the app reads.
 */
public class Elm327 extends PipedOutputStream {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The simulated vehicle
    public String vin = "1FTBW3XM5HKA00101";
    public int speed = 62;              // km/h
    public int rpm = 1726;
    private int coolantTemperature = 90; // °C
    private int fuelLevel = 128;         // of 255
    public String[] storedCodes = {"P0133"};
    public String[] pendingCodes = {"P0420"};
    /** Mode 01 PIDs the vehicle answers; 20 marks that the next range is supported too */
    private int[] pids = {0x01, 0x05, 0x0C, 0x0D, 0x20, 0x2F};

    private final PipedOutputStream toApp;
    private final StringBuilder command = new StringBuilder();
    private boolean echo = true;
    private boolean lineFeeds = true;

    /**
     * Plugs the adapter into the device: its RFCOMM socket now talks to this stand-in.
     */
    public Elm327(BluetoothDevice device) throws IOException {
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        toApp = socket.getInputStreamFeeder();
        socket.setOutputStream(this);
    }

    @Override
    public void write(int b) throws IOException {
        if (b != '\r') {
            command.append((char) b);
            return;
        }
        String sent = command.toString();
        command.setLength(0);
        String reply = answer(sent.replace(" ", "").toUpperCase());
        String eol = lineFeeds ? "\r\n" : "\r";
        reply = (echo ? sent + eol : "") + reply.replace("\r", eol) + eol + eol + ">";
        toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    private String answer(String command) {
        if (command.matches("ATE[01]")) {
            echo = command.endsWith("1");
        } else if (command.matches("ATL[01]")) {
            lineFeeds = command.endsWith("1");
        } else if (command.matches("AT(ST[0-9A-F]{1,2}|SP[0-9A-C]|PC)")) {
            return "OK";
        } else if (command.matches("01[0-9A-F]{2}")) {
            int pid = Integer.parseInt(command.substring(2), 16);
            int[] data = currentData(pid);
            return data == null ? "NO DATA" : hex(0x41, pid) + " " + hex(data);
        } else if (command.equals("0902")) {
            return vin();
        } else if (command.equals("03")) {
            return troubleCodes(0x43, storedCodes);
        } else if (command.equals("07")) {
            return troubleCodes(0x47, pendingCodes);
        } else if (command.equals("0A")) {
            return troubleCodes(0x4A);
        } else {
            return "NO DATA";
        }
        return "OK";
    }

    /** The data bytes of a mode 01 PID, or null if the vehicle lacks it */
    private int[] currentData(int pid) {
        if (pid % 0x20 == 0 && (pid == 0 || supports(pid))) {
            long mask = 0;
            for (int supported : pids) {
                if (supported > pid && supported <= pid + 0x20) {
                    mask |= 1L << (pid + 0x20 - supported);
                }
            }
            return new int[]{(int) (mask >> 24) & 0xFF, (int) (mask >> 16) & 0xFF, (int) (mask >> 8) & 0xFF, (int) mask & 0xFF};
        }
        if (!supports(pid)) {
            return null;
        }
        switch (pid) {
            case 0x01: // MIL and stored code count; misfire, fuel system and components monitors complete
                return new int[]{(storedCodes.length > 0 ? 0x80 : 0) | storedCodes.length, 0x07, 0x00, 0x00};
            case 0x05:
                return new int[]{coolantTemperature + 40};
            case 0x0C:
                return new int[]{rpm * 4 >> 8, rpm * 4 & 0xFF};
            case 0x0D:
                return new int[]{speed};
            case 0x2F:
                return new int[]{fuelLevel};
            default:
                return null;
        }
    }

    private boolean supports(int pid) {
        for (int supported : pids) {
            if (supported == pid) {
                return true;
            }
        }
        return false;
    }

    /** "014", then numbered frames of 49 02 01 and the VIN's characters */
    private String vin() {
        byte[] data = ("\u0049\u0002\u0001" + vin).getBytes(StandardCharsets.US_ASCII);
        StringBuilder reply = new StringBuilder(String.format("%03X", data.length));
        for (int i = 0, frame = 0; i < data.length; frame++) {
            reply.append('\r').append(Integer.toHexString(frame % 16).toUpperCase()).append(':');
            for (int end = Math.min(data.length, frame == 0 ? 6 : i + 7); i < end; i++) {
                reply.append(' ').append(hex(data[i]));
            }
        }
        return reply.toString();
    }

    /** One CAN frame: the mode answer, the count, two bytes a code ("P0133" is 01 33) */
    private String troubleCodes(int answer, String... codes) {
        StringBuilder reply = new StringBuilder(hex(answer, codes.length));
        for (String code : codes) {
            int first = "PCBU".indexOf(code.charAt(0)) << 2 | code.charAt(1) - '0';
            reply.append(' ').append(Integer.toHexString(first).toUpperCase()).append(code.charAt(2))
                    .append(' ').append(code, 3, 5);
        }
        return reply.toString();
    }

    private static String hex(int... bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * Robolectric shadows only the secure RFCOMM socket; the app asks for the insecure one, which
     * on the adapter is the same serial port.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }
}
