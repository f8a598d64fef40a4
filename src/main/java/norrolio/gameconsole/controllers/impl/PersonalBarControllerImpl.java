/*
 * Keeps a personal bar view in step with the player's level, coin balance and experience points.
 * updatePlayerStats reads everything from the awards manager and computes how far the player has
 * progressed between the current level's threshold and the next level's threshold, scaled to a bar
 * percentage. The bar is refreshed on orientation changes and when a user-data sync finishes. It
 * does nothing while no view is attached.
 */
package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IController;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

public class PersonalBarControllerImpl implements IController<IPersonalBarView>, IUserDataSyncView.Listener {

	public static final int MIN_PERCENTAGE = 0;
	/**
	 * The bar is scaled so that reaching the next level's threshold gives 90 rather than 100.
	 */
	public static final int MAX_PERCENTAGE = 90;
	
	private IAwardsManager mAwardManager;
	private IPersonalBarView mView;
	private ActivityControlProvider mActivityControlProvider;
	
	@Inject
	public PersonalBarControllerImpl(IAwardsManager awardManager) {
		mAwardManager = awardManager;
	}
		
	public void updatePlayerStats() {
        // Skips the refresh before setView or after onDestroy has cleared the view.
        if (null == mView) {
            return;
        }
		ExperienceLevel currentExperienceLevel = mAwardManager.getCurrentExperienceLevel();
		ExperienceLevel nextExperienceLevel = mAwardManager	.getNextExperienceLevel();
		int currentExperiencePoints = mAwardManager.getExperiencePoints();
		mView.setExperienceLevelRank(currentExperienceLevel.getRank());		
		mView.setExperienceLevelName(currentExperienceLevel.getName());
		mView.setCurrentCoinBalance(mAwardManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID));
	
		mView.setCurrentExperienceLevelValue(currentExperiencePoints);
		
		int requiredExperience = 0;
		// A null next level, or one requiring 0 xp, is treated as having no next level.
		if (null != nextExperienceLevel) {
			requiredExperience = nextExperienceLevel.getRequiredExperience();
		}
		
		//if no next exp then we will show only the current xp
		if (0 ==  requiredExperience) {
			// With no next level, the bar is set to the minimum and only the current xp is shown.
			mView.setProgressPercentage(MIN_PERCENTAGE);
			return;
		}	
		
		//Max Percentage will be the last available on the bar.
		int barPercentage = MAX_PERCENTAGE * (currentExperiencePoints - currentExperienceLevel.getRequiredExperience()) / (requiredExperience - currentExperienceLevel.getRequiredExperience()); 
		mView.setProgressPercentage(barPercentage);
	}

	@Override
	public void setView(IPersonalBarView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
	
	@Override
	public void onOrientationChanged() {
		updatePlayerStats();
	}

	@Override
	public void onDestroy() {
		// Clearing the view makes later sync callbacks do nothing through the null check in
		// updatePlayerStats.
		mView = null;
		mActivityControlProvider = null;
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	/**
	 * Called when a user-data sync completes, and refreshes the bar from the synced values.
	 */
	@Override
	public void onSyncDone() {
		if (Ln.isDebugEnabled()) {
			Ln.d("Updating progression stats due to user data sync.");
		}

		updatePlayerStats();
	}
}
