/*
 * Treats the port name as a file path, opens it read-write with RandomAccessFile and passes
 * single-byte reads and block writes straight to it. A null trace stream turns tracing off;
 * subclasses may skip the open and handle the port themselves.
 */
package belnetor;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

public class GpsSerial {
    protected String port;
    protected PrintStream TRACE;
    protected boolean TRACE_IO;

    private RandomAccessFile io = null;

    GpsSerial(String port, PrintStream TRACE) throws IOException {
        this(port, TRACE, false);
    }

    // dontOpen lets subclasses open the port themselves after construction
    protected GpsSerial(String port, PrintStream TRACE, boolean dontOpen) throws IOException {
        if (TRACE != null) {
            this.TRACE = TRACE;
            TRACE_IO = true;
        } else
            TRACE_IO = false;

        if (!dontOpen) {
            GPS_Serial_Open(port);
            this.port = port;
        }
    }

    public int read() throws IOException {
        return io.read();
    }

    public void write(byte b[], int off, int len) throws IOException {
        io.write(b, off, len);
    }

    protected void GPS_Serial_Open( String port)  throws IOException {
        // Mode rw creates the file if it does not exist.
        io = new RandomAccessFile( port, "rw");
       if (TRACE_IO) {
           TRACE.print("Port  " + port + " Open\n");
           TRACE.flush();
       }
    }

     void GPS_Serial_Close()  throws IOException {
         io.close();
     }

     /**
      * File access here has no read timeout, so this does nothing.
      */
     void setTimeout(int milliseconds) {}
}
