/*
 * Contract for award dialogs, whose listeners receive share, next and back actions;
 * AbstractAwardDialogView implements the registration.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

public interface AwardDialogView extends IView {

	public static interface Listener {

		void onShareClicked();

		void onNextClicked();

		void onBackClicked();
	}

	void addListener(Listener listener);

	void removeListener(Listener listener);

}
