/*
 * Opens a named serial port through javax.comm at 9600 baud, 8 data bits, one stop bit and no
 * parity, and sends reads, writes, readiness checks and timeouts through that port instead of the
 * parent's file. The constructor tells the parent not to open anything, then opens the port
 * itself; read and write use streams that exist only after that open succeeds.
 */
package belnetor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class GpsCommSerial extends GpsSerial {
    private SerialPort io = null;
    private InputStream in;
    private OutputStream out;

    public GpsCommSerial(String port, PrintStream TRACE) throws IOException {
        // The port is opened here rather than in the parent constructor because field initializers
        // such as io = null run after super returns and would wipe a port opened there.
        super(port, TRACE, true);
        GPS_Serial_Open(port);
        this.port = port;
    }

    protected void GPS_Serial_Open(String port) throws IOException  {
        try {
            if (TRACE_IO) {
                TRACE.print("Available ports: ");
                Enumeration ee = CommPortIdentifier.getPortIdentifiers();
                for (; ee.hasMoreElements(); ) {
                    CommPortIdentifier cpi = (CommPortIdentifier) ee.nextElement();
                    TRACE.print(cpi.getName() + " ");
                }
                TRACE.println();
            }
            CommPortIdentifier ci = CommPortIdentifier.getPortIdentifier(port);
            // The owner name is belnetor, and the call waits up to 500 ms for another owner to
            // release the port.
            io = (SerialPort) ci.open("belnetor", 500);
            io.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // Reads block for at most 100 ms, a value that setTimeout can change later.
            io.enableReceiveTimeout(100);
            in  = io.getInputStream();
            out = io.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure, including a port that is not serial, closes a port already opened and
            // becomes an IOException with only the message.
            if (io != null) io.close();
            throw new IOException(e.getMessage());
        }
    }

    public int read() throws IOException {
        return in.read();
    }

    public void write(byte b[], int off, int len) throws IOException {
        out.write(b, off, len);
    }

      void GPS_Serial_Close() throws IOException {
          in.close();
          out.close();
          io.close();
      }

    /**
     * An IOException is reported as no characters ready instead of being thrown.
     */
    boolean GPS_Serial_Chars_Ready() {
        try {
            return in.available() > 0;
        } catch (IOException ioe) {
            if (TRACE_IO)
                ioe.printStackTrace(TRACE);
            return false;
        }
    }

    void setTimeout(int milliseconds) {
        try {
            io.enableReceiveTimeout(milliseconds);
        } catch (UnsupportedCommOperationException uc) {
        }
    }

}
