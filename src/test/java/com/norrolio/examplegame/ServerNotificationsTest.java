/*
 * Follows game notifications from the master election to a posted notification and its tap. The
 * game becomes master once its init alarm fires, and its notification download then runs with the
 * game's syncs. Which notifications get posted depends on the packages installed when a sync
 * succeeds: an installed Star Miner first blocks them all, and removing it lets one through. The
 * test also checks the download's game name and version, and the market intent the notification
 * opens.
 */
package com.norrolio.examplegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import backend.BackendServer;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.notifications.GameNotificationInitReceiver;

public class ServerNotificationsTest extends ExampleGameCase {

    @Test
    public void theMasterDownloadsTheNotificationsAndPostsTheOneWhoseConditionsHold() throws Exception {
        startGame();
        // 10 s after the application the manager starts; with no master yet it sets the election alarm.
        mHost.runUntil(() -> initAlarm() != null, 30000);
        // Firing the alarm runs the election, after which the game's own package is expected as
        // master.
        mHost.fire(initAlarm());
        assertEquals(mApp.getPackageName(), DalrodexSdk.getNotificationsManager().getMasterPackageName());

        // The master's adapter runs with the game's next sync, here the one of its pause. Star
        // Miner is installed then, so no notification's conditions hold.
        PackageInfo starMiner = new PackageInfo();
        starMiner.packageName = "com.norrolio.games.starminer";
        // Installed through the package manager's shadow before the pause, so the sync's condition
        // check sees it.
        shadowOf(mApp.getPackageManager()).installPackage(starMiner);
        mGame.pause();
        mHost.runUntil(() -> LifecycleSyncTest.analyticsLogged("Sync/Suspend/Success/"), 60000);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Once it is removed (and the SDK's 15 s list of installed packages is renewed), the next
        // sync's success shows the stored notifications again, though the server's file has not
        // changed.
        shadowOf(mApp.getPackageManager()).removePackage(starMiner.packageName);
        long removed = System.currentTimeMillis();
        // Waits until more than 15000 ms have passed since the removal, allowing up to 20000 ms.
        mHost.runUntil(() -> System.currentTimeMillis() - removed > 15000, 20000);
        // Resuming and then pausing starts another suspend sync.
        mGame.resume().pause();
        mHost.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 60000);
        // The earliest GET of the notification list is the one checked.
        BackendServer.Request download = sBackend.getRequests().stream()
                .filter(r -> r.method().equals("GET") && r.path().equals("/notifications/games")).findFirst().get();
        // gn is the short package name and gv the installed version. The server uses both to
        // choose which notifications to send.
        assertEquals("examplegame", download.param("gn"));
        assertEquals("1.0.0", download.param("gv"));

        // Rocket Run's "installed" does not hold (it is not installed), so only Star Miner's is posted.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Try Star Miner", shadowOf(posted.get(0)).getContentTitle());
        // The skip of the other notification is expected in the analytics log as well.
        assertTrue(LifecycleSyncTest.analyticsLogged("notificationsVerbose/showNotifications/error/conditionsNotMet/0/1"));

        // Tapping it opens the proxy, which opens Star Miner's store page (its first action, market).
        shadowOf(mApp).clearNextStartedActivities();
        posted.get(0).contentIntent.send();
        // The tap starts the proxy. Opening it lets it start the market intent read below.
        mHost.openNextStartedActivity();
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Only the prefix is compared, since the referrer value follows it.
        assertTrue(market.getDataString().startsWith("market://details?id=com.norrolio.games.starminer&referrer="));
    }

    /**
     * Returns null until the manager has set its init alarm, which is what runUntil waits for.
     */
    private ShadowAlarmManager.ScheduledAlarm initAlarm() {
        return mHost.getAlarms().stream().filter(alarm -> GameNotificationInitReceiver.class.getName().equals(
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).findFirst().orElse(null);
    }
}
