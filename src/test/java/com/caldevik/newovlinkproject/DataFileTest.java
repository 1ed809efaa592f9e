/*
 * Tests the three trace-file readers and AppSettings' byte and timing helpers. file() builds a
 * little-endian buffer in the readers' layout, and save writes it to a temporary file. valid loads
 * the same bytes with all three readers, requires every load to succeed, and requires the location
 * and point readers to agree. The tests then change single fields to check isValid, and compare
 * parsed headers, scaled samples and events with values worked out from the buffer.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest extends AppHarness {

    /** A file in the readers' layout: header, samples, events of 24 bytes, trailer. */
    static ByteBuffer file(int range, int pulseWidth, int testTime, short[] samples, int events, int endValue) {
        // The length is a 0x70-byte fixed part (counting the event count written after the
        // samples), plus 2 bytes per sample, 24 per event and 28 for the trailer. For example, 10
        // samples and 2 events give 112 + 20 + 48 + 28 = 208 bytes.
        int length = 0x70 + samples.length * 2 + events * 24 + 28;
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x10, length).putInt(0x2C, 0x90000000).putInt(0x34, 1000000)
                .putInt(0x38, range).putInt(0x3C, pulseWidth).putInt(0x44, testTime)
                .putFloat(0x48, 1.5f).putInt(0x68, samples.length);
        // Absolute puts leave the position at 0, so it is moved to 0x6C before the relative sample
        // and event writes.
        b.position(0x6C);
        for (short s : samples) b.putShort(s);
        b.putInt(events);
        for (int i = 0; i < events; i++) {
            // Each event is six 4-byte fields: the first is 100 × (i + 1), the second is i, and
            // the remaining four are the same for every event.
            b.putInt(100 * (i + 1)).putInt(i).putFloat(-40.12345f).putFloat(0.25f).putFloat(0.35f).putFloat(1.5f);
        }
        // These absolute writes land in the zero-filled tail after the events: the end value 28
        // bytes from the end, and four fixed bytes at the very end.
        b.putInt(length - 28, endValue);
        b.put(length - 4, (byte) 0x66).put(length - 3, (byte) 0x66).put(length - 2, (byte) 0x77).put(length - 1, (byte) 0x77);
        return b;
    }

    static String save(ByteBuffer b) throws Exception {
        File f = File.createTempFile("otdr", ".txt");
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    static boolean valid(ByteBuffer b) throws Exception {
        String path = save(b);
        LocDataFile loc = new LocDataFile(path);
        EventDataFile event = new EventDataFile(path);
        PointDataFile point = new PointDataFile(path);
        // The joined text equals "Success" only if the location reader returns it and the other
        // two return "Success" or nothing; any error message from any reader would be left in the
        // string.
        assertEquals("Success", loc.load() + event.load().replace("Success", "") + point.load().replace("Success", ""));
        assertEquals(loc.isValid(), point.isValid());
        return loc.isValid() && event.isValid();
    }

    @Test
    public void loadReportsAMissingFileAndClosesAnOpenedOne() throws Exception {
        assertEquals("File Not Found", new LocDataFile("/no/such/file").load());
        assertEquals("File Not Found", new EventDataFile("/no/such/file").load());
        assertEquals("File Not Found", new PointDataFile("/no/such/file").load());
        String path = save(file(5000, 100, 10000, new short[10], 2, 5));
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            new LocDataFile(path).load();
            new EventDataFile(path).load();
            new PointDataFile(path).load();
        }
        // A reader that kept its descriptor open would leave at least 50 behind after 50 rounds,
        // so a smaller increase shows that the loads close their files.
        assertTrue(os.getOpenFileDescriptorCount() - open < 50);
    }

    @Test
    public void isValidChecksLengthFlagTrailerAndCounts() throws Exception {
        short[] s = new short[10];
        assertTrue(valid(file(5000, 100, 10000, s, 2, 5)));
        // Each case changes one field of a valid buffer. In order: the length at 0x10, the word at
        // 0x2C, the last trailer byte, and the sample count at 0x68 made far too large or
        // negative. The last case is a 0x6F-byte buffer, one byte short of the smallest file()
        // output.
        assertFalse(valid(file(5000, 100, 10000, s, 2, 5).putInt(0x10, 99)));
        assertFalse(valid(file(5000, 100, 10000, s, 2, 5).putInt(0x2C, 0x80000000)));
        ByteBuffer trailer = file(5000, 100, 10000, s, 2, 5);
        assertFalse(valid(trailer.put(trailer.capacity() - 1, (byte) 0x76)));
        assertFalse(valid(file(5000, 100, 10000, s, 2, 5).putInt(0x68, 100000)));
        assertFalse(valid(file(5000, 100, 10000, s, 2, 5).putInt(0x68, -1)));
        assertFalse(valid(ByteBuffer.allocate(0x6F)));
        // Only the event reader needs room for the events that the count promises.
        ByteBuffer events = file(5000, 100, 10000, s, 2, 5).putInt(0x6C + 20, 5);
        String path = save(events);
        LocDataFile loc = new LocDataFile(path);
        EventDataFile event = new EventDataFile(path);
        loc.load();
        event.load();
        assertTrue(loc.isValid());
        assertFalse(event.isValid());
    }

    @Test
    public void locHeaderSetsRangeCodePulseWidthDivisorAndWindowStart() throws Exception {
        // Each pair is a range in metres and the modRangePosition expected for it; 200000 maps to
        // 4, the same as 45000.
        int[][] ranges = {{1000, 0}, {5000, 1}, {15000, 2}, {30000, 3}, {45000, 4}, {55000, 5}, {65000, 6}, {75000, 7}, {200000, 4}};
        for (int[] r : ranges) {
            LocDataFile loc = new LocDataFile(save(file(r[0], 300, 12000, new short[2000], 0, 1500)));
            loc.load();
            loc.parseHeader();
            assertEquals("range " + r[0], r[1], AppSettings.modRangePosition);
            assertEquals(300, AppSettings.pulseWidth);
            assertEquals(2, AppSettings.modTestTimePosition);
            assertEquals(1500, loc.getEndValue());
            assertEquals(2000, loc.getPointCount());
            // With 2000 samples, both formulas give floor(1979/650) = floor(1997/650) = 3, and 3 ×
            // 650 − 20 = 1930.
            assertEquals(1930, AppSettings.windowStart);
        }
        // floor((M - 21) / 650) * 650 - 20 up to 5 km, floor((M - 3) / 650) * 650 - 20 beyond
        LocDataFile loc = new LocDataFile(save(file(5000, 300, 12000, new short[1310], 0, 0)));
        loc.load();
        loc.parseHeader();
        // For 5 km: floor((1310 − 21)/650) = 1, and 1 × 650 − 20 = 630.
        assertEquals(630, AppSettings.windowStart);
        loc = new LocDataFile(save(file(15000, 300, 12000, new short[1310], 0, 0)));
        loc.load();
        loc.parseHeader();
        // For 15 km: floor((1310 − 3)/650) = 2, and 2 × 650 − 20 = 1280.
        assertEquals(1280, AppSettings.windowStart);
        // The spacing is the speed of light divided by 2 × the float at 0x48 (1.5) × the int at
        // 0x34 (1000000), which is about 99.93 m per sample.
        assertEquals(2.99792458E08 / (2.0 * 1.5 * 1000000), loc.getSpacing(), 1e-4);
    }

    @Test
    public void samplesAreScaledByTheirReader() throws Exception {
        short[] s = {(short) 0xFFFF, 1500, 0};
        LocDataFile loc = new LocDataFile(save(file(5000, 500, 10000, s, 0, 0)));
        loc.load();
        loc.parseHeader();
        // Location samples are read unsigned and divided by 1000: 0xFFFF gives 65.535 and 1500
        // gives 1.5.
        assertArrayEquals(new float[]{65.535f, 1.5f, 0f}, loc.readSamples(), 1e-6f);

        // Point samples are signed, plus 14; the first and last are pulled out to 14.16 and 15.84
        // when no sample reaches that far.
        PointDataFile point = new PointDataFile(save(file(5000, 500, 10000, new short[]{(short) 0xFFFF, 1000, 1100}, 0, 0)));
        point.load();
        point.parseHeader();
        assertEquals(13, AppSettings.pointsPerLine);
        // Read signed, 0xFFFF is −1, so the first value is 13.999; that is below 14.16, so it
        // stays. The last sample, 1100, gives 15.1, short of 15.84, so it is pulled out to 15.84.
        assertArrayEquals(new float[]{13.999f, 15f, 15.84f}, point.readSamples(), 1e-5f);
        point = new PointDataFile(save(file(5000, 40, 10000, new short[]{1100, 1000, 1900}, 0, 0)));
        point.load();
        point.parseHeader();
        assertEquals(1, AppSettings.pointsPerLine);
        // Here the lowest value is 15, above 14.16, so the first becomes 14.16. The last is 1900,
        // giving 15.9, which already reaches past 15.84 and stays.
        assertArrayEquals(new float[]{14.16f, 15f, 15.9f}, point.readSamples(), 1e-5f);
    }

    @Test
    public void eventsAreReadAfterTheSamplesInMetresAndRounded() throws Exception {
        EventDataFile event = new EventDataFile(save(file(5000, 500, 10000, new short[7], 2, 0)));
        event.load();
        event.parseHeader();
        assertEquals(2, event.getEvents().size());
        Object[] second = event.getEvents().get(1);
        // The second event stores 200, and its distance is 200 × spacing rounded to hundredths of
        // a metre.
        float metres = Math.round(200 * event.getSpacing() * 100) / 100f;
        // The row begins with 2 for the second event, followed by its stored index 1. The first
        // float is cut to three decimals (−40.12345 becomes −40.123), and the rest pass through
        // unchanged.
        assertArrayEquals(new Object[]{2, 1, metres, -40.123f, 0.25f, 0.35f, 1.5f}, second);
    }

    @Test
    public void framesCarryABigEndianIdAndLittleEndianValues() {
        AppSettings.frameId = 0x01020304;
        // Frame layout: 0x68, the four id bytes high first, the command byte, the data length in
        // two bytes high first, the data, then 0xEE and 0x16.
        assertArrayEquals(new byte[]{0x68, 1, 2, 3, 4, 5, 0, 3, 9, 8, 7, (byte) 0xEE, 0x16},
                AppSettings.buildFrame((byte) 5, new byte[]{9, 8, 7}));
        assertArrayEquals(new byte[]{(byte) 0x90, 0, 0, 1}, AppSettings.intToBigEndianBytes(0x90000001));
        assertArrayEquals(new byte[]{1, 0, 0, (byte) 0x90}, AppSettings.intToLittleEndianBytes(0x90000001));
        assertEquals(0x90000001, AppSettings.readInt(AppSettings.intToLittleEndianBytes(0x90000001), 0));
        // 1.0 as an IEEE 754 double is 0x3FF0000000000000, written low byte first.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}, AppSettings.doubleToBytes(1.0));
        // Reading starts at offset 1: bytes 00 00 20 C0 taken little-endian form 0xC0200000, which
        // is −2.5.
        assertEquals(-2.5f, AppSettings.readFloat(new byte[]{9, 0, 0, 0x20, (byte) 0xC0}, 1), 0);
    }

    @Test
    public void intervalElapsesOneSecondAfterTheLastCall() throws Exception {
        // The first call starts the interval, so an immediate second call is too soon; after a
        // one-second sleep the next call reports it elapsed.
        AppSettings.isIntervalElapsed();
        assertFalse(AppSettings.isIntervalElapsed());
        Thread.sleep(1000);
        assertTrue(AppSettings.isIntervalElapsed());
    }
}
