/*
 * Controller contract for user data sync; it takes an owner activity and starts a sync on request.
 */
package norrolio.gameconsole.controllers;

import android.app.Activity;

import norrolio.gameconsole.views.IUserDataSyncView;

public interface UserDataSyncController extends IController<IUserDataSyncView>
{
	void setOwnerActivity(Activity activity);
	/**
	 * Triggers data synchronization.
	 */
	void triggerSync();
}
