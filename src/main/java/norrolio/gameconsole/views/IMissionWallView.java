/*
 * Mission wall list contract. The view acts as its own item-click and touch listener and also
 * receives activity control events. The controller fills it with MissionWallEntry items and with
 * experience and coin figures, and switches the loading, stats and sort displays on or off.
 * Listeners hear about selected missions, sort bar swipes, stats bar clicks and a chosen sort
 * order. The sort bar context menu is tied to an ActivityControlProvider.
 */
package norrolio.gameconsole.views;

import android.view.View;
import android.widget.AdapterView;

import java.util.Collection;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

public interface IMissionWallView extends IView, AdapterView.OnItemClickListener, View.OnTouchListener, ActivityControlProvider.Listener {
	
	/**
	 * Interface definition for a callback to be invoked when an item in a mission wall 
	 * has been clicked.
	 *
	 */
	interface Listener{
		void onMissionSelected(AbstractMissionWallController.MissionWallEntry clickedMission);
		boolean onMissionsSortBarSwiped();
		void onMissionsStatsBarClicked();
		void onSortOrderSelect(IAwardsManager.MissionsSortOrder missionsSortOrder);
	}
	
	void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions);
	void setNextExperienceLevelRank(int nextExperienceLevelRank);
	void setRemainingExperienceValue(int remainingExperienceValue);
	void setCoinsBonus(int mCoinsBonus);
	void setShowStats(boolean showStats);
	void setShowMissionsLoading(boolean showLoading);
	void setShowMissionsSort(boolean showSort);
	void addListener(Listener listener);
	void removeListener(Listener listener);
	/**
	 * Mission icons come from providers built by this MissionWallAdapter factory, so the factory
	 * must be set before icons can be shown.
	 */
	void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory factory);
	void scrollToTop();
	
	void setSortBarContextMenuProvider(ActivityControlProvider activityControl);
	void registerSortBarContextMenuProvider();
	void showNoMissionsStatusText(String errorMessage);
}
