/*
 * Drives the main game catalog screen: it inflates the catalog layout, wires the injected
 * controllers and views (mission wall, drawer, personal bar, user-data sync), and forwards toolbar
 * clicks, tab touches and lifecycle events to them. onCreate must build things in order: the
 * controller is initialised before the layout binds to it, and views and controllers are fetched
 * before they are configured and linked. The launch intent is parsed into one-shot flags, which
 * onResume then consumes and clears. A five-slot category carousel keeps its tabs in
 * position-ordered arrays that are rotated on each slide, while mCategorySelectedTabIndex points
 * into mCategories at the centre tab. On a configuration change the layout is rebuilt, and the
 * saved filter and toolbar state are reapplied.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrodex.optin.lifecycle.OptinManager;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AspectRatioImageView;
import com.dalrodex.utils.DropDownAnimation;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.Codes;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.CatalogMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

/***
 * Represents the main catalog view that contains a grid of apps.
 * <p/>
 * This class holds the content view and re-initializes its layout on configuration changes.
 * <p/>
 * The view layer has been decoupled from the business layer by using a controller pattern.
 * The view obtains the controller using injection and calls methods on it when the
 * relevant UI events happen.
 */
public class Catalog extends BaseActivity implements ICatalogView, View.OnClickListener, View.OnTouchListener {
    /**
     * Catalog controller fetched from the injector in onCreate; the grid, the tab carousel and the
     * launch-intent handling all call into it, and onDestroy releases it and sets it to null.
     */
    private CatalogController mController;
    private ConsoleGridView mGrid;
    /**
     * Application context, not the activity; used to load animations and, in the history
     * workaround, to start the launcher activity.
     */
    private Context mContext;
    /**
     * Boolean intent extra; when true, the next onResume opens the mission wall drawer once and
     * the welcome tutorial is suppressed.
     */
    public static final String BUNDLED_PARAM_OPEN_MISSION_WALL = "openMissionWall";

    // Layout related declarations
    private ViewGroup mTopLevelLayout;
    private ImageView mTopToolbarSettings;
    private AspectRatioImageView mTopToolbarPlaybox;
    private AspectRatioImageView mTopToolbarMyGames;
    private AspectRatioImageView mTopToolbarCategories;
    private LinearLayout mCategoriesToolbar;
    private RelativeLayout mCategoriesTabs;
    private RelativeLayout mCategoryTab1;
    private TextView mCategoryTab1Text;
    private ImageView mCategoryTab1Image;
    private ImageView mCategoryTab1ImageSelected;
    private RelativeLayout mCategoryTab2;
    private TextView mCategoryTab2Text;
    private ImageView mCategoryTab2Image;
    private ImageView mCategoryTab2ImageSelected;
    private RelativeLayout mCategoryTab3;
    private TextView mCategoryTab3Text;
    private ImageView mCategoryTab3Image;
    private ImageView mCategoryTab3ImageSelected;
    private RelativeLayout mCategoryTab4;
    private TextView mCategoryTab4Text;
    private ImageView mCategoryTab4Image;
    private ImageView mCategoryTab4ImageSelected;
    private RelativeLayout mCategoryTab5;
    private TextView mCategoryTab5Text;
    private ImageView mCategoryTab5Image;
    private ImageView mCategoryTab5ImageSelected;
    private IAnalyticsManager mAnalyticsManager;
    private PersonalBarControllerImpl mPersonalBarController;
    private CatalogMissionWallControllerImpl mCatalogMissionWallController;
    private IMissionWallView mMissionWallView;
    private IPersonalBarView mPersonalBarView;
    /**
     * Fixed value returned by getNumAppsInScreen; nothing here measures the screen.
     */
    private static final int GESTIMATED_APPS_IN_SCREEN = 4;
    private IAwardsManager mAwardsManager;
    private IMissionWallDrawerView mMissionWallDrawerView;
    private TutorialManager mTutorialManager;
    /**
     * Tab views in on-screen position order: slot 0 off to the left, slot 2 the centre, slot 4 off
     * to the right. The slide methods rotate the four parallel arrays together, so index 2 always
     * names whatever tab currently sits in the centre; aggregateCategories rebuilds them in layout
     * order after every relayout.
     */
    private RelativeLayout[] mCategoryTabs;
    private ImageView[] mCategoryTabsImage;
    private ImageView[] mCategoryTabsImageSelected;
    private TextView[] mCategoryTabsLabels;
    /**
     * When true, the next showCategoryToolbar first slides the carousel left and then back right;
     * set in onCreate and on every configuration change.
     */
    private boolean mFirstCategoryRun;
    /**
     * Whether the categories toolbar was last shown or hidden; configurationChangedReinit reads it
     * to restore the toolbar after a relayout.
     */
    private boolean mIsCategoryToolbarShowing;
    /**
     * Index into mCategories of the category in the centre tab. It starts at 1 because
     * setCategories puts mCategories.get(1) in slot 2, and each slide moves it by one with
     * wrap-around.
     */
    private int mCategorySelectedTabIndex = 1;
    private ProgressDialog mPurchaseLoadingDialog;
    /**
     * Private copy of the category names made in setCategories; the tab labels and the selected
     * index both index into it.
     */
    private ArrayList<String> mCategories = new ArrayList<String>();
    /**
     * Slide and fade animations loaded once in instansiateAnimations and shared by whichever tab
     * makes that move; the two toolbar animations are the exception and are rebuilt in findViews
     * because they hold the toolbar view.
     */
    private Animation mCategoryTabExitToLeftAnimation,
            mCategoryTabLeftToCenterAnimation,
            mCategoryTabCenterToRightAnimation,
            mCategoryTabRightToExitAnimation,
            mCategoryTabExitToRightAnimation,
            mCategoryTabRightToCenterAnimation,
            mCategoryTabCenterToLeftAnimation,
            mCategoryTabLeftToExitAnimation,
            mCategoryTabFadeIn,
            mCategoryTabFadeOut,
            mCategoriesToolbarDownAnimation,
            mCategoriesToolbarUpAnimation;
    private IPackageStateReceiverObservable mPackageStateReceiverObservable;
    /**
     * When true, showTutorial does nothing. Reset to false at the start of each handled intent and
     * set again only by the cases that suppress the tutorial.
     */
    private boolean mPreventWelcomeTutorial = false;
    /**
     * One-shot flag from the launch intent, cleared by onResume once the drawer has been opened.
     */
    private boolean mOpenMissionWallOnLaunch = false;
    private UserDataSyncController mUserDataSyncController;
    private IUserDataSyncView mUserDataSyncView;

    private OptinManager mOptInManager;

    /**
     * Intent extra read only with the go-to-menu-more-games launch event; its value must be the
     * exact name of a CatalogFilterMode constant.
     */
    public static final String BUNDLED_CATEGORY_EXTRA = "bundledCategoryExtra";

