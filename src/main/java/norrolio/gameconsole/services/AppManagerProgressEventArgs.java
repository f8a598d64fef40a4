/*
 * Pairs a progress value, passed to the base class, with the Application it belongs to.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.common.ProgressEventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * Progress of an app's download or installation, with the app it concerns.
 */
public class AppManagerProgressEventArgs extends ProgressEventArgs {
	private final Application mApp;

	public AppManagerProgressEventArgs(Application app, int progress) {
		super(progress);
		mApp = app;
	}

	public Application getApp() {
		return mApp;
	}
}
