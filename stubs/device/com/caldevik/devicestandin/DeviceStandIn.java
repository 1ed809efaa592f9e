/*
 * Stand-in (stubs/) for the fibre-test device that the app talks to. A device is not rebuilt here:
 * this plain replacement, written from the app's side of the protocol, lets the app's code run on
 * this machine. It listens on 127.0.0.1 at 62031 + (id % 10) * 2 and serves the files it makes over
 * HTTP on 127.0.0.1:8080 under /otdr/.
 *
 * Types 3, 7, 5 and 6 each compute a trace file from what the frame carried (suffix "", "l", "m",
 * "p"), then answer "[otdr]server data ready", in two segments, no sooner than 5 s after the frame.
 * Types 4 and 1 run the live wave session on a connection that stays open.
 *
 * Run alone: java ... com.caldevik.devicestandin.DeviceStandIn [--dir DIR] [--ids 0,7] [--max-wait MS]
 */
package com.caldevik.devicestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DeviceStandIn {
    static final String READY = "[otdr]server data ready";
    static final long MIN_ANSWER_MS = 5000;
    static final double LIGHT_SPEED = 2.99792458E08;
    static final float REFRACTIVE_INDEX = 1.4682f;
    /** Samples that a trace aims at for its range. */
    static final int TARGET_SAMPLES = 3000;

    private final File dir;
    private final Set<Integer> ids;
    private final long maxWaitMs;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private HttpServer http;
    /** The last OTDR parameters per id (range, pulse width, test time), for the "p" file. */
    private final Map<Integer, int[]> lastParameters = new HashMap<>();

    /**
     * @param dir       folder the files are written to and served from
     * @param ids       the device ids that answer; null serves every id
     * @param maxWaitMs cap on the test time waited before answering (never under 5 s)
     */
    public DeviceStandIn(File dir, Set<Integer> ids, long maxWaitMs) {
        this.dir = dir;
        this.ids = ids;
        this.maxWaitMs = maxWaitMs;
    }

    public static void main(String[] args) throws IOException {
        File dir = Files.createTempDirectory("otdr-device").toFile();
        Set<Integer> ids = null;
        long maxWait = Long.MAX_VALUE;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dir")) dir = new File(args[i + 1]);
            if (args[i].equals("--max-wait")) maxWait = Long.parseLong(args[i + 1]);
            if (args[i].equals("--ids")) {
                ids = new HashSet<>();
                for (String id : args[i + 1].split(",")) ids.add(Integer.parseInt(id.trim()));
            }
        }
        new DeviceStandIn(dir, ids, maxWait).start();
        System.out.println("device stand-in on 127.0.0.1, files in " + dir);
    }

    public void start() throws IOException {
        dir.mkdirs();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int digit = 0; digit < 10; digit++) {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(loopback, 62031 + digit * 2));
            listeners.add(server);
            daemon(new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            final Socket socket = server.accept();
                            daemon(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            });
                        } catch (IOException closed) {
                            return;
                        }
                    }
                }
            });
        }
        http = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
        http.createContext("/otdr/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(dir, exchange.getRequestURI().getPath().substring("/otdr/".length()));
                if (!file.isFile() || !file.getParentFile().equals(dir)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        http.start();
    }

    public void stop() {
        for (ServerSocket server : listeners) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        if (http != null) http.stop(0);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int id = in.readInt();
            if (ids != null && !ids.contains(id)) {
                byte[] none = new byte[9];
                Arrays.fill(none, (byte) 0xFF);
                out.write(none);
                out.flush();
                return;
            }
            WaveSession wave = null;
            while (true) {
                int head = in.read();
                if (head != 0x68) return;          // 0xFF (the app closing), end of stream, or garbage
                in.readInt();                      // the frame's own copy of the id
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (in.readUnsignedByte() != 0xEE || in.readUnsignedByte() != 0x16) return;
                ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                if (type == 4 || type == 1) {
                    if (wave == null) wave = new WaveSession(out);
                    wave.command(type, p);
                    continue;
                }
                long received = System.currentTimeMillis();
                long testTime = testOtdr(id, type, p);
                long wait = Math.max(MIN_ANSWER_MS, Math.min(testTime, maxWaitMs));
                Thread.sleep(Math.max(0, received + wait - System.currentTimeMillis()));
                // The ready text goes out in two segments, as a device's reply may arrive.
                byte[] ready = READY.getBytes("US-ASCII");
                out.write(ready, 0, 6);
                out.flush();
                Thread.sleep(200);
                out.write(ready, 6, ready.length - 6);
                out.flush();
                return;
            }
        } catch (EOFException | InterruptedException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Writes the file the request asks for and returns the test time it carried. */
    long testOtdr(int id, int type, ByteBuffer p) throws IOException {
        String suffix;
        byte[] file;
        int testTime = 0;
        if (type == 6) {
            int jumpAt = p.getInt();
            int[] last = lastParameters.containsKey(id) ? lastParameters.get(id) : new int[]{15000, 500, 10000};
            suffix = "p";
            file = TraceFile.point(last[0], last[1], last[2], jumpAt);
        } else if (type == 3 || type == 7 || type == 5) {
            p.getInt();                          // wave length (a code, not used for the trace)
            int range = p.getInt();
            int pulseWidth = p.getInt();
            testTime = p.getInt();
            int endAt = type == 5 ? p.getInt() : 0;
            lastParameters.put(id, new int[]{range, pulseWidth, testTime});
            suffix = type == 3 ? "" : type == 7 ? "l" : "m";
            file = TraceFile.trace(range, pulseWidth, testTime, endAt, type != 7, new Random(id * 31L + range));
        } else {
            return 0;
        }
        Files.write(new File(dir, id + suffix + ".txt").toPath(), file);
        return testTime;
    }

    /**
     * The live wave: 9-byte frames about every 45 ms (a little slower than the app reads them)
     * while started, computed from the settings held.
     */
    static class WaveSession {
        private final OutputStream out;
        private volatile boolean streaming;
        private volatile int power = 5, analog = 0, digital = 10;
        private double phase;

        WaveSession(OutputStream out) {
            this.out = out;
        }

        void command(int type, ByteBuffer p) throws IOException {
            if (type == 4) {
                boolean start = p.get() == 1;
                if (start && p.remaining() >= 7) {
                    p.getInt();                   // timeout
                    settings(p.get(), p.get(), p.get());
                }
                if (start && !streaming) {
                    streaming = true;
                    daemon(new Runnable() {
                        @Override
                        public void run() {
                            stream();
                        }
                    });
                }
                if (!start) streaming = false;
            } else {
                p.getInt();                       // timeout
                settings(p.get(), p.get(), p.get());
                // The report: 17 markers, then mode, flag and speed, padded to whole frames.
                byte[] report = new byte[27];
                Arrays.fill(report, 0, 17, (byte) 0xEE);
                report[17] = (byte) power;
                report[18] = (byte) analog;
                report[19] = (byte) digital;
                Arrays.fill(report, 20, 27, (byte) 100);
                send(report);
            }
        }

        void settings(int power, int analog, int digital) {
            this.power = power;
            this.analog = analog;
            this.digital = digital;
        }

        void stream() {
            try {
                while (streaming) {
                    byte[] frame = new byte[9];
                    for (int i = 0; i < frame.length; i++) {
                        phase += 0.02 + digital * 0.02;
                        // 115 +- 110 at most: never 0xFF, and under the 0xEE marker.
                        double amplitude = Math.min(110, 20 + power * 5 + analog * 2);
                        frame[i] = (byte) Math.round(115 + amplitude * Math.sin(phase));
                    }
                    send(frame);
                    Thread.sleep(45);
                }
            } catch (IOException | InterruptedException ended) {
                streaming = false;
            }
        }

        synchronized void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }
    }
}