    private boolean mIsLaunchEventExitGame;
    /**
     * Debug context-menu listener, created at most once so that repeated layout passes do not add
     * it a second time.
     */
    private ActivityControlProvider.Listener mDebugMenuListener;
    /**
     * Filter last passed to setSelectedCategory; configurationChangedReinit reapplies it after the
     * layout is rebuilt.
     */
    private CatalogController.CatalogFilterMode mCurrentSelectedCategory;
    /**
     * True if the activity was launched by providing a launch event parameter with value
     * 'moreGames'
     */
    private boolean mIsLaunchEventMoreGames;
    /**
     * True if the activity was launched by providing a launch event parameter with value
     * 'gotoMenuMoreGames'
     */
    private boolean mIsLaunchEventGoToMenuMoreGames;
    /**
     * Filter applied at the end of onCreate; the category extra of a go-to-menu-more-games launch
     * can replace it.
     */
    private CatalogController.CatalogFilterMode mInitialCategory = CatalogController.CatalogFilterMode.PROMOTED_GAMES;
    /**
     * One-shot flag from an overlay launch event; showAwardDialog copies it into the dialog extras
     * and then clears it.
     */
    private boolean mIsLaunchEventOverlay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Every injected dependency in this activity comes from this one injector, which is also
        // passed to the helper methods below.
        MoDi injector = MoDi.getInjector(this);
        mController = injector.getInstance(CatalogController.class);
        Log.e("KDG", "CATALOG.onCreate()");

        mOptInManager = injector.getInstance(OptinManager.class);

        mFirstCategoryRun = true;
        mIsCategoryToolbarShowing = false;
        Ln.v("onCreate called - setting the content view");

        // The controller is initialised before initLayout, because initLayout hands it to setView
        // and to the grid.
        mController.init(this);
        initLayout();
        // Animations load from mContext, so this must follow the assignment above.
        instansiateAnimations();
        // Managers are fetched before handleLaunchIntent, which reports the launch through
        // mAnalyticsManager.
        instansiateManagers(injector);

        // Views and controllers are only fetched here; configureViews and configureControllers
        // link them after the launch intent has been handled.
        instansiateViews(injector);
        instansiateControllers(injector);

        // Turns the launch-event extras into the one-shot flags that onResume consumes, and may
        // replace mInitialCategory.
        handleLaunchIntent(getIntent());
        // The toolbar starts hidden, so mIsCategoryToolbarShowing is false before any category is
        // selected.
        hideCategoryToolbar();
        setSelectedCategory(mInitialCategory);

        // refreshViews needs both the views from instansiateViews and the content view from
        // initLayout.
        refreshViews();
        configureViews();
        configureControllers();
        // Registers the package-change observers of both controllers; onDestroy unregisters the
        // same pair.
        observeNewlyInstalledApps(injector);

