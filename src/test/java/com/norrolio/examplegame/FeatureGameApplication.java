/*
 * Prepares the emulated device's storage, installer record and Android id, and writes the server's
 * settings XML where the SDK looks for it. It then gives the SDK a settings object filled from the
 * server's URL map. Both the file and the map come from ExampleGameCase.sBackend, so the server
 * must already be running when Robolectric creates this application.
 */
package com.norrolio.examplegame;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings.Secure;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import norrolio.common.DalrodexSdk;

/**
 * A game that builds its own DalrodexSdk.Settings to turn on what the public SDK leaves off
 * (remotely controlled vars, billing), pointed at the back-end stand-in, and starts the SDK with
 * them. On Robolectric's device, storage is mounted, the external settings file written, the
 * device has an Android id and the installer Android reports for the game is the one a test
 * gives (null: none).
 */
public class FeatureGameApplication extends Application {

    static String sInstaller;

    @Override
    public void onCreate() {
        super.onCreate();
        // Storage is mounted first, because the settings file below is written to external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        getPackageManager().setInstallerPackageName(getPackageName(), sInstaller);
        Secure.putString(getContentResolver(), Secure.ANDROID_ID, "5e1f0c2a9b7d3e64");
        // The path is the external storage directory, then EXTERNAL_DIRECTORY, then the package
        // name followed by ".settings.xml".
        File file = new File(Environment.getExternalStorageDirectory(), DalrodexSdk.EXTERNAL_DIRECTORY + "/" + getPackageName() + ".settings.xml");
        file.getParentFile().mkdirs();
        try {
            Files.writeString(file.toPath(), ExampleGameCase.sBackend.getSettingsXml());
        } catch (IOException e) {
            // Rethrown unchecked because onCreate cannot throw IOException, so the application
            // fails to start.
            throw new IllegalStateException(e);
        }

        Map<String, String> urls = ExampleGameCase.sBackend.getSettings();
        DalrodexSdk.Settings settings = new DalrodexSdk.Settings();
        settings.gameId = "1004";
        // A game may wait longer for its init sync than the public SDK does.
        settings.initDelaySeconds = 30;
        settings.failureRecedeFactor = 1.5f;
        settings.initialFailureDelayMin = 2;
        settings.maxFailureDelayMin = 300;
        settings.maxRandomDelaySec = 60;
        // 1500 minutes is 25 hours.
        settings.periodicSyncMinutes = 1500;
        // 7 * 24 * 60 = 10080 minutes, one week.
        settings.maxMinutesFromLastLaunch = 7 * 24 * 60;
        // Each URL is looked up by its key, and a key missing from the server's map leaves that
        // field null.
        settings.syncCategoriesUrl = urls.get("SyncCategoriesUrl");
        settings.syncResolutionsUrl = urls.get("SyncResolutionsUrl");
        settings.syncCatalogUrl = urls.get("SyncCatalogUrl");
        settings.syncMissionsUrl = urls.get("SyncMissionsUrl");
        settings.userDataLoginUrl = urls.get("UserDataLoginUrl");
        settings.userDataUpdateUrl = urls.get("UserDataUpdateUrl");
        settings.remotelyControlledVarsEnabled = true;
        settings.remotelyControlledVarsDownloadUri = urls.get("RemotelyControlledVarsUrl");
        settings.billingPublicKey = "the game's licence key from its store console";
        // The SDK is started last, after every field has been set.
        DalrodexSdk.getLifecycleListener().onApplicationStart(this, settings);
    }
}
