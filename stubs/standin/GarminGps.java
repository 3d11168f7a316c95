// Stand-in for a Garmin handheld GPS receiver, a device that is not here. It plays the receiver on
// the far end of a virtual serial port pair made by socat, with Garmin's link protocol (DLE-framed
// packets, checksums, ACK/NAK). Every answer is computed from what it is sent, its clock, its
// position and the waypoints it holds; no recorded bytes are replayed.
//
//   java -cp target/async.jar standin.GarminGps DEVICE_PORT [LAT LON]   (degrees; default 40.4168 -3.7038)
//
// Requests: product 0xFE -> 0xFF; command 0x0A with 2 -> position 0x11, with 5 -> date and time 0x0E,
// with 7 -> records 0x1B, one 0x23 a waypoint, transfer complete 0x0C; command 0x1C sets the event mask.
// Events, one packet a kind enabled by the mask every 50 ms until a mask of 0:
//   0x0004 -> PVT 0x33 (D800 layout, 3D fix), 0x0008 -> Doppler 0x34, 0x0020 -> pseudoranges 0x38.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.locks.LockSupport;

import com.fazecast.jSerialComm.SerialPort;

public class GarminGps implements Runnable {
    static final int DLE = 16, ETX = 3, ACK = 6, NAK = 21;
    static final int[] SATELLITES = {2, 7, 13, 24};
    static final String[] WAYPOINTS = {"HOME", "NORTH", "EAST"};

    private final SerialPort port;
    private final double lat, lon;
    private volatile int mask;
    private byte[] last;
    private Thread events;

    public GarminGps(String devicePort, double latDegrees, double lonDegrees) throws IOException {
        port = SerialPort.getCommPort(new File(devicePort).getAbsolutePath());
        if (!port.openPort())
            throw new IOException("Cannot open " + devicePort);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        lat = Math.toRadians(latDegrees);
        lon = Math.toRadians(lonDegrees);
    }

    public static void main(String[] args) throws IOException {
        boolean given = args.length >= 3;
        new GarminGps(args[0], given ? Double.parseDouble(args[1]) : 40.4168, given ? Double.parseDouble(args[2]) : -3.7038).run();
    }

    /** Answers the host until the port goes away. */
    public void run() {
        events = new Thread(this::events);
        events.setDaemon(true);
        events.start();
        try {
            while (true)
                handle(readPacket(0));
        } catch (IOException gone) {
            port.closePort();
        }
    }

    private void handle(byte[] p) throws IOException {
        int id = p[0] & 0xff;
        if (!valid(p)) {
            send(frame(NAK, id, 0));
            return;
        }
        if (id == ACK)
            return;
        if (id == NAK) {
            if (last != null)
                send(last);
            return;
        }
        send(frame(ACK, id, 0));
        if (id == 0xFE)
            reply(product());
        else if (id == 0x0A) {
            int command = (p[2] & 0xff) | (p[3] & 0xff) << 8;
            if (command == 2)
                reply(frame(0x11, le(16).putDouble(lat).putDouble(lon).array()));
            else if (command == 5)
                reply(date());
            else if (command == 7)
                reply(waypoints());
        } else if (id == 0x1C) {
            mask = (p[2] & 0xff) | (p[3] & 0xff) << 8;
            LockSupport.unpark(events);
        }
    }

    /** Sends each packet once the host has ACKed the one before; a NAK sends it again. */
    private void reply(byte[]... packets) throws IOException {
        for (byte[] packet : packets) {
            send(last = packet);
            byte[] answer;
            while ((answer = readPacket(1000)) != null && answer[0] == NAK)
                send(packet);
            if (answer == null || answer[0] != ACK) {
                if (answer != null)
                    handle(answer);
                return;
            }
        }
    }

    private byte[] product() {
        byte[] text = "Stand-in GPS receiver\0".getBytes();
        return frame(0xFF, le(4 + text.length).putShort((short) 999).putShort((short) 123).put(text).array());
    }

