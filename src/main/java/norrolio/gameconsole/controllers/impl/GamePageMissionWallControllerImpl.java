/*
 * Shows the mission wall limited to the missions of one game. onCreate reads a package name from
 * the creation Bundle, which setBundlePackageName fills, and looks that package up in the local
 * app repository. It then installs a filter predicate that keeps only missions whose game id
 * equals the app's external id. Each resume and orientation change starts an asynchronous refetch
 * from the local repository. When the fetch ends, the view shows either an empty-state text naming
 * the game or scrolls to the top.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

public class GamePageMissionWallControllerImpl extends AbstractMissionWallController {

	/**
	 * Prefixing the key with the fully qualified class name keeps it apart from keys that other
	 * code puts into the same Bundle.
	 */
	private static final String PACKAGE_NAME_KEY = GamePageMissionWallControllerImpl.class.getName() + ".PACKAGE_NAME";
	
	/**
	 * Stays null when the package name is missing or the lookup fails, so code that runs after
	 * onCreate has to handle null, as onFinishedFetchingMissionsFromLocalRepo does.
	 */
	private Application mApp = null;
	
    @Inject
    public GamePageMissionWallControllerImpl(IAwardsManager awardsManager, IAppManager appManager, IMissionRepository missionRepository, Context context, IAnalyticsManager analytics) {
        super(awardsManager, appManager, missionRepository, context, analytics);
    }
    
    @Override
    public void onCreate(Bundle creationArgs) {
    	super.onCreate(creationArgs);
    	
		// creationArgs must not be null, because getBundlePackageName calls getString on it
		// directly.
		String packageName = getBundlePackageName(creationArgs);
        if (StringUtils.isNullOrEmpty(packageName)) {
        	Ln.e("GamePageMissionWallControllerImpl - Package name is null or empty.");
            return;
        }
        //Get the selected game from the DB
        try {
        	mApp = mAppManager.getLocalRepository().getByPackage(packageName);
            
        } catch (IOException e) {
        	Ln.e(e, "GamePageMissionWallControllerImpl - Cannot get app for package name: %s", packageName);
            // Each early return leaves mApp null and installs no game filter.
            return;
        }
        if (null == mApp) {
        	Ln.e("GamePageMissionWallControllerImpl - Application for package name %s is null", packageName);
        	return;
        }        
        // this filter will show only the missions that belong to the selected game 
        setFilterPredicate(new CollectionUtils.Predicate<Mission>() {
        	@Override
        	public boolean accept(Mission mission) {
                // Missions are matched on the app's external id, not its package name, and each
                // mission's game id must be non-null for equals to be called.
                return mission.getGameId().equals(mApp.getExternalId());
            }
        });
    }
    
    @Override
	public void setView(IMissionWallView view) {
		super.setView(view);
        view.setShowMissionsSort(false);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs asynchronously; its results arrive later through
        // onFinishedFetchingMissionsFromLocalRepo.
        fetchMissionsFromLocalRepositoryAsync();
    }
    
    /**
     * Callers fill the Bundle later passed to onCreate; a null or empty name makes onCreate log an
     * error and return without a filter.
     */
    public static void setBundlePackageName(Bundle bundle, String packageName) {
    	bundle.putString(PACKAGE_NAME_KEY, packageName);
    }
    
    private static String getBundlePackageName(Bundle bundle) {
    	return bundle.getString(PACKAGE_NAME_KEY);
    }
    
    @Override
    protected IAnalyticsManager.MissionSelectionSource getSelectionSource() {
        return IAnalyticsManager.MissionSelectionSource.MISSIONS_PAGE;
    }
    
    @Override
    protected void onFinishedFetchingMissionsFromLocalRepo() {
        if (getReadyMissionsCount() == 0) {
            // Falls back to an empty game name when onCreate could not resolve the app.
            mView.showNoMissionsStatusText(mApp != null ? mApp.getName(): "");
        } else {
            mView.scrollToTop();
        }
    }
    
    @Override
    public void onOrientationChanged() {
    	updatePlayerProgressionStats();
    	fetchMissionsFromLocalRepositoryAsync();
    	// Hides the sort control again together with the stats and mission refresh.
    	mView.setShowMissionsSort(false);
    }
}
