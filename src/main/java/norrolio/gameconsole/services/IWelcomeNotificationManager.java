/*
 * Manages a welcome notification fetched from a URL set by configure. It can be checked
 * synchronously or with a progress listener. It then reports whether a new message is available,
 * returns that message, and lets it be marked deprecated.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.ProgressEventArgs;

public interface IWelcomeNotificationManager {

	public void configure(String url);

	public boolean checkForNewNotification();
	
	public void checkForNewNotification(IProcessListener<ProgressEventArgs> listener);

	public boolean isNewNotificationAvailable();
	public void deprecateMessage();
	public String getMessage();
}
