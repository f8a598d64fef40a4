package norrolio.common.services.notifications;

import android.app.Activity;
import android.os.Bundle;

import com.dalrodex.utils.MoDi;

/**
 * Opened by a tapped notification: hands its intent to the notifications manager, which does
 * what the notification's action says, and finishes.
 */
public class NotificationProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MoDi.getInjector(this).getInstance(GameNotificationsManager.class).handleProxiedAction(this, getIntent());
		finish();
	}
}
