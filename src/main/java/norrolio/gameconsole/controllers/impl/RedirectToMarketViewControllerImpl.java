/*
 * Runs a confirmation screen that sends the user to a package's store page. onCreate reads the
 * package name from the creation Bundle under PACKAGE_NAME. Another app's package is loaded from
 * the local repository, and the screen closes when it cannot be found; this app's own package
 * turns the screen into the rate-us prompt. OK opens the store page and closes, while cancel only
 * closes. onDestroy reports the outcome to analytics according to whether OK was pressed.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IRedirectToMarketView;

public class RedirectToMarketViewControllerImpl extends BaseController implements IController<IRedirectToMarketView>, IRedirectToMarketView.Listener {
	public static final String PACKAGE_NAME = "norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl.PACKAGE_NANE";
	
	private final IAppManager mAppManager;
    private final IAnalyticsManager mAnalytics;    
    private final IAwardsManager mAwardsManager;
    
	private IRedirectToMarketView mView;
	private ActivityControlProvider mActivity;
	
	private Application mApp = null;
	
	private final Context mContext;
	
	/**
	 * Set only by onOk; onDestroy reads it to pick between the OK and cancel reports.
	 */
	private boolean mOnClicked = false;
	/**
	 * Stays -1 unless setRateLevel is called; it must be called before onCreate for
	 * rateUsDisplayed to receive the real level.
	 */
	private int mRateLevel = -1;
	/** Set when the screen opens on this app's own store page: the rate-us prompt. */
	private boolean mRateUs = false;

	@Inject
	public RedirectToMarketViewControllerImpl(IAppManager appManager, IAnalyticsManager analytics, INavigationManager navMgr,IAwardsManager awardsManager, Context context) {
		super(navMgr);
		mAppManager = appManager;
		mAnalytics = analytics;
		mContext = context;
		mAwardsManager = awardsManager;
	}

	@Override
	public void setView(IRedirectToMarketView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		String packageName = creationArgs.getString(PACKAGE_NAME);
		// Only this app's own package takes the rate-us path; any other value, including null,
		// takes the lookup path.
		if (!mContext.getPackageName().equals(packageName)) {
    		try {
    			mApp = mAppManager.getLocalRepository().getByPackage(packageName);
    		} catch (IOException e) {
    			Ln.e(e, "Unable to find application");			
    			// mActivity must have been set through setActivityControlProvider before onCreate
    			// runs.
    			mActivity.closeActivity();
    		}
    		if (null == mApp) {
    			mActivity.closeActivity();		
    		}
    	} else {
    		mRateUs = true;
    		// Display is reported at creation with whatever rate level is set at that moment.
    		mAnalytics.rateUsDisplayed(mRateLevel);
	    }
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
		// Store-redirect outcomes are reported only when an app was resolved in onCreate.
		if (null != mApp) {
			if (mOnClicked) {
				mAnalytics.redirectMarketOk(mApp);
	    		mAnalytics.GameDownloadStart(mApp);
			} else {
				mAnalytics.redirectMarketCancel(mApp);
			}
    	}
		
		// On the rate-us prompt the outcome is reported as a rate-us result. appRated is recorded
		// only after OK. A screen that closed for a missing app reports nothing.
		if (mRateUs) {
			if (mOnClicked) {
				mAwardsManager.appRated();
				mAnalytics.rateUsOk(mRateLevel);
			} else {
				mAnalytics.rateUsCancel(mRateLevel);
			}
		}
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivity = provider;
	}

	@Override
	public void onOk() {
		if (null != mApp) {
			getNavigation().displayPackageInMarket(mApp.getPackage());			
		} else {
			// On the rate-us prompt, no app is loaded, so the store page for this app's own
			// package is opened.
			getNavigation().displayPackageInMarket(mContext.getPackageName());
		}
		// Set before closing so that onDestroy reports OK.
		mOnClicked = true;
		mActivity.closeActivity();
	}

	@Override
	public void onCancel() {
		// Leaves mOnClicked false, so onDestroy reports a cancel.
		mActivity.closeActivity();
	}

	@Override
	public void onOrientationChanged() {
	}
		
	public void setRateLevel(int rateLevel) {
		mRateLevel = rateLevel;
	}

}
