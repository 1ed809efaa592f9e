package com.caldevik.newovlinkproject;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Point measurement data file reader.
 * <p>
 * This class reads the whole data file into memory, validates its length and
 * end marker, and parses the header and the waveform samples. The layout is
 * the same as the one read by {@link LocDataFile}; only the sample scaling differs.
 * </p>
 *
 * <h3>File Structure</h3>
 * <pre>
 * Offset           Size    Field
 * ------           ----    -----
 * 0x10             4B      File length (int32)
 * 0x2C             4B      File flag (0x90000000)
 * 0x30 - 0x44      4B x 6  Integer parameters (0x3C gives the points per line)
 * 0x48 - 0x5C      4B x 6  Float parameters (0x48 and 0x34 give the sample spacing)
 * 0x60, 0x64       4B x 2  Integer parameters
 * 0x68             4B      M = sample point count
 *
 * ==== Sample Data Section ====
 * 0x6C             M * 2B  Sample points (little-endian int16)
 *                  Actual value = value / 1000 + 14
 *
 * ==== Event Section ====
 * 0x6C+M*2         4B      Event count
 *
 * ==== File Trailer ====
 * (fileSize - 28)  4B      End value (int32)
 * (fileSize - 4)   4B      End flag (66 66 77 77)
 * </pre>
 *
 * @see LocDataFile
 * @see EventDataFile
 */
public class PointDataFile implements Serializable {
    
    // ===== Fields =====
    
    private byte[] data;
    private File file;
    private int pointCount;
    private int eventCount;
    private float spacing; // unit: m
    private int endValue;
    
    /**
     * Create a new PointDataFile reader for the given path.
     * <p>
     * Constructs the File reference. File contents are not read until
     * {@link #load()} is called. No lazy-loading caches are used.
     * </p>
     *
     * @param filePath Full file system path to the data file
     */
    public PointDataFile(String filePath) {
        file = new File(filePath);
    }
    
    /**
     * Load the file data into memory.
     * <p>
     * Reads entire file contents into byte array using {@link FileInputStream}.
     * Only after calling this will data be populated and other methods usable.
     * Validates that the number of bytes read matches the file size via
     * {@link File#length()} comparison.
     * </p>
     *
     * @return Status string: "Success", "File Not Found", "Read Error",
     *         or "File Length Error" if readable byte count doesn't match file size
     */
    String load() {
        String loadStatus;
        int dataFileLength;
        if (file.exists()) {
            try (FileInputStream dataFileInputStream = new FileInputStream(file)) {
                dataFileLength = dataFileInputStream.available();
                data = new byte[dataFileLength];
                int size = dataFileInputStream.read(data, 0, dataFileLength);
                loadStatus = size == file.length() ? "Success" : "File Length Error";
            } catch (IOException e) {
                loadStatus = "Read Error";
                e.printStackTrace();
            }
        } else {
            loadStatus = "File Not Found";
        }
        return loadStatus;
    }

    /**
     * Same checks as LocDataFile: length field, flag, trailer marker, and room for the samples
     * plus the event count word.
     */
    boolean isValid() {
        if (data.length < 0x70) return false;
        int fileLength = AppSettings.readInt(data, 0x10);
        int fileFlag = AppSettings.readInt(data, 0x2C);
        int dataFileLength = data.length;
        if (fileLength != dataFileLength || fileFlag != 0x90000000) return false;

        // Check the end-of-file marker
        byte n0 = data[fileLength - 4];
        byte n1 = data[fileLength - 3];
        byte n2 = data[fileLength - 2];
        byte n3 = data[fileLength - 1];
        if (n0 != 0x66 || n1 != 0x66 || n2 != 0x77 || n3 != 0x77) return false;

        int count = AppSettings.readInt(data, 0x68);
        return count >= 0 && 0x70 + 2L * count <= dataFileLength;
    }

