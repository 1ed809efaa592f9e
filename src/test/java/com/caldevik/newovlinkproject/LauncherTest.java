/*
 * Checks the app's launcher entries. launchers asks the package manager for this package's
 * activities that handle MAIN with the LAUNCHER category, and the test expects exactly three. Each
 * one is set up with AppSettings.frameId at 7. NewTestActivity must show the usage text somewhere
 * in its view tree; the others must show "7号" and start the expected screens when their buttons
 * are clicked.
 */
package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.caldevik.lfdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppHarness {

    static List<String> launchers() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /**
     * nextStarted removes the intent it reads, so consecutive clicks each report their own screen.
     */
    static String clickAndGetStarted(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        return nextStarted(a);
    }

    @Test
    public void launcherScreensShowTheDeviceNumberAndOpenTheirScreens() throws Exception {
        List<String> names = launchers();
        assertEquals(3, names.size());
        AppSettings.frameId = 7;
        for (String name : names) {
            // These activities are built directly rather than through open, so stopAll does not
            // tear them down.
            Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            if (a instanceof NewTestActivity) {
                StringBuilder shown = new StringBuilder();
                StartApp.texts(a.getWindow().getDecorView(), shown);
                assertTrue(shown.toString().contains(a.getString(R.string.usage_text)));
                continue;
            }
            assertEquals("7号", ((TextView) a.findViewById(R.id.tv_displayID)).getText().toString());
            if (a instanceof SelectPointActivity) {
                assertEquals(LocParameterActivity.class.getName(), clickAndGetStarted(a, R.id.btn_call_otdr));
                assertEquals(ModParameterActivity.class.getName(), clickAndGetStarted(a, R.id.btn_call_modotdr));
                assertEquals(PointParameterActivity.class.getName(), clickAndGetStarted(a, R.id.btn_call_pointotdr));
            } else {
                a.findViewById(R.id.btn_call_wave).performClick();
                // The started screen is opened with the intent it was given, and its own buttons
                // are then checked.
                Activity wave = follow(a);
                assertEquals("7号", ((TextView) wave.findViewById(R.id.tv_displayID)).getText().toString());
                assertEquals(DrawWaveActivity.class.getName(), clickAndGetStarted(wave, R.id.btn_call_wave));
                assertEquals(ParameterActivity.class.getName(), clickAndGetStarted(wave, R.id.btn_call_otdr));
            }
        }
    }
}
