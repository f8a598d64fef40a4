/*
 * Game page screen that wires injected controllers to their views (game page, mission wall,
 * personal bar and user data sync) and also holds a catalog controller. The launch intent supplies
 * the game's package name, launch event and action, which become the controllers' creation
 * arguments. Lifecycle calls are passed on to the controllers. While the page is resumed, the sync
 * view notifies the mission wall and personal bar controllers. Awards are polled on every resume,
 * and a user data sync is triggered on resume unless the page was just created, launched to the
 * mission page, or returned to from a closed BaseActivity.
 */
package norrolio.gameconsole.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GamePageControllerImpl;
import norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.Catalog;

public class GamePageActivity extends BaseActivity 
{
	// -----------------------------------------------------------------------
	// Statics
	// -----------------------------------------------------------------------
	public static final String BUNDLED_ACTION_KEY = "action";
	
	// -----------------------------------------------------------------------
	// Members
	// -----------------------------------------------------------------------
	private IUserDataSyncView mUserDataSyncView;
	private IGamePageView mGamePageView;
	private IMissionWallView mMissionWallView;
	private IPersonalBarView mPersonalBarView;
	
	private GamePageControllerImpl mGamePageController;
	private GamePageMissionWallControllerImpl mMissionWallController;
	private PersonalBarControllerImpl mPersonalBarController;
	
	private CatalogController mCatalogController;
	private UserDataSyncController mUserDataSyncController;
	