    void parseHeader() {
        int f1 = AppSettings.readInt(data, 0x30);

        int f2 = AppSettings.readInt(data, 0x34);

        int range = AppSettings.readInt(data, 0x38);

        int pulseWidth = AppSettings.readInt(data, 0x3C);
        // Points per line is pulseWidth / 40 rounded up; a width of 500 gives 13 and 0 gives 0.
        AppSettings.pointsPerLine = (int) Math.ceil(((float) pulseWidth / 40.0));

        int sampleInterval = AppSettings.readInt(data, 0x40);

        int pulseFrequence = AppSettings.readInt(data, 0x44);

        float n1 = AppSettings.readFloat(data, 0x48);
        float n2 = AppSettings.readFloat(data, 0x4C);
        float n3 = AppSettings.readFloat(data, 0x50);
        float n4 = AppSettings.readFloat(data, 0x54);
        float n5 = AppSettings.readFloat(data, 0x58);
        float n6 = AppSettings.readFloat(data, 0x5C);
        int m = AppSettings.readInt(data, 0x60);
        int n = AppSettings.readInt(data, 0x64);
        int count = AppSettings.readInt(data, 0x68);
        int offset = 0x68 + count * 2 + 4;
        int eventCount = AppSettings.readInt(data, offset);
        pointCount = count;
        this.eventCount = eventCount;

        // 2.99792458E08: speed of light in vacuum (m/s)
        spacing = (float) (2.99792458E08 / (2.0 * n1 * f2));
        endValue = AppSettings.readInt(data, data.length - 28);

        Log.d("Debug in PointDataResolve",
                + f1 + ","
                + f2 + ","
                + range + ","
                + pulseWidth + ","
                + sampleInterval + ","
                + pulseFrequence + ","
                + n1 + ","
                + n2 + ","
                + n3 + ","
                + n4 + ","
                + n5 + ","
                + n6 + ","
                + m + ","
                + n + ","
                + count + ","
                + eventCount);
    }

    /**
     * Resolve samples.
     * Ensures the returned samples span at least 14.16 to 15.84 by overriding
     * the last and the first sample when needed.
     */
    float[] readSamples() {
        float[] tmpSamples = new float[pointCount];
        float maxSampleValue = 15;
        float minSampleValue = 15;
        int offset = 0x68 + 4;

        for (int i = 0; i < pointCount; i++) {
            tmpSamples[i] = readOffsetScaled(data, offset);
            offset += 2;
            if (tmpSamples[i] > maxSampleValue) maxSampleValue = tmpSamples[i];
            if (tmpSamples[i] < minSampleValue) minSampleValue = tmpSamples[i];
        }

        // If no sample reaches 15.84, the last one is forced to 15.84 so the plotted range spans
        // at least 14.16 to 15.84.
        if (pointCount > 0 && maxSampleValue < (15 + 0.84)) {
            tmpSamples[pointCount - 1] = (float) (15 + 0.84);
        }

        // The first sample is overwritten in the same way; with one sample the max rule writes and
        // then the min rule overwrites the same slot.
        if (pointCount > 0 && minSampleValue > (15 - 0.84)) {
            tmpSamples[0] = (float) (15 - 0.84);
        }

        return tmpSamples;
    }

    private float readOffsetScaled(byte[] bytes, int offset) {
        int byte1, byte2;
        byte1 = bytes[offset] & 0xFF;
        // The high byte keeps its sign, so the word is a signed 16-bit value; 0xFFFF gives -0.001
        // + 14 = 13.999.
        byte2 = bytes[offset + 1];
        return (byte2 << 8 | byte1) / 1000.0F + 14.0F;
    }
    
    // ===== Public Accessor Methods =====
    
    /**
     * Get the number of sample points.
     * @return Count of sample points.
     */
    public int getPointCount() {
        return pointCount;
    }

    /**
     * Get the distance interval with unit(m).
     * @return Distance interval between two adjacent samples.
     */
    public float getSpacing() {
        return spacing;
    }

    /**
     * Get the integer stored 28 bytes before the end of the file.
     * @return The end value.
     */
    public int getEndValue() {
        return endValue;
    }
}
