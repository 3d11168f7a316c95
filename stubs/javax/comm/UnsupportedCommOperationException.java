// Stand-in for the Java Communications API (javax.comm), which no registry serves: only what
// belnetor.GpsCommSerial calls.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
