/*
 * Runs the Async command-line program end to end against a GarminGps thread on the far end of a
 * socat pseudo-terminal pair, checking what it prints, its return code and the files it logs. One
 * Line with GarminGps is opened before all tests and closed after them, so every test talks to the
 * same receiver, while the timeout test makes its own Line with nobody on the far end. Logged
 * files are decoded by ids as a run of id, size, data packets. Each async job is also checked by
 * assertQuiet to leave the receiver sending nothing, because a mask left set would feed events
 * into later tests. A socat executable must be reachable by ProcessBuilder.
 */
package belnetor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

import standin.GarminGps;

/** Each job run as async runs it, on a socat port pair with the stand-in GPS on the far end. */
class AsyncJobsTest {
    /**
     * Shared by every test, so the event mask one job sets on GarminGps stays set for the next
     * unless that job turns it off.
     */
    static Line gps;

    /**
     * A fresh directory per test, used for output files and for a port path that does not exist.
     */
    @TempDir
    Path tmp;

    /** A virtual serial port pair made by socat, with the stand-in GPS on its far end when asked. */
    static class Line implements AutoCloseable {
        final Path dir;
        final Process socat;
        final String port;

        Line(boolean withGps) throws Exception {
            dir = Files.createTempDirectory("line");
            Path host = dir.resolve("host"), device = dir.resolve("gps");
            // The link options make the paths host and gps point to the two pseudo-terminals; raw
            // and echo=0 pass bytes unchanged and keep the line from echoing them back.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + device).inheritIO().start();
            // Waits at most 100 times 20 ms, that is 2 s, for both links; if they never appear the
            // constructor goes on and the later opens fail.
            for (int k = 0; k < 100 && !(Files.exists(host) && Files.exists(device)); k++)
                Thread.sleep(20);
            port = host.toString();
            if (withGps) {
                // GarminGps opens the device end itself; the coordinates are in degrees, which the
                // identify test reads back as Lat 40.416 and long -3.703.
                Thread t = new Thread(new GarminGps(device.toString(), 40.4168, -3.7038));
                // Daemon, so the receiver thread never keeps the JVM alive after the tests.
                t.setDaemon(true);
                t.start();
            }
        }

        public void close() throws Exception {
            socat.destroy();
            // Waits until socat has exited before its directory is deleted.
            socat.waitFor();
            Files.deleteIfExists(dir);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        gps = new Line(true);
    }

    @AfterAll
    static void stop() throws Exception {
        gps.close();
    }

    static String run(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Async prints its report to System.out, so it is captured here and restored in finally
        // even if run throws.
        System.setOut(new PrintStream(out, true));
        int code;
        try {
            code = new Async().run(args);
        } finally {
            System.setOut(saved);
        }
        // Appending the code lets a test match it with endsWith, for example help ends in return
        // code -2.
        return out + "return code " + code;
    }

    /** The packet ids of a logged file, each packet stored as id, size, data. */
    static List<Integer> ids(Path file) throws Exception {
        byte[] d = Files.readAllBytes(file);
        List<Integer> ids = new ArrayList<>();
        // Each packet takes its size plus 2 bytes (id and size), so 1B 02 03 00 moves k from 0 to
        // 4; the size byte is masked to read 0 to 255.
        for (int k = 0; k < d.length; k += (d[k + 1] & 0xff) + 2)
            ids.add(d[k] & 0xff);
        return ids;
    }

    /** The logged events hold every one of these kinds and no other. */
    static void assertEventKinds(List<Integer> events, Integer... kinds) {
        // Compared as sets, so order and repeats are ignored, but each kind named must occur at
        // least once.
        assertEquals(new HashSet<>(Arrays.asList(kinds)), new HashSet<>(events), events.toString());
    }

    /** After an async job the stand-in sends nothing more. */
    static void assertQuiet() throws Exception {
        SerialPort p = SerialPort.getCommPort(gps.port);
        assertTrue(p.openPort(0));
        // 300 ms is six of GarminGps's 50 ms event periods, so any kind still enabled would have
        // sent bytes by then.
        Thread.sleep(300);
        int waiting = p.bytesAvailable();
        p.closePort();
        assertEquals(0, waiting);
    }

    @Test
    void helpWithNoArgumentsOrDashH() {
        for (String[] args : new String[][] {{}, {"-h"}}) {
            String out = run(args);
            assertTrue(out.contains("async or async -h: shows this help"), out);
            assertTrue(out.endsWith("return code -2"), out);
        }
    }

    @Test
    void checkOpensAndClosesThePort() {
        String out = run("-p", gps.port, "-c");
        // Closing follows Opening directly, so a check job does nothing on the port in between.
        assertTrue(out.contains("Opening port " + gps.port + "\nClosing port " + gps.port), out);
    }

    @Test
    void checkReportsAPortThatCannotBeOpened() {
        // The path is never created, so opening fails before the Opening line is printed.
        String out = run("-p", tmp.resolve("none").toString(), "-c");
        assertTrue(out.contains("Can't open serial port"), out);
        assertFalse(out.contains("Opening port"), out);
    }

    @Test
    void identifyPrintsPositionTimeAndProduct() {
        String out = run("-p", gps.port, "-i");
        assertTrue(out.contains("Position  : Lat 40.416"), out);
        assertTrue(out.contains("long -3.703"), out);
        assertTrue(out.matches("(?s).*Civil Date: \\d+/\\d+/20\\d\\d \\d+:\\d+:\\d+\n.*"), out);
        assertTrue(out.matches("(?s).*GPS Time  : GPS Week \\d{4} ToW \\d+ sec.*"), out);
        assertTrue(out.contains("Product ID: 999 (\"Stand-in GPS receiver\"). Firmware 1.23"), out);
        assertFalse(out.contains("Serial Comm Error"), out);
    }

