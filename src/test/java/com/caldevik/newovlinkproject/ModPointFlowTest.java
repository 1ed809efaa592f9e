/*
 * Drives the template and point-test screens under Robolectric, with the device started by
 * startDevice for the tests that call it. Each test sets static AppSettings fields before a click
 * to choose the path the screen takes, then follows the started activity and checks its pole
 * marker, time label or snackbar. The fields checked are retryCount, rangeIndex,
 * templateStartTime, templateTimeLeft and sampleStep. saveMod writes a generated trace under the
 * download name "0m.txt". openMod loads that file into an EventDataFile and hands it to
 * DrawModOtdrActivity as the "OTDR" extra.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.caldevik.devicestandin.TraceFile;
import com.caldevik.lfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ModPointFlowTest extends AppHarness {

    /**
     * Casts the view with this id to TextView and returns its text as a String; a view of another
     * type throws ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Writes a seeded trace with range 15000, pulse width 500 and test time 10000, in
     * TraceFile.trace's argument order as DeviceStandIn.testOtdr uses it. Seed 4 makes the bytes
     * the same on every run. "0m.txt" matches the name DeviceStandIn gives a type 5 file for id 0
     * (id plus suffix "m").
     */
    static File saveMod() throws Exception {
        File file = download("0m.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TraceFile.trace(15000, 500, 10000, 0, true, new Random(4)));
        return file;
    }

    DrawModOtdrActivity openMod() throws Exception {
        // The parse must report "Success" here, so a bad file fails this line and not later inside
        // the chart screen.
        EventDataFile mod = new EventDataFile(saveMod().getPath());
        assertEquals("Success", mod.load());
        return open(DrawModOtdrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrawModOtdrActivity.class).putExtra("OTDR", mod));
    }

    @Test
    public void templateTestSendsThePoleAndStartsTheValidityWindow() throws Exception {
        startDevice();
        final Activity params = open(ModParameterActivity.class);
        params.findViewById(R.id.sendParamBtn).performClick();        // nothing to fetch: saves and closes
        assertTrue(params.isFinishing());

        // With retryCount at 1 the send is refused with a snackbar instead of being sent, as the
        // next assertion checks.
        AppSettings.retryCount = 1;
        final Activity gated = open(ModParameterActivity.class);
        gated.findViewById(R.id.sendParamBtn).performClick();
        awaitSnackbar(gated, "请先进行链路测试", 2000);

        // gainLevel 1 lets the same screen send this time; statusCode becomes the pole the
        // template chart must show.
        AppSettings.gainLevel = 1;
        AppSettings.statusCode = 1234;                                 // the pole from the location trace
        runTest(gated, new Runnable() {
            public void run() {
                gated.findViewById(R.id.sendParamBtn).performClick();
            }
        });
        // A fetched template sets rangeIndex to 1, grants a 100000 ms window and stamps its start
        // time within the last 30 s.
        assertEquals(1, AppSettings.rangeIndex);
        assertEquals(100000, AppSettings.templateTimeLeft);
        assertTrue(System.currentTimeMillis() - AppSettings.templateStartTime < 30000);
        Activity chart = follow(gated);
        assertTrue(chart instanceof DrawModOtdrActivity);
        assertEquals(1234, LocFlowTest.pole(chart, "line"));
        assertEquals(45000, AppSettings.modRange);                 // range fixed at modRangePosition 4
        // Advancing the main looper by 3 s lets the countdown tick: 100000 ms less about 3 s
        // leaves 97 s, so the label must read a value from 90 to 99 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(chart, R.id.showTimeTV), text(chart, R.id.showTimeTV).matches("模板有效期：9[0-9]秒"));
    }

    @Test
    public void templateChartMovesThePoleAndOpensTheOtherScreens() throws Exception {
        DrawModOtdrActivity a = openMod();
        // Opened from a file with no fresh template, the chart shows the expired label.
        assertEquals("模板失效", text(a, R.id.showTimeTV));
        // The starting pole is kept so each one-sample move can be checked: one pole_left1 gives
        // end - 1.
        int end = LocFlowTest.pole(a, "line");
        menu(a, R.id.pole_left1);
        assertEquals(end - 1, LocFlowTest.pole(a, "line"));
        // drawPoint1 copies the current pole into sampleStep and starts PointParameterActivity.
        menu(a, R.id.drawPoint1);
        assertEquals(end - 1, AppSettings.sampleStep);
        assertEquals(PointParameterActivity.class.getName(), nextStarted(a));
        Thread.sleep(1000);
        menu(a, R.id.drawLoc1);
        awaitSnackbar(a, "未找到ID号为0的数据", 2000);
        menu(a, R.id.setMod);
        assertEquals(ModParameterActivity.class.getName(), nextStarted(a));
        menu(a, R.id.startMod);
        awaitSnackbar(a, "请先进行链路测试", 2000);
        // From end - 1, two steps right give end + 1; leaving with back stores that pole in
        // sampleStep.
        menu(a, R.id.pole_right1);
        menu(a, R.id.pole_right1);
        a.onBackPressed();
        assertEquals(end + 1, AppSettings.sampleStep);
    }

    @Test
    public void startModOnTheChartFetchesANewTemplate() throws Exception {
        // With the device running and gainLevel 1, startMod on the chart fetches a template and
        // opens a new chart.
        startDevice();
        AppSettings.gainLevel = 1;
        final DrawModOtdrActivity a = openMod();
        runTest(a, new Runnable() {
            public void run() {
                menu(a, R.id.startMod);
            }
        });
        assertEquals(1, AppSettings.rangeIndex);
        assertTrue(follow(a) instanceof DrawModOtdrActivity);
    }

    @Test
    public void pointTestNeedsAValidTemplateAndDrawsTheJumpAtTheSentPole() throws Exception {
        startDevice();
        final Activity params = open(PointParameterActivity.class);
        // rangeIndex has not been set to 1 here, so the send is refused until a template is
        // fetched.
        params.findViewById(R.id.sendParamBtn).performClick();
        awaitSnackbar(params, "请先获取模板", 2000);
        AppSettings.rangeIndex = 1;
        // A start time 100001 ms back is 1 ms past the 100000 ms window, which gives the expired
        // message.
        AppSettings.templateStartTime = System.currentTimeMillis() - 100001;
        params.findViewById(R.id.sendParamBtn).performClick();
        awaitSnackbar(params, "模板过期，请重新获取模板", 2000);

        // A fresh window, with pole 700 and a location, lets the point test go through.
        AppSettings.templateStartTime = System.currentTimeMillis();
        AppSettings.templateTimeLeft = 100000;
        AppSettings.sampleStep = 700;
        AppSettings.latitude = 30.5;
        AppSettings.longitude = 114.25;
        runTest(params, new Runnable() {
            public void run() {
                params.findViewById(R.id.sendParamBtn).performClick();
            }
        });
        // A point test moves rangeIndex from 1 to 2; the chart then shows the template as used up.
        assertEquals(2, AppSettings.rangeIndex);
        final Activity chart = follow(params);
        assertTrue(chart instanceof DrawPointOtdrActivity);
        assertEquals(700, LocFlowTest.pole(chart, "eventMarker"));     // the jump stands at the sent pole
        // The address ends with the coordinates in (longitude,latitude) order.
        assertTrue(text(chart, R.id.showAddress).endsWith("(114.25,30.5)"));
        assertEquals("模板失效", text(chart, R.id.showTimeTV));
        // Moves the marker 700 to 701, then two steps left to 699.
        menu(chart, R.id.pole_right2);
        assertEquals(701, LocFlowTest.pole(chart, "eventMarker"));
        menu(chart, R.id.pole_left2);
        menu(chart, R.id.pole_left2);
        assertEquals(699, LocFlowTest.pole(chart, "eventMarker"));

        menu(chart, R.id.showEvent);                                    // the template is used up
        awaitSnackbar(chart, "模板过期，请重新获取模板", 2000);
        // Rewrites 0m.txt so that getMod2 finds a template file and starts DrawModOtdrActivity.
        saveMod();
        menu(chart, R.id.getMod2);
        assertEquals(DrawModOtdrActivity.class.getName(), nextStarted(chart));
        Thread.sleep(1000);
        menu(chart, R.id.drawLoc2);
        awaitSnackbar(chart, "未找到ID号为0的数据", 2000);

        // Restores a valid template with pole 900, so showEvent runs a second point test whose
        // chart marks 900.
        AppSettings.rangeIndex = 1;
        AppSettings.templateStartTime = System.currentTimeMillis();
        AppSettings.sampleStep = 900;
        runTest(chart, new Runnable() {
            public void run() {
                menu(chart, R.id.showEvent);
            }
        });
        Activity next = follow(chart);
        assertEquals(900, LocFlowTest.pole(next, "eventMarker"));
    }
}
