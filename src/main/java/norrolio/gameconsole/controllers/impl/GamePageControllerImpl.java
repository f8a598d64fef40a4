/*
 * Shows one game's page: onCreate resolves services, reads the package name and launch info from
 * the bundle, loads that app from the local repository, fills the view with name, description and
 * thumbnail, and reports launch analytics. If no app is found, the activity closes, and the
 * catalog opens instead when the launch came from a notification. Between resume and pause, the
 * controller observes the view and package-state changes, and each change refreshes the action
 * button between Play and Install on the UI thread. The action button launches or installs the app
 * through the catalog controller; the logo and more-games open the catalog.
 * setActivityControlProvider must come before onCreate, since a missing app closes the activity
 * through it.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.IGamePageController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.impl.AppManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.impl.AppsAdapter;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GamePageViewImpl;

public class GamePageControllerImpl implements IGamePageController, IObserver<PackageStateEventArgs> {
    /**
     * Prefixed with the class name so the key does not clash with other extras;
     * setBundlePackageName writes it and getBundlePackageName reads it.
     */
    private static final String PACKAGE_NAME_KEY = GamePageControllerImpl.class.getName() + ".PACKAGE_NAME";
    
    private Context mContext;
	private AppManager mManager;
	private ImageCache mImageCache;
	private CatalogController mCatalogController;
	private IGamePageView mView;
	private Application mApp;
	private ActivityControlProvider mActivityControlProvider;

	private IPackageStateReceiverObservable mPackageStateReceiver;
	private String mPackageName;

    private IAnalyticsManager mAnalyticsManager;
    private String mLaunchEvent;
    private String mLaunchAction;

	@Inject
	public GamePageControllerImpl(Context context) {
		mContext = context;
		// Resolved here, because setActivityControlProvider uses it and comes before onCreate.
		mCatalogController = MoDi.getInjector(mContext).getInstance(CatalogController.class);
	}

	@Override
	public void setView(IGamePageView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// Dependencies are resolved here rather than in the constructor.
		MoDi injector = MoDi.getInjector(mContext);
		mManager = injector.getInstance(AppManager.class);
		mImageCache = injector.getInstance(ImageCache.class);
		mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);
		mPackageStateReceiver = injector.getInstance(IPackageStateReceiverObservable.class);

		mPackageName = getBundlePackageName(creationArgs);
		// With no package, mApp stays null: the view is never filled, no analytics are sent and
		// the activity stays open.
		if (StringUtils.isNullOrEmpty(mPackageName)) {
			Ln.e("GamePageControllerImpl : Package name is null or empty.");
			return;
		}

        try {

            mLaunchEvent = creationArgs.getString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
            mLaunchAction = creationArgs.getString(GamePageActivity.BUNDLED_ACTION_KEY);

            // If this throws, the catch below only logs, so the page is neither filled nor closed.
            mApp = mManager.getLocalRepository().getByPackage(mPackageName);
            refreshAppContentInView();

            // Only launcher and mission-page launches are reported, with the requested package, which
            // is also reported when the page closed because the app is not there. Other launch
            // events send no analytics.
            if (DalrodexSdk.LAUNCH_EVENT_GAME_LAUNCHER.equals(mLaunchEvent)) {
                mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_GAME_PAGE, IAnalyticsManager.REFERRER_PAGE_DESKTOP,
                        mPackageName);
            } else if (DalrodexSdk.LAUNCH_EVENT_MISSION_PAGE.equals(mLaunchEvent)
                    || DalrodexSdk.SHOW_GAME_PAGE_ACTION.equals(mLaunchAction)) {

                mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_GAME_PAGE, IAnalyticsManager.REFERRER_MORE_MISSIONS,
                        mPackageName);
            }
        } catch (IOException ex) {
        	Ln.e(ex,"Failed getting app for package %s",mPackageName);
        }
	}

	private void refreshAppContentInView() {
		if (mApp != null) {
			mView.setGameDescription(mApp.getDescription());
			mView.setGameName(mApp.getName());

			// The view is checked because onDestroy clears it and an async decode can finish after
			// that.
			ImageCache.DecodeCallback callback = new ImageCache.DecodeCallback() {
				@Override
				public void handleResult(Bitmap result) {
                    if (mView != null){
                        mView.setGameBitmap(result);
                    }
				}
			};
			// The cache is keyed by the catalog image type and package; on a miss, the thumbnail
			// bytes are decoded asynchronously, a non-null result is cached, and only then is it
			// shown.
			Bitmap gameBitmap = mImageCache.get(AppsAdapter.CATALOG_IMAGE, mApp.getPackage());
			if (gameBitmap == null) {
				mImageCache.decodeAsync(new ImageCache.ImageDataProvider() {
					
					@Override
					public byte[] getImageData() throws IOException {
						return mManager.getLocalRepository().getThumbnail(mApp.getID());
					}
				}, new ImageCache.DecodeCallback() {
					@Override
					public void handleResult(Bitmap result) {
						if (result != null) {
							mImageCache.put(AppsAdapter.CATALOG_IMAGE, mApp.getPackage(), result);
							callback.handleResult(result);
						} else {
							Ln.e("Game Page bitmap for game %s is null!", mApp.getPackage());
						}
					}
				});
			} else {
				callback.handleResult(gameBitmap);
			}
		} else {
			// Closes first; for notification launches the catalog is then started in its place.
			mActivityControlProvider.closeActivity();

			if (DalrodexSdk.LAUNCH_EVENT_GAME_NOTIFICATION.equals(mLaunchEvent)) {
				Ln.e("GamePageControllerImpl - App for package: %s was not found in repository, coming from notification - launching catalog instead.", mPackageName);
				mActivityControlProvider.startLocalActivity(Catalog.class);
			} else {
				Ln.e("GamePageControllerImpl - App for package: %s was not found in repository.", mPackageName);
			}
		}
	}

	private void updateActionButtonState() {
		if (mPackageName != null) {
			try {
				// The app is re-read because its install state may have changed; an IOException
				// leaves the previous mApp in place.
				mApp = mManager.getLocalRepository().getByPackage(mPackageName);
			} catch (IOException e) {
			}

			if ((mView != null) && (mApp != null)) {
				Ln.v("The app %s is %s, updating game page action button state.", mApp.getName(), 
					mApp.getState().toString());
				// Installed maps to Play; every other state maps to Install.
				mView.setActionButtonState((mApp.getState() == Application.State.Installed) ? 
					GamePageViewImpl.ActionButtonState.Play : GamePageViewImpl.ActionButtonState.Install);	
			}

		}
	}

	@Override
	public void onDestroy() {
		// Clearing the view lets late bitmap callbacks and button updates skip their view work.
		mActivityControlProvider = null;
		mView = null;
	}

	public void launchApp(Application app) {
		// Decides on mApp rather than the parameter: a Remote app goes through the market, any
		// other is launched directly.
		if (mApp.getState() == Application.State.Remote) {
			mCatalogController.launchMarketAppAndStart(mApp);
		} else {
			mCatalogController.launchApp(mApp);
		}
	}

	@Override
	public void onPause() {
		// Undoes exactly what onResume registers, so events reach this controller only while it is
		// resumed.
		mView.removeListener(this);
		mPackageStateReceiver.unregisterObserver(this);
	}

	@Override
	public void onResume() {
		mView.addListener(this);
		mPackageStateReceiver.registerObserver(this);
	}

	@Override
	public void onOrientationChanged() {
		updateActionButtonState();
		// Re-reads the button state first, then refreshes content; a missing app closes the
		// activity here as in onCreate.
		refreshAppContentInView();
	}
	
	public static void setBundlePackageName(Bundle bundle, String packageName){
		bundle.putString(PACKAGE_NAME_KEY, packageName);
	}
	
	private static String getBundlePackageName(Bundle bundle){
		return bundle.getString(PACKAGE_NAME_KEY);
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
		mCatalogController.setActivityControlProvider(provider);
	}

	@Override
	public void onLogoClicked() {
		showCatalog();
	}

	@Override
	public void onMoreGamesClicked() {
		showCatalog();
	}

	@Override
	public void onActionButtonClicked() {
		launchApp(mApp);
	}
	
	private void showCatalog(){
		// Logs the more-games analytics event, then opens the catalog tagged with the more-games
		// launch event.
		mAnalyticsManager.moreGamesMissionPage(mApp);
		
		Bundle bundle = new Bundle();
		bundle.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_MORE_GAMES);
		mActivityControlProvider.startLocalActivity(Catalog.class, bundle);
	}
	
	//////////////////////////////////
	// IObserver<PackageStateEventArgs>
	//////////////////////////////////
	
	@Override
	public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
		// The update runs through executeOnUiThread, so the view is touched on the UI thread
		// whatever thread delivers the package event.
		mActivityControlProvider.executeOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateActionButtonState();
			}
		});
	}
}
