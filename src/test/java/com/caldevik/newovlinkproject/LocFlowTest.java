package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.caldevik.devicestandin.TraceFile;
import com.caldevik.lfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class LocFlowTest extends AppHarness {

    /** The pole as the chart holds it: its position and the x of the points it is drawn at. */
    static int pole(Activity a, String field) throws Exception {
        int position = (Integer) field(field(a, field), "position");
        Line drawn = ((LineChartView) a.findViewById(R.id.line_chart)).getLineChartData().getLines().get(1);
        assertEquals(position, drawn.getValues().get(0).getX(), 0);
        assertEquals(position, drawn.getValues().get(1).getX(), 0);
        return position;
    }

    static DrawLocOtdrActivity openLoc(AppHarness h) throws Exception {
        File file = download("0l.txt");
        file.getParentFile().mkdirs();
        // The seeded Random makes every run write the same trace.
        Files.write(file.toPath(), TraceFile.trace(15000, 500, 10000, 0, false, new Random(2)));
        LocDataFile loc = new LocDataFile(file.getPath());
        // The reader must load successfully before it goes into the intent, because the chart is
        // built from it.
        assertEquals("Success", loc.load());
        return h.open(DrawLocOtdrActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrawLocOtdrActivity.class).putExtra("OTDR", loc));
    }

    static void placeHere() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5);
        here.setLongitude(114.25);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Answers null first, as a phone without the service may, then one address of one line. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        static int calls;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (calls++ == 0) return null;
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "武汉市洪山区");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void addressLookupSurvivesNoAnswerAndKeepsOnlyTheLinesItHas() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on any thread are collected here instead of being lost, so the test
        // can assert that none occurred.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        OneLineGeocoder.calls = 0;
        placeHere();
        SelectActivity select = open(SelectActivity.class);
        select.findViewById(R.id.btn_call_modotdr).performClick();
        assertTrue(idleUntil(new Cond() {
            public boolean ok() {
                return OneLineGeocoder.calls == 1;
            }
        }, 2000));
        // The first lookup got null; this second click gets the one-line address, and the wait
        // lasts until deviceName is set.
        select.findViewById(R.id.btn_call_modotdr).performClick();
        assertTrue(idleUntil(new Cond() {
            public boolean ok() {
                return AppSettings.deviceName != null;
            }
        }, 2000));
        // The default handler is restored before the assertions below.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
        assertEquals("武汉市洪山区", AppSettings.deviceName);
    }

    @Test
    public void locationTestFromTheLauncherRunsTheDeviceTestThenOpensTheSavedTrace() throws Exception {
        startDevice();
        placeHere();

        SelectActivity select = open(SelectActivity.class);
        select.findViewById(R.id.btn_call_modotdr).performClick();
        // The launcher click has already copied the GPS fix into AppSettings.
        assertEquals(30.5, AppSettings.latitude, 0);
        assertEquals(114.25, AppSettings.longitude, 0);
        // The Snackbar says no data was found for ID 0, and the launcher then starts the parameter
        // screen.
        awaitSnackbar(select, "未找到ID号为0的数据", 2000);
        final Activity params = follow(select);
        assertTrue(params instanceof LocParameterActivity);

        params.findViewById(R.id.otdr_preset_1).performClick();    // 15 km, 200 ns
        assertEquals(Arrays.asList("脉宽（ns）", "200"), pulseWidthShown(params));
        runTest(params, new Runnable() {
            public void run() {
                params.findViewById(R.id.sendParamBtn).performClick();
            }
        });
        // After the finished test, the gain level is 1 and nothing is pending.
        assertEquals(1, AppSettings.gainLevel);
        assertEquals(0, AppSettings.pendingCount);
        Activity chart = follow(params);
        assertTrue(chart instanceof DrawLocOtdrActivity);
        assertEquals(15000, AppSettings.locRange);
        // The range and pulse width come from the downloaded file, not from the preset that was
        // sent.
        assertEquals(200, AppSettings.pulseWidth);                    // read back from the file

        // With the file saved, the launcher opens the trace directly; the parameter screen only saves.
        select.findViewById(R.id.btn_call_modotdr).performClick();
        assertEquals(DrawLocOtdrActivity.class.getName(), nextStarted(select));
        Activity again = open(LocParameterActivity.class);
        again.findViewById(R.id.sendParamBtn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void poleMovesOneSampleAndLeavingKeepsItCappedAtWindowStart() throws Exception {
        DrawLocOtdrActivity a = openLoc(this);
        // The pole opens at the position already saved in statusCode.
        int end = pole(a, "cursor");
        assertEquals(end, AppSettings.statusCode);
        menu(a, R.id.pole_right);
        menu(a, R.id.pole_right);
        menu(a, R.id.pole_left);
        // Two steps right and one step left leave the pole one sample past where it started.
        assertEquals(end + 1, pole(a, "cursor"));
        a.onBackPressed();
        // Leaving the screen saves the pole to statusCode and resets rangeIndex to 0.
        assertEquals(end + 1, AppSettings.statusCode);
        assertEquals(0, AppSettings.rangeIndex);

        AppSettings.statusCode = AppSettings.windowStart + 50;        // a saved pole past windowStart
        a = openLoc(this);
        assertEquals(AppSettings.windowStart + 50, pole(a, "cursor"));
        menu(a, R.id.pole_left);
        a.onBackPressed();
        // One step left from windowStart + 50 gives windowStart + 49, but the saved value is
        // capped at windowStart.
        assertEquals(AppSettings.windowStart, AppSettings.statusCode);
    }

    @Test
    public void chartMenuOpensTheOtherResultsOrTheirParameterScreens() throws Exception {
        DrawLocOtdrActivity a = openLoc(this);
        // With no 0m.txt saved, getMod shows the no-data Snackbar, starts the mod parameter screen
        // and sets retryCount to 1.
        menu(a, R.id.getMod);
        awaitSnackbar(a, "未找到ID号为0的数据", 2000);
        assertEquals(ModParameterActivity.class.getName(), nextStarted(a));
        assertEquals(1, AppSettings.retryCount);
        Thread.sleep(1000);                                           // the menu takes one item a second
        menu(a, R.id.drawPoint);
        assertEquals(PointParameterActivity.class.getName(), nextStarted(a));
        menu(a, R.id.set);
        assertEquals(LocParameterActivity.class.getName(), nextStarted(a));

        // openLoc has already created the download folder, so the mod trace can be written next to
        // 0l.txt.
        File mod = download("0m.txt");
        Files.write(mod.toPath(), TraceFile.trace(15000, 500, 10000, 0, true, new Random(3)));
        Thread.sleep(1000);
        menu(a, R.id.getMod);
        // Now that the mod file exists, getMod opens its chart directly and resets retryCount to
        // 0.
        assertEquals(DrawModOtdrActivity.class.getName(), nextStarted(a));
        assertEquals(0, AppSettings.retryCount);
    }

    @Test
    public void startOnTheChartRunsANewTestAndOpensItsTrace() throws Exception {
        startDevice();
        // The 5 km range is set before the chart opens, so the new test's file carries range
        // position 1.
        AppSettings.locRange = 5000;
        final DrawLocOtdrActivity a = openLoc(this);
        runTest(a, new Runnable() {
            public void run() {
                // The start item is chosen on the test thread, and runTest then waits for the
                // device and the download.
                menu(a, R.id.start);
            }
        });
        Activity next = follow(a);
        assertTrue(next instanceof DrawLocOtdrActivity);
        assertEquals(1, AppSettings.modRangePosition);                       // the new file's range: 5 km
    }
}
