/*
 * Sync adapter named "notifications" that runs for all users and pulls the notifications JSON into
 * the notifications manager. setUrl and setManager must both be called before sync, or it throws
 * IllegalStateException. sync skips the download when offline or when the server reports nothing
 * newer than the manager's stored timestamp. Otherwise it hands the manager the new JSON and
 * timestamp and shows notifications.
 */
package norrolio.common.services.notifications;

import android.app.Application;
import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import norrolio.common.services.sync.SyncAdapter;

/**
 * Game notifications sync adapter.
 */
public class GameNotificationsSyncAdapter implements SyncAdapter {
	/**
	 * Application context.
	 */
	private final Context mContext;
	/**
	 * Notifications json URI.
	 */
	private String mDownloadUri;
	/**
	 * Notifications manager.
	 */
	private GameNotificationsManager mManager;
	/**
	 * Constructor.
	 * @param context application context.
	 */
	@Inject
	public GameNotificationsSyncAdapter(final Application context) {
		mContext = context;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForActiveUsersOnly() {
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAdapterName() {
		return "notifications";
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean sync(final Countdown timeout) {
		// Stays false when offline, when the download returns null or when the manager rejects the
		// JSON. It becomes true when data was stored or nothing newer exists.
		boolean retVal = false;
		if (mDownloadUri == null) {
			throw new IllegalStateException("Notifications Download URI MUST NOT BE NULL!!!");
		} 
		if (mManager == null) {
			throw new IllegalStateException("Notifications Manager MUST NOT BE NULL!!!");
		}
		if (L.isEnabled()) {
			L.d("Started notifications sync.");
		}
		if (!AndroidUtils.isConnected(mContext)) {
			if (L.isEnabled()) {
				L.d("Notifications sync failed - no connectivity.");
			}
		} else if (HttpUtils.serverHasFreshData(mDownloadUri, mManager.getJsonTimestamp(), (int)timeout.remaining())) {
			// The freshness check and the download each take whatever is left of the countdown,
			// cast to int, so both share one time budget.
			final HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(mDownloadUri, null, HttpUtils.HttpRequestType.GET, null, null, null, null, (int)timeout.remaining());
			if (result == null) {
				if (L.isEnabled()) {
					L.e("Aborting notifications sync, see errors above.");
				}
			} else if (mManager.setJson(result.getResult())) {
				// The timestamp is saved only after setJson accepts the payload, so a rejected
				// payload does not advance the stored timestamp.
				mManager.setJsonTimestamp(result.getTimestamp());
				mManager.showNotifications();
				retVal = true;
			}
		} else {
			if (L.isEnabled()) {
				L.d("No new notifications data.");
			}
			retVal = true;
		}
		return retVal;
	}
	/**
	 * Sets the manager for this adapter.
	 * @param manager notifications manager.
	 */
	public void setManager(final GameNotificationsManager manager) {
		mManager = manager;
	}
	/**
	 * Sets the target url where data should be pulled from.
	 * @param downloadUri target data url.
	 */
	public void setUrl(final String downloadUri) {
		mDownloadUri = downloadUri;
	}
}