    @Test
    void identifyIsTheDefaultAndVerboseSaysNoErrors() {
        String out = run("-p", gps.port, "-V");
        assertTrue(out.contains("Product ID: 999"), out);
        assertTrue(out.contains("No comm errors during process"), out);
    }

    @Test
    void quietLeavesThePositionOut() {
        String out = run("-p", gps.port, "-q", "-i");
        assertFalse(out.contains("Position"), out);
        assertFalse(out.contains("Serial port:"), out);
        assertTrue(out.contains("Product ID: 999"), out);
    }

    @Test
    void requestWaypointsStoresEveryRecord() throws Exception {
        Path file = tmp.resolve("wpt.g12");
        String out = run("-p", gps.port, "-r", "0x7", "-o", file.toString());
        assertTrue(out.contains("Records   : 3 expected. 3 actually received"), out);
        // 0x1B carries the record count, then one 0x23 per waypoint, then 0x0C ends the transfer.
        assertEquals(Arrays.asList(0x1B, 0x23, 0x23, 0x23, 0x0C), ids(file));
        byte[] d = Files.readAllBytes(file);
        // The first packet is id 0x1B, size 2 and the count 3 as a little-endian two-byte value.
        assertArrayEquals(new byte[] {0x1B, 2, 3, 0}, Arrays.copyOf(d, 4));
        // The first 0x23 packet starts at offset 4, so its data starts at 6; the identifier is
        // padded to six characters.
        assertEquals("HOME  ", new String(d, 6, 6));
    }

    @Test
    void requestPositionStoresOneRecordInTheWeekSecondsFile() throws Exception {
        // With no -o the file is named by digits and .g12 in the working directory, so it is found
        // by diffing the listing before and after, and deleted before any assertion can fail.
        File[] before = new File(".").listFiles((dir, name) -> name.matches("\\d+\\.g12"));
        String out = run("-p", gps.port, "-r", "0x2");
        File[] after = new File(".").listFiles((dir, name) -> name.matches("\\d+\\.g12"));
        List<File> made = new ArrayList<>(Arrays.asList(after));
        made.removeAll(Arrays.asList(before));
        made.forEach(File::delete);
        assertTrue(out.contains("One record received"), out);
        assertEquals(1, made.size());
        // 7 * 86400 = 604800, the seconds in one week, so the name is a number of seconds into the
        // week.
        assertTrue(Long.parseLong(made.get(0).getName().replace(".g12", "")) < 7 * 86400);
        assertTrue(out.contains("Output binary file " + made.get(0).getName()), out);
    }

    @Test
    void noGpsOnThePortTimesOut() throws Exception {
        try (Line empty = new Line(false)) {
            // Nobody reads or answers on this port, so Async times out waiting for an ACK.
            String out = run("-p", empty.port, "-i");
            assertTrue(out.contains("TIMEOUT waiting for ACK"), out);
            assertTrue(out.contains("GPS doesn't answer in " + empty.port), out);
        }
    }

    @Test
    void asyncLogsTheEventsOfTheMask() throws Exception {
        Path file = tmp.resolve("async.g12");
        // Mask 0x0028 is 0x0008 (Doppler 0x34) plus 0x0020 (pseudoranges 0x38) in GarminGps's
        // bits, run for 2 seconds.
        String out = run("-p", gps.port, "-a", "0x0028", "-t", "2", "-o", file.toString());
        assertTrue(out.matches("(?s).*Comm Stats: Chars \\d+ .*: \\d+ OK records. 0 failed reads.*"), out);
        assertFalse(out.contains("Serial Comm Error"), out);
        List<Integer> ids = ids(file);
        // The file opens with product 0xFF, position 0x11 and date 0x0E before the events.
        assertEquals(Arrays.asList(0xFF, 0x11, 0x0E), ids.subList(0, 3));
        assertEventKinds(ids.subList(3, ids.size()), 0x34, 0x38);
        assertQuiet();
    }

    @Test
    void asyncMaskZeroDisablesEvents() throws Exception {
        String out = run("-p", gps.port, "-a", "0x0");
        assertFalse(out.contains("Serial Comm Error"), out);
        assertQuiet();
    }

    /** A RINEX job stores the identification, position and time, five 3D fixes, then events of only these kinds. */
    void assertRinexLog(String command, Integer... kinds) throws Exception {
        Path file = tmp.resolve("rinex.g12");
        String out = run("-p", gps.port, command, "-t", "2", "-o", file.toString());
        assertTrue(out.contains("packets with 0x33 ID received. 5 with a 3D fix"), out);
        List<Integer> ids = ids(file);
        // After the three header packets come exactly five PVT 0x33 fixes, matching the five 3D
        // fixes reported.
        assertEquals(Arrays.asList(0xFF, 0x11, 0x0E, 0x33, 0x33, 0x33, 0x33, 0x33), ids.subList(0, 8));
        assertEventKinds(ids.subList(8, ids.size()), kinds);
        assertQuiet();
    }

    @Test
    void rinexLogsFiveFixesThenRinexRecords() throws Exception {
        // -rinex logs only pseudorange packets, and +doppler adds Doppler packets to them.
        assertRinexLog("-rinex", 0x38);
    }

    @Test
    void dopplerAddsDopplerRecords() throws Exception {
        assertRinexLog("+doppler", 0x34, 0x38);
    }
}
