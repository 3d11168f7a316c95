/*
 * Tests Async's argument parsing, packet framing, checksums, ACK/NAK handling, number decoding,
 * GPS time and error messages without a serial port. FakeLine replaces GpsSerial's read and write:
 * bytes to read are given up front, read returns -1 once they run out, which Async takes as a
 * timeout, and every written byte is kept for comparison. async() sets the fields the tested
 * methods use: a TRACE that discards its output, a fresh error-code holder and the fake line.
 * Packets are written out by hand as DLE, id, size, data, checksum, DLE, ETX, the checksum being
 * the two's complement of the low byte of the sum of id, size and data.
 */
package belnetor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, with a fake serial line over bytes. */
class AsyncRulesTest {
    static final byte DLE = 16, ETX = 3;

    /** Reads the given bytes, -1 (a timeout) once they run out, and keeps what is written. */
    static class FakeLine extends GpsSerial {
        final ByteArrayInputStream in;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        FakeLine(byte... bytes) throws IOException {
            super(null, null, true);
            in = new ByteArrayInputStream(bytes);
        }

        /**
         * ByteArrayInputStream gives -1 at its end, which plays the part of a read timeout.
         */
        public int read() {
            return in.read();
        }

        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
        }

        /**
         * Empty, so closing the line does nothing here.
         */
        void GPS_Serial_Close() {
        }
    }

    static Async async(FakeLine line) {
        Async a = new Async();
        a.TRACE = new PrintStream(OutputStream.nullOutputStream());
        a.p_error_code = new Async.LongHolder();
        a.pcom = line;
        return a;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) values[k];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    /**
     * For the ACK, 6 + 2 + 0xFE + 0 = 0x106, low byte 0x06, negated 0xFA; for the NAK, 21 + 2 +
     * 0xFE = 0x115, low byte 0x15, negated 0xEB.
     */
    static final byte[] ACK_FE = bytes(DLE, 6, 2, 0xFE, 0, 0xFA, DLE, ETX);
    static final byte[] NAK_FE = bytes(DLE, 21, 2, 0xFE, 0, 0xEB, DLE, ETX);

    @Test
    void parseArgsRules() {
        Async a = new Async();
        Async.IntHolder command = new Async.IntHolder(), flag = new Async.IntHolder();
        Async.DoubleHolder time = new Async.DoubleHolder();
        Async.StringHolder file = new Async.StringHolder();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // An unknown option is reported but parse_args still returns true with the defaults:
            // IDENT, 30 s, mask 0xFFFF, verbose 1, COM1 and a digits.g12 file.
            assertTrue(a.parse_args(new String[] {"-z"}, command, time, flag, file));
            assertEquals(Async.IDENT, command.value);
            assertEquals(30.0, time.value);
            assertEquals(0xFFFF, flag.value);
            assertEquals(1, a.verbose);
            assertEquals("COM1", a.PORT);
            assertTrue(file.value.matches("\\d+\\.g12"), file.value);
            assertTrue(out.toString().contains("Unknown Option -z"));

            // The last command option wins, so -c followed by -a gives ASYNC; the mask is read as
            // hex.
            assertTrue(a.parse_args(new String[] {"-c", "-a", "0x0028", "-q", "-t", "5", "-o", "f.g12"}, command, time, flag, file));
            assertEquals(Async.ASYNC, command.value);
            assertEquals(0x28, flag.value);
            assertEquals(0, a.verbose);
            assertEquals(5.0, time.value);
            assertEquals("f.g12", file.value);

            // -r writes its value over the -a mask, so flag ends as 7, and -rinex as the last
            // command makes it RINEX.
            assertTrue(a.parse_args(new String[] {"-a", "0x20", "-r", "0x7", "-rinex"}, command, time, flag, file));
            assertEquals(Async.RINEX, command.value);
            assertEquals(7, flag.value);
        } finally {
            System.setOut(saved);
        }
    }

    @Test
    void buildPacketDoublesDleAndChecksums() throws IOException {
        Async a = async(new FakeLine());
        // FE 00 sums to 0xFE, so the checksum is 0x02 and the frame is 6 bytes.
        assertEquals(6, a.build_packet(bytes(0xFE, 0)));
        assertArrayEquals(bytes(DLE, 0xFE, 0, 2, DLE, ETX), Arrays.copyOf(a.buffer, 6));
        // a DLE in the data and a checksum of DLE are both doubled
        int n = a.build_packet(bytes(0x1C, 2, DLE, 0xC2));
        // 0x1C + 2 + 0x10 + 0xC2 = 0xF0, whose negation 0x10 is itself DLE, so the checksum byte
        // is doubled like the data byte.
        assertArrayEquals(bytes(DLE, 0x1C, 2, DLE, DLE, 0xC2, DLE, DLE, DLE, ETX), Arrays.copyOf(a.buffer, n));
    }

    @Test
    void readPacketUnstuffsAndKeepsItsStateAcrossCalls() throws IOException {
        // A stuffed packet, two stray bytes 0x55 0x66, then a plain FE packet.
        FakeLine line = new FakeLine(bytes(DLE, 0x1C, 2, DLE, DLE, 0xC2, DLE, DLE, DLE, ETX, 0x55, 0x66, DLE, 0xFE, 0, 2, DLE, ETX));
        Async a = async(line);
        // The count is the unstuffed id, size, data and checksum, 5 bytes here.
        assertEquals(5, a.read_packet());
        assertArrayEquals(bytes(0x1C, 2, DLE, 0xC2, DLE), Arrays.copyOf(a.inbuffer, 5));
        // the bytes between two packets are dropped
        assertEquals(3, a.read_packet());
        assertArrayEquals(bytes(0xFE, 0, 2), Arrays.copyOf(a.inbuffer, 3));
        // With no bytes left it returns 0 and sets the E_TIMEOUT bit.
        assertEquals(0, a.read_packet());
        assertTrue(a.check_bit(a.p_error_code.value, Async.E_TIMEOUT));
    }

    @Test
    void readDataNaksABadPacketAndReadsItAgain() throws IOException {
        // 0x11 + 2 + 5 + 0 = 0x18, so the right checksum is 0xE8 and 0x99 fails.
        byte[] bad = bytes(DLE, 0x11, 2, 5, 0, 0x99, DLE, ETX), good = bytes(DLE, 0x11, 2, 5, 0, 0xE8, DLE, ETX);
        FakeLine line = new FakeLine(concat(bad, good));
        Async a = async(line);
        assertEquals(5, a.read_data(true));
        assertTrue(a.CHKSUM);
        // A NAK for 0x11 (21 + 2 + 0x11 = 0x28, checksum 0xD8) comes before the ACK (6 + 2 + 0x11
        // = 0x19, checksum 0xE7).
        assertArrayEquals(concat(bytes(DLE, 21, 2, 0x11, 0, 0xD8, DLE, ETX), bytes(DLE, 6, 2, 0x11, 0, 0xE7, DLE, ETX)), line.out.toByteArray());
    }

    @Test
    void sendPacketResendsOnANakOnly() throws IOException {
        byte[] request = bytes(DLE, 0xFE, 0, 2, DLE, ETX);
        FakeLine nak = new FakeLine(NAK_FE);
        // After a NAK the packet is written again; either way the framed length 6 is returned.
        assertEquals(6, async(nak).send_packet(bytes(0xFE, 0)));
        assertArrayEquals(concat(request, request), nak.out.toByteArray());

        FakeLine ack = new FakeLine(ACK_FE);
        assertEquals(6, async(ack).send_packet(bytes(0xFE, 0)));
        assertArrayEquals(request, ack.out.toByteArray());

        FakeLine silent = new FakeLine();
        Async a = async(silent);
        // No reply at all gives 0 and sets E_EXPECTED_ACK.
        assertEquals(0, a.send_packet(bytes(0xFE, 0)));
        assertTrue(a.check_bit(a.p_error_code.value, Async.E_EXPECTED_ACK));
    }

    @Test
    void littleEndianNumbers() throws IOException {
        Async a = async(new FakeLine());
        // Two bytes low first from offset 1: 0x34 + 0x12 * 256 = 4660.
        assertEquals(4660, a.get_int(bytes(0, 0x34, 0x12), 1));
        // 0x9C40 = 40000, and 1 + 1 * 65536 = 65537 below.
        assertEquals(40000, a.get_long(bytes(0x40, 0x9C, 0, 0), 0));
        assertEquals(65537, a.get_long(bytes(1, 0, 1, 0), 0));
        // Two padding bytes put the double at offset 2, little-endian.
        byte[] d = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putDouble(-0.0661).array();
        assertEquals(-0.0661, Async.toDouble(d, 2));
    }

    @Test
    void gpsTimeFromJulianDayRollsOverTheWeek() throws IOException {
        Async a = async(new FakeLine());
        Async.IntHolder week = new Async.IntHolder();
        // Midnight of 6 Jan 1980, the GPS epoch, is Julian day 2444244.5, and one week later
        // 2444251.5.
        assertEquals(2444244.5, a.julday(1980, 1, 6, 0, 0, 0));
        assertEquals(2444251.5, a.julday(1980, 1, 13, 0, 0, 0));
        // Exactly one week after the epoch gives week 1 and 13 s, as gps_time adds 13 seconds.
        assertEquals(13.0, a.gps_time(2444251.5, week), 1e-6);
        assertEquals(1, week.value);
        // the last 10 seconds of week 0 plus the 13 added seconds fall in week 1
        assertEquals(3.0, a.gps_time(a.julday(1980, 1, 12, 23, 59, 50), week), 1e-3);
        assertEquals(1, week.value);
    }

    @Test
    void timeoutMessagesNeedTheMatchingExpectation() throws IOException {
        Async a = async(new FakeLine());
        a.PORT = "P";
        PrintStream saved = System.out;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            a.show_err_msg(1L << Async.E_TIMEOUT);
            // E_TIMEOUT alone prints no timeout message; an expected-packet or expected-ACK bit
            // picks which one appears.
            assertFalse(out.toString().contains("TIMEOUT"), out.toString());

            out.reset();
            a.show_err_msg(1L << Async.E_TIMEOUT | 1L << Async.E_EXPECTED_PACKET);
            assertTrue(out.toString().contains("TIMEOUT waiting for a PACKET\nGPS doesn't answer in P"), out.toString());
            assertFalse(out.toString().contains("waiting for ACK"), out.toString());

            out.reset();
            a.show_err_msg(1L << Async.E_TIMEOUT | 1L << Async.E_EXPECTED_ACK | 1L << Async.E_WRITE);
            // Several set bits each print their own message.
            assertTrue(out.toString().contains("TIMEOUT waiting for ACK"), out.toString());
            assertTrue(out.toString().contains("Hardware Error when sending data to COM port"), out.toString());
        } finally {
            System.setOut(saved);
        }
    }
}
