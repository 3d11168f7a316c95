// Stand-in for the Java Communications API (javax.comm), which no registry serves: only what
// belnetor.GpsCommSerial calls. The serial work is handed on to com.fazecast:jSerialComm.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    /** A read that gets nothing within ms milliseconds returns -1. */
    public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

    public abstract void close();
}
