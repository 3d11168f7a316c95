// Stand-in for the Java Communications API (javax.comm), which no registry serves: only what
// belnetor.GpsCommSerial calls. The serial work is handed on to com.fazecast:jSerialComm.
package javax.comm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortTimeoutException;

/**
 * Concrete here, while javax.comm's SerialPort is an abstract class supplied by a driver; only the
 * members the program calls are present.
 */
public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
            throw new UnsupportedCommOperationException("Cannot set the line of " + port.getSystemPortPath());
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0))
            throw new UnsupportedCommOperationException("Cannot set the timeout of " + port.getSystemPortPath());
    }

    /** A read that times out returns -1 and leaves the port open. */
    public InputStream getInputStream() {
        return new FilterInputStream(port.getInputStream()) {
            public int read() throws IOException {
                try {
                    return super.read();
                } catch (SerialPortTimeoutException timeout) {
                    return -1;
                }
            }
        };
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}
