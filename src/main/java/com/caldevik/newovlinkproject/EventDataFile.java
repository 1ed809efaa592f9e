package com.caldevik.newovlinkproject;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Event data file reader.
 * <p>
 * This class reads the whole data file into memory, validates its length and
 * end marker, and parses the header, the waveform samples and the event table.
 * </p>
 *
 * <h3>File Structure</h3>
 * <pre>
 * Offset           Size    Field
 * ------           ----    -----
 * 0x10             4B      File length (int32)
 * 0x2C             4B      File flag (0x90000000)
 * 0x30 - 0x44      4B x 6  Integer parameters
 * 0x48 - 0x5C      4B x 6  Float parameters (0x48 and 0x34 give the sample spacing)
 * 0x60, 0x64       4B x 2  Integer parameters
 * 0x68             4B      M = sample point count
 *
 * ==== Sample Data Section ====
 * 0x6C             M * 2B  Sample points (little-endian uint16, value / 1000)
 *
 * ==== Event Section ====
 * 0x6C+M*2         4B      N = event count
 * 0x70+M*2         24B     Each event record:
 *   [0-3]   - distance in sample points (int32)
 *   [4-7]   - event type (int32)
 *   [8-11]  - return loss (float)
 *   [12-15] - insertion loss (float)
 *   [16-19] - average attenuation (float)
 *   [20-23] - cumulative attenuation (float)
 *
 * ==== File Trailer ====
 * (fileSize - 28)  4B      End value (int32)
 * (fileSize - 4)   4B      End flag (66 66 77 77)
 * </pre>
 * All multi-byte integers and floats are little-endian.
 *
 * <h3>Implementation Note</h3>
 * <p>
 * The {@link #getEvents()} method uses lazy loading: events are parsed
 * on demand and cached. Each event is returned as a flat {@code Object[]}.
 * </p>
 *
 * @see LocDataFile
 */
public class EventDataFile implements Serializable {
    
    // ===== Fields =====
    
    /** Complete raw byte contents of the event data file */
    private byte[] data;
    private File file;
    private int pointCount;
    private int eventCount;
    private float spacing;       // unit: m
    private int endValue;
    
    // Lazy-loaded event list cache
    private ArrayList<Object[]> events;
    
    /**
     * Create a new EventDataFile reader for the given path.
     * <p>
     * The constructor creates the File reference but does NOT read the file
     * contents. Call {@link #load()} to read data into memory.
     * </p>
     *
     * @param filePath Full file system path to the data file
     */
    public EventDataFile(String filePath) {
        file = new File(filePath);
    }
    
    /**
     * Load the file data into memory.
     * <p>
     * This method reads the entire file contents into the data byte array
     * using {@link FileInputStream}. Only after calling this method will
     * the data field be populated and other methods usable.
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
     * Same checks as LocDataFile, plus the event table: 24 bytes per event must fit after the
     * samples and the event count word.
     */
    boolean isValid() {
        if (data.length < 0x70) return false;
        int fildLength = AppSettings.readInt(data, 0x10);
        int fildFlag = AppSettings.readInt(data, 0x2C);
        int dataFileLength = data.length;
        if (fildLength != dataFileLength || fildFlag != 0x90000000) return false;

        //文件结尾的
        byte n0 = data[fildLength - 4];
        byte n1 = data[fildLength - 3];
        byte n2 = data[fildLength - 2];
        byte n3 = data[fildLength - 1];
        if (n0 != 0x66 || n1 != 0x66 || n2 != 0x77 || n3 != 0x77) return false;

        int count = AppSettings.readInt(data, 0x68);
        if (count < 0 || 0x70 + 2L * count > dataFileLength) return false;
        int eventCount = AppSettings.readInt(data, 0x6C + count * 2);
        // Done in long arithmetic so a large event count cannot wrap around and pass.
        return eventCount >= 0 && 0x70 + 2L * count + 24L * eventCount <= dataFileLength;
    }

    /**
     * Must follow a successful isValid; unlike LocDataFile it updates no global settings.
     */
    void parseHeader() {
        int f1 = AppSettings.readInt(data, 0x30);

        int f2 = AppSettings.readInt(data, 0x34);

        int range = AppSettings.readInt(data, 0x38);

        int pulseWidth = AppSettings.readInt(data, 0x3C);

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

        Log.d("Debug in DataResolve",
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
     * Resolve the byte array, point by point, into sample values.
     */
    float[] readSamples() {
        float[] tmpSamples = new float[pointCount];
        int offset = 0x68 + 4;

        for (int i = 0; i < pointCount; i++) {
            tmpSamples[i] = readScaled(data, offset);
            offset += 2;
        }

        return tmpSamples;
    }

    /**
     * Get the parsed event list.
     * <p>
     * This method parses the event section of the file and returns a list of
     * entries. Each entry contains 7 values:
     * [0] Point index (1-based)
     * [1] Event type (numeric code)
     * [2] Distance (m)
     * [3] Return loss
     * [4] Insertion loss
     * [5] Average attenuation
     * [6] Cumulative attenuation
     * </p>
     *
     * <h3>Lazy Loading</h3>
     * The list is cached after the first call to avoid redundant parsing.
     * Subsequent calls return the same ArrayList instance.
     *
     * @return ArrayList of entries, where each entry is an array
     *         of 7 values as described above.
     */
    public ArrayList<Object[]> getEvents() {
        // The event table starts just after the count word: 0x6C + 2*M + 4 = 0x70 + 2*M.
        int offset = 0x70 + pointCount * 2;

        // The list is built once; a later parseHeader on the same object does not rebuild it.
        if (events == null) {
            events = new ArrayList<>();
            float tmpValueF;

            for (int i = 0; i < eventCount; i++) {
                Object[] tmpObjectArray = new Object[7];
                tmpObjectArray[0] = i + 1;

                // The stored distance is in sample points; multiplying by spacing gives metres,
                // rounded to 2 decimals, so 1234 points at 1.0 m gives 1234.0.
                tmpValueF = spacing * AppSettings.readInt(data, offset);
                // Rounding goes through float, so the result can show tiny binary fractions when
                // printed.
                tmpValueF = (float) Math.round(tmpValueF * 100) / 100;
                tmpObjectArray[2] = tmpValueF;
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "距离：" + tmpObjectArray[2]);
                offset += 4;

                // Index 1 is filled after index 2 because the file stores distance before type.
                tmpObjectArray[1] = AppSettings.readInt(data, offset);
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "类型：" + tmpObjectArray[1]);
                offset += 4;

                tmpValueF = AppSettings.readFloat(data, offset);
                // Loss and attenuation values are rounded to 3 decimals; 0.12345 becomes 0.123.
                tmpValueF = (float) Math.round(tmpValueF * 1000) / 1000;
                tmpObjectArray[3] = tmpValueF;
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "回波损耗：" + tmpObjectArray[3]);
                offset += 4;

                tmpValueF = AppSettings.readFloat(data, offset);
                tmpValueF = (float) Math.round(tmpValueF * 1000) / 1000;
                tmpObjectArray[4] = tmpValueF;
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "插入损耗：" + tmpObjectArray[4]);
                offset += 4;

                tmpValueF = AppSettings.readFloat(data, offset);
                tmpValueF = (float) Math.round(tmpValueF * 1000) / 1000;
                tmpObjectArray[5] = tmpValueF;
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "平均衰减：" + tmpObjectArray[5]);
                offset += 4;

                tmpValueF = AppSettings.readFloat(data, offset);
                tmpValueF = (float) Math.round(tmpValueF * 1000) / 1000;
                tmpObjectArray[6] = tmpValueF;
                Log.d("Debug in DataResolve", "事件点" + (i + 1) + "累计衰减：" + tmpObjectArray[6]);
                offset += 4;

                events.add(tmpObjectArray);
            }
        }

        return events;
    }

    private float readScaled(byte[] bytes, int offset) {
        int byte1, byte2;
        byte1 = bytes[offset] & 0xFF;
        byte2 = bytes[offset + 1] & 0xFF;
        return ((byte2 << 8) | byte1) / 1000.0F;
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

    /*
    * Get the integer stored 28 bytes before the end of the file.
    * @return The end value.
    */
    public int getEndValue() {
        return endValue;
    }
}
