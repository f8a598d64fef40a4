/*
 * Wraps an Android PowerManager wake lock, partial by default, and can record how long it is held.
 * When the static enableMonitoring switch is on, acquire stamps the current time and release adds
 * the elapsed time to two counters in a private SharedPreferences file: one keyed by this lock's
 * name and one shared by all locks. Public methods synchronize on the instance and skip the lock,
 * or report false, when no PowerManager was available at construction.
 */
package norrolio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;

public class MonitoredWakeLock {
	private static final String TAG = "MonitoredPartialWakeLock";
	/**
	 * Static, so switching it affects every instance; it is read at each acquire and release.
	 */
	public static boolean enableMonitoring = false;
	private String mName;
	private PowerManager.WakeLock mWakeLock;
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	private long mTimeAcquiredMs = 0;
	private static final String PREF_TOTAL_TIME_ALL_HELD = "totalTimeAllHeld";

	public MonitoredWakeLock(Context context, String name) {
		this(context, name, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MonitoredWakeLock(Context context, String name, int flags) {
		super();
		mName = name;
		mContext = context;

		PowerManager powerMgr = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// If the power service is missing, mWakeLock stays null and every method leaves the lock
		// alone.
		if (powerMgr != null)
			mWakeLock = powerMgr.newWakeLock(flags, mName);
	}

	synchronized public void acquire() {
		if (mWakeLock != null) {
			// A second acquire while held is only logged; the lock is still acquired again.
			if (mWakeLock.isHeld())
				Log.e(TAG, AndroidUtils.usFormat(
						"WakeLock %s acquired AGAIN", mName));

			mWakeLock.acquire();

			if (enableMonitoring)
				outputAcquireStats();
		}
	}

	private void outputAcquireStats() {
		mTimeAcquiredMs = System.currentTimeMillis();
		Log.d(TAG, AndroidUtils.usFormat(
				"WakeLock %s acquired", mName));
	}

	synchronized public void release() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			if (enableMonitoring)
				outputReleaseStats();

			mWakeLock.release();
		}
	}

	private void outputReleaseStats() {
		if (mSharedPrefs == null)
			mSharedPrefs = mContext.getSharedPreferences(TAG,
					Context.MODE_PRIVATE);

		long totalTimeHeldMs = mSharedPrefs.getLong(mName, 0);
		long totalTimeAllWakeLocksHeldMs;
		SharedPreferences.Editor editor = mSharedPrefs.edit();

		// Example: acquired at 1,000,000 ms and released at 1,045,500 ms gives 45,500 ms, logged
		// as 45 sec because the seconds come from integer division.
		long deltaHeldMs = System.currentTimeMillis() - mTimeAcquiredMs;

		totalTimeHeldMs += deltaHeldMs;
		editor.putLong(mName, totalTimeHeldMs);

		// The all-locks total is read, added to and written under one lock, so two releases on
		// different threads do not lose a hold time.
		synchronized (MonitoredWakeLock.class) {
			totalTimeAllWakeLocksHeldMs = mSharedPrefs.getLong(
					PREF_TOTAL_TIME_ALL_HELD, 0) + deltaHeldMs;
			editor.putLong(PREF_TOTAL_TIME_ALL_HELD,
					totalTimeAllWakeLocksHeldMs);
			editor.commit();
		}

		Log.d(TAG,
				AndroidUtils.usFormat(
						"WakeLock %s held for: %d sec (Total time held: %d sec, All time held: %d sec)",
						mName, deltaHeldMs / 1000, totalTimeHeldMs / 1000,
						totalTimeAllWakeLocksHeldMs / 1000));
	}

	synchronized public void setReferenceCounted(boolean value) {
		if (mWakeLock != null)
			mWakeLock.setReferenceCounted(value);
	}

	synchronized public boolean isHeld() {
		if (mWakeLock != null)
			return mWakeLock.isHeld();
		else
			return false;
	}
}
