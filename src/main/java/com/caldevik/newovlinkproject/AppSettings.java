package com.caldevik.newovlinkproject;

import android.os.CountDownTimer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide mutable state shared by all screens and file readers, not guarded for concurrent
 * access.
 */
public class AppSettings {

    public static int waveTestLength = 45000;
    public static int statusCode = 0;
    public static int windowStart = 1950;
    public static int rangeIndex = 0;
    public static long templateStartTime = 0;
    public static long templateTimeLeft = 0;
    public static long lastFrameTime = 0;
    public static int detectionActive = 0;
    public static int menuBlocked = 0;
    public static int sampleStep = 0;
    public static int gainLevel = 0;
    public static int otdrRangePosition = 0;
    public static int otdrWaveLengthPosition = 8;
    public static int otdrPulseWidthPosition = 0;
    public static int otdrTestTimePosition = 3;
    public static int otdrTestTime = 15000;
    public static byte modeByte = 0x05;
    public static byte flagByte = 0x00;
    public static byte speedByte = 0x0A;
    public static int frameId = 0;
    /** Address of the test device that every socket and download goes to. */
    public static String serverAddress = "203.0.113.10";
    public static int unitIndex = 1;
    public static int bandIndex = 0;
    public static int locRangePosition = 0;
    public static int locRange = 200000;
    public static int locWaveLengthPosition = 8;
    public static int locWaveLength = 10;
    public static int locPulseWidthPosition = 0;
    public static int locPulseWidth = 500;
    public static int locTestTimePosition = 2;
    public static int locTestTime = 10000;
    public static int modRangePosition = 4;      // 测量范围
    public static int modRange = 45000;
    public static int modWaveLengthPosition = 5;
    public static int modWaveLength = 5;
    public static int modPulseWidthPosition = 6;
    public static int pulseWidth = 500;    // 脉冲宽度
    public static int modTestTimePosition = 2;      // pulseFrequence / 5000
    public static int modTestTime = 10000;
    public static int pointsPerLine = 13;
    public static int pendingCount = 0;
    public static int retryCount = 0;
    public static int errorCount = 0;

    public static double latitude = 0.0D;
    public static double longitude = 0.0D;
    public static CountDownTimer timer = null;

    /**
     * Little-endian 32-bit read; the caller must ensure offset + 3 is in range. Bytes 00 00 00 90
     * give 0x90000000.
     */
    public static int readInt(byte[] bytes, int offset) {
        int byte1, byte2, byte3, byte4;
        byte1 = bytes[offset] & 0xFF;
        byte2 = bytes[offset + 1] & 0xFF;
        byte3 = bytes[offset + 2] & 0xFF;
        byte4 = bytes[offset + 3] & 0xFF;
        return ((byte4 << 24) | (byte3 << 16) | (byte2 << 8) | byte1);
    }

    private static long lastCheckTime = 0;

    /**
     * Returns true if at least one second has passed since the previous call.
     * Every call restarts the interval.
     */
    public static boolean isIntervalElapsed() {
        long currentTime = System.currentTimeMillis();
        boolean elapsed = (currentTime - lastCheckTime) >= 1000;
        lastCheckTime = currentTime;
        return elapsed;
    }

    /**
     * Build a communication frame.
     * <p>
     * Frame structure: 0x68 | ID(4B BE) | Type(1B) | Length(2B BE) | Data(NB) | 0xEE | 0x16
     *
     * @param type   Frame type byte
     * @param payload  Payload data bytes
     * @return Complete frame byte array
     */
    public static byte[] buildFrame(byte type, byte[] payload) {
        int length = payload.length;
        // Unlike the file formats, the frame id here is big-endian.
        byte[] frameId = intToBigEndianBytes(AppSettings.frameId);
        byte[] frame = new byte[length + 10];
        frame[0] = 0x68;
        System.arraycopy(frameId, 0, frame, 1, 4);
        frame[5] = type;
        frame[6] = (byte) ((length >> 8) & 0xFF);
        frame[7] = (byte) (length & 0xFF);

        System.arraycopy(payload, 0, frame, 8, payload.length);

        frame[frame.length - 2] = (byte) 0xEE;
        frame[frame.length - 1] = (byte) 0x16;
        return frame;
    }

    /**
     * Reads 4 little-endian bytes and reinterprets them as IEEE 754 float bits.
     */
    public static float readFloat(byte[] bytes, int offset) {
        int byte1, byte2, byte3, byte4;
        byte1 = bytes[offset] & 0xFF;
        byte2 = bytes[offset + 1] & 0xFF;
        byte3 = bytes[offset + 2] & 0xFF;
        byte4 = bytes[offset + 3] & 0xFF;
        return Float.intBitsToFloat((byte4 << 24) | (byte3 << 16) | (byte2 << 8) | byte1);
    }

    /**
     * Convert int to 4 bytes in big-endian order (MSB first).
     * @param value The int value to convert
     * @return Byte array of length 4: [MSB, .., LSB]
     */
    public static byte[] intToBigEndianBytes(int value) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) ((value >> 24) & 0xFF);
        bytes[1] = (byte) ((value >> 16) & 0xFF);
        bytes[2] = (byte) ((value >> 8) & 0xFF);
        bytes[3] = (byte) (value & 0xFF);

        return bytes;
    }

    /**
     * Convert int to 4 bytes in little-endian order (LSB first).
     * @param value The int value to convert
     * @return Byte array of length 4: [LSB, .., MSB]
     */
    public static byte[] intToLittleEndianBytes(int value) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);

        return bytes;
    }

    /**
     * Pack double as little-endian 8 bytes (LSB first).
     * Uses IEEE 754 double-to-long-raw-bits conversion with byte extraction.
     *
     * @param doubleValue The double value to convert
     * @return 8-byte little-endian representation
     */
    public static byte[] doubleToBytes(double doubleValue){
        byte[] bytes = new byte[8];

        // Raw bits keep the exact NaN payload instead of collapsing to the canonical NaN.
        long lng = Double.doubleToRawLongBits(doubleValue);// 注意这里，不是Double.doubleToLongBits(value)，而是Double.doubleToRawLongBits(value);

        for(int i = 0; i < 8; ++i) {

            // Byte i is bits 8i..8i+7, so the least significant byte comes first.
            bytes[i] = (byte) (lng >> 8 * i);


        }

        return bytes;
    }

    /**
     * Reads until buffer is full or the stream ends, as a reply may arrive in several segments.
     * Returns the number of bytes read, or -1 when the stream ended before any byte arrived.
     */
    public static int readReply(InputStream in, byte[] buffer) throws IOException {
        int total = 0, count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) != -1) {
            total += count;
        }
        return total > 0 ? total : -1;
    }

    public static String deviceName = null;
    public static String deviceAddress = null;
}
