/*
 * Static entry point that wires the SDK's services into a host Android app and starts its data
 * sync. The host first calls getLifecycleListener().onApplicationStart with a Settings object.
 * That call stores the Application and the services taken from MoDi in static fields, registers
 * sync adapters, views and bootstrappers, and schedules notifications; any adapters added through
 * addSyncAdapter must come before it. init() then runs bootstrap, awards setup, Google Play
 * billing and a user-data download sync on a worker thread, and reports the combined outcome
 * through a Future. requestUserSync is the shared sync path for init and the pause and exit hooks:
 * it tags a sync with a random id, listens for that id and re-allows chosen categories when the
 * sync ends. Several helpers read static state that stays null until onApplicationStart has run.
 */
package norrolio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.StrictModeDisabler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import mobpartner.ad.sdk.MobPartnerSDK;

import norrolio.common.billing.AmazonStoreBilling;
import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.promotions.PromotionsService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGooglePlayService;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.OverlayManager;
import norrolio.gameconsole.views.Views;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;

/**
 * All state below is static, so a process holds a single SDK configuration, shared by every
 * caller.
 */
public class DalrodexSdk {

    /**
     * Set at the start of onApplicationStart. getAppPref, getOverlayManager and the social-profile
     * helpers pass it on, so they have no Application to work with if called before that.
     */
    private static Application sApp;
    private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;
    /**
     * Filled from settings.initDelaySeconds during onApplicationStart, and reads 0 before that.
     */
    public static int DEFAULT_SYNC_INIT_TIMEOUT_SECONDS;
    public static final String EXTERNAL_DIRECTORY = ".norrolio_dalrodex";
    /**
     * Name of the general preferences file opened by getAppPref. It holds the last-launch
     * timestamp and is also handed to PromotionsService.init.
     */
    public static final String GENERAL_PREFS_NAME = "momins.game";
    public static final String INSTALLATION_PREFS_NAME = "installation";

    // Shared-preference names and keys
    private static final String VERSION_INFO_PREF_NAME = DalrodexSdk.class.getName() + ".version.info";
    /**
     * These four version keys are read with a default of 0 and rewritten together in
     * checkIfUpdated.
     */
    private static final String VERSION_INFO_PREF_KEY_MAJOR = "version.major";
    private static final String VERSION_INFO_PREF_KEY_MINOR = "version.minor";
    private static final String VERSION_INFO_PREF_KEY_BUILD = "version.build";
    private static final String VERSION_INFO_PREF_KEY_VERSION_CODE = "version.version.code";
    /**
     * Key for the launch timestamp in milliseconds. init() writes it, and checkIfUpdated uses a
     * value of 0 to mean that no launch has been recorded yet.
     */
    private static final String PREF_LAST_TIME_SDK_LAUNCHED = "DalrodexSDK.LastTimeSDKLaunched";

    /**
     * Created only when settings.gameNotificationsDownloadUri is non-null. It runs a single
     * delayed task and shuts itself down afterwards, so it cannot be reused; otherwise it stays
     * null.
     */
    public static ScheduledExecutorService sNotificationsSyncInitExecutor;

    public static final int MAX_ALLOWED_AWARD_VALUE = 745000;

    /**
     * Extra key whose value is one of the LAUNCH_EVENT_* strings. showCatalog puts
     * LAUNCH_EVENT_MORE_GAMES, showGamePage puts LAUNCH_EVENT_MISSION_PAGE and showDrawer puts
     * LAUNCH_EVENT_DRAWER.
     */
    public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
    public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";
    public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";
    public static final String LAUNCH_EVENT_MORE_GAMES = "launchEvent_moreGames";
    public static final String LAUNCH_EVENT_GOTO_MENU_MORE_GAMES = "launchEvent_gotoMenuMoreGames";
    public static final String LAUNCH_EVENT_OVERLAY = "launchEvent_overlay";
    public static final String LAUNCH_EVENT_DRAWER = "launchEvent_drawer";
    public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame";
    public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";
    public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";

    /**
     * isStandalone compares the host's package name against this exact string.
     */
    public static final String DALRODEX_STANDALONE_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";

    /**
     * Extra key that carries the calling app's package name in every intent built by the show*
     * methods.
     */
    public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";

    public static final String SHOW_GAME_PAGE_ACTION = "norrolio.common.DalrodexSdk.SHOW_GAME_PAGE_ACTION";

    public static boolean mGameRunning = false;
    /**
     * While true, onGamePause skips its upload sync. onGamePause clears the flag after every
     * pause, so it suppresses at most one pause and must be set again before the next one.
     */
    private static boolean isInterstitialBeingDisplayed = false;

    public static boolean isInterstitialBeingDisplayed() {
        return isInterstitialBeingDisplayed;
    }

    public static void setInterstitialBeingDisplayed(boolean interstitialBeingDispplayed) {
        DalrodexSdk.isInterstitialBeingDisplayed = interstitialBeingDispplayed;
    }

    /**
     * Created when the class loads. It is both the listener returned by getLifecycleListener and
     * the holder of the adapters queued by addSyncAdapter.
     */
    private static SdkLifecycleListener myLifecycleListener = new SdkLifecycleListener();
    private static IAccountService mAccountService;
    private static ICatalogService mCatalogService;
    private static String sUserLoginServerUri;
    /**
     * Taken from MoDi in onApplicationStart. requestUserSync, onGameStart and onCrash dereference
     * it, so they depend on that call having run.
     */
    private static SyncService sSyncService;
    private static GameNotificationsManager mNotificationsManager;
    private static IObserver<PackageStateEventArgs> mPackageStateChangedObserver;
    private static boolean sDebug;
    protected static final String CLOUD_VAR_BASIC_DATA_MIGRATED = "##BasicDataMigrated##";
    protected static final String CLOUD_VAR_ALL_DATA_MIGRATED = "##AllDataMigrated##";
    /**
     * At most one of the two billing backends is created, chosen by package origin, and only when
     * a billing public key is configured.
     */
    private static GooglePlayBilling sGooglePlayBilling;
    private static AmazonStoreBilling sAmazonStoreBilling;
    /**
     * init() checks this for null to decide whether to initialise Google Play billing.
     */
    private static String sBillingPublicKey;
    /**
     * Returned by getDefaultCurrencyId. It stays null until onApplicationStart, which replaces a
     * null setting with "dalrodex_coins".
     */
    private static String sDefaultCurrencyExternalId;

    /**
     * Builds a new FilePref over the same named file on every call, instead of caching one
     * instance. Because it uses sApp, it is only useful after onApplicationStart.
     */
    public static FilePref getAppPref() {
        return new FilePref(sApp, GENERAL_PREFS_NAME);
    }

