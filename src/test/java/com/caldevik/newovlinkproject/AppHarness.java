package com.caldevik.newovlinkproject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevik.devicestandin.DeviceStandIn;
import com.caldevik.lfdproject.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared set-up of the flow tests: fresh AppSettings, the device stand-in on 127.0.0.1. */
public abstract class AppHarness {
    /** AppSettings as the class loaded, taken before any test changes it. */
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        // Final statics are skipped, since reflection cannot set them back and they cannot change
        // anyway.
        try {
            for (Field f : AppSettings.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    DEFAULTS.put(f, f.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            // A failure here aborts class initialisation, so no test can run against settings that
            // were never recorded.
            throw new AssertionError(e);
        }
    }

    protected DeviceStandIn device;
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void resetSettings() throws Exception {
        // Every recorded field is written back, including those whose starting value was null.
        for (Map.Entry<Field, Object> e : DEFAULTS.entrySet()) e.getKey().set(null, e.getValue());
        AppSettings.serverAddress = "127.0.0.1";
    }

    @After
    public void stopAll() {
        // Each controller goes through pause, stop and destroy in lifecycle order. The device is
        // stopped only if startDevice ran, and a pending AppSettings.timer is cancelled so it
        // cannot fire during the next test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        if (device != null) device.stop();
        if (AppSettings.timer != null) AppSettings.timer.cancel();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Selects the item of the activity's own options menu, whose title the screen may change. */
    static void menu(Activity a, int id) {
        // The looper is idled afterwards so that work posted by the menu handler has run before
        // the test checks anything.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void startDevice() throws Exception {
        device = new DeviceStandIn(Files.createTempDirectory("device").toFile(), null, 0);
        device.start();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible before
        // it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /** Opens the screen that the activity started last, with the intent it gave. */
    protected Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed or checked only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", next != null);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static String nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    interface Cond {
        boolean ok();
    }

    /**
     * Polls every 10 ms, idling the main looper before each check so that callbacks posted from
     * other threads get to run. A timeout of zero or less returns false without checking at all.
     */
    static boolean idleUntil(Cond c, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.ok()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts of the Snackbars shown in the activity's window. */
    static List<String> snackbars(Activity a) {
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Matches on the design library's snackbar_text id, so a Snackbar still in the view tree
        // counts whether or not it is visible.
        if (v.getId() == android.support.design.R.id.snackbar_text) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** What the pulse-width spinner shows: its caption, then each value view it holds. */
    static List<String> pulseWidthShown(Activity a) {
        ViewGroup spinner = (ViewGroup) a.findViewById(R.id.sp_pulseWidth);
        List<String> texts = new ArrayList<>();
        // Every child is cast to TextView; a child of any other kind would throw
        // ClassCastException.
        for (int i = 0; i < spinner.getChildCount(); i++) texts.add(((TextView) spinner.getChildAt(i)).getText().toString());
        return texts;
    }

    static void awaitSnackbar(final Activity a, final String text, long timeoutMs) throws InterruptedException {
        // The failure message lists the Snackbar texts that were found, to show what appeared
        // instead.
        assertTrue("no Snackbar \"" + text + "\" in " + snackbars(a), idleUntil(new Cond() {
            public boolean ok() {
                return snackbars(a).contains(text);
            }
        }, timeoutMs));
    }

    /** Waits for the "文件下载完成" dialog of a finished download and presses 确定. */
    static void confirmDownload() throws InterruptedException {
        // Allows 20 s for the latest dialog to be a showing AlertDialog, then clicks its positive
        // button.
        assertTrue("no download dialog", idleUntil(new Cond() {
            public boolean ok() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d.isShowing();
            }
        }, 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a test from a screen: sends, waits out the device, confirms the download. */
    static void runTest(Activity a, Runnable send) throws InterruptedException {
        // send runs on the test thread, and the following Snackbar wait gives the device exchange
        // up to 20 s to finish.
        send.run();
        awaitSnackbar(a, "数据接收完成", 20000);
        confirmDownload();
    }

    static File download(String name) {
        // Resolves a name under the otdrDownload folder of external storage, for example
        // otdrDownload/0l.txt.
        return new File(Environment.getExternalStorageDirectory(), "otdrDownload/" + name);
    }
}