    private byte[] date() {
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
        return frame(0x0E, le(8).put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth()).putShort((short) t.getYear())
                .putShort((short) t.getHour()).put((byte) t.getMinute()).put((byte) t.getSecond()).array());
    }

    private byte[][] waypoints() {
        byte[][] packets = new byte[WAYPOINTS.length + 2][];
        packets[0] = frame(0x1B, WAYPOINTS.length, 0);
        for (int k = 0; k < WAYPOINTS.length; k++) {
            // D100 layout: identifier, latitude and longitude in semicircles, unused, comment
            double north = k == 1 ? 1e-4 : 0, east = k == 2 ? 1e-4 : 0;
            byte[] ident = String.format("%-6s", WAYPOINTS[k]).getBytes();
            packets[k + 1] = frame(0x23, le(58).put(ident, 0, 6).putInt(semicircles(lat + north)).putInt(semicircles(lon + east))
                    .putInt(0).put(String.format("%-40s", "WAYPOINT " + (k + 1)).getBytes()).array());
        }
        packets[packets.length - 1] = frame(0x0C, 7, 0);
        return packets;
    }

    private static int semicircles(double radians) {
        return (int) Math.round(radians * 2147483648.0 / Math.PI);
    }

    /** The event stream: every 50 ms, or at once when the mask changes, one packet a kind the mask enables. */
    private void events() {
        try {
            while (true) {
                LockSupport.parkNanos(50_000_000L);
                int m = mask;
                // seconds since the GPS epoch, 6 Jan 1980, with the 18 leap seconds since then
                double gps = System.currentTimeMillis() / 1000.0 - 315964800 + 18;
                int week = (int) (gps / 604800);
                double tow = gps - week * 604800.0;
                if ((m & 0x0004) != 0)
                    send(frame(0x33, le(64).putFloat(650f).putFloat(5f).putFloat(3f).putFloat(4f).putShort((short) 3)
                            .putDouble(tow).putDouble(lat).putDouble(lon).putFloat(0f).putFloat(0f).putFloat(0f)
                            .putFloat(-50f).putShort((short) 18).putInt(week * 7 - 3647).array()));
                if ((m & 0x0008) != 0) {
                    ByteBuffer doppler = le(8 + 5 * SATELLITES.length).putDouble(tow);
                    for (int prn : SATELLITES)
                        doppler.put((byte) prn).putFloat((float) (-2e6 * 2 * Math.PI / 43082 * Math.cos(2 * Math.PI * tow / 43082 + prn) / 0.1903));
                    send(frame(0x34, doppler.array()));
                }
                if ((m & 0x0020) != 0) {
                    ByteBuffer ranges = le(8 + 9 * SATELLITES.length).putDouble(tow);
                    for (int prn : SATELLITES)
                        ranges.put((byte) prn).putDouble(21e6 + 2e6 * Math.sin(2 * Math.PI * tow / 43082 + prn));
                    send(frame(0x38, ranges.array()));
                }
            }
        } catch (IOException gone) {
        }
    }

    /** The next packet unframed (id, size, data, checksum), or null when none comes within ms (0 waits for ever). */
    private byte[] readPacket(long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        byte[] one = new byte[1];
        ByteArrayOutputStream p = null;
        boolean dle = false;
        while (true) {
            int n = port.readBytes(one, 1);
            if (n < 0)
                throw new IOException("port closed");
            if (n == 0) {
                if (ms > 0 && System.currentTimeMillis() > end)
                    return null;
                continue;
            }
            int b = one[0] & 0xff;
            if (p == null) {
                if (b == DLE)
                    p = new ByteArrayOutputStream();
            } else if (dle) {
                dle = false;
                if (b == ETX && p.size() > 0)
                    return p.toByteArray();
                if (b != DLE)
                    p.reset(); // a DLE that was not doubled starts a new packet
                p.write(b);
            } else if (b == DLE)
                dle = true;
            else
                p.write(b);
        }
    }

    private static boolean valid(byte[] p) {
        int sum = 0;
        for (byte b : p)
            sum += b;
        return p.length >= 3 && (p[1] & 0xff) == p.length - 3 && (sum & 0xff) == 0;
    }

    /** Frames id, size, data and checksum between DLE and DLE ETX, each DLE inside doubled. */
    static byte[] frame(int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DLE);
        int sum = id + data.length;
        put(out, id);
        put(out, data.length);
        for (byte b : data) {
            put(out, b);
            sum += b;
        }
        put(out, -sum);
        out.write(DLE);
        out.write(ETX);
        return out.toByteArray();
    }

    /** A packet whose data is one 2-byte value, low byte first. */
    static byte[] frame(int id, int low, int high) {
        return frame(id, new byte[] {(byte) low, (byte) high});
    }

    private static void put(ByteArrayOutputStream out, int b) {
        out.write(b);
        if ((b & 0xff) == DLE)
            out.write(DLE);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private synchronized void send(byte[] packet) throws IOException {
        if (port.writeBytes(packet, packet.length) != packet.length)
            throw new IOException("port closed");
    }
}
