/*
 * On each package broadcast it logs the action and data string when logging is enabled, then
 * starts the notifications manager.
 */
package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;

import norrolio.common.DalrodexSdk;

/**
 * Receiver for package changes.
 * <p/>
 * Starts the notifications manager when notifications are enabled.
 */
public class PackageStateChangeReceiver extends BroadcastReceiver {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (L.isEnabled()) {
			final String action = intent.getAction();			 
			L.d(action + ": " + intent.getDataString());
		}
		// When the SDK returns no manager, or notifications are disabled, the broadcast is only
		// logged.
		final GameNotificationsManager manager = DalrodexSdk.getNotificationsManager();
		if (manager != null && manager.getNotificationsEnabled()) {
			manager.start();
		}
	}
}
