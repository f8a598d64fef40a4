/*
 * Contract for a tutorial overlay shown into a container for a launch event, re-attached after
 * orientation changes, reporting completion or cancellation through callbacks.
 */
package norrolio.gameconsole.services;

import android.view.ViewGroup;

import norrolio.gameconsole.core.models.TutorialState;

public interface TutorialManager {
	public enum LaunchEvent { AwardDialog, ExitGame, Desktop }
	
	public boolean showTutorial(ViewGroup container, LaunchEvent event);
	public boolean isShowing();
	public void setOnCompletedAction(Runnable r);
	public void setOnCanceledAction(Runnable r);
	public void onOrientationChanged(ViewGroup container);
	public TutorialState getState();
}
