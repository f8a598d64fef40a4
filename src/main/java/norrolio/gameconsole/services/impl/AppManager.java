/*
 * Drives the lifecycle of locally stored game applications: activateApp sends a Downloaded app to
 * an APK install request and an Installed app to launchApp, which starts the package's launch
 * intent. updateAppState reconciles a stored app's state with what the package manager reports,
 * moving it to Installed (deleting a leftover downloaded APK) or back to Remote, and writes the
 * change to the local repository; cleanup runs that reconciliation over every stored app.
 * Installation is detected by scanning activities that answer ACTION_MAIN in the INFO or LAUNCHER
 * category.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.ProcessUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.SocialServiceFactory;

public class AppManager implements IAppManager {
	
	protected static final String TAG = "Application Manager";
	private final Context mContext;
	private final IAppRepository mLocalRepo;
	private final IHttpClientFactory mHttpClientFactory;
	private final Executor mExecutor;
	private final IConnectivityMonitor mConnectivityMonitor;
	private final IAnalyticsManager mAnalyticsManager;

	private Thread mThread;
	
	@Inject
	public AppManager(IAppRepository localRepo, IHttpClientFactory httpClientFactory, Context context, Executor executor
			, IConnectivityMonitor connectivityMonitor
			, IAnalyticsManager analyticsManager, INavigationManager navigationManager) throws IOException {
		mLocalRepo = localRepo;
		mContext = context;
		mHttpClientFactory = httpClientFactory;
		mExecutor = executor;
		mConnectivityMonitor = connectivityMonitor;
		mAnalyticsManager = analyticsManager;
	}

	/**
	 * Both arguments are checked before the switch, so a null throws IllegalArgumentException
	 * instead of failing inside it. Downloaded apps record an install start, then hand their APK
	 * path to the response strategy; Installed apps are launched with any exception caught here,
	 * so callers never see a launch failure; every other state only reaches the default branch and
	 * nothing else happens.
	 */
	public void activateApp(Application app, ActivationResponseStrategy response) {
		if (app == null)
		{
			throw new IllegalArgumentException("app can't be null");
		}
		
		if (response == null)
		{
			throw new IllegalArgumentException("response can't be null");
		}

		switch (app.getState()) {
			case Downloaded:
				mAnalyticsManager.GameInstallStart(app);
				response.installApk(app.getAPKPath(), 101);
				
				break;
			case Installed:
				try {
					launchApp(app);
				} catch (Exception e) {
					Ln.e(e, "Can't launch: %s", app.getExternalId());
				}
				break;
			default:
				Ln.e("WTF? unknown state: %s", app.getState());
		}
	}


	/**
	 * Unlike activateApp, a null app returns quietly, while any state other than Installed throws,
	 * so the stored state should be reconciled first with updateAppState.
	 */
	public void launchApp(Application app) throws Exception {
		if (app == null) {
			Ln.e("Application is null - returning");
			return;
		}
		
		if (app.getState() == Application.State.Installed)
		{
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackage()); 
			// Tells the started game which package launched it, using this app's own package name.
			intent.putExtra(SocialServiceFactory.GAME_LAUNCH_SOURCE_EXTRA, mContext.getPackageName());
			// NEW_TASK lets the start come from a Context that need not be an Activity; CLEAR_TOP,
			// plus CLEAR_TASK on API 11 and later, drops the game's existing task so it comes up
			// fresh.
			int intentFlags = intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			// Honeycomb+ support:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				intentFlags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
			}
			intent.setFlags(intentFlags);
		
			if (Ln.isDebugEnabled())
				Ln.d("intent retreived - launching with game Externalid: %s", app.getExternalId());
			mContext.startActivity(intent);
		}
		else {
			throw new Exception(AndroidUtils.usFormat("Cannot launch a application - invalid state: %s", app.getState()));
		}
	}

	public IReadableAppRepository getLocalRepository() {
		return mLocalRepo;
	}
	
	/**
	 * An IOException, whether from reading the list or from updateAppState for one app, ends the
	 * whole pass and leaves later apps unchecked.
	 */
	public void cleanup() {
		try {
			List<Application> apps = mLocalRepo.getAll();
			for (int i=0; i<apps.size(); i++) {
				Application current = apps.get(i);
				updateAppState(current);
			}
		} catch (IOException e) {
			Ln.e(e, "cleanup threw an IOException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Decisions use the state carried by the passed app, but changes go to the copy re-read from
	 * the repository by ID, and that copy is returned. Example: an app passed as Downloaded whose
	 * package is now found becomes Installed, its APK file is deleted and its stored APK path is
	 * cleared; one passed as Installed whose package is gone becomes Remote; any other case writes
	 * nothing.
	 */
	public Application updateAppState(Application app) throws IOException {
		boolean appInstalled = isInstalled(app);
		Ln.d("updateAppState: Checking: App %s - %s (state: %s) - installed: %b", app.getName(), app.getPackage(), app.getState(), appInstalled);
		
		Application currentApp = mLocalRepo.get(app.getID());
		
		Application.State newState = app.getState();
		if (app.getState() != Application.State.Installed && appInstalled) {
			Ln.d("updateAppState: App is installed - updating state", app.getName());
			if (app.getState() == Application.State.Downloaded) {
				deleteAPK(app);
			}
			newState = Application.State.Installed;
			currentApp.setAPKPath(Uri.EMPTY);
		} else if (app.getState() == Application.State.Installed && !appInstalled) {
			Ln.d("updateAppState: App %s installed locally but has been removed - Updating state", app.getName());
			newState = Application.State.Remote;
		}
		
		// The repository is only written when the state changed; if the update throws, it is
		// caught and the returned copy still holds the new state in memory although it was not
		// stored.
		if (newState != app.getState()) {
			try {
				currentApp.setState(newState);
				mLocalRepo.update(currentApp);
			}
			catch (Exception e) {
				Ln.e(e, "Cannot update application state to %s for app: %s", newState, app.getPackage());
			}
		}
		
		return currentApp;
	}
	
	public boolean isInstalled(Application app) {
		return isInstalled(app.getPackage());
	}

	public boolean isInstalled(String packageName) {
		// look for INFO apps too, not only launcher ones
		return isInstalled(packageName, "android.intent.category.INFO") || isInstalled(packageName, "android.intent.category.LAUNCHER");
	}

	/**
	 * Compares the given name with the package of every activity resolved for ACTION_MAIN in the
	 * given category and stops at the first match.
	 */
	private boolean isInstalled(String packageName, String category) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(category);

		// Retrieve all known applications. 
		List<ResolveInfo> pkgAppsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < pkgAppsList.size(); i++) {
			String name = pkgAppsList.get(i).activityInfo.applicationInfo.packageName;
			if (name.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 both when no apps are running and when reading the repository fails.
	 */
	public int getNumberAppsRunning() {
		IReadableAppRepository appsRepo = getLocalRepository();
		
		try {
			return ProcessUtils.getListOfRunningGameConsoleApps(mContext, appsRepo.getAll()).size();
		} catch (IOException e) {
			Ln.e(e);
		}
		
		return 0;
	}
	
	/**
	 * Market apps and null or empty paths are skipped. Only the last path segment goes to
	 * deleteFile, so only a file of that name in this app's private files directory is removed: a
	 * path ending in /files/game.apk deletes the private file game.apk.
	 */
	private void deleteAPK(Application app) {
		if ((!app.isMarketApp()) && app.getAPKPath() != null && !Uri.EMPTY.equals(app.getAPKPath())) {
			String s = app.getAPKPath().toString();
			int i = s.lastIndexOf('/');
			mContext.deleteFile(s.substring(i+1));
		}
	}
	
}
