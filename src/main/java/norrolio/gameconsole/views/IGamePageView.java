/*
 * Game page contract. The owner sets the image, name, description and action button state, and
 * listeners receive logo, more-games and action button clicks.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.views.impl.GamePageViewImpl;

public interface IGamePageView extends IView {
	void setGameBitmap(Bitmap gameBitmap);
	
	void setGameName(String gameName);
	
	void setGameDescription(String description);

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * The state type is declared in GamePageViewImpl, so this interface depends on that
	 * implementation class.
	 */
	void setActionButtonState(GamePageViewImpl.ActionButtonState state);

	
	interface Listener {
		void onLogoClicked();

		void onMoreGamesClicked();

		void onActionButtonClicked();
	}
}
