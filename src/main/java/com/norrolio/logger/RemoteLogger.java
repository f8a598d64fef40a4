package com.norrolio.logger;

import android.util.Log;

/**
 * The SDK's analytics and remote log. No log server is named to the SDK, so events and messages
 * go to the Android log (tag "RemoteLogger").
 */
public class RemoteLogger {

    private static final String TAG = "RemoteLogger";
    private static final Factory sFactory = new Factory();

    public static class Factory {
        private final RemoteLogger mLogger = new RemoteLogger();

        public RemoteLogger getRemoteLogger() {
            return mLogger;
        }
    }

    public static Factory getFactory() {
        return sFactory;
    }

    /** The install referrer of this game; none reaches the logger here, so null. */
    public static String getReferrer() {
        return null;
    }

    public void logAnalytics(String info) {
        Log.i(TAG, "analytics: " + info);
    }

    public void log(int level, String tag, String msg, boolean logAnalytics) {
        Log.println(level, tag, msg);
        if (logAnalytics) {
            logAnalytics(tag + ": " + msg);
        }
    }
}
