/*
 * Binds to a social service hosted in another package and hands callers an adapted service
 * interface through a callback. It also builds explicit intents that open that package's game page
 * and catalog screens, carrying the caller's package name and a launch-event tag. The rest are
 * static helpers for network state, requested permissions and installed packages. Binding state
 * lives in two static fields shared by getSocialService and releaseSocialService, so a call made
 * while bound does not bind again until release. The installed-package lookup keeps its own
 * time-limited static cache guarded by a lock.
 */
package norrolio.gameconsole.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.Iterator;

public final class SocialServiceFactory {

	/**
	 * Package that hosts the service and both activities the intents below target explicitly.
	 */
	public static final String DALRODEX_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";
	public static final String SPLICED_GAME_UID = "dalrodex.norrolio.gameconsole.com";
	
	private static final String GAME_PAGE_ACTIVITY_CLASS = "norrolio.gameconsole.activities.GamePageActivity";
	public static final String SHOW_GAME_PAGE_ACTION = "norrolio.gameconsole.services.SocialServiceFactory.SHOW_GAME_PAGE_ACTION";
	public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";
	public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";

	public static final String LAUNCH_EVENT_MORE_GAMES = "launchEvent_moreGames";
	public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame"; // exit from game 
	public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";
	public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";
	public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";

	public static final String CATALOG_ACTIVITY_CLASS = "norrolio.gameconsole.views.impl.Catalog";

	private static final String SERVICE_FULL_QUALIFIED_NAME = "norrolio.gameconsole.services.impl.SocialService";

	/**
	 * Created lazily on the first bind and dropped on release; it captures the callback passed
	 * when it was created, so later calls reuse that earlier callback until releaseSocialService
	 * clears it.
	 */
	private static ServiceConnection mServiceConnection;
	/**
	 * Set only when bindService reports success; checked first so that a bound process returns
	 * true without binding again.
	 */
	private static boolean mIsBound = false;

