/*
 * Shows a modal progress dialog while user data syncs, and once closeProgress dismisses it, tells
 * every registered listener the sync is done. displayProgress must be called first, because
 * closeProgress does nothing and notifies no one while no dialog is held.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.Vector;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IUserDataSyncView;

public class UserDataSyncView extends BaseView implements IUserDataSyncView{
	
	private ProgressDialog mProgressDialog;
    private final Vector<IUserDataSyncView.Listener> mListeners = new Vector<IUserDataSyncView.Listener>();
	
	@Inject
	public UserDataSyncView(Context context) {
		super(context);
	}

	@Override
	public synchronized void displayProgress(Activity parent) {
		Resources res = mContext.getResources();
		// The dialog is indeterminate and cancelable. Only the most recent dialog is kept in the
		// field, and that is the one closeProgress dismisses.
		mProgressDialog = ProgressDialog.show(
				parent, 
				res.getString(R.string.user_data_progress_title), 
				res.getString(R.string.user_data_progress_content), 
				false, 
				true);
	}

	@Override
	public synchronized void closeProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes a repeated closeProgress do nothing, so listeners hear
			// onSyncDone once per displayed dialog.
			mProgressDialog = null;
			synchronized (mListeners) {
				for (Listener l : mListeners) {
					l.onSyncDone();
				}
			}
		}
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);	
			}
		}

	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);		
	}

}
