/*
 * Controls the mission wall shown in a drawer. Opening the drawer marks the wall as showing,
 * starts listening to the mission and app repositories and records a wall view. It loads missions
 * only on the first open or when a refresh is pending. Closing the drawer stops listening to both
 * repositories. While the wall is hidden, lazyRefresh only marks a refresh for the next open, and
 * progression stats update only while the wall is hidden, except when the orientation changes.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;

import com.dalrodex.utils.Inject;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class CatalogMissionWallControllerImpl extends AbstractMissionWallController
		implements
		IMissionWallDrawerView.Listener
{
	
	@Inject
	public CatalogMissionWallControllerImpl(
			IAwardsManager awardsManager,
			IAppManager appManager,
			IMissionRepository missionRepository,
			Context context,
			IAnalyticsManager analyticsManager,
			CatalogController catalogController
	)
	{
        super(awardsManager, appManager, missionRepository, context, analyticsManager);
	}

    /**
     * Stays true until the first open starts a fetch. Together with the parent's mShouldRefresh it
     * decides whether an open fetches again.
     */
    private boolean mIsShowingFirstTime = true;
    /**
     * True only between OnDrawerOpened and OnDrawerClosed. While true it blocks stats updates and
     * makes lazyRefresh fetch at once.
     */
    private boolean mIsShowing = false;
	
	private ActivityControlProvider mActivityControlProvider;
			
	@Override
	public void OnDrawerClosed() {
		mIsShowing = false;
		unregisterFromMissionRepositoryUpdates();
		unregisterFromAppRepositoryUpdates();
	}

	
	@Override
	public void OnDrawerOpened() {
		mView.scrollToTop();
		mIsShowing = true;
		updatePlayerProgressionStats();
		registerForMissionRepositoryUpdates();
		registerForAppRepositoryUpdates();
		mAnalyticsManager.MissionWallView();
		// Both flags are cleared after the fetch starts, so later opens reuse the loaded missions
		// until lazyRefresh marks a new refresh.
		if (mIsShowingFirstTime || mShouldRefresh){
			fetchMissionsFromLocalRepositoryAsync();
			mIsShowingFirstTime = false;
			mShouldRefresh = false;
		}
	}
	
	@Override
	public void updatePlayerProgressionStats()
	{
		if (mIsShowing == false){
			super.updatePlayerProgressionStats();
		} else {
			//do not update stats while the mission wall is showing
		}
	}
	
	/**
	 * Example: a call while hidden sets mShouldRefresh, and the next OnDrawerOpened fetches once.
	 * A call while showing fetches right away.
	 */
	public  void lazyRefresh() {
		if(mIsShowing) {
			fetchMissionsFromLocalRepositoryAsync();
		} else {
			mShouldRefresh = true;
		}
	}

	@Override
	protected IAnalyticsManager.MissionSelectionSource getSelectionSource() {
		return IAnalyticsManager.MissionSelectionSource.MISSION_WALL;
	}


	@Override
	protected void onFinishedFetchingMissionsFromLocalRepo() {

	}

    /**
     * Calls the parent method directly to get past the override's showing check, so stats refresh
     * on rotation even while the wall is open. It then fetches, or marks a refresh if the wall is
     * hidden.
     */
    public void onOrientationChanged(){
        super.updatePlayerProgressionStats();
        lazyRefresh();
    }
}