    public static void setOnCrashAction(Runnable action) {
    }

    public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
        return sDefaultExceptionHandler;
    }

    public static final IAccountService getAccountService() {
        return mAccountService;
    }

    public static final ICatalogService getCatalogService() {
        return mCatalogService;
    }

    public static String getServerUri() {
        return sUserLoginServerUri;
    }

    public static final SyncService getSyncService() {
        return sSyncService;
    }

    /**
     * Hooks the host app calls at lifecycle points. The three onMainActivityCreate variants differ
     * only in whether the SDK also installs the content view: not at all, from a layout resource
     * id, or from a ready-made View.
     */
    public interface LifecycleListener {
        void onApplicationStart(Application app, Settings settings);
        void onMainActivityCreate(Activity activity);
        void onGameStart();
        void onGamePause();
        void onGameExit();
        void onCrash();
        void onMainActivityCreate(Activity activity, int contentViewLayoutResourceId);
        void onMainActivityCreate(Activity activity, View contentViewLayout);
    }

    /**
     * The single implementation behind getLifecycleListener. It collects extra sync adapters
     * before start-up, then does all the wiring in onApplicationStart.
     */
    private static class SdkLifecycleListener implements LifecycleListener {

        /**
         * Set to true only as the last step of onApplicationStart. If an earlier step throws, it
         * stays false and addSyncAdapter keeps accepting adapters.
         */
        private boolean mOnApplicationStartDone;
        /**
         * Category to adapters. One adapter passed with several categories appears in each of
         * their lists, and adding the same adapter twice is not filtered out.
         */
        private Map<SyncAdapterCategory, List<SyncAdapter>> mCategoriesToSyncAdapters;
        /**
         * Null until onApplicationStart. The pause, exit and update-report callbacks all log
         * through it.
         */
        private IAnalytics mAnalytics;

        public SdkLifecycleListener() {
            mCategoriesToSyncAdapters = new HashMap<SyncAdapterCategory, List<SyncAdapter>>();
        }

        /**
         * Throws after start-up because initSync is the only place this map is copied into the
         * SyncAdapterProvider; an adapter added later would never be registered. Passing no
         * categories adds nothing.
         */
        private void addSyncAdapter(SyncAdapter adapter, SyncAdapterCategory... categories) {
            if (mOnApplicationStartDone) {
                throw new RuntimeException("Cannot call addSyncAdapter() after calling SdkLifeCycleListener.onApplicationStart()");
            }

            for (SyncAdapterCategory category : categories) {
                List<SyncAdapter> adapters = mCategoriesToSyncAdapters.get(category);
                // The list for a category is created on first use, so categories that never
                // received an adapter have no entry.
                if (adapters == null) {
                    adapters = new ArrayList<SyncAdapter>();
                    mCategoriesToSyncAdapters.put(category, adapters);
                }

                adapters.add(adapter);
            }
        }

        /**
         * Re-allows the Promotions and Notifications categories in the sync service, for example
         * after requestUserSync left them blocked.
         */
        @Override public void onGameStart() {
            getSyncService().allowSyncOf(SyncAdapterCategory.Promotions, SyncAdapterCategory.Notifications);
        }

        /**
         * Starts an upload sync (isUserDataUp true) unless pause sync was disabled through
         * enableOnPauseSync or an interstitial is showing. Notifications and Promotions are
         * re-allowed when it ends. The three callbacks only log an analytics string such as
         * "Sync/Suspend/Failure/conn=" followed by the current connection type.
         */
        @Override
        public void onGamePause() {
            if (sEnableOnPauseSync && !isInterstitialBeingDisplayed) {
                Runnable onSuccess = new Runnable() { public void run() {
                    StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Success/conn=");
                    adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    mAnalytics.logAnalytics(adaptersStatues.toString());
                }};

                Runnable onFailure = new Runnable() { public void run() {
                    StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Failure/conn=");
                    adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    mAnalytics.logAnalytics(adaptersStatues.toString());
                }};

                Runnable onTimeout = new Runnable() { public void run() {
                    StringBuilder adaptersStatues = new StringBuilder("Sync/Suspend/Timeout/conn=");
                    adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));
                    mAnalytics.logAnalytics(adaptersStatues.toString());
                }};

                // Integer.MAX_VALUE milliseconds is 2147483647 ms, about 24.8 days, so in practice
                // the sync service never times this sync out.
                requestUserSync(true, Arrays.asList(SyncAdapterCategory.Notifications,
                        SyncAdapterCategory.Promotions), onSuccess, onFailure, onTimeout, Integer.MAX_VALUE); // Max timeout
            }
            // The flag is cleared whether or not a sync was started, so it affects only the
            // current pause.
            isInterstitialBeingDisplayed = false;
        }

        /**
         * Runs a download sync on every exit: isUserDataUp is false, so UserDataDown is the
         * category re-allowed first. Unlike onGamePause, it ignores sEnableOnPauseSync and the
         * interstitial flag.
         */
        @Override public void onGameExit() {
            Runnable onSuccess = new Runnable() { public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Exit/Success/conn=");
                adaptersStatues.append(AndroidUtils.getConnectionType(sApp));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }};

            Runnable onFailure = new Runnable() { public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Exit/Failure/conn=");
                adaptersStatues.append(AndroidUtils.getConnectionType(sApp));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }};

            Runnable onTimeout = new Runnable() { public void run() {
                StringBuilder adaptersStatues = new StringBuilder("Sync/Exit/Timeout/conn=");
                adaptersStatues.append(AndroidUtils.getConnectionType(sApp));
                mAnalytics.logAnalytics(adaptersStatues.toString());
            }};
            requestUserSync(false, Arrays.asList(SyncAdapterCategory.Notifications,
                    SyncAdapterCategory.Promotions), onSuccess, onFailure, onTimeout, Integer.MAX_VALUE); // Max timeout
        }

        /**
         * Step order matters here. Statics are set first, the game query parameters before the
         * delayed notifications task reads them, the adapters and bootstrappers before init() uses
         * them, and mOnApplicationStartDone last.
         */
        @Override
        public void onApplicationStart(final Application app, final Settings settings) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();

            // Assigned before anything else, because getAppPref (used by PromotionsService.init)
            // and checkIfUpdated read sApp later in this method.
            sApp = app;

            AndroidUtils.setOriginMode(settings.originMode);

            // StrictMode appeared in Gingerbread (API 9), so the disabler is only called on that
            // level and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictModeDisabler.disableStrictMode(app);
            }

            final MoDi injector = MoDi.getInjector(app);
            // Stored in seconds. initSync later passes twice this value to the sync configurator,
            // for example 15 becomes 30.
            DEFAULT_SYNC_INIT_TIMEOUT_SECONDS = settings.initDelaySeconds;
            // Must be set before onGameStart, onGamePause, onGameExit, onCrash or init() call into
            // the sync service.
            sSyncService = injector.getInstance(SyncService.class);

            sDefaultCurrencyExternalId = settings.defaultCurrencyExternalId;
            // A null currency id falls back to "dalrodex_coins". An empty string is kept as
            // given.
            if(sDefaultCurrencyExternalId == null){
                sDefaultCurrencyExternalId = "dalrodex_coins";
            }
            mCatalogService = injector.getInstance(ICatalogService.class);
            mAccountService = injector.getInstance(IAccountService.class);
            mAnalytics = injector.getInstance(IAnalytics.class);
            sBillingPublicKey = settings.billingPublicKey;
            sUserLoginServerUri = settings.userDataLoginUrl;

            // The origin of the installed package decides the billing backend. Any origin other
            // than Google or Amazon leaves both backends null.
            AndroidUtils.PackageOrigin.Origin currentOriginMode = AndroidUtils.getPackageOrigin(sApp,
                    sApp.getPackageName()).getOrigin();

            // The check is on the key in settings, so a null key means neither backend is created
            // whatever the origin.
            if(settings.billingPublicKey != null) {
                if (currentOriginMode == AndroidUtils.PackageOrigin.Origin.Google) {
                    sGooglePlayBilling = MoDi.getInjector(app)
                            .getInstance(GooglePlayBilling.class);
                } else if (currentOriginMode == AndroidUtils.PackageOrigin.Origin.Amazon) {
                    sAmazonStoreBilling = MoDi.getInjector(app)
                            .getInstance(AmazonStoreBilling.class);
                }
            }

            // This must run before the notifications task below, because that task appends
            // getGameQueryParameters() to the download URL.
            initGameQueryParameters(app, settings);

            // PromotionsService.init gets the shared preferences file and the sync service set
            // just above, along with the promotions settings.
            if(settings.promotionsEnabled) {
                PromotionsService.init(app, DalrodexSdk.getAppPref(), sSyncService, settings.promotionsSyncUrl, settings.promotionsBannersCallback, settings.promotionsMaxBannerSizeBytes);
            }

            // Setup game notifications
            if (settings.gameNotificationsDownloadUri != null) {
                // A dedicated single-thread scheduler for one task that starts 10 seconds from
                // now.
                sNotificationsSyncInitExecutor = Executors.newSingleThreadScheduledExecutor();
                mNotificationsManager = injector.getInstance(GameNotificationsManager.class);

                // The task reads settings.gameNotificationsDownloadUri again when it runs, so it
                // sees any change made to that field during the 10-second delay.
                sNotificationsSyncInitExecutor.schedule(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Add query params after initGameQueryParameters() is called
                            mNotificationsManager.setUrl(HttpUtils.addQueryParams(settings.gameNotificationsDownloadUri, getGameQueryParameters()));

                            if (mNotificationsManager.getNotificationsEnabled()) {
                                mNotificationsManager.start();
                            } else {
                                if (L.isEnabled()) {
                                    L.d("Notifications subsystem is disabled, doing nothing.");
                                }
                            }
                        } finally {
                            // Shutting down in finally ends the scheduler's thread even if setUrl
                            // or start throws. No other task is ever queued on this executor.
                            sNotificationsSyncInitExecutor.shutdown();
                        }
                    }
                }, 10, TimeUnit.SECONDS);
            } else {
                if (Ln.isDebugEnabled()) {
                    Ln.d("Notifications download uri is null, disabling notifications subsystem...");
                }
            }

            Resources res = app.getApplicationContext().getResources();

            IPackageStateReceiverObservable packateStateReceiver = injector
                    .getInstance(IPackageStateReceiverObservable.class);
            // getPackageStateChangedObserver caches its observer, so repeated start-ups register
            // the same object rather than a new one.
            packateStateReceiver.registerObserver(getPackageStateChangedObserver(app));

            // getIdentifier returns 0 when the host app defines no bool named
            // enable_monitor_wakelock. In that case MonitoredWakeLock.enableMonitoring keeps its
            // current value.
            int enableMonitorWakelockIdentifier = res.getIdentifier("enable_monitor_wakelock", "bool", app.getPackageName());
            if (enableMonitorWakelockIdentifier != 0) {
                MonitoredWakeLock.enableMonitoring = res.getBoolean(enableMonitorWakelockIdentifier);
            }

            if (Ln.isVerboseEnabled()) {
                Ln.v("initialize navigation manager");
            }
            INavigationManager navMgr = injector.getInstance(INavigationManager.class);

            // Binds each view constant to the class that shows it. The drawer view is registered
            // under PERSONAL_BAR.
            navMgr.registerView(Views.CATALOG_VIEW, Catalog.class);
            navMgr.registerView(Views.AWARD_DIALOG, GameDialogActivity.class);
            navMgr.registerView(Views.PERSONAL_BAR, MissionWallDrawerView.class);
            navMgr.registerView(Views.GAME_PAGE, GamePageActivity.class);

            String mobPartnerCampaignId = settings.mobPartnerCampaignId;

            // MobPartner is configured only when StringUtils.isNotEmpty accepts the campaign id.
            // Otherwise its campaign id is left as it was.
            if(StringUtils.isNotEmpty(mobPartnerCampaignId)) {
                if (Ln.isVerboseEnabled()) {
                    Ln.v("Setting up MobPartner...");
                }
                MobPartnerSDK.setmCampainID(mobPartnerCampaignId);
            }

            // Registers every sync adapter, including those queued through addSyncAdapter, and
            // schedules periodic sync. That is why addSyncAdapter is locked right after this
            // method finishes.
            initSync(app, settings);

            CatalogController controller = injector.getInstance(CatalogController.class);
            controller.configure(settings.catalogCategory);
            IWelcomeNotificationManager welcome = injector.getInstance(IWelcomeNotificationManager.class);
            ((WelcomeNotificationManager)welcome).configure(settings.welcomeNotificationUrl);

            // Kept in a static so isBootstrapped() can report on it. That method returns false
            // until this assignment.
            sBootstrapService = injector.getInstance(BootstrapService.class);
            // Three bootstrappers are added in this order: mailslot creation, catalog sync,
            // missions sync.
            sBootstrapService.addBootstrapper(injector.getInstance(MailslotCreationBootstrapper.class));
            sBootstrapService.addBootstrapper(injector.getInstance(CatalogSyncAdapter.class));
            sBootstrapService.addBootstrapper(injector.getInstance(MissionsSyncAdapter.class));

            initMailslot();

            checkIfUpdated();

            // Locks addSyncAdapter from here on.
            mOnApplicationStartDone = true;
        }

        /**
         * Reports an app update by comparing only the stored version code with the current one.
         * For example, stored 12 and current 13 logs "update/from=1.2.0(12)/to=1.3.0(13)" and
         * stores the new values. A major, minor or build change with the same version code is
         * neither logged nor stored.
         */
        private void checkIfUpdated() {
            FilePref pref = new FilePref(sApp, VERSION_INFO_PREF_NAME);
            int currentVersionMajor, currentVersionMinor, currentVersionBuild, currentVersionCode;
            // The array is read as major, minor, build, version code at indices 0 to 3.
            int[] version = AndroidUtils.getMyVersion(sApp);
            currentVersionMajor = version[0];
            currentVersionMinor = version[1];
            currentVersionBuild = version[2];
            currentVersionCode = version[3];
            int prevVersionMajor, prevVersionMinor, prevVersionBuild, prevVersionCode;
            // Missing keys read as 0, so a version code of 0 and a never-stored one look the same.
            prevVersionMajor = pref.getInt(VERSION_INFO_PREF_KEY_MAJOR, 0);
            prevVersionMinor = pref.getInt(VERSION_INFO_PREF_KEY_MINOR, 0);
            prevVersionBuild = pref.getInt(VERSION_INFO_PREF_KEY_BUILD, 0);
            prevVersionCode = pref.getInt(VERSION_INFO_PREF_KEY_VERSION_CODE, 0);

            boolean changed = false;

            // getLastDalrodexSDKLaunched() returns 0 until setLastDalrodexSDKLaunched() has run,
            // which happens in init(), so this run is treated as the first.
            if (getLastDalrodexSDKLaunched() == 0) {
                // No recorded launch time yet, so store the current version info
                changed = true;
            }
            // The non-zero launch check keeps a first run from being reported as an update from
            // version 0.0.0(0).
            if (getLastDalrodexSDKLaunched() != 0 && currentVersionCode != prevVersionCode)
            {
                String report = AndroidUtils.usFormat("update/from=%d.%d.%d(%d)/to=%d.%d.%d(%d)",
                        prevVersionMajor, prevVersionMinor, prevVersionBuild, prevVersionCode,
                        currentVersionMajor, currentVersionMinor, currentVersionBuild, currentVersionCode);
                mAnalytics.logAnalytics(report);

                changed = true;
            }

            // commit() writes synchronously, so the stored version is on disk before start-up
            // continues.
            if (changed) {
                pref.edit().putInt(VERSION_INFO_PREF_KEY_MAJOR, currentVersionMajor)
                        .putInt(VERSION_INFO_PREF_KEY_MINOR, currentVersionMinor)
                        .putInt(VERSION_INFO_PREF_KEY_BUILD, currentVersionBuild)
                        .putInt(VERSION_INFO_PREF_KEY_VERSION_CODE, currentVersionCode).commit();

            }
        }

        /**
         * Blocks uploads of user data after a crash. The next requestUserSync with isUserDataUp
         * true, for example from onGamePause, re-allows the category.
         */
        @Override
        public void onCrash() {
            DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
        }

        /**
         * The host keeps its own content view here; only the overlay manager is attached to the
         * activity.
         */
        @Override
        public void onMainActivityCreate(final Activity activity) {
            MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
        }

        @Override
        public void onMainActivityCreate(Activity activity, int contentViewLayoutResourceId) {
            DalrodexSdk.setContentView(activity, contentViewLayoutResourceId);
            MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
        }

        @Override
        public void onMainActivityCreate(Activity activity, View contentViewLayout) {
            DalrodexSdk.setContentView(activity, contentViewLayout);
            MoDi.getInjector(activity).getInstance(OverlayManager.class).onCreate(activity);
        }

        /**
         * Registers the built-in adapters, then the queued extra ones, and finally passes the
         * back-off and timing settings to the sync intent service.
         */
        private void initSync(Application app, Settings settings) {

            MoDi injector = MoDi.getInjector(app);

            // We will use this adapter provider to register our sync adapters for different categories.
            SyncAdapterProvider provider = injector.getInstance(SyncAdapterProvider.class);

            // Create the catalog adapter, configure it and add it to the provider.
            CatalogSyncAdapter catalogAdapter = injector.getInstance(CatalogSyncAdapter.class);
            // The catalog and missions adapters are configured with the same four URLs.
            catalogAdapter.configure(settings.syncCategoriesUrl,
                    settings.syncResolutionsUrl, settings.syncCatalogUrl, settings.syncMissionsUrl);

            MissionsSyncAdapter missionsAdapter = injector.getInstance(MissionsSyncAdapter.class);
            missionsAdapter.configure(settings.syncCategoriesUrl,
                    settings.syncResolutionsUrl, settings.syncCatalogUrl, settings.syncMissionsUrl);

            // Both the catalog and the missions adapters are registered under the Catalog
            // category.
            provider.registerSyncAdapter(catalogAdapter, SyncAdapterCategory.Catalog);
            provider.registerSyncAdapter(injector.getInstance(MissionsSyncAdapter.class), SyncAdapterCategory.Catalog);

            // The remote variables adapter is registered only when the feature is enabled, and it
            // is configured with its download URI and the game id.
            if(settings.remotelyControlledVarsEnabled) {
                RemotelyControlledVarsSyncAdapter remotelyControlledVarsSyncAdapter = injector.getInstance(RemotelyControlledVarsSyncAdapter.class);
                remotelyControlledVarsSyncAdapter.setDownloadUri(settings.remotelyControlledVarsDownloadUri);
                remotelyControlledVarsSyncAdapter.setGameId(settings.gameId);
                provider.registerSyncAdapter(remotelyControlledVarsSyncAdapter, SyncAdapterCategory.RemotelyControlledVars);
            }

            // Create the user data adapter, configure it and add it to the provider.
            UserDataDownSyncAdapter userDataAdapter = injector.getInstance(UserDataDownSyncAdapter.class);
            // The download and upload adapters share the update and login URLs. They are told
            // apart only by the category they are registered under.
            userDataAdapter.setSyncUri(settings.userDataUpdateUrl);
            userDataAdapter.setGetServerIDUri(settings.userDataLoginUrl);
            provider.registerSyncAdapter(userDataAdapter, SyncAdapterCategory.UserDataDown);

            // We have two user data sync adapters: one for sending data up to the cloud, and the
            // second for downloading data from the cloud.
            UserDataUpSyncAdapter userUpSyncAdapter = injector.getInstance(UserDataUpSyncAdapter.class);
            userUpSyncAdapter.setSyncUri(settings.userDataUpdateUrl);
            userUpSyncAdapter.setGetServerIDUri(settings.userDataLoginUrl);
            provider.registerSyncAdapter(userUpSyncAdapter, SyncAdapterCategory.UserDataUp);

            // Add additional adapters that were added to our game for other sync categories,
            // such as promotions, notifications and so on.
            for(SyncAdapterCategory category : mCategoriesToSyncAdapters.keySet()) {
                List<SyncAdapter> adapters = mCategoriesToSyncAdapters.get(category);
                for(SyncAdapter adapter : adapters) {
                    provider.registerSyncAdapter(adapter, category);
                }
            }

            // Now prepare the individual configuration values for our data sync operation.
            // These fields are mostly used for back-off calculation in case of failures.
            float failureRecedeFactor = settings.failureRecedeFactor;
            int initialFailureDelayMin = settings.initialFailureDelayMin;
            int maxFailureDelayMin = settings.maxFailureDelayMin;
            int minRandomDelaySec = settings.minRandomDelaySec;
            int maxRandomDelaySec = settings.maxRandomDelaySec;
            int minMinutesBetweenSyncs = settings.minMinutesBetweenSyncs;
            int periodicSyncMinutes = settings.periodicSyncMinutes;
            long maxMinutesFromLastLaunch = settings.maxMinutesFromLastLaunch;

            // The arguments are positional, so their order must match setConfiguration's
            // signature, which is not the order of the locals above. The last argument is twice
            // initDelaySeconds.
            injector.getInstance(SyncIntentService.Configurator.class)
                    .setConfiguration(initialFailureDelayMin, failureRecedeFactor,
                            maxFailureDelayMin, minRandomDelaySec, maxRandomDelaySec,
                            minMinutesBetweenSyncs, periodicSyncMinutes, maxMinutesFromLastLaunch,
                            settings.initDelaySeconds * 2);

            // Goes through MoDi again to reach the SyncService instance bound there.
            schedulePeriodicSync(app);
        }
    }

    public static final LifecycleListener getLifecycleListener() {
        return myLifecycleListener;
    }

    /**
     * A plain mutable holder. onApplicationStart reads its fields once, except
     * gameNotificationsDownloadUri, which the delayed notifications task reads again about 10
     * seconds later.
     */
    public static class Settings {
        public String gameId;
        public int initDelaySeconds;
        public int minRandomDelaySec;
        public int maxRandomDelaySec;
        public int initialFailureDelayMin;
        public long maxMinutesFromLastLaunch;
        public String catalogCategory;
        public int maxFailureDelayMin;
        public int minMinutesBetweenSyncs;
        public String predefinedBadgesAssetsFile;

        public float failureRecedeFactor;
        public String syncCategoriesUrl;
        public String syncResolutionsUrl;
        public String syncCatalogUrl;
        public String syncMissionsUrl;
        public String userDataLoginUrl;
        public String userDataUpdateUrl;
        public String welcomeNotificationUrl;
        /**
         * Passed to AndroidUtils.setOriginMode at the start of onApplicationStart.
         */
        public AndroidUtils.OriginMode originMode;
        /**
         * A null key disables both billing backends.
         */
        public String billingPublicKey;
        public String mobPartnerCampaignId;
        public int periodicSyncMinutes;
        public boolean promotionsEnabled;
        public String promotionsSyncUrl;
        public PromotionsService.SelectRequiredBannersCallback promotionsBannersCallback;
        public long promotionsMaxBannerSizeBytes;

        /**
         * A null value disables the game notifications subsystem entirely.
         */
        public String gameNotificationsDownloadUri;

        public boolean remotelyControlledVarsEnabled;
        public String remotelyControlledVarsDownloadUri;

        public String defaultCurrencyExternalId;
    }

    /**
     * Declaration order ranks the results from worst to best, because init() keeps whichever
     * result compares lower. For example, bootstrap SUCCESS and sync TIMEOUT give TIMEOUT, and
     * bootstrap FAILURE and sync SUCCESS give FAILURE. Reordering these constants changes what
     * init() reports.
     */
    public enum DalrodexInitResult
    {
        INTERRUPTED,
        FAILURE,
        TIMEOUT,
        SUCCESS
    }

    public static final IGooglePlayService getGooglePlayService() {
        return mGooglePlayService;
    }

    public static final void setGooglePlayService(IGooglePlayService googlePlayService) {
        DalrodexSdk.mGooglePlayService = googlePlayService;
    }

    /**
     * Milliseconds, copied from init's timeout just before the wait. It is static, so two
     * concurrent init calls share it.
     */
    private static long mSyncTimeout = 0;
    /**
     * Atomic because the init worker or the late-result path writes it while isInitTimedOut may be
     * read from other threads. Each sync() resets it to false first.
     */
    private static final AtomicBoolean sInitTimedOut = new AtomicBoolean(false);
    private static BootstrapService sBootstrapService;
    private static IGooglePlayService mGooglePlayService;
    /**
     * Defaults to true and gates only onGamePause; onGameExit syncs regardless.
     */
    private static boolean sEnableOnPauseSync = true;

    /**
     * Filled once in onApplicationStart with the "gv" and "gn" entries. Readers get a copy through
     * getGameQueryParameters, so this map itself is never handed out.
     */
    private static Map<String,String> sGameQueryParameters = new HashMap<String, String>();
    private static final String QUERY_PARAMS_KEY_GAME_VERSION = "gv";
    private static final String QUERY_PARAMS_KEY_GAME_NAME = "gn";
    /**
     * Separate preferences file that holds only the social profile JSON under
     * PREF_SOCIAL_PROFILE_DATA.
     */
    private static final String PREF_SOCIAL_PROFILE = "social.profile";
    private static final String PREF_SOCIAL_PROFILE_DATA = "social.profile.data";

    /**
     * Runs initialisation on a fresh single-thread executor and returns its Future. timeout is in
     * milliseconds and bounds only the sync wait; bootstrap runs without a limit. It depends on
     * onApplicationStart having set sApp, sSyncService and the billing fields first.
     */
    public static Future<DalrodexInitResult> init(final Application app, final int timeout,
            final List<SyncAdapterCategory> categoriesToUnblockAfterSync)
            throws IllegalStateException {

        final MoDi injector = MoDi.getInjector(app);

        // Written and committed on the caller's thread before the worker starts. Because
        // onApplicationStart runs first, that call's checkIfUpdated still saw the previous launch
        // time.
        setLastDalrodexSDKLaunched();

        // service.shutdown() below lets the submitted task finish and then lets the thread end, so
        // each init call leaves no idle executor behind.
        ExecutorService service = Executors.newSingleThreadExecutor();
            Future<DalrodexInitResult> initResult = service.submit(new Callable<DalrodexInitResult>() {
                @Override
                public DalrodexInitResult call() throws Exception {
                
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // Bootstrap is given Integer.MAX_VALUE, so the caller's timeout does not
                    // shorten it.
                    DalrodexInitResult bootstrapResult = bootstrap(Integer.MAX_VALUE)
                            ? DalrodexInitResult.SUCCESS
                            : DalrodexInitResult.FAILURE;

                    // Awards setup runs even when bootstrap failed.
                    IAwardsManager awardsManager = MoDi.getInjector(app)
                            .getInstance(IAwardsManager.class);
                    awardsManager.init();
                
                    // Only the Google backend is initialised here, under the same Google-origin
                    // condition onApplicationStart used to create it, so sGooglePlayBilling is set
                    // on this path.
                    if (sBillingPublicKey != null) {
                        AndroidUtils.PackageOrigin.Origin currentOriginMode = AndroidUtils.getPackageOrigin(sApp,
                                sApp.getPackageName()).getOrigin();
                        if (currentOriginMode == AndroidUtils.PackageOrigin.Origin.Google) {
                            sGooglePlayBilling.init(sBillingPublicKey);
                            Ln.d("Purchase: checking for unconsumed items to consume them now");
                            sGooglePlayBilling.checkForUnconsumedItems();

                        }
                    }

                
                    // Sync runs after bootstrap whatever bootstrap returned, and the two outcomes
                    // are merged below.
                    DalrodexInitResult syncResult = sync();
                
                    if(syncResult.compareTo(bootstrapResult) < 0) {
                        return syncResult;
                    }
                    return bootstrapResult;
                }

                // Returns false only when bootstrap throws IOException. An already bootstrapped
                // service returns true without doing any work, and any other exception escapes
                // call() and surfaces from Future.get as an ExecutionException.
                private boolean bootstrap(long timeout) {
                    BootstrapService bootstrapService = injector
                            .getInstance(BootstrapService.class);
                    if (!bootstrapService.isBootstrapped()) {
                        try {
                            if (Ln.isVerboseEnabled()) {
                                Ln.v("Bootstrapping");
                            }
                            bootstrapService.bootstrap(timeout);
                        } catch (IOException e) {
                            Ln.e(e, "Bootstrap activate failed with exception");
                            return false;
                        }
                    } else {
                        if (Ln.isVerboseEnabled()) {
                            Ln.v("Already bootstrapped");
                        }
                    }

                    return true;
                }

                // The Exchanger pairs this waiting worker with whichever callback runs first. The
                // callback hands over its result and receives the null the worker offers.
                private DalrodexInitResult sync() {
                    final Exchanger<DalrodexInitResult> exchanger = new Exchanger<DalrodexInitResult>();

                    DalrodexInitResult result = DalrodexInitResult.SUCCESS;

                    // At this point we turn to sync the user's data from the server.
                    // Each callback logs the outcome and hands the result over the exchanger.
                    Runnable onSuccess = new Runnable() { public void run() {
                        StringBuilder adaptersStatues = new StringBuilder("Sync/Preroll/Success/conn=");
                        adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));

                        IAnalytics analytics = MoDi.getInjector(app).getInstance(IAnalytics.class);
                        analytics.logAnalytics(adaptersStatues.toString());

                        try {
                            // All done, return success.
                            exchanger.exchange(DalrodexInitResult.SUCCESS);
                        } catch (InterruptedException e) {
                            if (Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }};

                    Runnable onFailure = new Runnable() { public void run() {
                        StringBuilder adaptersStatues = new StringBuilder("Sync/Preroll/Failure/conn=");
                        adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));

                        IAnalytics analytics = MoDi.getInjector(app).getInstance(IAnalytics.class);
                        analytics.logAnalytics(adaptersStatues.toString());

                        try {
                            exchanger.exchange(DalrodexInitResult.FAILURE);
                        } catch (InterruptedException e) {
                            if (Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }};

                    Runnable onTimeout = new Runnable() { public void run() {
                        StringBuilder adaptersStatues = new StringBuilder("Sync/Preroll/Timeout/conn=");
                        adaptersStatues.append(AndroidUtils.getConnectionType(sApp.getApplicationContext()));

                        IAnalytics analytics = MoDi.getInjector(app).getInstance(IAnalytics.class);
                        analytics.logAnalytics(adaptersStatues.toString());

                        try {
                            exchanger.exchange(DalrodexInitResult.TIMEOUT);
                        } catch (InterruptedException e) {
                            if (Ln.isDebugEnabled()) {
                                Ln.d(e, "Interrupted!");
                            }
                        }
                    }};

                    if (Ln.isVerboseEnabled()) {
                        Ln.v("Syncing user data from Dalrodex init...");
                    }

                    sInitTimedOut.set(false); // No timeout yet...
                    mSyncTimeout = timeout;

                    // false requests a download sync, which re-allows UserDataDown first.
                    // categoriesToUnblockAfterSync may be null, in which case nothing extra is
                    // re-allowed.
                    requestUserSync(false, categoriesToUnblockAfterSync,
                            onSuccess, onFailure, onTimeout, timeout);

                    try {
                        /*
                         * Block here waiting for a completion result and if it takes more than
                         * mSyncTimeout milliseconds - declare as timeout failure.
                         */
                        if (Ln.isDebugEnabled()) {
                            Ln.d("Waiting for exchange...");
                        }
                        // The same timeout also goes to the sync service. If its onTimeout fires
                        // first, the result is TIMEOUT but sInitTimedOut stays false. A timeout of
                        // 0 or less does not wait at all and throws TimeoutException unless a
                        // callback is already waiting.
                        result = exchanger.exchange(null, mSyncTimeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Interruption of the worker during the wait is reported as INTERRUPTED
                        // rather than propagated.
                        result = DalrodexInitResult.INTERRUPTED;
                    } catch (TimeoutException e) {
                        result = DalrodexInitResult.TIMEOUT;
                        // Only this path sets the flag that isInitTimedOut() reports.
                        sInitTimedOut.set(true);
                        // The callbacks call exchange() without a timeout, so a late callback
                        // would block its thread forever with no partner. This one-off thread
                        // takes the late result and only logs it, and ends then.
                        ExecutorService lateResultService = Executors.newSingleThreadExecutor();
                        lateResultService.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    DalrodexInitResult lateResult = exchanger.exchange(null);
                                    if (Ln.isDebugEnabled()) {
                                        Ln.d("Dalrodex sync has finished later, "
                                                + "probably due to late catalog sync with result: %s",
                                                lateResult);
                                    }
                                } catch (InterruptedException e) {
                                    // Ignore...
                                }
                            }
                        });
                        // shutdown() still lets the queued waiter run; its thread ends once that
                        // exchange returns.
                        lateResultService.shutdown();
                    } finally {
                        if (Ln.isDebugEnabled()) {
                            Ln.d("Exchange completed with result: %s", result);
                        }
                    }

                    return result;
                }
            });

        // This does not cancel the running task; it only stops the executor from taking new ones.
        service.shutdown();

        return initResult;
    }

    /**
     * The observer is built once and cached. The IAppManager captured in the closure is the one
     * looked up on the first call, even though later calls look it up again.
     */
    private static IObserver<PackageStateEventArgs> getPackageStateChangedObserver(Application applicationContext) {
        final IAppManager appManager = MoDi.getInjector(applicationContext).getInstance(IAppManager.class);
        if (mPackageStateChangedObserver == null) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
                    norrolio.gameconsole.core.models.Application app = null;
                    try {
                        // A failed lookup is logged and leaves app null, so nothing is updated for
                        // that event. The same happens for a package the local repository does not
                        // know.
                        app = appManager.getLocalRepository().getByPackage(eventArgs.getPackageName());
                    } catch (IOException e) {
                        Ln.e(e);
                    }

                    if (app != null) {
                        try {
                            if (Ln.isDebugEnabled()) {
                                Ln.d("Updating app installed state of app %s", app.toString());
                            }

                            appManager.updateAppState(app);
                        } catch (IOException e) {
                            Ln.e(e, "Failed to update the app [%s] state after installation", app.toString());
                            return;
                        }
                    }
                }
            };
        }

        return mPackageStateChangedObserver;
    }

    /**
     * Returns a copy, so callers can add to it or change it without touching the stored
     * parameters.
     */
    public static Map<String,String> getGameQueryParameters() { return new HashMap<String, String>(sGameQueryParameters); }

    /**
     * For version {2, 5, 1, …}, "gv" becomes "2.5.1"; the version code at index 3 is not included.
     * "gn" is whatever getShortenedPackageName returns for the package name.
     */
    private static void initGameQueryParameters(Application context, Settings settings) {
        int[] version = AndroidUtils.getMyVersion(context);
         sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_VERSION,
                 AndroidUtils.usFormat("%d.%d.%d", version[0], version[1], version[2]));
         sGameQueryParameters.put(QUERY_PARAMS_KEY_GAME_NAME,
                 AndroidUtils.getShortenedPackageName(context.getPackageName()));
    }

    /**
     * Calls the static init() of each mailslot message class, once per onApplicationStart, in a
     * fixed order.
     */
    private static void initMailslot() {
        MailslotIsEmptyMessage.init();
        BadgeUnlockedMessage.init();
        LevelUpMessage.init();
        MissionCompletedMessage.init();
        MissionUpdatedMessage.init();
        NewMissionMessage.init();
    }

    /**
     * Stores System.currentTimeMillis() and commits synchronously, so a later read in the same
     * process sees it.
     */
    public static void setLastDalrodexSDKLaunched() {
        getAppPref().edit().putLong(DalrodexSdk.PREF_LAST_TIME_SDK_LAUNCHED, System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 when no launch has ever been stored, which checkIfUpdated treats as a first run.
     */
    public static long getLastDalrodexSDKLaunched() {
        return getAppPref().getLong(DalrodexSdk.PREF_LAST_TIME_SDK_LAUNCHED, 0L);
    }

    /**
     * Re-allows the matching user-data category, takes a snapshot of the blocked categories and
     * starts a sync tagged with a random id. On success, failure or timeout for that id, it drops
     * its listener, re-allows adaptersToUnblockAfter and runs the matching callback; null
     * callbacks are skipped.
     */
    public static void requestUserSync(final boolean isUserDataUp,
            final List<SyncAdapterCategory> adaptersToUnblockAfter,
            final Runnable onSuccess,
            final Runnable onFailure,
            final Runnable onTimeout,
            final long timeoutMilliseconds) {

        if (isUserDataUp) {
            // Be sure to unblock the requested category in case it got blocked from
            // previous sync
            sSyncService.allowSyncOf(SyncAdapterCategory.UserDataUp);
        } else {
            sSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
        }

        // This snapshot lets unblockAdapters detect whether someone else, for example onCrash,
        // changed the blocked set while the sync ran.
        final List<SyncAdapterCategory> categoriesBlockedBeforeSync = sSyncService
                .getBlockedCategories();

        // Seeding with the current millisecond means two requests made in the same millisecond
        // draw the same id.
        final int userDataSyncId = new Random(System.currentTimeMillis()).nextInt();
        // The listener is added before syncNow, so the start and end events of this sync cannot
        // arrive before it is registered.
        sSyncService.addListener(new SyncListener() {

            @Override
            public void onSyncStarted(int syncId) {
                if (syncId == userDataSyncId) {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("Started user data sync " + (isUserDataUp ? " UP " : " DOWN ")
                                + " syncId = " + syncId);
                    }
                }
            }

            @Override
            public void onSyncSuccess(int syncId) {
                if (syncId == userDataSyncId) {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("onSyncSuccess");
                    }

                    sSyncService.removeListener(this);
                    unblockAdapters();
                    sSyncService.removeListener(this);

                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }

            // Re-allows the requested categories only when the blocked set is unchanged. If
            // onCrash blocked UserDataUp during the sync, the sets differ and nothing is
            // re-allowed. With an unchanged set and the pause hook's list, Notifications and
            // Promotions are re-allowed.
            private void unblockAdapters() {
                final List<SyncAdapterCategory> categoriesBlockedAfterSync = sSyncService
                        .getBlockedCategories();
                if (CollectionUtils.collectionsEqual(categoriesBlockedAfterSync,
                        categoriesBlockedBeforeSync)) {
                    if (adaptersToUnblockAfter != null) {
                        // The array is sized to the list, so toArray fills it and passes every
                        // requested category to allowSyncOf.
                        SyncAdapterCategory[] categoriesArray = new SyncAdapterCategory[adaptersToUnblockAfter
                                .size()];
                        sSyncService.allowSyncOf(adaptersToUnblockAfter.toArray(categoriesArray));
                    }
                } else {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("UserDataSync won't unblock categories because blocked categories were changed during sync.");
                    }
                }
            }

            @Override
            public void onSyncFailure(int syncId) {
                if (syncId == userDataSyncId) {
                    if (Ln.isDebugEnabled()) {
                        Ln.d("onSyncFailure");
                    }

                    sSyncService.removeListener(this);
                    unblockAdapters();
                    sSyncService.removeListener(this);

                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }

            @Override
            public void onAdapterStart(int syncId, Class<?> adapter) {
                // This callback is not used for user sync.
            }

            @Override
            public void onAdapterSuccess(int syncId, Class<?> adapter) {
                // This callback is not used for user sync.
            }

            @Override
            public void onAdapterFailure(int syncId, Class<?> adapter) {
                // This callback is not used for user sync.
            }

            // The timeout path cleans up and unblocks exactly as the success and failure paths do,
            // then runs onTimeout.
            @Override
            public void onSyncTimeout(int syncId) {
                if (syncId == userDataSyncId) {
                    sSyncService.removeListener(this);
                    unblockAdapters();
                    sSyncService.removeListener(this);

                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }
        });

        // The sync starts only here, after its listener is in place, and uses the caller's timeout
        // in milliseconds.
        sSyncService.syncNow(userDataSyncId, true, timeoutMilliseconds);
    }

    public static boolean isStandalone(Context context) {
        return DALRODEX_STANDALONE_PACKAGE_NAME.equals(context.getPackageName());
    }

    public static void schedulePeriodicSync(Context context) {
        SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);
        syncService.schedulePeriodicSync();
    }

    /**
     * True only when the most recent init's own wait expired, and reset at the start of each sync.
     */
    public static boolean isInitTimedOut() {
        return sInitTimedOut.get();
    }

    public static GameNotificationsManager getNotificationsManager() {
        return mNotificationsManager;
    }

    /**
     * False before onApplicationStart, because sBootstrapService is still null then.
     */
    public static boolean isBootstrapped() {
        return sBootstrapService != null && sBootstrapService.isBootstrapped();
    }

    public static void setDebug(boolean enable) {
        sDebug = enable;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * Inflating with a null root leaves the view without a parent. Its root layout_* attributes
     * are therefore not applied, and addView later gives it the container's default layout
     * parameters.
     */
    private static void setContentView(Activity activity, int contentViewLayoutResourceId) {
        View contentView = activity.getLayoutInflater().inflate(contentViewLayoutResourceId, null);
        DalrodexSdk.setContentView(activity, contentView);
    }

    /**
     * Requires an empty content frame, otherwise it throws IllegalStateException. It installs the
     * SDK container layout, looked up by name, and adds the host view to the first child of the
     * content frame, so that layout's root must be a ViewGroup.
     */
    private static void setContentView(Activity activity, View contentViewLayout) {
        ViewGroup content = ((ViewGroup)activity.findViewById(android.R.id.content));
        if(content.getChildCount() > 0) {
            throw new IllegalStateException("Your activity has already called setContentView()!");
        }

        activity.setContentView(AndroidUtils.getResLayoutIdByName(activity, "dalrodex_game_layout_container"));
        // The content frame is looked up again after setContentView, and its first child is the
        // container layout's root.
        content = ((ViewGroup)activity.findViewById(android.R.id.content));
        ViewGroup contentContainer = ((ViewGroup)content.getChildAt(0));
        contentContainer.addView(contentViewLayout);
    }

    /**
     * Returns whatever OverlayManager.showOverlay returns for this parent, close callback and
     * room.
     */
    public static boolean showOverlay(Activity overlayParent, Runnable onCloseCallback, int room) {
        return MoDi.getInjector(overlayParent).getInstance(OverlayManager.class).showOverlay(overlayParent, onCloseCallback, room);
    }

    /**
     * The package name and launch event are put before the caller's extras, so extras with the
     * same keys replace them. The Intent is returned after it has been started.
     */
    public static Intent showCatalog(final Context context, Bundle extras) {
        Intent catalogIntent = new Intent(context, Catalog.class);
        catalogIntent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
        catalogIntent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MORE_GAMES);
        if(extras != null) {
            catalogIntent.putExtras(extras);
        }
        catalogIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(catalogIntent);
        return catalogIntent;
    }

    /**
     * Same ordering as showCatalog: caller extras can override the package name and
     * LAUNCH_EVENT_MISSION_PAGE.
     */
    public static Intent showGamePage(final Context context, Bundle extras) {
        Intent gamePageIntent = new Intent(context, GamePageActivity.class);
        gamePageIntent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
        gamePageIntent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_MISSION_PAGE);
        if(extras != null) {
            gamePageIntent.putExtras(extras);
        }
        gamePageIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(gamePageIntent);
        return gamePageIntent;
    }

    /**
     * Here the caller's extras go in first, so the package name, LAUNCH_EVENT_DRAWER and the
     * mission-wall flag always win over keys with the same name.
     */
    public static Intent showDrawer(Context context, Bundle extras) {
        Intent catalogIntent = new Intent(context, Catalog.class);
        if(extras != null) {
            catalogIntent.putExtras(extras);
        }
        catalogIntent.putExtra(BUNDLED_PACKAGE_NAME_KEY, context.getPackageName());
        catalogIntent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, LAUNCH_EVENT_DRAWER);
        catalogIntent.putExtra(Catalog.BUNDLED_PARAM_OPEN_MISSION_WALL, true);
        catalogIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(catalogIntent);
        return catalogIntent;
    }

    /**
     * Depends on sApp, so it needs onApplicationStart to have run.
     */
    public static OverlayManager getOverlayManager() {
        return MoDi.getInjector(sApp).getInstance(OverlayManager.class);
    }

    /**
     * Affects only onGamePause; the exit and init syncs run regardless.
     */
    public static void enableOnPauseSync(boolean enable){
        sEnableOnPauseSync = enable;
    }

    public static String getDefaultCurrencyId() {
        return sDefaultCurrencyExternalId;
    }

    /**
     * Must be called before onApplicationStart, otherwise it throws RuntimeException.
     */
    public static void addSyncAdapter(SyncAdapter adapter, SyncAdapterCategory... cateogories) {
        myLifecycleListener.addSyncAdapter(adapter, cateogories);
    }

    /**
     * Registers straight with the provider and has no start-up lock, unlike addSyncAdapter.
     */
    public static void registerSyncAdapter(Context context, SyncAdapter adapter, SyncAdapterCategory category) {
        MoDi injector = MoDi.getInjector(context);
        SyncAdapterProvider provider = injector.getInstance(SyncAdapterProvider.class);
        provider.registerSyncAdapter(adapter, category);
    }

    /**
     * Commits synchronously to the social profile file. It requires sApp, so it only works after
     * onApplicationStart.
     */
    public static void persistSocialProfileJson(String jsonString) {
        new FilePref(sApp, PREF_SOCIAL_PROFILE).edit().putString(PREF_SOCIAL_PROFILE_DATA, jsonString).commit();
    }

    /**
     * Returns null when no profile has been stored.
     */
    public static String getSocialProfileData() {
        return new FilePref(sApp, PREF_SOCIAL_PROFILE).getString(PREF_SOCIAL_PROFILE_DATA, null);
    }
}
