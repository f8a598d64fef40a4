/*
 * Handles a "go to" menu dialog that offers more missions, more games, missions in other games, or
 * a return to the game. Each choice, the back press, and the dialog's creation log an analytics
 * line with the event name, the player's experience points and the default-currency coin balance.
 * Each choice except creation then hands a Result to the close listener, if one has been set. The
 * controller listens to the view only between onResume and onPause, so setView must come before
 * onResume.
 */
package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.GoToMenuDialogView;

public class GoToMenuDialogControllerImpl implements GoToMenuDialogController {
	public static final String PACKAGE_NAME = "norrolio.gameconsole.controllers.impl.GoToMenuControllerImpl.PACKAGE_NANE";	
	private OnCloseListener mOnCloseListener;
	private final IAwardsManager mAwardsManager;
	private IAnalytics mAnalytics;
	private GoToMenuDialogView mView;

	@Inject
	GoToMenuDialogControllerImpl(IAwardsManager awardsManager, IAnalytics analytics) {
		mAwardsManager = awardsManager;
		mAnalytics = analytics;		
	}
	
	@Override
	public void setView(GoToMenuDialogView view) {
		mView = view;
	}
	
	@Override
	public void onCreate(Bundle creationArgs) {		
		// Display is logged once per onCreate, using the xp and coin values held at that moment.
		reportAnalytics("Display");
	}

	@Override
	public void onResume() {
		mView.addListener(this);		
	}

	@Override
	public void onPause() {
		mView.removeListener(this);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
	}

	@Override
	public void onMoreMissions() {
		reportAnalytics("More_missions");
		// The close listener is optional; without one, a choice is only logged.
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(Result.MoreMissions);
		}
	}

	@Override
	public void onMoreGames() {
		reportAnalytics("More_games");
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(Result.MoreGames);
		}
	}

	@Override
	public void onMoreMissionsInOtherGames() {
		reportAnalytics("More_missions_other_games");
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(Result.MoreMissionsInOtherGames);
		}
	}

	@Override
	public void onBackToGame() {
		reportAnalytics("Back_to_game");
		if (null != mOnCloseListener) {
			mOnCloseListener.onClose(Result.ReturnToGame);
		}
	}

	/**
	 * Example: event "Close" with 120 xp and 35 coins logs
	 * "dialog:GoTo/event:Close/xp:120/coins:35".
	 */
	private void reportAnalytics(String event) {
		int coins = mAwardsManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID);
		int xp = mAwardsManager.getExperiencePoints();
		mAnalytics.logAnalytics(AndroidUtils.usFormat("dialog:GoTo/event:%s/xp:%d/coins:%d", event, xp, coins));		
	}

	@Override
	public void onBackPressed() {
		reportAnalytics("Close");
		if (null != mOnCloseListener) {
			// A back press closes with Result.None, which is distinct from the ReturnToGame result
			// sent by onBackToGame.
			mOnCloseListener.onClose(Result.None);
		}
	}

	@Override
	public void onOrientationChanged() {
	}

	@Override
	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}
}
