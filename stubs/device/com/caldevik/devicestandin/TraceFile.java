/*
 * Stand-in (stubs/): computes the trace files of the device stand-in in the layout that the app's
 * readers check (LocDataFile, EventDataFile, PointDataFile): length at 0x10, flag 0x90000000 at
 * 0x2C, header fields, M samples, the event count and events, the end value 28 bytes before the end
 * and 66 66 77 77 last. All values little-endian.
 */
package com.caldevik.devicestandin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TraceFile {
    /** Fibre loss in dB per km, splice and connector losses in dB. */
    static final double ATTENUATION = 0.35, SPLICE_LOSS = 0.3, CONNECTOR_LOSS = 0.5;

    /** The sampling rate that gives about TARGET_SAMPLES samples over the range. */
    static int samplingRate(int range) {
        return (int) Math.max(1, Math.round(DeviceStandIn.LIGHT_SPEED * DeviceStandIn.TARGET_SAMPLES
                / (2.0 * DeviceStandIn.REFRACTIVE_INDEX * range)));
    }

    /** Metres per sample, as the app's readers compute it. */
    static float spacing(int rate) {
        return (float) (DeviceStandIn.LIGHT_SPEED / (2.0 * DeviceStandIn.REFRACTIVE_INDEX * rate));
    }

    /**
     * A decaying trace over the range with a splice at a third and a connector at two thirds of
     * the fibre, and its end at endAt (or three quarters of the range when endAt is 0).
     */
    public static byte[] trace(int range, int pulseWidth, int testTime, int endAt, boolean withEvents, Random random) {
        int rate = samplingRate(range);
        float spacing = spacing(rate);
        int count = (int) Math.ceil(range / spacing) + 1;
        int end = endAt > 0 ? Math.min(endAt, count - 2) : (int) (count * 0.75);
        int splice = end / 3, connector = 2 * end / 3;
        // The reflection of a connector or the end lasts about one pulse (0.1 m per ns).
        int pulseSamples = Math.max(1, Math.round(pulseWidth * 0.1f / spacing));
        double noise = 0.2 / Math.sqrt(Math.max(1, testTime / 1000));
        double kmPerSample = spacing / 1000.0;

        int[] samples = new int[count];
        double level = 30;
        for (int i = 0; i < count; i++) {
            if (i == splice) level -= SPLICE_LOSS;
            if (i == connector) level -= CONNECTOR_LOSS;
            double value;
            if (i < end) {
                value = level - ATTENUATION * i * kmPerSample;
                if (i >= connector && i < connector + pulseSamples) value += 4;
            } else if (i < end + pulseSamples) {
                value = level - ATTENUATION * end * kmPerSample + 6;
            } else {
                value = 3;                          // noise floor past the fibre end
            }
            value += noise * random.nextGaussian();
            samples[i] = (int) Math.round(Math.max(0, value) * 1000);
        }

        List<float[]> events = new ArrayList<>();
        if (withEvents) {
            events.add(new float[]{splice, 0, 0, (float) SPLICE_LOSS, (float) ATTENUATION,
                    (float) (ATTENUATION * splice * kmPerSample + SPLICE_LOSS)});
            events.add(new float[]{connector, 1, -45, (float) CONNECTOR_LOSS, (float) ATTENUATION,
                    (float) (ATTENUATION * connector * kmPerSample + SPLICE_LOSS + CONNECTOR_LOSS)});
            events.add(new float[]{end, 2, -14, 0, (float) ATTENUATION,
                    (float) (ATTENUATION * end * kmPerSample + SPLICE_LOSS + CONNECTOR_LOSS)});
        }
        return file(rate, range, pulseWidth, testTime, samples, events, end);
    }

    /** A jump curve around 15 with its jump at jumpAt (or the middle when jumpAt is 0). */
    static byte[] point(int range, int pulseWidth, int testTime, int jumpAt) {
        int rate = samplingRate(range);
        int count = (int) Math.ceil(range / spacing(rate)) + 1;
        int jump = jumpAt > 0 ? Math.min(jumpAt, count - 1) : count / 2;
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            // Stored as value - 14 in thousandths: 15 -+ 0.5 gives 500 and 1500.
            samples[i] = (i < jump ? 500 : 1500) + (int) Math.round(100 * Math.sin(i / 40.0));
        }
        return file(rate, range, pulseWidth, testTime, samples, new ArrayList<float[]>(), jump);
    }

    static byte[] file(int rate, int range, int pulseWidth, int testTime, int[] samples,
                       List<float[]> events, int endValue) {
        int length = 0x6C + samples.length * 2 + 4 + events.size() * 24 + 28;
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x10, length);
        b.putInt(0x2C, 0x90000000);
        b.putInt(0x30, 1);
        b.putInt(0x34, rate);
        b.putInt(0x38, range);
        b.putInt(0x3C, pulseWidth);
        b.putInt(0x40, 1);
        b.putInt(0x44, testTime);
        b.putFloat(0x48, DeviceStandIn.REFRACTIVE_INDEX);
        b.putInt(0x68, samples.length);
        b.position(0x6C);
        for (int sample : samples) b.putShort((short) sample);
        b.putInt(events.size());
        for (float[] e : events) {
            b.putInt((int) e[0]);
            b.putInt((int) e[1]);
            for (int i = 2; i < 6; i++) b.putFloat(e[i]);
        }
        b.putInt(length - 28, endValue);
        b.put(length - 4, (byte) 0x66).put(length - 3, (byte) 0x66).put(length - 2, (byte) 0x77).put(length - 1, (byte) 0x77);
        return b.array();
    }
}
