/*
 * Checks one notification condition without a server or sync. The manager is handed the
 * notification JSON directly and asked to show it. Its not_installed condition names this game's
 * own package, which is installed, so nothing may be posted.
 */
package norrolio.common.services.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationConditionsTest {

    @Test
    public void aNotificationWhoseConditionDoesNotHoldPostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        GameNotificationsManager manager = MoDi.getInjector(app).getInstance(GameNotificationsManager.class);
        // Anything but "installed" asks that the package be absent, and this game is installed.
        manager.setJson("{\"config\": {\"minimumDelayHours\": 0, \"delayBetweenNotificationsHours\": 0, \"versionCode\": 1},"
                + " \"notifications\": [{\"title\": \"Get Example Game\", \"msg\": \"It is free\","
                + " \"condition1\": \"not_installed\", \"packageName1\": \"" + app.getPackageName() + "\", \"action\": \"market\"}]}");
        // Called directly, with no sync or master election before it.
        manager.showNotifications();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
