/*
 * Acts for Android between test steps under Robolectric. runPendingWork is the loop the other
 * methods end in: it brings the main looper's clock up to real elapsed time and runs one due task
 * at a time. Only when no task is due does it run the next started service, on this thread.
 * runUntil repeats it with short sleeps, while fire and openNextStartedActivity act for the alarm
 * and activity managers. The clock math rests on the two start times taken at construction.
 */
package com.norrolio.examplegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a device, played here under Robolectric: it runs the
 * main looper's posted work, runs the services that the SDK started (as Android would start an
 * IntentService), fires the alarms the SDK set and opens the activities it started.
 */
public class ExampleGameHost {

    private final Application mApp;
    private final long mStartTime = System.currentTimeMillis();
    private final long mStartUptime = SystemClock.uptimeMillis();

    public ExampleGameHost(Application app) {
        mApp = app;
    }

    /**
     * Runs posted work and started services until none is left. Before each piece of work the
     * main looper's clock is brought up to real time (it never runs ahead of it), so work posted
     * with a delay runs once its time has come, as on a device.
     */
    public void runPendingWork() {
        while (true) {
            // The target uptime is the start uptime plus the real time passed. Built at uptime
            // 1000 and 300 ms later with the looper at 1100, behind is 1000 + 300 - 1100 = 200, so
            // the clock moves to 1300. A zero or negative value leaves the clock alone.
            long behind = mStartUptime + System.currentTimeMillis() - mStartTime - SystemClock.uptimeMillis();
            if (behind > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            }
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // A zero duration means nothing is scheduled. One task per pass, then the clock is
            // caught up again, so work that task posted is seen too; services wait until no task
            // is due.
            if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                continue;
            }
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started == null) {
                return;
            }
            runService(started);
        }
    }

    /** Runs posted work until the condition holds, or fails after the timeout. */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        runPendingWork();
        // The condition is checked only after a pass of work. The 20 ms sleeps let real time pass
        // so delayed work comes due, and the interrupt flag is restored before failing.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the game");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            runPendingWork();
        }
    }

    /** The alarms the SDK has set and not cancelled, soonest first. */
    public List<ShadowAlarmManager.ScheduledAlarm> getAlarms() {
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // A copy, so callers can keep iterating while fire cancels alarms.
        return new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
    }

    /** Fires an alarm as Android would when its time comes: its service runs or its broadcast goes out. */
    public void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = alarm.operation;
        // Cancelled first, as a one-shot alarm that went off, so it no longer shows in getAlarms.
        // A pending intent that is neither a service nor a broadcast is treated as an activity
        // start, and the work it started is run afterwards.
        alarmManager.cancel(operation);
        Intent intent = shadowOf(operation).getSavedIntent();
        if (shadowOf(operation).isServiceIntent()) {
            mApp.startService(intent);
        } else if (shadowOf(operation).isBroadcastIntent()) {
            mApp.sendBroadcast(intent);
        } else {
            mApp.startActivity(intent);
        }
        runPendingWork();
    }

    /** Opens the activity started first and not yet opened, as Android would, and returns it. */
    public Activity openNextStartedActivity() {
        // With no started activity left the intent is null and the next line throws
        // NullPointerException; a class that is not an Activity fails in asSubclass.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its onResume hooks
            // have run when it is returned.
            return Robolectric.buildActivity(activityClass, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot open activity " + intent, e);
        }
    }

    /** Runs one started IntentService on this thread, from create to destroy. */
    private void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> serviceClass =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass, intent).create();
            // onHandleIntent is protected, so it is looked up on IntentService and made
            // accessible. Invoking it dispatches to the subclass's override on this thread, not on
            // a worker thread. An exception it throws arrives wrapped in a
            // ReflectiveOperationException and becomes IllegalStateException.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run service " + intent, e);
        }
    }
}
