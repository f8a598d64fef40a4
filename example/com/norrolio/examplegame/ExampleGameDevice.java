package com.norrolio.examplegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * The example game on the device Robolectric plays: before the game starts, the device's external
 * storage is mounted, the game's main activity is its launcher entry (as its manifest would make
 * it) and, when the host gives settings (the back-end stand-in's URLs), they are written where the
 * SDK reads its external settings.
 */
public class ExampleGameDevice extends ExampleGameApplication {

    /** Settings key to value, given by whoever starts the game; null keeps the SDK's defaults. */
    public static Map<String, String> sSettings;

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installLauncherActivity();
        if (sSettings != null) {
            writeSettings(sSettings);
        }
        super.onCreate();
    }

    private void installLauncherActivity() {
        ComponentName main = new ComponentName(this, ExampleGameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    private void writeSettings(Map<String, String> settings) {
        File file = new File(Environment.getExternalStorageDirectory(),
                ".norrolio_dalrodex/" + getPackageName() + ".settings.xml");
        file.getParentFile().mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            xml.append("    <string name=\"").append(setting.getKey()).append("\">")
                    .append(setting.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</string>\n");
        }
        xml.append("</resources>\n");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.toString());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
