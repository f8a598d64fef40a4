package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

/**
 * Receiver which starts the notifications master decision tree.
 */
public class GameNotificationInitReceiver extends BroadcastReceiver {
	/**
	 * Action used to initialize the notification system.
	 */
	public static String ACTION = "com.norrolio.GameNotificationInitReceiver.ACTION";
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public void onReceive(final Context context, final Intent intent) {
		L.d("In receiver!");
		// The manager is looked up from the injector on every broadcast, and the receiver keeps no
		// state between deliveries.
		final GameNotificationsManager gnm = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
		gnm.startMasterDecisionTree();
	}
	
}
