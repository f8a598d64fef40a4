/*
 * Abstracts starting an application behind one method, so callers do not depend on how a launch is
 * carried out.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

public interface IAppLaunchProvider {
	void launchApp(Application app);
}