	private IAwardsManager mAwardsManager;
	/**
	 * Launch event from the intent. It is cleared after each onResume, so it affects only the sync
	 * decision on the resume that follows a launch.
	 */
	private String mLaunchEvent;
	private String mGamePackageName;
	private String mIntentAction;
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceBundle) 
	{
		super.onCreate(savedInstanceBundle);
		
		MoDi injector = MoDi.getInjector(this);
		
		// Views must exist before initLayout. handleLaunchIntent must run before
		// buildCreationArgs, which reads the fields it fills.
		instansiateControllers(injector);
		instansiateViews(injector);
		instansiateManagers(injector);
		
		initLayout();
		
		handleLaunchIntent(getIntent());
		Bundle creationArgs = buildCreationArgs();
		configureControllers(creationArgs);
	}

	private Bundle buildCreationArgs() 
	{
		// Starts from the bundle holding the package name, then adds the launch event and the
		// intent action under BUNDLED_ACTION_KEY. Either of these may be null.
		Bundle creationArgs = getControllersCreationBundle(mGamePackageName);
		creationArgs.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, mLaunchEvent);
		creationArgs.putString(BUNDLED_ACTION_KEY, mIntentAction);
		return creationArgs;
	}

	private void initLayout() 
	{
		setContentView(R.layout.game_page);
		
		View view = findViewById(android.R.id.content);
		
		mGamePageView.setRootLayout(view);
		mMissionWallView.setRootLayout(view);
		mPersonalBarView.setRootLayout(view);
	}
	
	private void instansiateViews(MoDi injector) {
		mGamePageView 			= injector.getInstance(IGamePageView.class);
		mMissionWallView 		= injector.getInstance(IMissionWallView.class);
		mPersonalBarView		= injector.getInstance(IPersonalBarView.class);
		mUserDataSyncView 		= injector.getInstance(IUserDataSyncView.class);
	}
	
	private void instansiateControllers(MoDi injector) {
		mGamePageController 	=	injector.getInstance(GamePageControllerImpl.class);
		mMissionWallController = 	injector.getInstance(GamePageMissionWallControllerImpl.class);
		mPersonalBarController 	= 	injector.getInstance(PersonalBarControllerImpl.class);
		mCatalogController = injector.getInstance(CatalogController.class);
		mUserDataSyncController = injector.getInstance(UserDataSyncController.class);
	}
	
	private void instansiateManagers(MoDi injector) {
		mAwardsManager 			= 	injector.getInstance(IAwardsManager.class);
	}

	private void configureControllers(Bundle creationArgs) {
		mMissionWallController.setView(mMissionWallView);
		mUserDataSyncController.setView(mUserDataSyncView);
		mGamePageController.setView(mGamePageView);
		mPersonalBarController.setView(mPersonalBarView);
		// Handed before onCreate, which closes the page when the game is not in the catalog.
		mGamePageController.setActivityControlProvider(this);
		
		// Views are set before onCreate, so each controller already has its view when it reads the
		// creation arguments.
		mGamePageController.onCreate(creationArgs);
		mMissionWallController.onCreate(creationArgs);
		mPersonalBarController.onCreate(creationArgs);
		
		// The mission wall launches apps through the game page controller rather than on its own.
		mMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
			@Override
			public void launchApp(Application app) {
				mGamePageController.launchApp(app);
			}
		});
		
		mUserDataSyncController.setOwnerActivity(this);
		
		mCatalogController.setActivityControlProvider(this);
		mMissionWallController.setActivityControlProvider(this);
		mPersonalBarController.setActivityControlProvider(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		initLayout();
		onOrientationChanged();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// UserDataUp sync is disallowed while the page is paused.
		DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);
		
		mMissionWallController.onPause();
		mGamePageController.onPause();
		mPersonalBarController.onPause();
		mUserDataSyncController.onPause();
		
		// Paired with registerViewListeners in onResume, so the sync view notifies these
		// controllers only while the page is resumed.
		unregisterViewListeners();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Every resume also runs the orientation handlers of all four view-backed controllers, not
		// only a configuration change.
		onOrientationChanged();
		
		mMissionWallController.onResume();
		mGamePageController.onResume();
		mPersonalBarController.onResume();
		mUserDataSyncController.onResume();
		
		pollForAwards();
		
		registerViewListeners();
		
		// Sync is skipped on the first resume after a fresh creation, when launched to the mission
		// page, and after a BaseActivity was closed by back or closeActivity. Example: a fresh
		// launch resumes with mCreatedForTheFirstTime true, so there is no sync. A resume after a
		// closed screen finds sLastActivity set, so again no sync. A later resume with both
		// cleared and a different launch event triggers it.
		if(!DalrodexSdk.LAUNCH_EVENT_MISSION_PAGE.equals(mLaunchEvent) && sLastActivity == null
				&& !mCreatedForTheFirstTime){
			mUserDataSyncController.triggerSync();
		}
		// Reset so the next resume is judged only on what happens after this one.
		sLastActivity = null;
		mCreatedForTheFirstTime=false;
		mLaunchEvent = null;
	}
	
	private void registerViewListeners() {
		mUserDataSyncView.addListener(mMissionWallController);
		mUserDataSyncView.addListener(mPersonalBarController);
	}

	private void unregisterViewListeners() {
		mUserDataSyncView.removeListener(mMissionWallController);
		mUserDataSyncView.removeListener(mPersonalBarController);
	}
	
	private void pollForAwards() 
	{
		// The first runnable opens the award dialog; the second only logs.
		mAwardsManager.pollForAwards(
				new Runnable()
				{
					@Override
					public void run() 
					{
						// Switches to the UI thread before starting the dialog, whichever thread
						// the awards manager uses to run the runnable.
						runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								Bundle extras = new Bundle();
								extras.putString(GameDialogActivity.DIALOG_LAUNCH_REASON, 
										GameDialogActivity.POLL_AWARDS);
								
								startLocalActivityForResult(GameDialogActivity.class, 
										new ActivityResultCallback()
                                {
                                    @Override
                                    public void onResult(int resultCode, Bundle data) 
                                    {
                                    	// RESULT_RETURN_TO_GAME closes this page.
                                    	// RESULT_MORE_GAMES opens the catalog filtered to promoted
                                    	// games. RESULT_MORE_MISSIONS_IN_OTHER_GAMES opens the
                                    	// catalog with its mission wall. Other codes, including a
                                    	// cancelled dialog, do nothing.
                                    	switch(resultCode)
                                    	{
                                    	case GameDialogActivity.RESULT_RETURN_TO_GAME:
                                    		finish();
                                    		break;
                                    	case GameDialogActivity.RESULT_MORE_GAMES:
                                    		Bundle bundledData = new Bundle();
                                    		bundledData.putString(Catalog.BUNDLED_CATEGORY_EXTRA, CatalogController.CatalogFilterMode.PROMOTED_GAMES.toString());
                                    		bundledData.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES);
                                    		DalrodexSdk.showCatalog(GamePageActivity.this, bundledData);                                    		
                                    		break;
                                    	case GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES:
                                    		Bundle bundledExtra = new Bundle();
                                    		bundledExtra.putBoolean(Catalog.BUNDLED_PARAM_OPEN_MISSION_WALL, true);
                                        	startLocalActivity(Catalog.class, bundledExtra);
                                    		break;
                                    	default:
                                    		break;
                                    	}
                                    }
                                }, 
                                extras);
							}
						});
					}
				}, 
				new Runnable() 
				{
					@Override
					public void run() 
					{
						Ln.d("No awards");
					}
				});
	}

	private void onOrientationChanged() 
	{
		// The catalog controller is not included; only the four view-backed controllers are
		// notified.
		mMissionWallController.onOrientationChanged();
		mGamePageController.onOrientationChanged();
		mPersonalBarController.onOrientationChanged();
		mUserDataSyncController.onOrientationChanged();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		mMissionWallController.onDestroy();
		mGamePageController.onDestroy();
		mPersonalBarController.onDestroy();
		mCatalogController.onDestroy();
	}
	
	/* -----------------------------------------------------------------------
	 * Statics
	 * ----------------------------------------------------------------------- */
	
	/**
	 * Builds a creation bundle holding the package name.
	 * @param packageName String
	 */
	private final static Bundle getControllersCreationBundle(String packageName) 
	{
		Bundle creationArgs = new Bundle();
		
		// Each controller's own static helper writes the package name, so both read it from the
		// shared bundle.
		GamePageControllerImpl.setBundlePackageName(creationArgs, packageName);
		GamePageMissionWallControllerImpl.setBundlePackageName(creationArgs, packageName);
		
		return creationArgs;
	}
	
	private void handleLaunchIntent(final Intent intent) {
		mLaunchEvent = intent.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
		mIntentAction = intent.getAction();
		// Without the extra, the package name falls back to this app's own package.
		if (intent.hasExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY)) {
			//add package name
			mGamePackageName = intent.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY);
		} else {
			mGamePackageName = getPackageName();
		}
		if (Ln.isVerboseEnabled()) {
			Ln.v("Got package name: %s", mGamePackageName);
		}

	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		// Only the fields are refreshed and the controllers keep their creation arguments. The new
		// launch event is used by the onResume that follows.
		handleLaunchIntent(intent);
	}
}
