/*
 * Opens each launcher screen named by LauncherTest.launchers and lets the main looper finish its
 * posted work. It then prints the screen's visible texts and renders its decor view into a PNG
 * named after the activity class. texts walks the view tree depth first and stops at any view that
 * is not VISIBLE, so hidden subtrees add nothing.
 */
package com.caldevik.newovlinkproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: runs the three launcher screens under Robolectric, with the device
 * stand-in listening on 127.0.0.1, prints each screen's visible texts and saves a PNG of each
 * in target/screens. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppHarness {

    /**
     * Appends each non-empty TextView's text on its own line, indented two spaces, in tree order.
     * A view that is INVISIBLE or GONE is skipped together with all of its children.
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        startDevice();
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        for (String name : LauncherTest.launchers()) {
            // asSubclass throws if a listed name is not an Activity; setup() takes the activity
            // through create, start and resume.
            Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
            // Idling runs the posted tasks, so the texts and the picture show the screen after its
            // first updates.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = a.getWindow().getDecorView();
            StringBuilder out = new StringBuilder(a.getClass().getSimpleName()).append(":\n");
            texts(decor, out);
            // The bitmap takes the decor's laid-out size, which the w360dp-h640dp-xhdpi qualifiers
            // set.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            File png = new File(dir, a.getClass().getSimpleName() + ".png");
            FileOutputStream file = new FileOutputStream(png);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, file);
            file.close();
            System.out.print(out.append("  -> ").append(png).append('\n'));
        }
    }
}
