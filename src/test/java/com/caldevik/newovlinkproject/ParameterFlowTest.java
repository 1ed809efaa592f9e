/*
 * Exercises the OTDR parameter screen and its chart: a preset test against the device from
 * startDevice, each failure message from a send or from loading a saved file, and the linked
 * horizontal scrolling of the event table. AppSettings.frameId picks the device id, and with it
 * the port and the download file name. For id 9 these are port 62049 and "9.txt". The device
 * helper opens a raw ServerSocket on id 9's port that writes fixed bytes after 3.5 s and closes,
 * which gives the reply-error paths. swipe feeds a synthetic touch gesture so a row's scroll can
 * be checked against the header.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevik.devicestandin.TraceFile;
import com.caldevik.lfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ParameterFlowTest extends AppHarness {

    /**
     * Takes row number row from event_rows, then column number column inside that row's
     * event_cells group, and returns its text.
     */
    static String cell(ViewGroup rows, int row, int column) {
        ViewGroup cells = (ViewGroup) rows.getChildAt(row).findViewById(R.id.event_cells);
        return ((TextView) cells.getChildAt(column)).getText().toString();
    }

    @Test
    public void presetTestDownloadsTheTraceAndShowsItsEvents() throws Exception {
        startDevice();
        AppSettings.frameId = 3;
        final ParameterActivity a = open(ParameterActivity.class);
        // The preset sets the pulse width shown as 200 ns before the request is sent.
        a.findViewById(R.id.otdr_preset_2).performClick();      // 30 km
        assertEquals(Arrays.asList("脉宽（ns）", "200"), pulseWidthShown(a));
        runTest(a, new Runnable() {
            public void run() {
                a.findViewById(R.id.sendParamBtn).performClick();
            }
        });
        Activity chart = follow(a);
        assertTrue(chart instanceof DrawOtdrActivity);
        ViewGroup rows = (ViewGroup) chart.findViewById(R.id.event_rows);
        // Three event rows come back; the third (index 2) is numbered 3.
        assertEquals(3, rows.getChildCount());
        assertEquals("3", cell(rows, 2, 0));
        // The fibre end (type 2) lies at three quarters of the 30 km that were sent.
        assertEquals("2", cell(rows, 2, 1));
        assertEquals(22500, Float.parseFloat(cell(rows, 2, 2)), 30);
    }

    /** A device that answers on frame id 9's port with the given bytes (none: it just closes). */
    static ServerSocket device(final byte[] answer) throws Exception {
        // Port 62049 is 62031 + (9 % 10) * 2 = 62031 + 18, the port DeviceStandIn would use for id
        // 9. It is bound to loopback with a backlog of 5.
        final ServerSocket server = new ServerSocket(62049, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Serves a single connection: it waits 3500 ms, writes the answer and closes the
                // socket. Errors are dropped so the thread ends quietly once the server is closed.
                try (Socket s = server.accept()) {
                    Thread.sleep(3500);
                    s.getOutputStream().write(answer);
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void everyFailureOfTheTestOrTheSavedFileIsShown() throws Exception {
        // Id 9 with no device started: the first send cannot connect and gets the network-error
        // snackbar.
        AppSettings.frameId = 9;
        final ParameterActivity a = open(ParameterActivity.class);
        a.findViewById(R.id.sendParamBtn).performClick();
        awaitSnackbar(a, "连接错误，请检查手机网络", 5000);
        // An empty answer means the socket closes without a reply, which the screen reports as no
        // device detected.
        try (ServerSocket closes = device(new byte[0])) {
            a.findViewById(R.id.sendParamBtn).performClick();
            awaitSnackbar(a, "未检测到设备，请检查设备网络", 10000);
        }
        // A reply other than the ready text gets the wrong-reply message.
        try (ServerSocket wrong = device("[otdr]server data lost".getBytes("US-ASCII"))) {
            a.findViewById(R.id.sendParamBtn).performClick();
            awaitSnackbar(a, "返回信息有误", 10000);
        }
        // With no 9.txt downloaded, drawing reports missing data for id 9.
        a.findViewById(R.id.drawOtdrBtn).performClick();
        awaitSnackbar(a, "未找到ID号为9的数据", 2000);
        File saved = download("9.txt");
        saved.getParentFile().mkdirs();
        // 200 zero bytes give a file that fails to parse, so drawing reports bad data.
        Files.write(saved.toPath(), new byte[200]);
        a.findViewById(R.id.drawOtdrBtn).performClick();
        awaitSnackbar(a, "数据有误，请重新下载", 2000);
        // None of these failures started another screen.
        assertEquals(null, nextStarted(a));
    }

    /**
     * Sends DOWN at fromX, then five MOVE events 10 ms apart at evenly spaced x, then UP at 60 ms,
     * all at y 10. For 250 to 50 the moves land at 210, 170, 130, 90 and 50.
     */
    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void scrollingTheHeaderOrSwipingARowMovesEveryRow() throws Exception {
        // A temp folder is enough here because the loaded file reaches the activity through the
        // intent.
        File file = new File(Files.createTempDirectory("otdr").toFile(), "0.txt");
        Files.write(file.toPath(), TraceFile.trace(15000, 500, 10000, 0, true, new Random(1)));
        EventDataFile otdr = new EventDataFile(file.getPath());
        assertEquals("Success", otdr.load());
        Activity a = open(DrawOtdrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrawOtdrActivity.class).putExtra("OTDR", otdr));
        ObserverHScrollView head = (ObserverHScrollView) a.findViewById(R.id.event_head_scroll);
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.event_rows);
        // Scrolling the header must carry every row's event_row_scroll to the same offset.
        head.scrollTo(150, 0);
        assertTrue(head.getScrollX() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(head.getScrollX(), rows.getChildAt(i).findViewById(R.id.event_row_scroll).getScrollX());
        }
        // After a reset, a 200 px leftward swipe on row 1 must scroll the header and all rows
        // together.
        head.scrollTo(0, 0);
        swipe(rows.getChildAt(1), 250, 50);
        assertTrue(head.getScrollX() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(head.getScrollX(), rows.getChildAt(i).findViewById(R.id.event_row_scroll).getScrollX());
        }
    }
}
