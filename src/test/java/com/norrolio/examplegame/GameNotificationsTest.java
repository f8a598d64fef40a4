/*
 * Schedules two notification alarms, cancels one, and checks that exactly one alarm remains, set
 * about an hour out. Firing it must post the notification under an id derived from its string id,
 * and tapping the posted notification must launch the game with that id. Alarms are read from the
 * emulated AlarmManager and fired through mHost, so no real time passes.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.notifications.GameNotification;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.notifications.OnGameNotificationAlarmReceiver;

public class GameNotificationsTest extends ExampleGameCase {

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresUnlessCancelled() throws Exception {
        startGame();
        GameNotificationsManager manager = DalrodexSdk.getNotificationsManager();
        // Taken before scheduling, so the measured delay also includes scheduling time. That is
        // why a 5 s window is allowed.
        long scheduledAt = System.currentTimeMillis();
        manager.scheduleNotificationAlarm(inGame("daily", "Your daily coins are waiting"), 3600000);
        manager.scheduleNotificationAlarm(inGame("weekly", "A new week of missions"), 7200000);
        // The alarm is cancelled by the same string id it was scheduled with.
        manager.cancelNotificationAlarm("weekly");

        List<ShadowAlarmManager.ScheduledAlarm> alarms = notificationAlarms();
        assertEquals(1, alarms.size());
        long delay = alarms.get(0).getTriggerAtMs() - scheduledAt;
        // Expects 3600000 ms (one hour), allowing up to 5000 ms more.
        assertTrue("fires in " + delay + " ms", delay >= 3600000 && delay < 3605000);

        mHost.fire(alarms.get(0));
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the Java hashCode of the string "daily".
        Notification posted = shadowOf(notifications).getNotification("daily".hashCode());
        assertEquals("Your daily coins are waiting", shadowOf(posted).getContentTitle());
        // Only one notification is posted, which shows the cancelled weekly alarm posted nothing.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Tapping it launches the game with the notification's id.
        shadowOf(mApp).clearNextStartedActivities();
        // Sending the content intent queues the activity it carries, and the host then opens it.
        posted.contentIntent.send();
        mHost.openNextStartedActivity();
        Intent launch = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("daily", launch.getStringExtra(GameNotificationsManager.NOTIFICATION_EXTRAS_KEY));
    }

    /**
     * Targets this game's package under the "installed" condition with the launch action. The id
     * is the ninth of the eleven constructor arguments.
     */
    private GameNotification inGame(String id, String title) {
        return new GameNotification(title, "Come back to Example Game", List.of(mApp.getPackageName()),
                List.of("installed"), List.of(GameNotificationsManager.LAUNCH_GAME_ACTION), null, null, null, id, false, true);
    }

    /**
     * Keeps only alarms whose pending intent targets OnGameNotificationAlarmReceiver, so the SDK's
     * other alarms are not counted.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> notificationAlarms() {
        return mHost.getAlarms().stream().filter(alarm -> OnGameNotificationAlarmReceiver.class.getName().equals(
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).collect(Collectors.toList());
    }
}
