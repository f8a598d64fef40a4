/*
 * Menu dialog contract whose listeners get each navigation choice; notifyBackKey lets the owner
 * forward a back key press to the dialog.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface GoToMenuDialogView extends IView {
	interface Listener {
		void onMoreMissions();
		void onMoreGames();
		void onMoreMissionsInOtherGames();
		void onBackToGame();
		void onBackPressed();
	}
	
	void addListener(Listener listener);
	void removeListener(Listener listener);
	void notifyBackKey();
}
