/*
 * Checks the retry timing of the periodic sync alarm. Settings applied before any test remove
 * throttling and the random delay. A failed sync then moves the sync service's alarm 2 minutes
 * past the moment it fired, and a second failure 3 minutes past. A success restores the original
 * periodic trigger time. Alarms are read from the host's list and filtered to the single one whose
 * PendingIntent targets SyncIntentService.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.services.sync.impl.SyncIntentService;

public class PeriodicSyncTest extends ExampleGameCase {

    /**
     * Runs once before the class's tests start the game, so these values are present from the
     * first start.
     */
    @BeforeClass
    public static void noThrottlingNorRandomDelay() {
        // No throttling between syncs and no random offset, so the back-off alone sets the time.
        ExampleGameDevice.sSettings.put("SyncMinMinutesBetweenSyncs", "0");
        ExampleGameDevice.sSettings.put("SyncMaxRandomDelaySec", "1");
    }

    @Test
    public void aFailedPeriodicSyncRetriesAfterTheGrowingBackOff() throws Exception {
        startGame();

        ShadowAlarmManager.ScheduledAlarm periodic = onlyAlarm();
        assertTrue(periodic.getTriggerAtMs() > System.currentTimeMillis());

        // From here every request gets a 500 from the server, so the sync fired next fails.
        sBackend.setFailing(true);
        // firedAt is taken just before firing, so the measured delay runs from the failing sync to
        // the new trigger.
        long firedAt = System.currentTimeMillis();
        mHost.fire(periodic);
        // SyncInitialFailureDelayMin 2: the first retry comes 2 minutes later...
        assertDelayMinutes(2, firedAt, onlyAlarm());

        firedAt = System.currentTimeMillis();
        mHost.fire(onlyAlarm());
        // ...and each further failure multiplies it by SyncFailureRecedeFactor 1.5.
        assertDelayMinutes(3, firedAt, onlyAlarm());

        sBackend.setFailing(false);
        mHost.fire(onlyAlarm());
        // After a success the periodic alarm is back at its scheduled time, which is still ahead.
        assertEquals(periodic.getTriggerAtMs(), onlyAlarm().getTriggerAtMs());
    }

    /** The one alarm of the sync service (the notifications set theirs too). */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        // Keeps only alarms whose saved intent targets SyncIntentService. Exactly one must exist,
        // so a duplicate sync alarm also fails the test.
        List<ShadowAlarmManager.ScheduledAlarm> syncAlarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : mHost.getAlarms()) {
            if (SyncIntentService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                syncAlarms.add(alarm);
            }
        }
        assertEquals(1, syncAlarms.size());
        return syncAlarms.get(0);
    }

    private static void assertDelayMinutes(double minutes, long firedAt, ShadowAlarmManager.ScheduledAlarm alarm) {
        long delay = alarm.getTriggerAtMs() - firedAt;
        // Accepts the full delay plus up to 5 s for time passing between firedAt and the
        // rescheduling. For 2 minutes, any delay from 120000 up to but not including 125000 ms
        // passes.
        assertTrue("retry in " + delay + " ms", delay >= minutes * 60000 && delay < minutes * 60000 + 5000);
    }
}
