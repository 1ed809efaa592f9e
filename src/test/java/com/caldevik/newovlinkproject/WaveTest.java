/*
 * Tests DrawWaveActivity's live wave against DeviceStandIn's frame stream. It covers a session
 * through start, background, pause, stop, clear and back; the settings dialog's steppers and their
 * round trip to the device; parsing of the settings report; the frame buffer; and the errors that
 * block the menu. Reflection helpers reach the private socketLink, its input, output and connected
 * fields and its readFrames and storeFrame methods, and the frameDispatcher. This lets a test feed
 * byte streams without a socket. NATIVE graphics mode makes picture() render real pixels, so
 * greenPixels and moving can judge what was drawn.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.caldevik.devicestandin.DeviceStandIn;
import com.caldevik.lfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QuietLog.class)
public class WaveTest extends AppHarness {

    /**
     * getDeclaredMethod looks only at methods declared on the object's own runtime class, not
     * inherited ones; setAccessible lets private methods be invoked.
     */
    static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(owner, args);
    }

    /**
     * Samples every second pixel in both directions, a quarter of the view: 100 x 100 gives 2500
     * samples. The mask drops alpha, so only pure green RGB counts.
     */
    static int greenPixels(View v) {
        Bitmap bmp = picture(v);
        int green = 0;
        for (int y = 0; y < bmp.getHeight(); y += 2)
            for (int x = 0; x < bmp.getWidth(); x += 2)
                if ((bmp.getPixel(x, y) & 0xFFFFFF) == 0x00FF00) green++;
        return green;
    }

    static Bitmap picture(View v) {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** The picture changes within a second: frames are still arriving. */
    static boolean moving(final View v) throws Exception {
        // Keeps one render and waits up to 1000 ms, through idleUntil, for a render whose pixels
        // differ from it.
        final Bitmap before = picture(v);
        return idleUntil(new Cond() {
            public boolean ok() {
                return !picture(v).sameAs(before);
            }
        }, 1000);
    }

    /**
     * With a device started, waits up to 5 s until socketLink's output field is set, so later
     * commands have a stream to go to. Without a device it returns at once.
     */
    DrawWaveActivity openWave() throws Exception {
        final DrawWaveActivity a = open(DrawWaveActivity.class);
        final Object link = field(a, "socketLink");
        if (device != null) {
            assertTrue(idleUntil(new Cond() {
                public boolean ok() {
                    try {
                        return field(link, "output") != null;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }, 5000));
        }
        return a;
    }

    @Test
    public void sessionDrawsTheLiveWaveUntilStopped() throws Exception {
        startDevice();
        final DrawWaveActivity a = openWave();
        final View wave = a.findViewById(R.id.OvlSurfaceViewId);
        menu(a, R.id.action_start);
        // More than 50 green samples within 5 s shows that frames reached the picture.
        assertTrue("frames drawn", idleUntil(new Cond() {
            public boolean ok() {
                return greenPixels(wave) > 50;
            }
        }, 5000));
        assertFalse(a.progressDialog.isShowing());
        assertTrue(moving(wave));

        // The last controller in started belongs to this screen, so its lifecycle can be driven
        // directly.
        ActivityController<?> screen = started.get(started.size() - 1);
        screen.pause().stop();                              // the app goes to the background
        // After half a second and an idle pass, the screen must still be live and the wave must
        // move again on resume.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        screen.restart().resume();
        assertTrue(moving(wave));

        menu(a, R.id.action_change_state);                  // pause: frames leave the picture
        Thread.sleep(100);
        // Pausing sets the view's state to 0 and flips the menu title, and the second press flips
        // it back.
        assertEquals(0, ((OvlSurfaceView) wave).getState());
        assertEquals("正常", shadowOf(a).getOptionsMenu().findItem(R.id.action_change_state).getTitle().toString());
        assertFalse(moving(wave));
        menu(a, R.id.action_change_state);
        assertEquals("暂停", shadowOf(a).getOptionsMenu().findItem(R.id.action_change_state).getTitle().toString());
        assertTrue(moving(wave));

        // After stop and a settle period no new frames arrive; clearing then leaves no green
        // samples.
        menu(a, R.id.action_stop);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(moving(wave));
        menu(a, R.id.action_clear_screen_id);
        assertEquals(0, greenPixels(wave));

        menu(a, R.id.action_start);
        assertTrue(moving(wave));
        a.onBackPressed();                                  // sends the stop command
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(moving(wave));
    }

    /**
     * Returns the dialog most recently shown, which is the one action_set opened.
     */
    Dialog openSettings(DrawWaveActivity a) {
        menu(a, R.id.action_set);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }

    static void click(Dialog d, int id, int times) {
        for (int i = 0; i < times; i++) d.findViewById(id).performClick();
    }

    @Test
    public void customSettingsGoToTheDeviceAndComeBackInTheStream() throws Exception {
        startDevice();
        DrawWaveActivity a = openWave();
        menu(a, R.id.action_start);
        Dialog d = openSettings(a);
        // The length field starts at 45000, drawn in white.
        assertEquals("45000", text(d, R.id.length_num));
        assertEquals(Color.WHITE, ((android.widget.EditText) d.findViewById(R.id.length_num)).getCurrentTextColor());
        click(d, R.id.wave_preset_2, 1);                     // 7, 2, 8
        // Preset 7, 2, 8, then power up twice and analog down once, gives 9, 1, 8. DeviceStandIn
        // reports these back as mode 9, flag 1 and speed 8.
        click(d, R.id.powerUp, 2);
        click(d, R.id.analogDown, 1);
        ((android.widget.EditText) d.findViewById(R.id.length_num)).setText("");
        d.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        assertTrue(d.isShowing());                           // no length: nothing saved or sent
        assertEquals(45000, AppSettings.waveTestLength);
        ((android.widget.EditText) d.findViewById(R.id.length_num)).setText("30000");
        d.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AppSettings.modeByte = 0;                            // only the stream's report can restore it
        // Waits up to 5 s for the stream's report to set unitIndex to 3 and modeByte back to 9.
        assertTrue("settings reported", idleUntil(new Cond() {
            public boolean ok() {
                return AppSettings.unitIndex == 3 && AppSettings.modeByte == 9;
            }
        }, 5000));
        assertEquals(1, AppSettings.flagByte);
        assertEquals(8, AppSettings.speedByte);
        assertEquals(30000, AppSettings.waveTestLength);
    }

    @Test
    public void steppersStopAtTheirLimits() throws Exception {
        DrawWaveActivity a = openWave();
        Dialog d = openSettings(a);
        // Twenty clicks are more than each range allows, so power, analog and digital stop at 15,
        // 7 and 10 going up and at 1, 0 and 1 going down.
        click(d, R.id.powerUp, 20);
        click(d, R.id.analogUp, 20);
        click(d, R.id.digitalUp, 20);
        assertEquals("15 7 10", text(d, R.id.power_num) + " " + text(d, R.id.analog_num) + " " + text(d, R.id.digital_num));
        click(d, R.id.powerDown, 20);
        click(d, R.id.analogDown, 20);
        click(d, R.id.digitalDown, 20);
        assertEquals("1 0 1", text(d, R.id.power_num) + " " + text(d, R.id.analog_num) + " " + text(d, R.id.digital_num));
    }

    /** Frames whose 17th 0xEE marker stands at index j of the last one, then mode, flag, speed. */
    static byte[] report(int j, int mode, int flag, int speed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds 9-byte frames that carry 16 - j markers before the last 18 bytes, padded with 50.
        // The last 18 bytes hold j + 1 more markers, then mode, flag and speed, so the total is
        // always 17. For j = 5: 9 markers, then 2 markers and 7 pads, then 6 markers with mode at
        // index 6. j must stay at 14 or less so that j + 3 fits in the last 18 bytes.
        int before = 16 - j;
        while (before > 0) {
            int n = Math.min(before, 9);
            for (int i = 0; i < 9; i++) out.write(i < n ? 0xEE : 50);
            before -= n;
        }
        byte[] last = new byte[18];
        java.util.Arrays.fill(last, (byte) 50);
        java.util.Arrays.fill(last, 0, j + 1, (byte) 0xEE);
        last[j + 1] = (byte) mode;
        last[j + 2] = (byte) flag;
        last[j + 3] = (byte) speed;
        out.write(last, 0, 18);
        return out.toByteArray();
    }

    /**
     * Swaps in an in-memory stream, marks the link connected and runs readFrames on the test
     * thread. The call returns when readFrames does, so the stream's end must let it finish.
     */
    static void feed(DrawWaveActivity a, byte[] stream) throws Exception {
        Object link = field(a, "socketLink");
        setField(link, "input", new BufferedInputStream(new ByteArrayInputStream(stream)));
        setField(link, "connected", true);
        call(link, "readFrames", new Class<?>[0]);
    }

    @Test
    public void parameterScanTakesTheBytesAfterThe17thMarker() throws Exception {
        DrawWaveActivity a = openWave();
        // For each marker position, the three bytes after the 17th marker become mode 3, flag 6
        // and speed 2, and unitIndex becomes 3.
        for (int j : new int[]{0, 5, 6, 7, 8}) {
            AppSettings.unitIndex = 0;
            AppSettings.bandIndex = 0;
            AppSettings.modeByte = 5;
            AppSettings.flagByte = 0;
            AppSettings.speedByte = 10;
            feed(a, report(j, 3, 6, 2));
            assertEquals("marker at " + j, "3 6 2 3", AppSettings.modeByte + " " + AppSettings.flagByte
                    + " " + AppSettings.speedByte + " " + AppSettings.unitIndex);
        }
        // Out-of-range bytes keep the old settings, in the same frame and in the follow-up frame.
        for (int j : new int[]{2, 8}) {
            AppSettings.unitIndex = 0;
            AppSettings.bandIndex = 0;
            // Mode 0x10 and speed 11 are out of range; the empty feed then checks the follow-up
            // read. The later report carries flag -3, which is byte 253. The expected 3 6 2 are
            // the values the first loop left.
            feed(a, report(j, 0x10, 8, 11));
            feed(a, new byte[0]);
            AppSettings.unitIndex = 0;
            AppSettings.bandIndex = 0;
            feed(a, report(j, 0, -3, 0));
            assertEquals("3 6 2", AppSettings.modeByte + " " + AppSettings.flagByte + " " + AppSettings.speedByte);
        }
    }

    @Test
    public void frameBufferDropsToSlotZeroWhenFullAndCopyStopsAtAGap() throws Exception {
        DrawWaveActivity a = openWave();
        Object dispatcher = field(a, "frameDispatcher");
        // Stopping the dispatcher, then waiting, keeps it from draining the buffer while the test
        // fills it by hand.
        call(dispatcher, "stop", new Class<?>[0]);
        Thread.sleep(100);
        a.clearFrameBuffer();
        Object link = field(a, "socketLink");
        int[][] buffer = (int[][]) field(a, "frameBuffer");
        // Stores five frames filled with 2, 4, 6, 8 and 10; 0xFF in a slot's first value marks it
        // empty.
        for (int n = 1; n <= 5; n++) {
            int[] frame = new int[9];
            java.util.Arrays.fill(frame, n * 2);
            call(link, "storeFrame", new Class<?>[]{int[].class}, frame);
        }
        // Four frames filled the slots; the fifth went to slot 0 and freed slots 1 to 3.
        assertEquals(10, buffer[0][0]);
        assertEquals(0xFF, buffer[1][0]);
        int[][] out = new int[4][9];
        // Only slot 0 holds a frame, so copyFrames copies one frame and then marks slot 0 empty.
        assertEquals(1, call(dispatcher, "copyFrames", new Class<?>[]{int[][].class}, (Object) out));
        assertEquals(0xFF, buffer[0][0]);
        // Stores frames whose first values are 1, 2 and 3; the check below finds the 3 in slot 2.
        for (int n = 1; n <= 3; n++) call(link, "storeFrame", new Class<?>[]{int[].class}, new int[]{n, 0, 0, 0, 0, 0, 0, 0, 0});
        buffer[1][0] = 0xFF;                                 // a gap after slot 0
        // The copy stops at the gap in slot 1: only slot 0's frame is copied, and slot 2 keeps its
        // 3.
        assertEquals(1, call(dispatcher, "copyFrames", new Class<?>[]{int[][].class}, (Object) out));
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0}, out[0]);
        assertEquals(3, buffer[2][0]);
    }

    /**
     * Waits up to 5 s for the message, checks that menuBlocked is 1, then checks that a start is
     * refused with the network snackbar.
     */
    void assertRefusesAfter(DrawWaveActivity a, String message) throws Exception {
        awaitSnackbar(a, message, 5000);
        assertEquals(1, AppSettings.menuBlocked);
        menu(a, R.id.action_start);
        awaitSnackbar(a, "请检查网络连接", 2000);
    }

    @Test
    public void errorsAreShownAndThenTheMenuRefuses() throws Exception {
        // No device for this id: the device answers 0xFF.
        device = new DeviceStandIn(Files.createTempDirectory("device").toFile(), Collections.singleton(5), 0);
        // Only id 5 answers, so this screen's id gets the nine 0xFF bytes from
        // DeviceStandIn.serve.
        device.start();
        DrawWaveActivity a = open(DrawWaveActivity.class);
        assertRefusesAfter(a, "当前没有对应设备连接");
        // Stopping and clearing the device makes the next openWave skip its wait for an output
        // stream.
        device.stop();
        device = null;

        // No device listening when a command is sent.
        AppSettings.menuBlocked = 0;
        a = openWave();
        Thread.sleep(300);
        menu(a, R.id.action_start);
        assertRefusesAfter(a, "发送指令失败，请检查手机网络");

        // The stream ends while detecting.
        AppSettings.menuBlocked = 0;
        a = openWave();
        // With detection active, one 9-byte frame and then the end of the stream give the
        // no-device message.
        AppSettings.detectionActive = 1;
        feed(a, new byte[]{10, 20, 30, 40, 50, 60, 70, 80, 90});
        assertRefusesAfter(a, "未检测到设备，请检查设备网络");

        // A command that cannot be written.
        AppSettings.menuBlocked = 0;
        a = openWave();
        // Every write throws; because of the buffer, the failure shows up once the stop command is
        // flushed.
        setField(field(a, "socketLink"), "output", new BufferedOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken link");
            }
        }));
        menu(a, R.id.action_stop);
        assertRefusesAfter(a, "未能成功发送指令，请检查网络");
    }
}