        // On old API levels, a launch from history forces a complete launch of the game
        workaroundLaunchFromHistory();
    }

    /**
     * Acts only below API 11, outside standalone mode, and when the intent carries
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. In that case the package's own launcher activity is
     * started and this catalog finishes, so the state built in onCreate goes unused.
     */
    private void workaroundLaunchFromHistory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                !DalrodexSdk.isStandalone(this) &&
                getIntent() != null &&
                (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            if (Ln.isDebugEnabled()) {
                Ln.d("Launched from history, API level < 11 - using workaround - forcing " +
                        "launch of main game activity");
            }
            Intent i = new Intent();
            PackageManager manager = getPackageManager();
            i = manager.getLaunchIntentForPackage(getPackageName());
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(i);
            // finish follows startActivity, so the catalog is closed once the launch of the game
            // activity has been requested.
            finish();
        }
    }

    /**
     * Shows the welcome tutorial over mTopLevelLayout unless the launch intent suppressed it. Both
     * outcomes end in the controller's mini go-to menu; a cancel first refreshes the grid. The
     * tutorial gets the ExitGame launch event when mIsLaunchEventExitGame is set at the moment the
     * posted runnable runs, otherwise Desktop.
     */
    private void showTutorial() {
        if (!mPreventWelcomeTutorial) {
            // All tutorial calls are posted through runOnUiThread, because this method is reached
            // from an awards-manager callback.
            runOnUiThread(new Runnable() {
                public void run() {
                    mTutorialManager.setOnCompletedAction(new Runnable() {
                        @Override
                        public void run() {
                            mController.openGotoMenu(true);
                        }
                    });
                    mTutorialManager.setOnCanceledAction(new Runnable() {
                        @Override
                        public void run() {
                            refreshGrid();
                            mController.openGotoMenu(true);
                        }
                    });
                    mTutorialManager.showTutorial(
                            mTopLevelLayout,
                            mIsLaunchEventExitGame ?
                                    TutorialManager.LaunchEvent.ExitGame :
                                    TutorialManager.LaunchEvent.Desktop
                    );
                }
            });
        }
    }

    /**
     * Both observers go on the shared observable so that package installs and removals reach both
     * the mission wall controller and the catalog controller.
     */
    private void observeNewlyInstalledApps(MoDi injector) {
        mPackageStateReceiverObservable = injector.getInstance(IPackageStateReceiverObservable.class);
        mPackageStateReceiverObservable.registerObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.registerObserver(mController.getPackageStateChangedObserver());
    }

    private void instansiateManagers(MoDi injector) {
        mTutorialManager = injector.getInstance(TutorialManager.class);
        mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);
        mAwardsManager = injector.getInstance(IAwardsManager.class);
    }

    private void instansiateControllers(MoDi injector) {
        mCatalogMissionWallController = injector.getInstance(CatalogMissionWallControllerImpl.class);
        mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
        mUserDataSyncController = injector.getInstance(UserDataSyncController.class);
    }

    /**
     * Lets the mission wall's sort bar build its context menu through this activity.
     */
    private void configureViews() {
        mMissionWallView.setSortBarContextMenuProvider(this);
    }

    /**
     * Sync-view events go to both side controllers, and this activity's listener list gains the
     * drawer and wall views. The wall controller listens to the drawer, and the drawer listens to
     * the personal bar and the wall. Called from onResume; unregisterViewListeners removes exactly
     * these seven pairs in onPause, so the two methods must stay symmetric.
     */
    private void registerViewListeners() {
        mUserDataSyncView.addListener(mCatalogMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);
        addListener(mMissionWallDrawerView);
        addListener(mMissionWallView);
        mMissionWallDrawerView.addListener(mCatalogMissionWallController);
        mPersonalBarView.addListener(mMissionWallDrawerView);
        mMissionWallView.addListener(mMissionWallDrawerView);
    }

    /**
     * Mirror of registerViewListeners, called from onPause.
     */
    private void unregisterViewListeners() {
        mUserDataSyncView.removeListener(mCatalogMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);
        removeListener(mMissionWallDrawerView);
        removeListener(mMissionWallView);
        mMissionWallDrawerView.removeListener(mCatalogMissionWallController);
        mPersonalBarView.removeListener(mMissionWallDrawerView);
        mMissionWallView.removeListener(mMissionWallDrawerView);
    }

    /**
     * Runs after handleLaunchIntent in onCreate. Both side controllers get onCreate(null) before
     * their views are attached, and every controller receives this activity as its
     * ActivityControlProvider.
     */
    private void configureControllers() {
        mCatalogMissionWallController.onCreate(null);
        mPersonalBarController.onCreate(null);
        mCatalogMissionWallController.setView(mMissionWallView);
        mPersonalBarController.setView(mPersonalBarView);
        mUserDataSyncController.setView(mUserDataSyncView);

        // Chooses how a mission-wall tap starts a game: a market app in the Remote state goes
        // through launchMarketAppAndStart, any other market app through launchApp, and a
        // non-market app goes to appActivated, where an IOException is passed to Ln.e and the tap
        // has no further effect.
        mCatalogMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
            @Override
            public void launchApp(Application app) {
                if (app.isMarketApp()) {
                    if (app.getState() == Application.State.Remote) {
                        mController.launchMarketAppAndStart(app);
                    } else {
                        mController.launchApp(app);
                    }
                } else {
                    try {
                        mController.appActivated(app);
                    } catch (IOException e) {
                        Ln.e(e, "Cannot activate application %s", app.getPackage());
                    }
                }
            }
        });
        mUserDataSyncController.setOwnerActivity(this);
        mController.setActivityControlProvider(this);
        mCatalogMissionWallController.setActivityControlProvider(this);
        mPersonalBarController.setActivityControlProvider(this);
        // The catalog controller also drives the drawer directly, besides the listener links set
        // in registerViewListeners.
        mController.setDrawerView(mMissionWallDrawerView);
    }

    /**
     * Only fetches instances; they receive root layouts in refreshViews and listeners in
     * registerViewListeners.
     */
    private void instansiateViews(MoDi injector) {
        mMissionWallView = injector.getInstance(IMissionWallView.class);
        mMissionWallDrawerView = injector.getInstance(IMissionWallDrawerView.class);
        mPersonalBarView = injector.getInstance(IPersonalBarView.class);
        mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
    }

    /**
     * Binds the fields to views of the current content view. Every reference goes stale after the
     * next setContentView, so initLayout calls this on each pass.
     */
    private void findViews() {
        mGrid = (ConsoleGridView) findViewById(R.id.gridview);
        mTopLevelLayout = (ViewGroup) findViewById(R.id.top_level_layout);
        mTopToolbarPlaybox = (AspectRatioImageView) findViewById(R.id.top_toolbar_playbox);
        mTopToolbarMyGames = (AspectRatioImageView) findViewById(R.id.top_toolbar_my_games);
        mTopToolbarCategories = (AspectRatioImageView) findViewById(R.id.top_toolbar_categories);
        mTopToolbarSettings = (ImageView) findViewById(R.id.top_toolbar_settings);
        mCategoriesToolbar = (LinearLayout) findViewById(R.id.categories_toolbar);
        mCategoriesTabs = (RelativeLayout) findViewById(R.id.categories_tabs);
        mCategoryTab1 = (RelativeLayout) findViewById(R.id.category_tab1);
        mCategoryTab1Text = (TextView) findViewById(R.id.category_tab1_text);
        mCategoryTab1Image = (ImageView) findViewById(R.id.category_tab1_image);
        mCategoryTab1ImageSelected = (ImageView) findViewById(R.id.category_tab1_image_selected);
        mCategoryTab2 = (RelativeLayout) findViewById(R.id.category_tab2);
        mCategoryTab2Text = (TextView) findViewById(R.id.category_tab2_text);
        mCategoryTab2Image = (ImageView) findViewById(R.id.category_tab2_image);
        mCategoryTab2ImageSelected = (ImageView) findViewById(R.id.category_tab2_image_selected);
        mCategoryTab3 = (RelativeLayout) findViewById(R.id.category_tab3);
        mCategoryTab3Text = (TextView) findViewById(R.id.category_tab3_text);
        mCategoryTab3Image = (ImageView) findViewById(R.id.category_tab3_image);
        mCategoryTab3ImageSelected = (ImageView) findViewById(R.id.category_tab3_image_selected);
        mCategoryTab4 = (RelativeLayout) findViewById(R.id.category_tab4);
        mCategoryTab4Text = (TextView) findViewById(R.id.category_tab4_text);
        mCategoryTab4Image = (ImageView) findViewById(R.id.category_tab4_image);
        mCategoryTab4ImageSelected = (ImageView) findViewById(R.id.category_tab4_image_selected);
        mCategoryTab5 = (RelativeLayout) findViewById(R.id.category_tab5);
        mCategoryTab5Text = (TextView) findViewById(R.id.category_tab5_text);
        mCategoryTab5Image = (ImageView) findViewById(R.id.category_tab5_image);
        mCategoryTab5ImageSelected = (ImageView) findViewById(R.id.category_tab5_image_selected);
        // Built here rather than in instansiateAnimations because each DropDownAnimation holds the
        // current toolbar view and the categories_toolbar_height distance; opening takes 600 ms
        // and closing 200 ms.
        mCategoriesToolbarUpAnimation = new DropDownAnimation(mCategoriesToolbar, true, getResources().getDimensionPixelOffset(R.dimen.categories_toolbar_height));
        mCategoriesToolbarUpAnimation.setDuration(600);
        mCategoriesToolbarDownAnimation = new DropDownAnimation(mCategoriesToolbar, false, getResources().getDimensionPixelOffset(R.dimen.categories_toolbar_height));
        mCategoriesToolbarDownAnimation.setDuration(200);
    }

    /**
     * Undoes onCreate's wiring: unregisters both package observers and destroys the two side
     * controllers, then releases the grid and the catalog controller, setting each to null after
     * release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Ln.v("destroying catalog view and cleaning resources");
        mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());
        mPersonalBarController.onDestroy();
        mCatalogMissionWallController.onDestroy();
        if(mGrid != null) {
            mGrid.release();
            mGrid = null;
        }
        if(mController != null) {
            mController.onDestroy();
            mController = null;
        }
    }

    /**
     * Inflates the catalog layout and reconnects everything that holds a view reference; shared by
     * onCreate and configurationChangedReinit. The old grid is released before findViews replaces
     * the field. The tab arrays are rebuilt in layout order, so any carousel rotation is lost and
     * the caller has to restore the labels.
     */
    private void initLayout() {
        setContentView(R.layout.catalog);
        if (mGrid != null) {
            mGrid.release();
            mGrid = null;
        }
        findViews();
        aggregateCategories();
        WindowManager manger = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = manger.getDefaultDisplay();
        Ln.v("initializing grid and controller");
        mController.setView(this);
        // The grid column width is the full width of the default display in pixels.
        mGrid.setColumnWidth(disp.getWidth());
        mGrid.setController(mController);
        mTopToolbarPlaybox.setOnClickListener(this);
        mTopToolbarMyGames.setOnClickListener(this);
        mTopToolbarCategories.setOnClickListener(this);
        mTopToolbarSettings.setOnClickListener(this);
        // The settings button is a new view after each setContentView, so it is registered for a
        // context menu on every pass; onClick opens that menu.
        unregisterForContextMenu(mTopToolbarSettings);
        registerForContextMenu(mTopToolbarSettings);
        // The debug context menu exists only when DalrodexSdk.isDebug() is true.
        if (DalrodexSdk.isDebug()) {
            initDebugMenu();
        }
    }

    private void aggregateCategories() {
        // Fills the position arrays in layout order tab1 to tab5, which puts tab3 in the centre
        // slot 2.
        mCategoryTabs = new RelativeLayout[]{mCategoryTab1, mCategoryTab2, mCategoryTab3, mCategoryTab4, mCategoryTab5};
        mCategoryTabsLabels = new TextView[]{mCategoryTab1Text, mCategoryTab2Text, mCategoryTab3Text, mCategoryTab4Text, mCategoryTab5Text};
        mCategoryTabsImage = new ImageView[]{mCategoryTab1Image, mCategoryTab2Image, mCategoryTab3Image, mCategoryTab4Image, mCategoryTab5Image};
        mCategoryTabsImageSelected = new ImageView[]{mCategoryTab1ImageSelected, mCategoryTab2ImageSelected, mCategoryTab3ImageSelected, mCategoryTab4ImageSelected, mCategoryTab5ImageSelected};
        mCategoriesTabs.setOnTouchListener(this); // In order to trigger the sliding
    }

    /**
     * Gives the three injected views the activity's content frame; runs after initLayout in both
     * onCreate and configurationChangedReinit.
     */
    private void refreshViews() {
        View rootLayout = findViewById(android.R.id.content);
        mMissionWallView.setRootLayout(rootLayout);
        mMissionWallDrawerView.setRootLayout(rootLayout);
        mPersonalBarView.setRootLayout(rootLayout);
    }

    /**
     * Each slide animation is one shared instance, used by whichever tab currently makes that
     * move.
     */
    private void instansiateAnimations() {
        mCategoryTabExitToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_exit_to_left_animation);
        mCategoryTabLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_left_to_center_animation);
        mCategoryTabCenterToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_center_to_right_animation);
        mCategoryTabRightToExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_right_to_exit_animation);
        mCategoryTabLeftToExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_left_to_exit_animation);
        mCategoryTabCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_center_to_left_animation);
        mCategoryTabRightToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_right_to_center_animation);
        mCategoryTabExitToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_exit_to_right_animation);
        mCategoryTabFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_in);
        mCategoryTabFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_out);
    }

    /**
     * Adds the opt-out entry only to the settings button's menu; other views keep what the
     * superclass built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == mTopToolbarSettings) {
            mOptInManager.addOptOutToOptionMenu(menu, this);
        }
    }

    /**
     * Reattaches what onPause detached, polls for awards, opens or closes the drawer, and then
     * chooses a sync path.
     */
    @Override
    public void onResume() {
        super.onResume();
        mController.setActivityControlProvider(this);
        mController.onResume();
        // onOrientationChanged also runs on every resume to re-register the sort bar menu and
        // reattach the wall view.
        onOrientationChanged();
        mPersonalBarController.onResume();
        mCatalogMissionWallController.onResume();
        registerViewListeners();

        refreshAwards();

        // The open-drawer request is consumed once; any later resume closes the drawer.
        if (mOpenMissionWallOnLaunch) {
            mMissionWallDrawerView.openDrawerDelayed();
            mOpenMissionWallOnLaunch = false;
        } else {
            mMissionWallDrawerView.close();
        }


        // A full controller sync follows any of the three launch events checked here, a non-null
        // sLastActivity, or the first creation; otherwise only the user-data sync is triggered.
        // Example: a resume with none of these flags set and sLastActivity null takes the
        // triggerSync branch.
        if (mIsLaunchEventGoToMenuMoreGames ||
                mIsLaunchEventExitGame ||
                mIsLaunchEventMoreGames ||
                sLastActivity != null ||
                mCreatedForTheFirstTime) {
            mController.syncOnResume();
        } else {
            mUserDataSyncController.triggerSync();
        }

        // All one-shot launch flags are cleared, so the next resume decides afresh unless a new
        // intent sets them again.
        sLastActivity = null;
        mCreatedForTheFirstTime = false;
        mIsLaunchEventExitGame = false;
        mIsLaunchEventMoreGames = false;
        mIsLaunchEventGoToMenuMoreGames = false;
    }

    /**
     * Re-registers the sort bar menu provider, reattaches the wall view, and lets both side
     * controllers and the tutorial adjust to the current layout.
     */
    private void onOrientationChanged() {
        mMissionWallView.registerSortBarContextMenuProvider();
        mCatalogMissionWallController.setView(mMissionWallView);
        mPersonalBarController.onOrientationChanged();
        mCatalogMissionWallController.onOrientationChanged();
        mTutorialManager.onOrientationChanged(mTopLevelLayout);
    }

    /**
     * Polls the awards manager with two callbacks. The first updates player stats, lazily
     * refreshes the wall and shows the award dialog, all on the UI thread. The second shows the
     * tutorial, which switches to the UI thread itself.
     */
    private void refreshAwards() {
        mAwardsManager.pollForAwards(new Runnable() {
                                         @Override
                                         public void run() {
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     mPersonalBarController.updatePlayerStats();
                                                     mCatalogMissionWallController.lazyRefresh();
                                                     showAwardDialog();
                                                 }
                                             });
                                         }
                                     }, new Runnable() {
                                         @Override
                                         public void run() {
                                             showTutorial();
                                         }
                                     }
        );
    }

    /**
     * Opens GameDialogActivity as an award dialog and forwards its result code to the controller's
     * go-to menu handling.
     */
    private void showAwardDialog() {
        Bundle extras = new Bundle();

        // Mark the dialog as launched from overlays
        if (mIsLaunchEventOverlay) {
            extras.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_OVERLAY);
        }

        extras.putString(GameDialogActivity.DIALOG_TYPE_BUNDLED_EXTRA, GameDialogActivity.AWARD_DIALOG);
        extras.putString(GameDialogActivity.DIALOG_LAUNCH_REASON, GameDialogActivity.SHOW_AWARD_DIALOG);
        startLocalActivityForResult(
                GameDialogActivity.class,
                new ActivityControlProvider.ActivityResultCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle bundleExtra) {
                        mController.handleGoToMenuResult(resultCode);
                    }
                }, extras);
        // The overlay mark applies to a single dialog.
        mIsLaunchEventOverlay = false;
    }


    /**
     * Mirrors onResume: controller pause, listener removal and the side controllers, with the
     * pause sync last.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mController.onPause();
        unregisterViewListeners();
        mPersonalBarController.onPause();
        mCatalogMissionWallController.onPause();
        mController.syncOnPause();
    }

    /**
     * Only logs the new orientation; all real work is in configurationChangedReinit.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Ln.isVerboseEnabled()) {
            Ln.v("onConfigurationChanged start");
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Ln.v("onConfigurationChanged landscape");
            } else {
                Ln.v("onConfigurationChanged portrait");
            }
        }
        configurationChangedReinit();
    }

    /**
     * This is a re-initialization of the view after a configuration change.
     * This method should:
     * 1. Release all it's resources.
     * 2. Restore the view to it's previous state
     */
    private void configurationChangedReinit() {
        // Both values are saved first, because initLayout replaces the views and
        // hideCategoryToolbar below clears mIsCategoryToolbarShowing.
        CatalogController.CatalogFilterMode selectedCategory = mCurrentSelectedCategory;
        boolean isCategoriesShowing = mIsCategoryToolbarShowing;
        // Forces the next showCategoryToolbar to run its left-then-right slide again on the new
        // tab views.
        mFirstCategoryRun = true;
        if (mGrid != null) {
            mGrid.release();
            mGrid = null;
        }
        initLayout();
        refreshViews();
        // Reapplies the toolbar images and the controller filter on the new toolbar views.
        setSelectedCategory(selectedCategory);
        if (isCategoriesShowing) {
            hideCategoryToolbar();
            // The rebuilt tab arrays are in layout order with layout-default labels, so the labels
            // are refilled around the kept mCategorySelectedTabIndex.
            getTabsTextsFromController();
            // Showing is delayed by 200 ms, the duration of the hide animation started just above.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCategoryToolbar();
                }
            }, 200);
        }
        mTutorialManager.onOrientationChanged(mTopLevelLayout);
        onOrientationChanged();
    }

    /**
     * Reads mCategories, not the controller, and fills slot k with entry (index + k - 2) wrapped
     * into the list. Example with six categories and index 0: the slots show entries 4, 5, 0, 1,
     * 2. Negative offsets are wrapped by adding the size once, which is enough because the index
     * itself is already in range.
     */
    private void getTabsTextsFromController() {

        int indexOffset = mCategorySelectedTabIndex - 2;
        if (indexOffset < 0) {
            indexOffset = mCategories.size() + indexOffset;
        }
        mCategoryTabsLabels[0].setText(mCategories.get(indexOffset));

        indexOffset = mCategorySelectedTabIndex - 1;
        if (indexOffset < 0) {
            indexOffset = mCategories.size() + indexOffset;
        }
        mCategoryTabsLabels[1].setText(mCategories.get(indexOffset));

        // The centre needs no wrap, since the selected index is kept within the list.
        indexOffset = mCategorySelectedTabIndex;
        mCategoryTabsLabels[2].setText(mCategories.get(indexOffset));

        indexOffset = (mCategorySelectedTabIndex + 1) % mCategories.size();
        mCategoryTabsLabels[3].setText(mCategories.get(indexOffset));

        indexOffset = (mCategorySelectedTabIndex + 2) % mCategories.size();
        mCategoryTabsLabels[4].setText(mCategories.get(indexOffset));
    }

    /**
     * A new intent for the running catalog is parsed the same way as the first; its flags take
     * effect in the onResume that follows.
     */
    protected void onNewIntent(Intent intent) {
        handleLaunchIntent(intent);
    }

    /**
     * Maps the launch-event extra to analytics, one-shot flags and possibly an initial category.
     * The package-name extra, which may be null, goes to the controller first. Only more-games
     * with a package name and the open-mission-wall extra suppress the tutorial.
     */
    private void handleLaunchIntent(Intent intent) {
        String launchEvent = intent.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
        mPreventWelcomeTutorial = false;

        String packageName = intent.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY);
        mController.setLastGame(packageName);

        if (Ln.isDebugEnabled()) {
            Ln.d("launch event is: %s", launchEvent);
        }
        // More-games marks the launch for onResume's full sync; analytics is reported only when a
        // package name came with it.
        if (DalrodexSdk.LAUNCH_EVENT_MORE_GAMES.equals(launchEvent)) {
            mIsLaunchEventMoreGames = true;
            if (packageName != null) {
                Ln.d("Catalog start by package name: %s", packageName);
                mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_HOME, IAnalyticsManager.REFERRER_MORE_GAMES, packageName);
                mPreventWelcomeTutorial = true;
            }

        } else if (DalrodexSdk.LAUNCH_EVENT_DRAWER.equals(launchEvent)) {
            if (packageName != null) {
                Ln.d("Catalog start by package name: %s", packageName);
                mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_HOME, IAnalyticsManager.REFERRER_MORE_MISSIONS, packageName);
            }
        } else if (DalrodexSdk.LAUNCH_EVENT_EXIT_GAME.equals(launchEvent)) {
            mIsLaunchEventExitGame = true;
            mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_HOME, IAnalyticsManager.REFERRER_PAGE_EXIT_GAME, packageName);
        } else if (DalrodexSdk.LAUNCH_EVENT_OVERLAY.equals(launchEvent)) {
            mIsLaunchEventOverlay = true;

            if (Ln.isDebugEnabled()) {
                Ln.d("detected launch from overlays");
            }
        } else if (DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES.equals(launchEvent)) {
            mIsLaunchEventGoToMenuMoreGames = true;

            // valueOf throws IllegalArgumentException unless the extra exactly matches a
            // CatalogFilterMode constant name; a null extra keeps the current initial category.
            String category = intent.getStringExtra(BUNDLED_CATEGORY_EXTRA);
            if (category != null) {
                mInitialCategory = CatalogController.CatalogFilterMode.valueOf(category);
                setSelectedCategory(mInitialCategory);

                Ln.d("Initial category: %s", mInitialCategory);
            }
        } else {
            // Any other event, including a missing extra, is recorded as a desktop launch without
            // a package.
            mAnalyticsManager.launched(IAnalyticsManager.LANDING_PAGE_HOME, IAnalyticsManager.REFERRER_PAGE_DESKTOP, null);
        }

        // Read for every launch event; a true value also suppresses the tutorial.
        mOpenMissionWallOnLaunch = intent.getBooleanExtra(BUNDLED_PARAM_OPEN_MISSION_WALL, false);
        if (mOpenMissionWallOnLaunch) {
            mPreventWelcomeTutorial = true;
        }
    }

    /**
     * Queues two mission-completed messages (missions 1 and 2 at level 1, the first with bonus
     * 42), plus a level-up from 1 to 2 tied to mission 1 when asked, and then opens the award
     * dialog. The cast requires the injector to bind IAwardsManager to AwardsManagerImpl;
     * otherwise it throws ClassCastException.
     */
    private void showAwardDialogInDebug(boolean withLevelUp) {
        AwardsManagerImpl awm = (AwardsManagerImpl) mAwardsManager;
        MissionCompletedMessage msg = new MissionCompletedMessage();
        msg.MissionId = 1l;
        msg.BonusPercent = 42;
        msg.CurrentLevel = 1;
        awm.offerAwardMessage(msg);
        msg = new MissionCompletedMessage();
        msg.MissionId = 2l;
        msg.CurrentLevel = 1;
        awm.offerAwardMessage(msg);
        if (withLevelUp) {
            LevelUpMessage levelUpMsg = new LevelUpMessage();
            levelUpMsg.FromLevel = 1;
            levelUpMsg.ToLevel = 2;
            levelUpMsg.NewBonusPercent = 20;
            levelUpMsg.MissionIdThatTriggeredLevelUp = 1l;
            awm.offerAwardMessage(levelUpMsg);
        }
        showAwardDialog();
    }

    /**
     * Download results go to the controller, and a cancelled update closes the catalog; other
     * request codes are left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ln.d("onActivityResult: %d", requestCode);
        if (requestCode == Codes.REQUEST_CODE_START_DOWNLOAD) {
            mController.onDownloadResult(resultCode);
        } else if (requestCode == Codes.REQUEST_CODE_UPDATE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Must not be called after onDestroy, which sets mGrid to null.
     */
    public void refreshGrid() {
        mGrid.refreshAdapter();
    }

    /**
     * On the first show after creation or a configuration change, the carousel slides left and
     * then right. The selected index returns to where it started (1 becomes 2, then 1 again),
     * slide animations are started on the tabs, and the controller is told a centre category
     * twice. The toolbar is then made visible and slid open over 600 ms.
     */
    public void showCategoryToolbar() {
        if (mFirstCategoryRun) {
            moveCategoriesToLeft();
            moveCategoriesToRight();
            mFirstCategoryRun = false;
        }
        mIsCategoryToolbarShowing = true;
        mCategoriesToolbar.setVisibility(View.VISIBLE);
        mCategoriesToolbar.startAnimation(mCategoriesToolbarUpAnimation);
        mCategoriesToolbar.invalidate();
    }

    /**
     * Clears any running open animation before starting the 200 ms closing one; the view is set
     * invisible right after that animation starts.
     */
    public void hideCategoryToolbar() {
        mIsCategoryToolbarShowing = false;
        mCategoriesToolbar.clearAnimation();
        mCategoriesToolbar.startAnimation(mCategoriesToolbarDownAnimation);
        mCategoriesToolbar.setVisibility(View.INVISIBLE);
        mCategoriesToolbar.invalidate();
    }

    /**
     * Both refresh notices post the status text through getHandler rather than setting it
     * directly.
     */
    public void onRefreshAlreadyExecuting() {
        getHandler().post(new Runnable() {
            public void run() {
                setStatusText(R.string.catalog_refresh_already_executing);
            }
        });
    }

    public void onRefreshCatalogStart() {
        getHandler().post(new Runnable() {
            public void run() {
                setStatusText(getResources().getString(R.string.refresh_dialog_text));
            }
        });
    }

    public void onRefreshCatalogComplete() {
    }

    /**
     * Displays an offline mode message to the user
     */
    public void showOfflineModeMessage() {
        // Posted through getHandler, using the offline title and text resources.
        getHandler().post(new Runnable() {
            public void run() {
                String warningTitle = getResources().getString(R.string.catalog_offline_mode_title);
                String text = getResources().getString(R.string.catalog_offline_mode_text);
                showMessage(Catalog.this, warningTitle, text, true);
            }
        });
    }

    /**
     * Displays an install update message to the user.
     * <p/>
     * 2 Options:
     * UPDATE - Asks the controller to install the update.
     * EXIT   - Exits this activity.
     */
    public void showInstallUpdateMessage() {
        Activity view = this;

        // Checked before any dialog work, since no dialog can be shown for a destroyed activity.
        if (isDestroyed()) {
            Ln.w("shoWinstallUpdateMessage called after catalog view has been destroyed - dialog display canceled");
            return;
        }

        // Update and exit both post their work to the main looper instead of acting inside the
        // click callback.
        final DialogInterface.OnClickListener onUpdate = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mController.onInstallUpdate();
                    }
                });
            }
        };


        final DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception from finish is printed rather than propagated.
                            view.finish();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });
            }
        };

        // Button texts are listed in the same order as the listeners passed below: update first,
        // exit second.
        ArrayList<String> buttonTexts = new ArrayList<String>();

        buttonTexts.add(getResources().getString(R.string.update_message_button_update));
        buttonTexts.add(getResources().getString(R.string.update_message_button_exit));

        getHandler().post(new Runnable() {
            public void run() {
                showCustomMessage(
                        Catalog.this,
                        getResources().getString(R.string.update_message_title),
                        getResources().getString(R.string.update_message_text),
                        buttonTexts,
                        onUpdate,
                        onExit,
                        false);
            }
        });
    }

    public int getNumAppsInScreen() {
        return GESTIMATED_APPS_IN_SCREEN;
    }

    /**
     * Stores a copy of the given categories and fills the category tab labels.
     */
    public void setCategories(ArrayList<String> categories) {
        // clone makes a shallow copy, so later changes to the caller's list do not reach the tabs.
        mCategories = (ArrayList<String>) categories.clone();

        // The five-category requirement is checked against the controller's count, while the
        // labels index mCategories.
        int numCategories = mController.getNumCategories();
        Ln.v("setCategories: %s", mCategories.toString());
        if (numCategories >= 5) {
            // This layout matches mCategorySelectedTabIndex at 1. Example: with categories A to F
            // the slots read F, A, B, C, D, and B is in the centre.
            mCategoryTabsLabels[0].setText(mCategories.get(mCategories.size() - 1)); // Set left most
            mCategoryTabsLabels[1].setText(mCategories.get(0));
            mCategoryTabsLabels[2].setText(mCategories.get(1));
            mCategoryTabsLabels[3].setText(mCategories.get(2));
            mCategoryTabsLabels[4].setText(mCategories.get(3));
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
            }
            Ln.v("setCategories: %s", output.toString());
        } else {
            Ln.e("There are %d categories, but >= 5 are required!", numCategories);
        }
    }

    /**
     * Records the filter, highlights its toolbar button and tells the controller. Promoted games
     * restores the visibility of the my-games and categories buttons, offline games leaves
     * visibility alone, and by-category hides both buttons on a small landscape screen and uses
     * the controller's last used category. Any other filter value is only recorded.
     */
    public void setSelectedCategory(CatalogController.CatalogFilterMode filter) {
        mCurrentSelectedCategory = filter;
        if (filter == CatalogController.CatalogFilterMode.PROMOTED_GAMES) {
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_selected);
            mTopToolbarCategories.setImageResource(R.drawable.link_cats);
            mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
            mTopToolbarMyGames.setVisibility(View.VISIBLE);
            mTopToolbarCategories.setVisibility(View.VISIBLE);
            mController.setFilterModePromotedGames();
        } else if (filter == CatalogController.CatalogFilterMode.OFFLINE_GAMES) {
            mTopToolbarMyGames.setImageResource(R.drawable.link_my_games_selected);
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
            mTopToolbarCategories.setImageResource(R.drawable.link_cats);
            mController.setFilterModeOfflineGames();
        } else if (filter == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            mTopToolbarCategories.setImageResource(R.drawable.link_cats_selected);
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
            if ((Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation
                    && getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                mTopToolbarMyGames.setImageResource(R.drawable.empty_picture);
                mTopToolbarMyGames.setVisibility(View.GONE);
                mTopToolbarCategories.setVisibility(View.GONE);
            } else {
                mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
            }
            mController.setFilterModeOnlineGamesByCategory(mController.getLastUsedFilterCategory());
        }
    }

    /**
     * Reads Configuration.screenLayout by reflection and returns only its size bits. Any failure
     * falls back to SCREENLAYOUT_SIZE_SMALL, so setSelectedCategory then treats the screen as
     * small.
     */
    private int getScreenSize() {
        Configuration conf = getResources().getConfiguration();
        int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
        try {
            Field field  = conf.getClass().getDeclaredField("screenLayout");
            screenLayout = field.getInt(conf);
        } catch (Exception e) {}

        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /**
     * Refreshes the wall through its controller's lazyRefresh.
     */
    public void refreshMissionWall() {
        mCatalogMissionWallController.lazyRefresh();
    }


    /**
     * The three image buttons each select their filter; the settings button opens the context menu
     * registered in initLayout.
     */
    public void onClick(View v) {
        if (v == mTopToolbarPlaybox) {
            setSelectedCategory(CatalogController.CatalogFilterMode.PROMOTED_GAMES);
        } else if (v == mTopToolbarMyGames) {
            setSelectedCategory(CatalogController.CatalogFilterMode.OFFLINE_GAMES);
        } else if (v == mTopToolbarCategories) {
            setSelectedCategory(CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY);
        } else if (v == mTopToolbarSettings) {
            this.openContextMenu(mTopToolbarSettings);
        }
    }

    /**
     * Scrolls the grid back to its first item on the handler's thread.
     */
    public void onCategoryFinishedLoading() {
        Ln.v("onCategoryFinishedLoading: Setting selection to 0");
        getHandler().post(new Runnable() {
            public void run() {
                mGrid.setSelection(0);
            }
        });
    }

    /**
     * Moves the category tabs when the user touches the tab bar to the left or to the
     * right of the center tab. The touch event is not consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are sorted by distance from the bar's midpoint, with a dead zone of 35% of the
        // centre tab's width on each side. Example: a 1000 px bar with a 200 px centre tab gives
        // edges at 430 and 570, so x = 400 slides right to the previous category, x = 600 slides
        // left to the next, and x = 500 does nothing.
        int numCategories = mController.getNumCategories();
        if (numCategories < 5) {
            Ln.e("There are %d categories, but >= 5 are required!", numCategories);
            return false;
        }
        if (v == mCategoriesTabs) {
            float x = event.getX();
            int width = mCategoriesTabs.getWidth();

            if (x < (width / 2) - (mCategoryTabs[2].getWidth() * 0.35)) { // Touch was left of the center tab
                this.moveCategoriesToRight();
            } else if (x > (width / 2) + (mCategoryTabs[2].getWidth() * 0.35)) { // Touch was right of the center tab
                this.moveCategoriesToLeft();
            }
        }

        return false;
    }

    /**
     * Shifts the category tabs one position to the right
     */
     private void moveCategoriesToRight() {
        // Four tabs slide one place right. The tab in slot 4 is hidden rather than animated,
        // because the rotation below moves it to slot 0, off the left edge.
        int numCategories = mController.getNumCategories();
        if (numCategories < 5) {
            Ln.e("There are %d categories, but >= 5 are required!", numCategories);
            return;
        }
        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].clearAnimation();
            mCategoryTabsImage[i].clearAnimation();
            mCategoryTabsImageSelected[i].clearAnimation();
            if (i == 4) {
                mCategoryTabs[i].setVisibility(View.INVISIBLE);
            }
        }
        moveCategoryTabExitToLeft(mCategoryTabs[0], mCategoryTabsImage[0], mCategoryTabsImageSelected[0]);
        moveCategoryTabLeftToCenter(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);
        moveCategoryTabCenterToRight(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
        moveCategoryTabRightToExit(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);

        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].invalidate();
            mCategoryTabsImage[i].invalidate();
            mCategoryTabsImageSelected[i].invalidate();
        }

        // Rotates all four arrays right by one so that slot 2 again names the centre tab, with
        // slot 4 wrapping to slot 0.
        RelativeLayout tempTab = mCategoryTabs[4];
        ImageView tempTabImage = mCategoryTabsImage[4];
        ImageView tempTabImageSelected = mCategoryTabsImageSelected[4];
        TextView tempTabText = mCategoryTabsLabels[4];
        for (int i = 4; i > 0; i--) {
            mCategoryTabs[i] = mCategoryTabs[i - 1];
            mCategoryTabsImage[i] = mCategoryTabsImage[i - 1];
            mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i - 1];
            mCategoryTabsLabels[i] = mCategoryTabsLabels[i - 1];
        }
        mCategoryTabs[0] = tempTab;
        mCategoryTabsImage[0] = tempTabImage;
        mCategoryTabsImageSelected[0] = tempTabImageSelected;
        mCategoryTabsLabels[0] = tempTabText;

         if (Ln.isDebugEnabled()) {
             StringBuilder output = new StringBuilder();
             for (int i = 0; i < 5; i++) {
                 output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
             }
             Ln.d("moveCategoriesToRight: Before: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
         }
        // The selected index steps back with wrap-around, and only the new slot 0 label needs
        // text, since the other labels moved with their tabs. Example with six categories: index 1
        // becomes 0, offset -2 wraps to 4, slot 0 shows entry 4, and the controller is told entry
        // 0.
        mCategorySelectedTabIndex -= 1;
        if (mCategorySelectedTabIndex < 0) {
            mCategorySelectedTabIndex = mCategories.size() + mCategorySelectedTabIndex;
        }
        int indexOffset = mCategorySelectedTabIndex - 2;
        if (indexOffset < 0) {
            indexOffset = mCategories.size() + indexOffset;
        }
        mCategoryTabsLabels[0].setText(mCategories.get(indexOffset));

         if (Ln.isDebugEnabled()) {
             StringBuilder output = new StringBuilder();
             for (int i = 0; i < 5; i++) {
                 output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
             }
             Ln.d("moveCategoriesToRight: After: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
         }
        mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
    }

    /**
     * Shifts the category tabs one position to the left
     */
     private void moveCategoriesToLeft() {

        // Mirror of moveCategoriesToRight: slot 0 is hidden and slots 1 to 4 slide one place left.
        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].clearAnimation();
            mCategoryTabsImage[i].clearAnimation();
            mCategoryTabsImageSelected[i].clearAnimation();
            if (i == 0) {
                mCategoryTabs[i].setVisibility(View.INVISIBLE);
            }
        }
        moveCategoryTabExitToRight(mCategoryTabs[4], mCategoryTabsImage[4], mCategoryTabsImageSelected[4]);
        moveCategoryTabRightToCenter(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);
        moveCategoryTabCenterToLeft(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
        moveCategoryTabLeftToExit(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);

        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].invalidate();
            mCategoryTabsImage[i].invalidate();
            mCategoryTabsImageSelected[i].invalidate();
        }

        // Rotates the arrays left by one, with slot 0 wrapping to slot 4.
        RelativeLayout tempTab = mCategoryTabs[0];
        ImageView tempTabImage = mCategoryTabsImage[0];
        ImageView tempTabImageSelected = mCategoryTabsImageSelected[0];
        TextView tempTabText = mCategoryTabsLabels[0];
        for (int i = 0; i < 4; i++) {
            mCategoryTabs[i] = mCategoryTabs[i + 1];
            mCategoryTabsImage[i] = mCategoryTabsImage[i + 1];
            mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i + 1];
            mCategoryTabsLabels[i] = mCategoryTabsLabels[i + 1];
        }

        mCategoryTabs[4] = tempTab;
        mCategoryTabsImage[4] = tempTabImage;
        mCategoryTabsImageSelected[4] = tempTabImageSelected;
        mCategoryTabsLabels[4] = tempTabText;

        // Example with six categories: index 1 becomes 2, and the new slot 4 shows entry (2 + 2) %
        // 6 = 4, which matches slot k showing index + k - 2.
        mCategorySelectedTabIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
        int indexOffset = (mCategorySelectedTabIndex + 2) % mCategories.size();
        mCategoryTabsLabels[4].setText(mCategories.get(indexOffset));

        mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
    }

     /**
      * A tab leaving the centre switches straight to its plain image and hides the selected image.
      */
     private void moveCategoryTabCenterToLeft(final RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabCenterToLeftAnimation);
        tabImageSelected.setVisibility(View.INVISIBLE);
        tabImage.setVisibility(View.VISIBLE);
    }

     /**
      * A tab entering the centre is brought to the front so it draws over its neighbours, and it
      * cross-fades from the plain image to the selected one.
      */
     private void moveCategoryTabRightToCenter(final RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.bringToFront();
        tab.startAnimation(mCategoryTabRightToCenterAnimation);

        tabImage.startAnimation(mCategoryTabFadeOut);
        tabImageSelected.startAnimation(mCategoryTabFadeIn);
    }

     /**
      * Edge moves only slide the tab; its images keep their current state.
      */
     private void moveCategoryTabExitToRight(final RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabExitToRightAnimation);
    }

     /**
      * Same centre entry as moveCategoryTabRightToCenter, from the left side.
      */
     private void moveCategoryTabLeftToCenter(final RelativeLayout tab, final ImageView tabImage, final ImageView tabImageSelected) {
        tab.bringToFront();
        tab.startAnimation(mCategoryTabLeftToCenterAnimation);

        tabImage.startAnimation(mCategoryTabFadeOut);
        tabImageSelected.startAnimation(mCategoryTabFadeIn);
    }

     /**
      * Same centre exit as moveCategoryTabCenterToLeft, towards the right.
      */
     private void moveCategoryTabCenterToRight(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabCenterToRightAnimation);
        tabImageSelected.setVisibility(View.INVISIBLE);
        tabImage.setVisibility(View.VISIBLE);
    }

     private void moveCategoryTabRightToExit(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabRightToExitAnimation);
    }

     private void moveCategoryTabExitToLeft(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabExitToLeftAnimation);
    }

     private void moveCategoryTabLeftToExit(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
        tab.startAnimation(mCategoryTabLeftToExitAnimation);
    }

    /**
     * Plays an animation backwards by mapping progress p to abs(p - 1): 0 gives 1, 0.25 gives
     * 0.75, and 1 gives 0.
     */
    public class ReverseInterpolator implements Interpolator {
        public float getInterpolation(float input) {
            return AndroidUtils.abs(input - 1);
        }
    }

    /**
     * Registers the playbox logo for a context menu and adds, once, a listener that builds and
     * handles the debug menu. The listener compares against the field mTopToolbarPlaybox at call
     * time, so it still matches the new logo view after a relayout.
     */
    private void initDebugMenu()
    {
        // Debug context menu on the playbox logo
        unregisterForContextMenu(mTopToolbarPlaybox);
        registerForContextMenu(mTopToolbarPlaybox);
        if (null == mDebugMenuListener) {
            mDebugMenuListener = new ActivityControlProvider.Listener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    return false;
                }
                @Override
                public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
                                                   MenuInflater menuInflater) {
                    if (v == mTopToolbarPlaybox) {
                        menuInflater.inflate(R.menu.debug_menu, menu);
                        return true;
                    }
                    return false;
                }
                @Override
                public boolean onContextItemSelected(MenuItem item) {
                    // Refresh, the two award-dialog items and the exception item are handled here;
                    // the exception item throws a RuntimeException out of the menu callback.
                    int itemId = item.getItemId();
                    if (itemId == R.id.refresh) {
                        mController.onRefresh(false);
                        return true;
                    } else if (itemId == R.id.award_dialog_in_debug) {
                        showAwardDialogInDebug(false);
                        return true;
                    } else if (itemId == R.id.award_dialog_in_debug_levelup) {
                        showAwardDialogInDebug(true);
                        return true;
                    } else if (itemId == R.id.exception) {
                        throw new RuntimeException("Simulating Exception");
                    } else if (itemId == R.id.show_goto_menu) {
                        mController.openGotoMenu(false);
                    } else if (itemId == R.id.show_goto_menu_mini) {
                        mController.openGotoMenu(true);
                    } else if (itemId == R.id.unlock_badge) {
                        // Walks all missions and stops at the first incomplete one. If its game
                        // resolves to an app, that mission's badge is unlocked and the awards and
                        // personal bar are refreshed; true is returned there either way. A
                        // repository IOException is printed and leaves an empty list or a null
                        // app.
                        AwardsManagerImpl awm = (AwardsManagerImpl) mAwardsManager;
                        MissionRepositoryImpl missionRepo = (MissionRepositoryImpl) MoDi.getInjector(mContext).getInstance(IMissionRepository.class);
                        AppRepository appRepo = (AppRepository) MoDi.getInjector(mContext).getInstance(IAppRepository.class);
                        List<Mission> allMissions = new ArrayList<Mission>();
                        try { allMissions = missionRepo.getAll(); } catch (IOException e) {e.printStackTrace(); }
                        for (Mission m : allMissions) {
                            if (!m.isCompleted()) {
                                Application relatedApp = null;
                                try { relatedApp = appRepo.getByExternalId(m.getGameId()); } catch (IOException e) {e.printStackTrace(); }
                                if (relatedApp != null) {
                                    Toast.makeText(Catalog.this, "Unlocking mission " + m.getTitle() + " badge = " + m.getBadgeId(), Toast.LENGTH_SHORT).show();
                                    awm.unlockBadge(relatedApp, m.getBadgeId());
                                    refreshAwards();
                                    mPersonalBarController.onResume();
                                }
                                return true;
                            }
                        }
                    }
                    return false;
                }
                // Activity results are not used by the debug menu.
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Do Nothing
                }
            };
            addListener(mDebugMenuListener);
        }
    }

}
