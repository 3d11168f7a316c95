// Stand-in for the Java Communications API (javax.comm), which no registry serves: only what
// belnetor.GpsCommSerial calls. The serial work is handed on to com.fazecast:jSerialComm.
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    private final com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    /** The serial ports that this machine has. */
    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ids = new Vector<>();
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            ids.add(new CommPortIdentifier(p));
        return ids.elements();
    }

    /** name is a device path, such as a /dev node or a link to one, relative to the working directory or not. */
    public static CommPortIdentifier getPortIdentifier(String name) {
        File f = new File(name);
        return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(f.exists() ? f.getAbsolutePath() : name));
    }

    public String getName() {
        return port.getSystemPortPath();
    }

    /** Throws when the port can't be opened. No other owner is waited for, so ms is not used. */
    public CommPort open(String owner, int ms) throws IOException {
        if (!port.openPort(0))
            throw new IOException("Cannot open port " + port.getSystemPortPath());
        return new SerialPort(port);
    }
}
