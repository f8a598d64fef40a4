/*
 * Keeps a filtered, sorted list of catalog games from the local app repository and turns taps,
 * sync results, download results and menu choices into launches, installs, store pages and game
 * pages. A filter-mode setter calls initApps, which empties the list and restarts a short timer;
 * when the timer ends, initAppsWithPostAction loads every application in the background and adds
 * those that pass applyFilter on the main thread. Repository change events reach the same add,
 * update and clear handlers through onChanged. mSortedApps holds the order and mAppPresentations
 * holds the tile data for each entry, and getApp reads both by position. onResume and onPause
 * register and unregister the repository observer and sync listener, and the filter setters need
 * setView to have been called first.
 */
package norrolio.gameconsole.controllers;

import static com.dalrodex.utils.AndroidUtils.getConnectionType;
import static com.dalrodex.utils.AndroidUtils.usFormat;
import static com.dalrodex.utils.CollectionUtils.where;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.CollectionUtils.Predicate;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.mvc.ListChangedEventArgs.Action;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.ActivityControlProvider.ActivityResultCallback;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.PackageStateEventArgs.PackageState;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AppPresentation.Availability;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GameCatalogView;

/**
 * Only onEnd reacts to app-manager progress; the IObserver side receives repository list changes
 * and the SyncListener side reloads after the catalog sync started by onRefresh.
 */
