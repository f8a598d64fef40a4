/*
 * Progress view contract for user data sync: shown over a given activity, closed later, with
 * listeners told when sync is done.
 */
package norrolio.gameconsole.views;

import android.app.Activity;

import norrolio.common.mvc.IView;

public interface IUserDataSyncView extends IView{
	interface Listener{
		void onSyncDone();
	}
	
	void displayProgress(Activity activity);
	
	void closeProgress();

	void addListener(Listener listener);

	void removeListener(Listener listener);
}
