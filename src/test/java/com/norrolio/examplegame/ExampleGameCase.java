/*
 * The base class every test extends. It owns one back-end server per test class, plus the
 * application, host and game activity that startGame gives each test. The server starts before
 * Robolectric creates the application, whose settings come from it, and stops after the class.
 * Tests must call startGame before using mApp, mHost or mGame, because it fills them in.
 */
package com.norrolio.examplegame;

import android.app.Application;

import com.dalrodex.utils.MoDi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.views.OverlayManager;

/**
 * Runs the example game against the back-end stand-in. The SDK keeps one application per
 * process, so each test class runs in a process of its own (surefire does not reuse forks) and
 * starts the game once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleGameDevice.class)
public abstract class ExampleGameCase {

    /**
     * Static so that application classes, created before any test instance exists, can read the
     * server's settings and XML through ExampleGameCase.sBackend.
     */
    protected static BackendServer sBackend;

    protected Application mApp;
    protected ExampleGameHost mHost;
    protected ActivityController<ExampleGameActivity> mGame;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = new BackendServer();
        sBackend.start();
        // Handed to ExampleGameDevice before Robolectric creates the application for the first
        // test.
        ExampleGameDevice.sSettings = sBackend.getSettings();
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /** Opens the game's main activity and runs the host until the SDK's init ends. */
    protected DalrodexSdk.DalrodexInitResult startGame() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new ExampleGameHost(mApp);
        mGame = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Init includes a first sync with the server, so this wait is 120 s, longer than the
        // others.
        mHost.runUntil(() -> mGame.get().getInitResult().isDone(), 120000);
        // Once isDone is true, get returns the finished result without blocking.
        return mGame.get().getInitResult().get();
    }

    /** Waits until the SDK has done the badge unlocks it was given: it runs them one at a time. */
    protected void awaitBadgeUnlocks() {
        OverlayManager overlays = MoDi.getInjector(mApp).getInstance(OverlayManager.class);
        overlays.unlockingBadge(true);
        overlays.unlockingBadge(false);
    }

    /** The paths of the requests the back end received, in order. */
    protected List<String> receivedPaths() {
        List<String> paths = new ArrayList<>();
        for (BackendServer.Request request : sBackend.getRequests()) {
            // Each entry is the method and the path joined by one space, for example "GET
            // /users/login", which is the form tests search for.
            paths.add(request.method() + " " + request.path());
        }
        return paths;
    }
}
