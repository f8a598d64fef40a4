/*
 * Prepares the Robolectric device before the SDK starts. Storage state, Android id, version name
 * and a launcher activity are set through shadows. An optional settings map is turned into a
 * string-resource XML file on external storage. All of it happens before super.onCreate, where the
 * SDK is started, so the SDK already sees it.
 */
package com.norrolio.examplegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings.Secure;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import norrolio.common.DalrodexSdk;

/**
 * The example game on the device Robolectric plays: before the game starts, the device's external
 * storage is mounted and, when the host gives settings (the back-end stand-in's URLs), they are
 * written where the SDK reads its external settings. The device has an Android id, as every real
 * device has. The game's version and its launcher activity are what its own manifest would give
 * Android.
 */
public class ExampleGameDevice extends ExampleGameApplication {

    /** Settings key to value, given by whoever starts the game; null keeps the SDK's defaults. */
    public static Map<String, String> sSettings;

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Secure.putString(getContentResolver(), Secure.ANDROID_ID, "3c9a7e0d52b8f146");
        ShadowPackageManager packages = shadowOf(getPackageManager());
        packages.getInternalMutablePackageInfo(getPackageName()).versionName = "1.0.0";
        ComponentName main = new ComponentName(this, ExampleGameActivity.class);
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        if (sSettings != null) {
            writeSettings(sSettings);
        }
        // Must stay last: the SDK starts here and would otherwise look at the device before it is
        // prepared.
        super.onCreate();
    }

    private void writeSettings(Map<String, String> settings) {
        // The path is the external storage root, then EXTERNAL_DIRECTORY, then the package name
        // plus .settings.xml; parent directories are created first so the writer can open the
        // file.
        File file = new File(Environment.getExternalStorageDirectory(),
                DalrodexSdk.EXTERNAL_DIRECTORY + "/" + getPackageName() + ".settings.xml");
        file.getParentFile().mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            // Only values are escaped, & before < so the & of &lt; is not escaped again: a&b<c
            // becomes a&amp;b&lt;c. Keys are written as they are.
            xml.append("    <string name=\"").append(setting.getKey()).append("\">")
                    .append(setting.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</string>\n");
        }
        xml.append("</resources>\n");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.toString());
        } catch (IOException e) {
            // A failed write stops the device's start instead of letting the SDK run on its
            // defaults.
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
