/*
 * Builds a plain text view as the game's screen, hands it to the SDK's lifecycle listener and gets
 * back an init task. The task runs on its own background thread, and its future is kept for
 * callers. Resume and pause are reported as game start and pause. Exit is reported only when the
 * activity is really finishing, while the executor is shut down on every destroy.
 */
package com.norrolio.examplegame;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.publicsdk.DalrodexPublicSdk;

/**
 * The example game's main activity: hands its view to the SDK, runs the SDK's init task off the
 * main thread, and tells the SDK when the game starts, pauses and exits.
 */
public class ExampleGameActivity extends Activity {

    /**
     * One worker thread, so the init task never runs on the main thread; onDestroy shuts it down.
     */
    private final ExecutorService mInitExecutor = Executors.newSingleThreadExecutor();
    private Future<DalrodexSdk.DalrodexInitResult> mInitResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView gameView = new TextView(this);
        gameView.setText("Example Game");
        final DalrodexPublicSdk.DalrodexInitTask initTask =
                DalrodexPublicSdk.getLifecycleListener(this).onMainActivityCreate(this, gameView);
        // Stays null until onCreate has run; getInitResult hands out this future so a caller can
        // block on get() for the result.
        mInitResult = mInitExecutor.submit(initTask::execute);
    }

    /** The init task's result, as its future gives it. */
    public Future<DalrodexSdk.DalrodexInitResult> getInitResult() {
        return mInitResult;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DalrodexPublicSdk.getLifecycleListener(this).onGameStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DalrodexPublicSdk.getLifecycleListener(this).onGamePause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy caused by a configuration change is not an exit, so onGameExit waits for
        // isFinishing().
        if (isFinishing()) {
            DalrodexPublicSdk.getLifecycleListener(this).onGameExit();
        }
        mInitExecutor.shutdown();
    }
}
