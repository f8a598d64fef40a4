package com.dalrodex.utils;

import android.util.Log;

/**
 * The notifications and settings log, tagged with the game's package. Silent until
 * {@link #enable(String)}; {@link #es(String, Object...)} logs an error even when silent.
 */
public class L {

    private static volatile String sTag = "Dalrodex";
    private static volatile boolean sEnabled = false;

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void enable(String packageName) {
        sTag = packageName;
        sEnabled = true;
    }

    public static void v(String format, Object... args) {
        if (sEnabled) {
            Log.v(sTag, Ln.format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (sEnabled) {
            Log.d(sTag, Ln.format(format, args));
        }
    }

    public static void w(String format, Object... args) {
        if (sEnabled) {
            Log.w(sTag, Ln.format(format, args));
        }
    }

    public static void w(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.w(sTag, Ln.format(format, args), t);
        }
    }

    public static void e(String format, Object... args) {
        if (sEnabled) {
            Log.e(sTag, Ln.format(format, args));
        }
    }

    public static void e(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.e(sTag, Ln.format(format, args), t);
        }
    }

    public static void es(String format, Object... args) {
        Log.e(sTag, Ln.format(format, args));
    }
}
