package com.dalrodex.utils;

import android.content.Context;
import android.os.StrictMode;

/** Lets the SDK's own network and disk work run where a game's StrictMode would stop it. */
public class StrictModeDisabler {

    public static void disableStrictMode(Context context) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }
}
