package com.dalrodex.utils;

import android.content.Context;
import android.webkit.WebSettings;

/** The device's web user agent, read once by {@link #setup(Context)}. */
public class UserAgentStringGetter {

    private static volatile String sUserAgent;

    public static void setup(Context context) {
        if (sUserAgent == null) {
            try {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } catch (RuntimeException e) {
                Ln.w(e, "No web user agent, using the system's");
                sUserAgent = System.getProperty("http.agent");
            }
        }
    }

    public static String get() {
        return sUserAgent;
    }
}
