/*
 * Manages the console's applications. It reads the local repository, refreshes an app's state,
 * checks installation by model or package name, launches and activates apps, cleans up, and counts
 * running apps. activateApp receives an ActivationResponseStrategy that supplies the UI actions.
 */
package norrolio.gameconsole.services;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;

public interface IAppManager {

	IReadableAppRepository getLocalRepository();
	
	Application updateAppState(Application app) throws IOException;

	boolean isInstalled(Application app);
	
	boolean isInstalled(String packageName);

	void launchApp(Application app) throws Exception;

	/**
	 * Callbacks given to activateApp: show that registration is required, show that there is no
	 * connection, show a view by resource id with a purchase source and extras, or install an APK
	 * from a URI within a timeout.
	 */
	public interface ActivationResponseStrategy
	{
		void showRegistrationRequired();
		void showNoConnection();
		void showView(int resourceId, String purchaseSource, Bundle extras);
		void installApk(Uri fileUri, int timeout);
	}

	void activateApp(Application app, ActivationResponseStrategy responseStrategy);
	void cleanup();
	
	int getNumberAppsRunning();
}
