package com.caldevik.newovlinkproject;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 定位曲线数据文件解析器。
 * <p>
 * 该类将整个数据文件读入内存，校验文件长度与结尾标志，并解析测量参数和波形采样点。
 * </p>
 *
 * <h3>文件结构</h3>
 * <pre>
 * 偏移              大小    字段
 * ----------------  ------  --------------------------------------------------
 * 0x10              4B      文件总长度（int32）
 * 0x2C              4B      文件标志（0x90000000）
 * 0x30 - 0x44       4B×6    整数参数（0x38 为测量范围，0x3C 为脉冲宽度）
 * 0x48 - 0x5C       4B×6    浮点参数（0x48 与 0x34 用于计算采样点间距）
 * 0x60, 0x64        4B×2    整数参数
 * 0x68              4B      波形点数 M
 * 0x6C              M×2B    波形采样点（小端 uint16，实际值 = 值/1000）
 * 0x6C+M*2          4B      事件点数
 * (fileSize - 28)   4B      末尾数值
 * (fileSize - 4)    4B      结束标志（66 66 77 77）
 * </pre>
 * 所有多字节整数与浮点数均为小端序。
 *
 * @see EventDataFile
 * @see PointDataFile
 */
public class LocDataFile implements Serializable {
    
    // ===== 字段 =====
    
    /** 定位数据文件的完整原始字节数组内容 */
    private byte[] data;
    
    /** 指向数据文件在文件系统上的文件引用 */
    private File file;
    
    /** 解析头信息后的波形点数（M 字段，偏移 0x68） */
    private int pointCount;
    
    /** 解析头信息后的事件数量（偏移 0x6C + M*2） */
    private int eventCount;
    
    /** 根据光速计算得到的相邻采样点间距 */
    private float spacing;
    
    /** 文件末尾倒数第 28 字节处的整数值 */
    private int endValue;
    
    /**
     * 使用指定的文件系统路径创建新的定位数据文件对象。
     * <p>
     * 构造函数创建 File 引用，但直到调用 {@link #load()} 才会读取文件内容。
     * </p>
     *
     * @param filePath 数据文件的完整文件系统路径
     */
    public LocDataFile(String filePath) {
        file = new File(filePath);
    }
    
    /**
     * 将文件数据读入内存缓冲区。
     * <p>
     * 该方法使用 {@link FileInputStream} 将完整文件内容读入 byte 数组。只有在调用此方法后，
     * 数据字段才会被填充，其他方法才能使用该数据。
     * </p>
     *
     * @return 状态指示：
     *         <ul>
     *           <li>"Success" —— 文件成功读取，字节数已验证</li>
     *           <li>"File Not Found" —— 指定路径不存在有效文件</li>
     *           <li>"Read Error" —— 读取过程中发生 I/O 异常</li>
     *           <li>"File Length Error" —— 实际读取的字节数与文件元数据不匹配</li>
     *         </ul>
     */
    String load() {
        String loadStatus;
        int fileLength;
        if (file.exists()) {
            try (FileInputStream input = new FileInputStream(file)) {
                // available() is taken as the file size; a short read or an estimate that differs
                // from file.length() is reported as a length error, not retried.
                fileLength = input.available();
                data = new byte[fileLength];
                int bytesRead = input.read(data, 0, fileLength);
                loadStatus = bytesRead == file.length() ? "Success" : "File Length Error";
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
     * Validate the loaded file has the expected format.
     */
    boolean isValid() {
        // 0x70 is the smallest size holding the header, the count at 0x68 and the word after it;
        // smaller data would make the header reads throw.
        if (data.length < 0x70) return false;
        int fildLength = AppSettings.readInt(data, 0x10);
        int fildFlag = AppSettings.readInt(data, 0x2C);
        int dataFileLength = data.length;
        // The length field must match the bytes actually read, which also keeps the trailer reads
        // below in range.
        if (fildLength != dataFileLength || fildFlag != 0x90000000) return false;

        //文件结尾的
        byte n0 = data[fildLength - 4];
        byte n1 = data[fildLength - 3];
        byte n2 = data[fildLength - 2];
        byte n3 = data[fildLength - 1];
        if (n0 != 0x66 || n1 != 0x66 || n2 != 0x77 || n3 != 0x77) return false;

        int count = AppSettings.readInt(data, 0x68);
        // The long arithmetic keeps a huge count from wrapping; 0x70 + 2*M covers the samples plus
        // the event count word that parseHeader reads.
        return count >= 0 && 0x70 + 2L * count <= dataFileLength;
    }

    /**
     * Parse the header fields and update the global settings.
     */
    void parseHeader() {
        int f1 = AppSettings.readInt(data, 0x30);

        int f2 = AppSettings.readInt(data, 0x34);

        int range = AppSettings.readInt(data, 0x38);
        // Unlisted range values fall back to code 4, the same as 45000.
        switch (range) {
            case 1000: AppSettings.modRangePosition = 0; break;
            case 5000: AppSettings.modRangePosition = 1; break;
            case 15000: AppSettings.modRangePosition = 2; break;
            case 30000: AppSettings.modRangePosition = 3; break;
            case 45000: AppSettings.modRangePosition = 4; break;
            case 55000: AppSettings.modRangePosition = 5; break;
            case 65000: AppSettings.modRangePosition = 6; break;
            case 75000: AppSettings.modRangePosition = 7; break;
            default: AppSettings.modRangePosition = 4; break;
        }

        int pulseWidth = AppSettings.readInt(data, 0x3C);
        AppSettings.pulseWidth = pulseWidth;

        int sampleInterval = AppSettings.readInt(data, 0x40);

        int pulseFrequence = AppSettings.readInt(data, 0x44);
        // Integer division, so 12000 gives 2 and anything below 5000 gives 0.
        AppSettings.modTestTimePosition = pulseFrequence / 5000;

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

        // 2.99792458E08 为真空中的光速（m/s）
        spacing = (float) (2.99792458E08 / (2.0 * n1 * f2));
        endValue = AppSettings.readInt(data, data.length - 28);

        // The window start is the sample count rounded down to a multiple of 650, minus 20; count
        // 2000 with range at most 5000 gives floor(1979 / 650) * 650 - 20 = 1930.
        if (range <= 5000) {
            AppSettings.windowStart = (int) Math.floor((float) (count - 21) / (2 * 325.0)) * (2 * 325) - 20;
        } else {
            AppSettings.windowStart = (int) Math.floor((float) (count - 3) / (2 * 325.0)) * (2 * 325) - 20;
        }

        Log.d("Debug in LocDataResolve",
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
     * Reads an unsigned little-endian 16-bit sample scaled by 1/1000, so 0xFFFF gives 65.535.
     */
    private float readScaled(byte[] bytes, int offset) {
        int byte1, byte2;
        byte1 = bytes[offset] & 0xFF;
        byte2 = bytes[offset + 1] & 0xFF;
        return ((byte2 << 8) | byte1) / 1000.0F;
    }
    
    // ===== 公共访问方法 =====
    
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
