/*
 * Step-through tutorial contract. showNext and showPrevious move between screens, and
 * getCurrentViewIndex reports the current position. Listeners hear next, back and completion
 * events, and LaunchMode has two values.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface TutorialView extends IView {
	public static final int WELCOME_SCREEN_INDEX = 0;
	public static final int XP_SCREEN_INDEX = 1;
	public static final int COINS_SCREEN_INDEX = 2;
	
	interface Listener {
		void onWizardCompleted();
		void onNextClicked();
		void onBackClicked();
	}
	
	public enum LaunchMode {
		Game,
		Dalrodex
	}
	
	void showNext();
	void showPrevious();
	void addListener(Listener listener);
	void removeListener(Listener listener);
	int getCurrentViewIndex();
}