public class CatalogController extends BaseController implements IProcessListener<AppManagerProgressEventArgs>,
        IObserver<ListChangedEventArgs>, SyncListener {

    /**
     * Guards init so the welcome-message check and the first catalog load happen only once per
     * controller instance.
     */
    private boolean doOnce = false;

    /**
     * Set by every appActivated call and by launchMarketAppAndStart; onRegistrationSuccess and
     * onDownloadResult carry on with it later, and it can be replaced by updateAppState or by a
     * repository reload that may return null.
     */
    private Application mLastGameClicked = null;

    private ICatalogView mView;

    private IAppManager mAppMgr;
    private IAnalyticsManager mAnalyticsMgr;
    private IConnectivityMonitor mConnectivityMonitor;
    private Context mContext;
    /**
     * Subtracts sort orders, so a smaller order sorts first; for example orders 3 and 1 give 2,
     * placing the second app ahead. The order key depends on mFilterMode and the category fields
     * at the time of the sort, not when an app was added.
     */
    private Comparator<Application> mSortOrderComparator = new Comparator<Application>() {
      public int compare(Application app, Application another) {
          switch (mFilterMode) {
              case OFFLINE_GAMES:
                  return app.getSortOrder() - another.getSortOrder();
              case PROMOTED_GAMES:
                  return app.getSortOrder(mPromotedCategory) - another.getSortOrder(mPromotedCategory);
              case ONLINE_GAMES_BY_CATEGORY:
                  return app.getSortOrder(mFilterCategory) - another.getSortOrder(mFilterCategory);
              default:
                  return 0; // Should not get here
          }
      }
    };
    /**
     * Holds one presentation per application in mSortedApps; the add, update and clear handlers
     * change both collections together so getApp can look up a position.
     */
    private Map<Application, AppPresentation> mAppPresentations = new HashMap<Application, AppPresentation>();
    /**
     * -1 marks a list that initApps has cleared and not yet reloaded. Requested starts at -1 and
     * current at 0, so they differ and the first load in init runs.
     */
    private static final int NO_FILTER_DIGEST = -1;
    private final AtomicInteger mRequestedFilterMode = new AtomicInteger(NO_FILTER_DIGEST);
    private final AtomicInteger mCurrentFilterMode = new AtomicInteger(0);
    /**
     * Each initApps cancels and restarts this timer, so several filter changes within 150 ms lead
     * to a single repository load.
     */
    private CountDownTimer mRefreshTimer;
    private static final int INIT_QUIESCENT_TIME_MS = 150;
    private List<Application> mSortedApps = new ArrayList<Application>();
    /**
     * True only during the bulk add in onPostExecute, so that one Refresh event replaces one event
     * per added app.
     */
    private boolean mSuppressObservableEvents = false;
    private IReadableAppRepository mAppRespository;
    /**
     * Makes sure the swipe hint is given to only one app over the controller's lifetime.
     */
    private Boolean mShownSwipeHint = false;
    private int mPurchasePlanID = 0;
    private boolean mLoadedPurchasePlans = false;

    private IWelcomeNotificationManager mWelcomeNotificationManager;
    private Executor mExecutor;
    /**
     * Bound to the main looper, so posted work runs on the UI thread, where AsyncTask must be
     * created and the list is changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Application mUpdate;
    /**
     * Set by the package-state observer when a package known to the repository is added, and
     * cleared in onResume after the mission wall is refreshed.
     */
    private boolean mNewAppInstalled = false;

    /**
     * Catalog filtering modes.
     */
    public enum CatalogFilterMode {
        OFFLINE_GAMES,
        PROMOTED_GAMES,
        ONLINE_GAMES_BY_CATEGORY;
    }
    /**
     * The filter starts as PROMOTED_GAMES while mPreviousFilterMode is null, so the first
     * setFilterModePromotedGames call still runs in full.
     */
    private final CatalogFilterMode DEFAULT_CATALOG_VIEW = CatalogFilterMode.PROMOTED_GAMES;

    /**
     * Last catalog view shown, used to skip switching to the view that is already shown
     */
    private CatalogFilterMode mPreviousFilterMode = null;

    /**
     * Determines the current catalog filtering mode
     */
    private CatalogFilterMode mFilterMode = DEFAULT_CATALOG_VIEW;

    /**
     * Determines the current category the is used to filter the catalog. Used only when {@link #mFilterMode} is set to {@link CatalogFilterMode#ONLINE_GAMES_BY_CATEGORY}
     */
    private String mFilterCategory = null;

    /**
     * Contains a list of all known categories (flattened from applications)
     */
    private List<String> mCategories = null;

    /**
     * Set by configure; it is read by the PROMOTED_GAMES filter and sort, by every digest, and it
     * is removed from the category toolbar list.
     */
    private String mPromotedCategory = null;

    private boolean mShowingPurchaseDialog = false;
    private SyncService mSyncService;

    /**
     * SyncService is taken from the MoDi injector of the context, not from a parameter, and the
     * local repository is read from the app manager once and kept for the controller's lifetime.
     */
    @Inject
    public CatalogController(IAppManager appManager, INavigationManager navMgr, IAnalyticsManager analyticsMgr,
            IConnectivityMonitor connectivityMonitor, Executor executer, IWelcomeNotificationManager welcomeNotificationManager,
            IResourceHelper resources, IAnalytics analytics, Context context) throws IOException {

        super(navMgr);
        mAnalytics = analytics;
        MoDi injector = MoDi.getInjector(context);
        mSyncService = injector.getInstance(SyncService.class);
        mAppMgr = appManager;
        mAnalyticsMgr = analyticsMgr;
        mConnectivityMonitor = connectivityMonitor;
        mContext = context;
        mWelcomeNotificationManager = welcomeNotificationManager;
        mExecutor = executer;
        mAppRespository = mAppMgr.getLocalRepository();
    }

    /**
     * Read every time the list is filtered, sorted or digested, so a new value takes effect at the
     * next initApps.
     */
    public void configure(String catalogCategory) {
        mPromotedCategory = catalogCategory;
    }

    /**
     * The filter setters, activation, download results and refresh use mView without a null check,
     * so the view must be set before them.
     */
    public void setView(ICatalogView view) {
        mView = view;
    }

    /**
     * Posts to the main thread because the AsyncTask has to be created and executed there. The
     * background step reads every application unless the requested digest already matches the
     * current one. postAction runs only after a successful load; on an IOException the result is
     * null, the list stays empty and postAction is skipped.
     */
    private void initAppsWithPostAction(final Runnable postAction) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, List<Application>>() {
                    @Override
                    protected List<Application> doInBackground(Void... params) {
                        // Returns early when the requested filter is already loaded, avoiding a
                        // repository read.
                        if (mCurrentFilterMode.get() == mRequestedFilterMode.get())
                            return null;
                        try {
                            return mAppRespository.getAll();
                        } catch (IOException e) {
                            Ln.e("Problem initializing catalog: %s", e);
                            e.printStackTrace();
                        }
                        return null;
                    }

                    // Checks again on the main thread because another load may have finished while
                    // this one was in the background.
                    @Override
                    protected void onPostExecute(List<Application> result) {
                        // Skip if the requested filter has already been applied
                        if (mCurrentFilterMode.get() == mRequestedFilterMode.get())
                            return;

                        if (result != null) {
                            Ln.v("Got list of updated applications, filtering");

                            // Marks the filter as applied using the fields as they are now, so a
                            // later timer load for the same filter returns early at the check
                            // above.
                            mCurrentFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
                            List<Application> filtered = where(result, new Predicate<Application>() {
                                @Override
                                public boolean accept(Application app) {
                                    return CatalogController.this.applyFilter(app);
                                }
                            });

                            // Each add sorts the whole list, so n filtered apps cause n sorts, but
                            // observers get only the single Refresh sent after the loop.
                            mSuppressObservableEvents = true;
                            for (Application app : filtered) {
                                handleRepositoryAddEvent(new ListChangedEventArgs(Action.Add, 0, app));
                            }
                            mSuppressObservableEvents = false;
                            notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));

                            if (null != postAction) {
                                postAction.run();
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Clears the list at once, so the view empties before the delayed reload fills it again.
     */
    private void initApps() {
        if (null != mRefreshTimer) {
            mRefreshTimer.cancel();
        }
        mRefreshTimer = new CountDownTimer(INIT_QUIESCENT_TIME_MS, INIT_QUIESCENT_TIME_MS) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                initAppsWithPostAction(null);
            }
        }.start();

        // Resetting the current digest to -1 makes the later load run even if the same filter was
        // loaded before.
        mRequestedFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
        mCurrentFilterMode.set(NO_FILTER_DIGEST);
        handleRepositoryClearEvent(new ListChangedEventArgs(Action.Clear, 0, null));
    }

    public String getLastUsedFilterCategory() {
       return  mFilterCategory;
    }

    /**
     * Returns true without doing anything when promoted mode was the last mode chosen. It gathers
     * only categories that hold at least one app and fails with the offline message only when none
     * exist and there is no connection; when connected it switches even with no categories.
     */
    public boolean setFilterModePromotedGames() {
        if (mPreviousFilterMode == CatalogFilterMode.PROMOTED_GAMES) {
            return true;
        }

        // Collect the categories that contain at least one application
        mCategories = where(mAppRespository.getCategories(), new Predicate<String>() {
            @Override
            public boolean accept(String category) {
                return mAppRespository.getByCategory(category).size() > 0;
            }
        });

        Ln.v("setFilterModePromotedGames: Categories: %s", (mCategories != null ? mCategories.toString() : "NULL"));

        if (!isCategoryBasedListAvailable() && !mConnectivityMonitor.isConnected()) {
            // We don't have connectivity and can't setup the category filter, if we don't have a category based list we can't go into spotlight mode
            // TODO: Consider showing the actual offline zero state here from outside.
            mView.showOfflineModeMessage();
            return false;
        }

        // Update View
        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.PROMOTED_GAMES, null);
        // The category toolbar is shown only in category mode, so it is hidden only when leaving
        // that mode.
        if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            mView.hideCategoryToolbar();
        }

        mFilterMode = CatalogFilterMode.PROMOTED_GAMES;
        mPreviousFilterMode = mFilterMode;

        // Update Model
        initApps();
        return true;
    }

    /**
     * True only when at least one category is known from the last call that filled mCategories.
     */
    public boolean isCategoryBasedListAvailable() {
        return  mCategories != null && mCategories.size() != 0 ;
    }

    /**
     * Changes only the category and reloads; the mode is not changed, so outside category mode
     * only the digest differs and the list is reloaded unchanged.
     */
    public void onFilterCategorySelected(String category) {
		mFilterCategory = category;
        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, category);
        initApps();
    }

    /**
     * The category argument is recorded for analytics, but the toolbar's first entry then replaces
     * it as the filter. For example, categories [featured, action, puzzle] with promoted category
     * featured give the toolbar [action, puzzle] and filter action. Unlike the promoted setter,
     * categories without apps are not removed here.
     */
    public boolean setFilterModeOnlineGamesByCategory(String category) {
        if (mPreviousFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            return true;
        }

        // Takes every category from the repository, including empty ones and the promoted one.
        mCategories = mAppRespository.getCategories();
        if (!isCategoryBasedListAvailable() && !mConnectivityMonitor.isConnected()) {
            // We don't have connectivity and can't setup the category filter
            mView.showOfflineModeMessage();
            return false;
        }

        // Reached when connected but the repository has no categories besides the promoted one.
        // Nothing is changed and false is returned.
        if (null == mCategories || mCategories.size() == 0
                || (mCategories.size() == 1 && mCategories.contains(mPromotedCategory))) {
            return false;
        }

        // Update model
        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, category);
        mFilterMode = CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY;
        mPreviousFilterMode = mFilterMode;
        mFilterCategory = category;
        
        // Update view
        // Remove the spotlight category
        final ArrayList<String> categoriesCopy = new ArrayList<String>(mCategories);
        // The guard above leaves at least one entry after removing the promoted category, so the
        // following get(0) has an element to read.
        categoriesCopy.remove(mPromotedCategory);
        mView.setCategories(categoriesCopy);

        // Select the first item on the category selection toolbar
    	mFilterCategory = categoriesCopy.get(0);

        mView.showCategoryToolbar();
        initApps();
        return true;
    }

    /**
     * Unlike the other setters, this one needs no categories or connection and has no result.
     */
    public void setFilterModeOfflineGames() {
        if (mPreviousFilterMode == CatalogFilterMode.OFFLINE_GAMES) {
            return;
        }
        mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.OFFLINE_GAMES, null);
        if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
        	mView.hideCategoryToolbar();
        }
        mFilterMode = CatalogFilterMode.OFFLINE_GAMES;
        mPreviousFilterMode = mFilterMode;
        initApps();
    }

    public int count() {
        return mSortedApps.size();
    }

    /**
     * Positions outside the list are ignored. The presentation is mapped back to the repository
     * record by ID before activation, and the log line uses the presentation's fields.
     */
    public void appActivated(int position) throws IOException {
        if (position >= 0 && position < mSortedApps.size()) {
            AppPresentation app = getApp(position);
            appActivated(getRealApplication(app));

            Ln.d("AppActivated: app activated with id %d, name %s (%s) and state %s", app.getID(), app.getName(), app.getPackageName(), app.getState().toString());
        }
    }

    /**
     * An app was clicked
     * @param app
     */
    public void appActivated(AppPresentation app) throws IOException {
        appActivated(getRealApplication(app));
    }

    /**
     * The result depends on both the stored state and the app manager's installed check. Market
     * apps only open their game page (Remote, or Downloaded and Installed when actually
     * installed). Non-market apps launch when installed, and in the Downloaded state start the
     * installer otherwise. A market app that is Downloaded but not installed gets no action. The
     * last-used date is set before the state check, so it is recorded even when nothing else
     * happens.
     */
    public void appActivated(Application app) throws IOException
    {
        // Based on app's state we can launch it, install it, or show its game page
        mLastGameClicked = app;
        Ln.d("AppActivated: mLastGameClicked activated with id %d, name %s (%s) and state %s",
                mLastGameClicked.getID(), mLastGameClicked.getName(), mLastGameClicked.getPackage(), mLastGameClicked.getState().toString());

        mAnalyticsMgr.gameCardClicked(app);
        mLastGameClicked.setLastUsed(new Date());
        boolean isInstalled = mAppMgr.isInstalled(mLastGameClicked);
        switch (mLastGameClicked.getState()) {
            case Remote:
                if (app.isMarketApp()) {
                    showGamePage(app);
                }
                break;
            case Downloaded:
                Ln.d("AppActivated: Game is downloaded: activated with id %d, name %s - isInstalled: %b", mLastGameClicked.getID(), mLastGameClicked.getName(), isInstalled);
                if (app.isMarketApp()) {
                    if (isInstalled) {
                        showGamePage(app);
                    }

                }  else {
                    if (isInstalled) {
                        // updateAppState returns the object that replaces mLastGameClicked, so the
                        // launch uses the refreshed state.
                        mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                        launchApp(mLastGameClicked);
                    } else {
                        mAnalyticsMgr.GameInstallStart(mLastGameClicked);
                        mView.setStatusText(R.string.CC_Installing);
                        try {
                            if (mLastGameClicked != null) {
                                // The installer is opened with REQUEST_CODE_INSTALLATION so its
                                // result can be told apart from an update install.
                                getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), Codes.REQUEST_CODE_INSTALLATION);
                            }
                        } catch (Exception ex) {
                            Ln.e("Application activation failed - " + ex.toString());
                        }
                    }
                }
                break;
            case Installed:
                if (app.isMarketApp()) {
                    if (isInstalled) {
                        showGamePage(app);
                    }
                } else {
                    if (isInstalled) {
                        mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                        launchApp(mLastGameClicked);
                    } else {
                        // Stored as Installed but not found on the device: the object goes back to
                        // Remote with the repository copy's APK path and ID. Only the in-memory
                        // object changes here; nothing in this method writes it to the repository.
                        mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
                        Application remoteAppCopy = mAppRespository.getByPackage(mLastGameClicked.getPackage());
                        if (remoteAppCopy != null) {
                            mLastGameClicked.setState(Application.State.Remote);
                            mLastGameClicked.setAPKPath(remoteAppCopy.getAPKPath());
                            mLastGameClicked.setID(remoteAppCopy.getID());

                        }
                    }
                }
                break;
            default:
                Ln.e("application with unfamiliar state encountered");
                break;

        }
    }

    /**
     * Does nothing without an ActivityControlProvider. The flag set here makes syncOnPause treat
     * the coming pause as a move to the game page, and onResume clears it.
     */
    private void showGamePage(Application app) {
        if (mActivityControlProvider != null) {
            mAboutToShowGamePage = true;
            Bundle bundle = new Bundle();
            bundle.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, app.getPackage());
            mActivityControlProvider.startLocalActivity(GamePageActivity.class, bundle);
        }
    }

    /**
     * Launch application
     * @param app
     */
    public void launchApp(Application app)
    {
        // The analytics call comes before the null check, so it is made even when app is null;
        // launch exceptions are only logged.
        mAnalyticsMgr.GameLaunched(app);
        try {
            if (app != null) {
                Ln.d("Launching app %s with id %d", app.getName(),  app.getID());
                mAppMgr.launchApp(app);
            }
        } catch (Exception ex) {
            Ln.e("Application launch failed - " + ex.toString());
        }
    }

    /**
     * Callback called upon successful registration
     */
    public void onRegistrationSuccess() {
        // Every tile is reset to Available first, with one Update event per tile. When no game was
        // clicked the method ends there; otherwise the installed check comes before any state
        // check.
        resetAppsAvailabilityState();

        if (mLastGameClicked == null) {
            // TODO: This method could be triggered by events other than opening a title.
            // TODO: Distinguish between them, else clicking somewhere might launch the last opened title
            return;
        }

        if (mAppMgr.isInstalled(mLastGameClicked)) {
            try {
                mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
            } catch (IOException e) {
                Ln.e("Could not update application state after registration accepted");
            }
            launchApp(mLastGameClicked);
        } else if (mLastGameClicked.getState() == Application.State.Remote) {
            if (mLastGameClicked.isMarketApp()) {
                launchMarketAppAndStart(mLastGameClicked);
            }
        } else if (mLastGameClicked.getState() == Application.State.Installed) {
            // TODO: Update game state at launch time
            launchApp(mLastGameClicked);
        } else if (mLastGameClicked.getState() == Application.State.Downloaded) {
            mAnalyticsMgr.GameInstallStart(mLastGameClicked);
            mView.setStatusText(R.string.CC_Installing);
            try {
                if (mLastGameClicked != null) {
                    getNavigation().displayInstallationForm(mView,mLastGameClicked.getAPKPath(), Codes.REQUEST_CODE_INSTALLATION);
                }
            } catch (Exception ex) {
                Ln.e("Application activation failed - " + ex.toString());
            }
        }
    }

    public static final int DOWNLOADED_SUCCESSFULLY = 1;

    /**
     * Callback called with the result of a game download
     *
     * @param resultCode - value to indicate the result of the download
     */
    public void onDownloadResult(int resultCode) {
        // 901 means success and 902 means cancel; any other code counts as a failure. Only the
        // non-success paths refresh the grid.
        Ln.v("onDownloadResult called");
        final int PATCHER_SUCCESS = 901;
        final int PATCHER_CANCEL = 902;

        if (resultCode == PATCHER_SUCCESS) {
            if (mLastGameClicked != null) {
                try {
                    mView.setStatusText(mContext.getString(R.string.game_download_success));

                    // Reload the application from the repository by its package name
                    String packageName = mLastGameClicked.getPackage();
                    // The record is reloaded by package so the installer gets the current APK
                    // path; if it is missing, mLastGameClicked becomes null and only an error is
                    // logged.
                    mLastGameClicked = mAppRespository.getByPackage(packageName);
                    if (null != mLastGameClicked) {
                        mAnalyticsMgr.GameInstallStart(mLastGameClicked);
                        getNavigation().displayInstallationForm(mView,mLastGameClicked.getAPKPath(), Codes.REQUEST_CODE_INSTALLATION);
                    } else {
                        Ln.e("Could not find app for package name: %s", packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mView.setStatusText(mContext.getString(R.string.game_download_failed_short));
                }
            }
        } else {
            if (resultCode == PATCHER_CANCEL) {
                mView.setStatusText(mContext.getString(R.string.game_download_canceled));
            } else {
                mView.setStatusText(mContext.getString(R.string.game_download_failed_short));
            }

            mView.refreshGrid();
        }
    }

    /**
     * The welcome check runs on the executor, and the notification is marked as used whenever one
     * was available, even if its message is empty. The first load's post action then runs
     * app-manager cleanup and refreshes the mission wall. onRefresh(true) starts no sync.
     */
    public void init(final Catalog catalog) {
        if (!doOnce) {
            doOnce = true;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mWelcomeNotificationManager.checkForNewNotification();
                    if (mWelcomeNotificationManager.isNewNotificationAvailable()) {
                        String msg = mWelcomeNotificationManager.getMessage();
                        if (StringUtils.isNotEmpty(msg)) {
                            catalog.showMessage(catalog,
                                    mContext.getString(R.string.welcome_caption), msg, false);
                        }
                        mWelcomeNotificationManager.deprecateMessage();
                    }
                }
            });
            initAppsWithPostAction(new Runnable() {
                public void run() {
                    // This already runs in onPostExecute on the main thread; posting again starts
                    // the cleanup task after the current callback returns.
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Cleaning up the process needs to be in the background, may block.
                            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    mAppMgr.cleanup();
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Void result) {
                                    catalog.refreshMissionWall();
                                }
                            };
                            task.execute();
                        }
                    });
                }
            });
            onRefresh(true);
        }
    }

    /**
     * Maps a tile back to its repository record by ID; every activation, swipe analytics and
     * thumbnail read goes through the repository this way.
     */
    private Application getRealApplication(AppPresentation app) throws IOException {
        return mAppRespository.get(app.getID());
    }

    /**
     * Show the app's package in the market
     *
     * @param app - the app to launch
     */
    public void launchMarketAppAndStart(Application app) {
        // Records the app as the last click, so that onDownloadResult can find its package after
        // the store visit.
        mLastGameClicked = app;
        mAnalyticsMgr.GameDownloadStart(mLastGameClicked);
        getNavigation().displayPackageInMarket(mLastGameClicked.getPackage());
    }

    /**
     * Runs the handlers on the main thread, like the bulk load in onPostExecute, so repository
     * events from other threads do not change the list concurrently.
     */
    public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleChangeEvent(eventArgs);
            }
        });
    }

    /**
     * Refresh and any other actions are ignored, and Remove events are accepted but change
     * nothing.
     */
    private void handleChangeEvent(ListChangedEventArgs event) {
        if (Action.Add.equals(event.getAction())) {
            handleRepositoryAddEvent(event);
        } else if (Action.Update.equals(event.getAction())) {
            handleRepositorySetEvent(event);
        } else if (Action.Remove.equals(event.getAction())) {
            handleRepositoryRemoveEvent(event);
        } else if (Action.Clear.equals(event.getAction())) {
            handleRepositoryClearEvent(event);
        }
    }

    /**
     * Apps that fail the current filter are dropped. There is no duplicate check, so a second Add
     * for the same app appends another list entry while the map keeps a single presentation.
     */
    private void handleRepositoryAddEvent(ListChangedEventArgs event) {
        Application app = (Application)event.getFirstAffected();
        if (applyFilter(app)) {
            AppPresentation app_presentation = getAppPresentation(app);
            mAppPresentations.put(app, app_presentation);
            mSortedApps.add(app);
            Collections.sort(mSortedApps, mSortOrderComparator);
            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));
            }
        }
    }

    /**
     * A new presentation replaces the old one but keeps its swipe flag. Every list entry with the
     * same ID is removed and the updated app is added and re-sorted. An app that no longer passes
     * the filter is skipped entirely, so any existing entry for it stays.
     */
    private void handleRepositorySetEvent(ListChangedEventArgs event) {
        final Application updatedApp = (Application)event.getFirstAffected();
        if (applyFilter(updatedApp)) {
            AppPresentation newPresentation = getAppPresentation(updatedApp);
            AppPresentation prevPresentation = mAppPresentations.get(updatedApp);
            if (prevPresentation != null) {
                newPresentation.setShowSwipeOnInit(prevPresentation.getShowSwipeOnInit());
            }
            mAppPresentations.put(updatedApp, newPresentation);
            // retainAll with the list of entries whose ID differs removes exactly the entries that
            // share the updated app's ID.
            mSortedApps.retainAll(where(mSortedApps, new Predicate<Application>() {
                @Override
                public boolean accept(Application app) {
                    return app.getID() != updatedApp.getID();
                }
            }));
            mSortedApps.add(updatedApp);
            Collections.sort(mSortedApps, mSortOrderComparator);
            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));
            }
            // The flag is set on the stored presentation after the Refresh event, so tiles read
            // from getApp later see it; it goes to the first updated app whose sort order is 0.
            if (!mShownSwipeHint && updatedApp.getSortOrder() == 0) {
                Ln.v("UIUpdater: Set: Showing Swipe hint for %s", newPresentation.getName());
                mShownSwipeHint = true;
                newPresentation.setShowSwipeOnInit(true);
            }
        }
    }

    // Remove events are ignored; the list is rebuilt on clear events
    private void handleRepositoryRemoveEvent(ListChangedEventArgs event) {
    }

    /**
     * The presentations are copied before clearing so the Clear event can report how many were
     * removed and which ones.
     */
    private void handleRepositoryClearEvent(ListChangedEventArgs event) {
        Collection<AppPresentation> removed = new ArrayList<AppPresentation>(mAppPresentations.values());
        mAppPresentations.clear();
        mSortedApps.clear();
        if (!mSuppressObservableEvents) {
            notifyObservers(new ListChangedEventArgs(Action.Clear, 0, removed.size(), removed));
        }
    }

    /**
     * OFFLINE_GAMES keeps every non-Remote app; the other two modes keep apps whose category map
     * has the promoted or the selected category as a key. Any other mode keeps nothing.
     */
    protected boolean applyFilter(Application app) {
        switch (mFilterMode) {
        case OFFLINE_GAMES:
            return (app.getState() != Application.State.Remote);
        case PROMOTED_GAMES:
            return app.getCategories().containsKey(mPromotedCategory);
        case ONLINE_GAMES_BY_CATEGORY:
            return app.getCategories().containsKey(mFilterCategory);
        default:
            return false;
        }
    }

    /**
     * Joins the mode name and both categories with '#' through usFormat and returns the string's
     * hashCode, so equal inputs always give equal digests; distinct inputs can still share a hash.
     */
    static protected final int digestViewFilter(CatalogFilterMode filterMode, String promotedCategory, String filterCategory) {
        return usFormat("%s#%s#%s", filterMode.toString(), promotedCategory, filterCategory).hashCode();
    }

    /**
     * Each Update event carries the tile's current list index, found with indexOf.
     */
    private void resetAppsAvailabilityState() {
        for (Entry<Application, AppPresentation> entry : mAppPresentations.entrySet()) {
            entry.getValue().setState(Availability.Available);
            if (!mSuppressObservableEvents) {
                notifyObservers(new ListChangedEventArgs(Action.Update, mSortedApps.indexOf(entry.getKey()), entry.getValue()));
            }
        }
    }

    /**
     * Every tile starts as Available. The category label is hidden in category mode, where every
     * tile belongs to the chosen category, and shown in the other modes.
     */
    private AppPresentation getAppPresentation(Application app) {
        Availability availability = Availability.Available;
        AppPresentation rv = AppPresentation.fromApplication(app, availability, app.getState());

        if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            rv.setShowCategoryLabel(false);
        } else {
            rv.setShowCategoryLabel(true);
        }
        return rv;
    }

    /**
     * On init nothing happens. Otherwise it calls disallowSyncOf with no categories and starts
     * sync -2, whose completion in onSyncSuccess reloads the list and allows the Notifications
     * category again.
     */
    public void onRefresh(boolean onInit) {
        if (!onInit) {
            mView.onRefreshCatalogStart();

            DalrodexSdk.getSyncService().disallowSyncOf();
            mSyncService.syncNow(-2, true, Integer.MAX_VALUE);
        }
    }

    /**
     * Returns null for positions outside the list instead of throwing.
     */
    public AppPresentation getApp(int position) {
        if (position >= 0 && position < mSortedApps.size()) {
            return mAppPresentations.get(mSortedApps.get(position));
        } else {
            return null;
        }
    }

    public void OnProgress(Object sender, AppManagerProgressEventArgs args) {
    }

    public void onStart(Object sender, AppManagerProgressEventArgs args) {

        }

    /**
     * Ignores any end report whose progress is not 100, and keeps the app for onInstallUpdate.
     */
    public void onEnd(Object sender, AppManagerProgressEventArgs args) {

        if (args.getProgress() != 100) {return ;};
        mUpdate = args.getApp();
        Ln.i("Update download has ended - showing install message dialog");
        mView.showInstallUpdateMessage();

    }
    
    /**
     * mUpdate is null until onEnd has stored a finished update, so this must follow the install
     * prompt.
     */
    public void onInstallUpdate() {
        getNavigation().displayInstallationForm(mView, mUpdate.getAPKPath(), Codes.REQUEST_CODE_UPDATE);
    }
    
    /**
     * Removes only the repository observer; the sync listener is removed in onPause.
     */
    public void onDestroy() {
        Ln.v("unregistering remote and local observers");
        mAppRespository.unregisterObserver(this);
    }
    
    /**
     * Paired with onPause: the sync listener and repository observer are registered on each resume
     * and removed on each pause.
     */
    public void onResume() {
        Ln.v("on resume - freeing soft references");
        mAboutToShowGamePage = false;
        mSyncService.addListener(this);
        mAppRespository.registerObserver(this);
        if  (mNewAppInstalled) {
            Ln.v("Refreshed mission wall");
            mView.refreshMissionWall();
            mNewAppInstalled = false;
        }
    }

    /**
     * Standalone builds allow only Notifications sync; otherwise Promotions sync is allowed too.
     */
    public void syncOnResume() {
        if (DalrodexSdk.isStandalone(mContext)) {
            DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
        } else {
            DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications,
                    SyncAdapterCategory.Promotions);
        }        
    }
    
    /**
     * Standalone builds always request a user-data sync on pause. Otherwise only UserDataUp is
     * disallowed, and only when the pause is not a move to the game page.
     */
    public void syncOnPause() {
        final List<SyncAdapterCategory> categoriesToUnblockAfter =
                Arrays.asList(SyncAdapterCategory.Notifications, SyncAdapterCategory.UserDataDown,
                        SyncAdapterCategory.Catalog, SyncAdapterCategory.RemotelyControlledVars, SyncAdapterCategory.Social);
        if (!isAboutToShowGamePage()) {
            if (DalrodexSdk.isStandalone(mContext)) {
                syncUserData(categoriesToUnblockAfter);
            } else {
                // Sync all, but upload
                DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
            }
        } else {
            if (DalrodexSdk.isStandalone(mContext)) {
                syncUserData(categoriesToUnblockAfter);
            }
        }        
    }
    
    /**
     * Stops list and sync callbacks while paused, so changes made during that time show up only
     * after the next reload.
     */
    public void onPause() {
        Ln.v("onPause - freeing soft references");
        mSyncService.removeListener(this);
        mAppRespository.unregisterObserver(this);
    }

    /**
     * Indicates a swipe has occurred in the catalog on the tile
     *
     * @param v - the view that the swipe has occurred on
     * @param leftToRight - the direction of the swipe, true indicates a swipe from left to right
     *
     */
    public void onSwipe(GameCatalogView v, boolean leftToRight) {
        // Only a left-to-right swipe is recorded as a description view; a repository IOException
        // skips the analytics call.
        if (v != null) {
            v.swipeFlipMode(leftToRight);
            if (leftToRight) {
                try {
                    mAnalyticsMgr.DescriptionViewed(getRealApplication(v.getApp()), true);
                } catch (IOException ignored) {}
            }
        }
    }

    public void onSyncStarted(int syncId) {
    }

    /**
     * Only sync -2, started by onRefresh, reloads the list and allows sync again; other IDs are
     * ignored.
     */
    public void onSyncSuccess(int syncId) {
        if (syncId == -2) {
            initApps();
            if (DalrodexSdk.isStandalone(mContext)) {
                DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
            } else {
                DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications,
                        SyncAdapterCategory.Promotions);
            }
        }
    }

    /**
     * Failure and timeout go through the success path, so the list is reloaded and sync is allowed
     * again whatever the outcome.
     */
    public void onSyncFailure(int syncId) {
        onSyncSuccess(syncId);
    }

    public void onSyncTimeout(int syncId) {
        onSyncSuccess(syncId);
    }

    // Ignore adapter specific events
    public void onAdapterStart(int syncId, Class<?> adapterClass) {}
    public void onAdapterSuccess(int syncId, Class<?> adapterClass) {}
    public void onAdapterFailure(int syncId, Class<?> adapterClass) {}

    /**
     * Returns null when the repository read fails.
     */
    public byte[] getAppThumbnail(AppPresentation app) {
        try {
            return mAppRespository.getThumbnail(app.getID());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each outcome logs one analytics string that ends with the current connection type, for
     * example "Sync/Suspend/Timeout/conn=" followed by that type.
     */
    private void syncUserData(final List<SyncAdapterCategory> categoriesToUnblockAfter) {
        // Request a user data sync and log its outcome along with the connection type
        final Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Success/conn=");
                adaptersStatues.append(getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };
        final Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Failure/conn=");
                adaptersStatues.append(getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };
        final Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Timeout/conn=");
                adaptersStatues.append(getConnectionType(mContext));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }
        };
        DalrodexSdk.requestUserSync(false, categoriesToUnblockAfter, onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);
    }

    private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;
    /**
     * Built once and reused. Each event does the repository lookup on the main looper. Only an
     * ADDED package that the local repository knows sets mNewAppInstalled, and all other states
     * are ignored.
     */
    public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
        if (mPackageStateChangedObserver == null) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                @Override
                public void onChanged(IObservable<PackageStateEventArgs> sender, final PackageStateEventArgs eventArgs) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Application app = null;
                            try {
                                app = mAppMgr.getLocalRepository().getByPackage(eventArgs.getPackageName());
                            } catch (IOException e) {
                                Ln.e(e);
                            }
                            if (null != app) {
                                if (eventArgs.getPackageState() == PackageState.ADDED) {
                                    mNewAppInstalled = true;
                                }
                            }
                        }
                    });
                }
            };
        }
        return mPackageStateChangedObserver;
    }


    // ===========================================================================
    // Mission Wall Management
    // ===========================================================================
    private ActivityControlProvider mActivityControlProvider;
    private boolean mAboutToShowGamePage;
    private String mLastVisitedGame;

    /**
     * Needed by showGamePage, openGotoMenu and the more-games result; showGamePage alone checks
     * for null.
     */
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
        mActivityControlProvider = activityControlProvider;
    }

    /**
     * Returns 0 when the repository read fails.
     */
    public int getNumCategories() {
        try {
            return mAppRespository.getCategoriesCount();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Uses the same rule as setFilterModePromotedGames, keeping categories that hold at least one
     * app. It also replaces mCategories and returns a copy, so callers cannot change the
     * controller's list.
     */
    public ArrayList<String> getCategories() {
        mCategories = where(mAppRespository.getCategories(), new Predicate<String>() {
            @Override
            public boolean accept(String category) {
                return mAppRespository.getByCategory(category).size() > 0;
            }
        });

        return new ArrayList<String>(mCategories);
    }

    public boolean isAboutToShowGamePage() {
        return mAboutToShowGamePage;
    }

    private static final String SHARED_PREF_NAME = "norrolio.gameconsole.controllers.CatalogController.PREFS";
    private static final String REDIRECT_DIALOG_SHOW_COUNT_KEY = "MARKET_REDIRECT_DIALOG_COUNT";
    private IAnalytics mAnalytics;

    /**
     * Opens the menu dialog for a result; its result code goes to handleGoToMenuResult.
     * mActivityControlProvider must be set.
     */
    public void openGotoMenu(boolean afterTutorial) {
        Bundle extras = new Bundle();
        extras.putString(GameDialogActivity.DIALOG_TYPE_BUNDLED_EXTRA, GameDialogActivity.GOTO_MENU_DIALOG);
        extras.putBoolean(GameDialogActivity.AFTER_TUTORIAL_BUNDLED_EXTRA, true); // TODO: make this a dynamic thing
        mActivityControlProvider.startLocalActivityForResult(GameDialogActivity.class, new ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle bundleExtra) {
                handleGoToMenuResult(resultCode);
            }
        }, extras);

    }

    /**
     * Used as the package for the return-to-game and more-missions results.
     */
    public void setLastGame(String packageName) {
        mLastVisitedGame = packageName;
    }

    private IMissionWallDrawerView mMissionWallDrawerView;
    public void setDrawerView(IMissionWallDrawerView missionWallDrawerView) {
        mMissionWallDrawerView = missionWallDrawerView;
    }

    /**
     * Needs setDrawerView to have been called first.
     */
    private void openDrawer() {
        mMissionWallDrawerView.openDrawerDelayed();
    }

    /**
     * Return-to-game and more-missions look up the last visited package and stop on an
     * IOException. More-missions shows a page only when the lookup finds an app. More-games opens
     * the catalog in promoted mode, and unknown codes are ignored.
     */
    public void handleGoToMenuResult(int resultCode) {
        Application app = null;
        switch(resultCode) {
        case GameDialogActivity.RESULT_RETURN_TO_GAME: // return to game
            Ln.d("gotoMenu -> Returning to game %s", mLastVisitedGame);
            try {
                app = mAppRespository.getByPackage(mLastVisitedGame);
            } catch (IOException e) {
                Ln.e(e, "gotoMenu -> Return to game  - Failed getting game with package %s", mLastVisitedGame);
                // TODO: Fail nicer?
                return;
            }
            // A failed lookup that returns null still reaches launchApp, which skips the launch.
            launchApp(app);
            break;
        case GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES: // missions drawer
            openDrawer();
            break;
        case GameDialogActivity.RESULT_MORE_MISSIONS: // missions of the last game
            try {
                app = mAppRespository.getByPackage(mLastVisitedGame);
            } catch (IOException e) {
                Ln.e(e, "gotoMenu -> More Missions  - Failed getting game with package %s", mLastVisitedGame);
                // TODO: Fail nicer?
                return;
            }
            // No last game, or one the catalog does not hold, has no page to show.
            if (app != null) {
                showGamePage(app);
            }
            break;
        case GameDialogActivity.RESULT_MORE_GAMES: // more games
            Bundle extras = new Bundle();
            extras.putString(Catalog.BUNDLED_CATEGORY_EXTRA, CatalogFilterMode.PROMOTED_GAMES.toString());
            extras.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY,
                    DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES);
            // The provider is cast to Activity, so this branch needs an ActivityControlProvider
            // that is also an Activity.
            DalrodexSdk.showCatalog((Activity) mActivityControlProvider, extras);
            break;
        default:
            break;
        }
    }



}
