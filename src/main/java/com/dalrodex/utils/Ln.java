package com.dalrodex.utils;

import android.app.Application;
import android.util.Log;

/**
 * The SDK's log. Info, warnings and errors always go to the Android log; debug and verbose lines
 * only after {@link #init(Application)}, which the SDK calls when its debug setting is on.
 * Messages are format strings, filled in the US locale when arguments are given.
 */
public class Ln {

    private static volatile String sTag = "Dalrodex";
    private static volatile boolean sDebug = false;

    public static void init(Application app) {
        sTag = "Dalrodex/" + app.getPackageName();
        sDebug = true;
    }

    public static boolean isDebugEnabled() {
        return sDebug;
    }

    public static boolean isVerboseEnabled() {
        return sDebug;
    }

    public static void v(String format, Object... args) {
        if (sDebug) {
            Log.v(sTag, format(format, args));
        }
    }

    public static void v(Throwable t, String format, Object... args) {
        if (sDebug) {
            Log.v(sTag, format(format, args), t);
        }
    }

    public static void d(String format, Object... args) {
        if (sDebug) {
            Log.d(sTag, format(format, args));
        }
    }

    public static void d(Throwable t, String format, Object... args) {
        if (sDebug) {
            Log.d(sTag, format(format, args), t);
        }
    }

    public static void d(Throwable t) {
        if (sDebug) {
            Log.d(sTag, String.valueOf(t.getMessage()), t);
        }
    }

    public static void i(String format, Object... args) {
        Log.i(sTag, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(sTag, format(format, args));
    }

    public static void w(Throwable t, String format, Object... args) {
        Log.w(sTag, format(format, args), t);
    }

    public static void e(String format, Object... args) {
        Log.e(sTag, format(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(sTag, format(format, args), t);
    }

    public static void e(Throwable t) {
        Log.e(sTag, String.valueOf(t.getMessage()), t);
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return AndroidUtils.usFormat(format, args);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }
}
