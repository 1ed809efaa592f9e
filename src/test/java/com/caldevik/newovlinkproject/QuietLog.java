package com.caldevik.newovlinkproject;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Drops debug logs in the wave tests: DrawWaveActivity's frame dispatcher polls without pause and
 * logs on every empty pass, which Robolectric's ShadowLog would keep in memory without end.
 */
@Implements(Log.class)
public class QuietLog extends ShadowLog {
    @Implementation
    protected static int d(String tag, String msg) {
        return 0;
    }
}
