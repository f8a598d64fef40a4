/*
 * Handles the scheduled notification alarm, getting the sync service and the manager from the
 * injector for the receiving context. When notifications are disabled it cancels sync. When they
 * are enabled and the intent carries the in-game notification category, it builds one in-game
 * notification from the intent's extras. Any other intent makes the manager show its
 * notifications.
 */
package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import norrolio.common.services.sync.SyncService;

/**
 * Alarm scheduled receiver.
 */
public class OnGameNotificationAlarmReceiver extends BroadcastReceiver {
	/**
	 * Action used by the PendingIntent.
	 */
	public static final String ACTION = "com.norrolio.game.notifications.OnGameNotificationAlarmReceiver.ACTION";
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public void onReceive(final Context context, final Intent intent) {
		if (L.isEnabled()) {
			L.d("OnGameNotificationAlarmReceiver received!");
		}
		final SyncService service = MoDi.getInjector(context).getInstance(SyncService.class);
		final GameNotificationsManager manager = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
		if (manager.getNotificationsEnabled()) {
			// getCategories returns null for an intent with no categories, so the null check must
			// come before contains.
			final Set<String> cats = intent.getCategories(); 
			if (cats != null && cats.contains(GameNotificationsManager.IN_GAME_NOTIFICATION_CATEGORY)) {
				handleInGameNotification(context, intent);
			} else {
				manager.showNotifications();
			}
		} else {
			service.cancelSync();
		}
	}
	
	/**
	 * Builds a notification aimed at the receiving app's own package, with the "installed"
	 * condition and the launch-game action. Title, text, id, icon and removeOnLaunch come from
	 * fixed extra keys, and removeOnLaunch reads false when its key is absent. The notification is
	 * marked in-game and passed to the manager for display.
	 */
	private void handleInGameNotification(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String title = extras.getString("title");
		String text = extras.getString("text");
		String id = extras.getString("id");
		boolean removeOnLaunch = extras.getBoolean("removeOnLaunch");
		String iconName = extras.getString("icon");
		List<String> packageNames = new ArrayList<String>();
		
		packageNames.add(context.getPackageName());
		List<String> conditions = new ArrayList<String>();
		conditions.add("installed");
		
		List<String> actions = new ArrayList<String>();
		actions.add(GameNotificationsManager.LAUNCH_GAME_ACTION);
		GameNotification gameNotification = new GameNotification(title,
				text, 
				packageNames,
				conditions,
				actions,
				/*promotionUrl*/null, 
				/*icon*/iconName,
				/*url*/null,
				/*id*/id,
				/*removeOnLaunch*/ removeOnLaunch,
				/*isIngameNotification*/true);
		
		GameNotificationsManager manager = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
		manager.displayNotification(gameNotification);
	}
}
