/*
 * Static helpers shared by the SDK. Most are independent, each reading one Android service or
 * setting per call and caching nothing. The store-link methods build on getPackageOrigin, which
 * asks the package manager for the installer of this game's package, so every link call repeats
 * that lookup. The static OriginMode is only set and read through its accessors and is not
 * consulted by getPackageOrigin.
 */
package com.dalrodex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

import norrolio.gameconsole.services.SocialServiceFactory;

/**
 * Android helpers used across the SDK.
 */
public class AndroidUtils {

    private static final String GOOGLE_MARKET_URL_PREFIX = "market://details?id=";
    private static final String AMAZON_MARKET_URL_PREFIX = "amzn://apps/android?p=";
    private static final String GOOGLE_INSTALLER = "com.android.vending";
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /** The store a game was built for, as the game's settings give it (may be null). */
    public enum OriginMode {
        Google, Amazon
    }

    /** Where a package was installed from, as Android reports its installer. */
    public static class PackageOrigin {
        public enum Origin {
            Google, Amazon, Unknown
        }

        private final Origin mOrigin;

        PackageOrigin(Origin origin) {
            mOrigin = origin;
        }

        public Origin getOrigin() {
            return mOrigin;
        }
    }

    private static OriginMode sOriginMode;

    public static String usFormat(String format, Object... args) {
        // Locale.US keeps digits and separators fixed whatever the device's locale: 1.5 with %.1f
        // stays 1.5 rather than 1,5.
        return String.format(Locale.US, format, args);
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE has no positive counterpart, so negating it overflows back to
        // MIN_VALUE.
        return value < 0 ? -value : value;
    }

    public static float abs(float value) {
        return value < 0 ? -value : value;
    }

    /** "wifi", "mobile", "other" or "none". */
    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as none; any connected type other
        // than wifi or mobile is other.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static String getShortenedPackageName(String packageName) {
        return SocialServiceFactory.getShortenedPackageName(packageName);
    }

    public static boolean isConnected(Context context) {
        return SocialServiceFactory.isConnected(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return SocialServiceFactory.isPackageInstalled(context, packageName);
    }

    public static String exceptionToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The store page of a package, in the store this game came from. */
    public static String getMarketUrl(Context context, String packageName, String referrer) {
        // Only an install by the Amazon installer switches to that store's form, which carries no
        // referrer. Every other origin, Unknown included, gets the Google form: package a.b with
        // referrer r gives the Google prefix followed by a.b&referrer=r. A null referrer is
        // appended as the text null.
        if (getPackageOrigin(context, context.getPackageName()).getOrigin() == PackageOrigin.Origin.Amazon) {
            return AMAZON_MARKET_URL_PREFIX + packageName;
        }
        return GOOGLE_MARKET_URL_PREFIX + packageName + "&referrer=" + referrer;
    }

    /** Turns a Google Play URL into the Amazon store's form when this game came from Amazon. */
    public static String convertMarketUrl(Context context, String url) {
        // Only URLs starting with the Google prefix are rewritten; everything after the prefix,
        // query included, is kept as is.
        if (url.startsWith(GOOGLE_MARKET_URL_PREFIX)
                && getPackageOrigin(context, context.getPackageName()).getOrigin() == PackageOrigin.Origin.Amazon) {
            return AMAZON_MARKET_URL_PREFIX + url.substring(GOOGLE_MARKET_URL_PREFIX.length());
        }
        return url;
    }

    /** {major, minor, build, versionCode}, read from the version name "major.minor.build". */
    public static int[] getMyVersion(Context context) {
        int[] version = new int[4];
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                // Each of the first three dot-separated parts keeps its leading digits: 2.3b-rc.7
                // gives 2, 3, 7. A part that starts with a non-digit becomes empty, fails parseInt
                // and stays 0. Missing parts also stay 0, so a version name of 1 gives {1, 0, 0,
                // versionCode}.
                String[] parts = info.versionName.split("\\.");
                for (int i = 0; i < parts.length && i < 3; i++) {
                    try {
                        version[i] = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
                    } catch (NumberFormatException e) {
                        version[i] = 0;
                    }
                }
            }
            version[3] = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the whole array, versionCode included, stays zero.
            Ln.e(e, "Cannot read my own package info");
        }
        return version;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SIM's subscriber id, or null when there is none or it may not be read. */
    public static String getSubscriberId(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the subscriber id needs a phone-state permission; without it Android throws
            // SecurityException, reported here as null.
            return manager == null ? null : manager.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static int getResLayoutIdByName(Context context, String name) {
        // getIdentifier returns 0 when no layout has that name, so callers must check for 0.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static String getResStringByName(Context context, String name) throws Resources.NotFoundException {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // Unlike the layout lookup, a missing string is reported by an exception rather than by 0.
        if (id == 0) {
            throw new Resources.NotFoundException("No string resource named " + name);
        }
        return context.getString(id);
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isValidURL(String url) {
        try {
            // Only the syntax and a known protocol are checked; no connection is made.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static void printCollection(String prefix, Collection<?> collection) {
        // The debug check comes first so the collection is not turned into a string while debug
        // logging is off.
        if (Ln.isDebugEnabled()) {
            Ln.d("%s%s", prefix, String.valueOf(collection));
        }
    }

    public static void setOriginMode(OriginMode originMode) {
        sOriginMode = originMode;
    }

    public static OriginMode getOriginMode() {
        return sOriginMode;
    }

    public static PackageOrigin getPackageOrigin(Context context, String packageName) {
        String installer = null;
        try {
            // Android throws IllegalArgumentException for a package that is not installed; it is
            // logged and handled like a null installer, which gives Unknown.
            installer = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            Ln.d(e, "Unknown package %s", packageName);
        }
        if (GOOGLE_INSTALLER.equals(installer)) {
            return new PackageOrigin(PackageOrigin.Origin.Google);
        }
        if (AMAZON_INSTALLER.equals(installer)) {
            return new PackageOrigin(PackageOrigin.Origin.Amazon);
        }
        return new PackageOrigin(PackageOrigin.Origin.Unknown);
    }
}