	public static final boolean getSocialService(final Context ctx, final IConnectionCallback connectionCallback) {
		if (mIsBound) {
			return true;
		}

		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName className) {
					connectionCallback.onServiceDisconnected();
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Converts the raw binder into the interface proxy, then wraps it with
					// GameSocialService.adapt before handing it to the callback.
					IGameSocialServiceAndroid androidSocialService = IGameSocialServiceAndroid.Stub.asInterface(service);
					connectionCallback.onServiceConnected(GameSocialService.adapt(androidSocialService));
				}
			};
		}

		Intent intent = new Intent();
		intent.setClassName(DALRODEX_PACKAGE_NAME, SERVICE_FULL_QUALIFIED_NAME);
		// BIND_AUTO_CREATE starts the service if it is not running; a false return leaves mIsBound
		// false, so the caller gets false and may retry with the same connection object.
		if (ctx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			mIsBound = true;
		}
		return mIsBound;
	}

	/**
	 * Does nothing unless a bind succeeded; otherwise it unbinds with the same connection object
	 * and clears both fields, so the next getSocialService builds a fresh connection around the
	 * new callback.
	 */
	public static final void releaseSocialService(final Context ctx) {
		if (mIsBound) {
			ctx.unbindService(mServiceConnection);
			mServiceConnection = null;
			mIsBound = false;
		}
	}
	
	/**
	 * Explicit intent for the game page activity, carrying the caller's package name and a launch
	 * event under the two bundled keys.
	 */
	public static Intent buildGamePageIntent(final String bundledPackageName, final String launchEvent) {
		Intent result = new Intent(SHOW_GAME_PAGE_ACTION);
		result.setClassName(DALRODEX_PACKAGE_NAME, GAME_PAGE_ACTIVITY_CLASS);
		result.putExtra(BUNDLED_PACKAGE_NAME_KEY, bundledPackageName);
		result.putExtra(BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
		return result;
	}

	/**
	 * Same extras as the game page intent, but with ACTION_MAIN and the catalog activity as
	 * target.
	 */
	public static Intent buildCatalogIntent(final String appPackageName, final String launchEvent) {
		Intent result = new Intent(Intent.ACTION_MAIN);
		result.setClassName(DALRODEX_PACKAGE_NAME, CATALOG_ACTIVITY_CLASS);
		result.putExtra(BUNDLED_PACKAGE_NAME_KEY, appPackageName);
		result.putExtra(BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
		return result;
	}

	// ============================================================================================
	// HELPER METHODS
	// ============================================================================================
	public static String getShortenedPackageName(final String packageName) {
		// Null yields an empty string rather than an exception.
		if (packageName == null) {
			return "";
		}
		// Returns the text after the last dot, e.g. "com.example.game" gives "game"; a name
		// without dots comes back whole.
		final String[] segmentsArray = packageName.split("\\.");
		return segmentsArray[segmentsArray.length - 1];
	}

	/**
	 * True when Wi-Fi is connected, or failing that when mobile data is connected and not roaming;
	 * roaming mobile data counts as offline.
	 */
	public static boolean isConnected(final Context context) {
		boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as no connection.
		if (connMgr != null) {
			// Determine whether the wifi adapter is connected
			NetworkInfo netInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null && netInfo.isConnected()) {
				result = true;
			} else {
				// Determine whether the native provider adapter is connected
				// (i.e. 3G/GPRS/EDGE)
				netInfo = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo != null && netInfo.isConnected()
						&& !netInfo.isRoaming()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * True only if the named package lists the exact permission string among its requested
	 * permissions; this checks what is requested, not what was granted, and an unknown package
	 * yields false.
	 */
	public static boolean hasPermission(Context context, String packageName, String permission) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);

			// requestedPermissions can be null for a package that requests none, hence the guard.
			if (packageInfo.requestedPermissions != null) {
				for (String requestedPermission : packageInfo.requestedPermissions) {
					if (requestedPermission.equals(permission))
						return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	// Cached list of installed packages, refreshed when empty or older than the cache lifetime.
	private static ArrayList<PackageInfo> sInstalledPackagesListCache = new ArrayList<PackageInfo>();
	/**
	 * Time of the last refresh in milliseconds; it starts at zero, so the first lookup refreshes.
	 */
	private static long sLastTimeFetchedInstalledPackages = 0;
	private static final long IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS = 15000; // 15 seconds
	/**
	 * Returns true at once for the caller's own package; any other name is searched linearly in
	 * the cache, which is reloaded when empty or at least 15 s old. For example, a fetch at 1000
	 * ms serves lookups up to 15999 ms, and a lookup at 16000 ms reloads.
	 */
	public static boolean isPackageInstalled(final Context context, final String packageName) {
		if (packageName == null || context == null) {
			L.es("isPackageInstalled() got packageName or null context: context= %s packageName= %s", new Object[]{
					context, packageName});
			return false;
		} else if (packageName.equals(context.getPackageName())) {
			return true;
		} else {
			// Locking the list itself keeps a clear-and-refill from interleaving with another
			// thread's iteration.
			synchronized (sInstalledPackagesListCache) {
				if (sInstalledPackagesListCache.size() == 0 ||
						System.currentTimeMillis() - sLastTimeFetchedInstalledPackages >=
						IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS) {
					// The timestamp is set before the fetch, so if pm is null an old non-empty
					// list stays in use for another full lifetime.
					sLastTimeFetchedInstalledPackages = System.currentTimeMillis();
					PackageManager pm = context.getPackageManager();
					if (pm != null) {
						sInstalledPackagesListCache.clear();
						// Flags 0 requests basic package info, which is enough to match
						// packageName.
						sInstalledPackagesListCache.addAll(pm.getInstalledPackages(0));
					}
				}
				Iterator<PackageInfo> iterator = sInstalledPackagesListCache.iterator();
				while (iterator.hasNext()) {
					PackageInfo curr = iterator.next();
					if (packageName.equals(curr.packageName)) {
						return true;
					}
				}
				return false;
			}
		}
	}
	
	/**
	 * Receives the adapted service when binding connects, and a notice when the connection is
	 * lost.
	 */
	public interface IConnectionCallback {
		void onServiceConnected(IGameSocialService service);
		void onServiceDisconnected();
	}
}
