/*
 * Tells the SDK's lifecycle listener that the application was created, right after Android's own
 * onCreate, so the SDK starts with the process.
 */
package com.norrolio.examplegame;

import android.app.Application;

import norrolio.publicsdk.DalrodexPublicSdk;

/**
 * The example game's Application: it starts the SDK.
 */
public class ExampleGameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DalrodexPublicSdk.getLifecycleListener(this).onApplicationCreate();
    }
}
