/*
 * Wraps the internal SDK lifecycle for host games through one process-wide listener, obtained with
 * getLifecycleListener. The host calls onApplicationCreate from its Application, then one of the
 * onMainActivityCreate overloads. On first use, that overload records a game start and launches
 * asynchronous initialization. Settings are read once, when the listener is built, from a settings
 * loader that supplies defaults for sync timing and service endpoints. The init Future is cached
 * in the listener, and each call returns a DalrodexInitTask wrapping that same Future so callers
 * can block on the result.
 */
package norrolio.publicsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.SettingsLoader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;

public class DalrodexPublicSdk {

    public static class DalrodexInitTask {
        private final Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        private DalrodexInitTask(Future<DalrodexSdk.DalrodexInitResult> initResult) {
            mInitResult = initResult;
        }

        /**
         * Blocks until initialization finishes and returns its result. If the wait is interrupted
         * or the computation failed, the exception is logged and null is returned, so callers must
         * handle null.
         */
        public DalrodexSdk.DalrodexInitResult execute() {
            try {
                return mInitResult.get();
            } catch (InterruptedException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            } catch (ExecutionException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            }
            return null;
        }
    }

    public static class DalrodexLifecycleListener {

		private final DalrodexSdk.LifecycleListener mInternalListener;
		private final Application mApp;
		private final DalrodexSdk.Settings mSettings;
        /**
         * Null until the first onMainActivityCreate. After that, every call reuses this Future, so
         * init runs only once per listener.
         */
        private Future<DalrodexSdk.DalrodexInitResult> mInitResult;

		protected DalrodexLifecycleListener(Application application) {
			mInternalListener = DalrodexSdk.getLifecycleListener();
			mApp = application;
			// Settings are computed in the constructor, so they hold the loader's values at the
			// moment the singleton is created.
			mSettings = readSettings();
		}

        public void onApplicationCreate() {
			mInternalListener.onApplicationStart(mApp, mSettings);
			
			
		}
		
		private DalrodexSdk.Settings readSettings() {
			new FilePref(mApp, DalrodexPublicSdk.PREF_NAME);
			SettingsLoader loader = MoDi.getInjector(mApp).getInstance(SettingsLoader.class);

            // When debug is true, SDK debugging and logging for this package are turned on;
            // nothing is switched off when it is false.
            boolean debug = loader.readBoolean("debug", false);
            if (debug) {
                DalrodexSdk.setDebug(true);
                Ln.init(mApp);
                L.enable(mApp.getPackageName());
            }
			
			DalrodexSdk.Settings settings = new DalrodexSdk.Settings();
			settings.catalogCategory = "Featured";
			settings.predefinedBadgesAssetsFile = "predefined_badges.json";
            // Each read call returns the stored value for its key, or the given default. With no
            // overrides, the values are an initial failure delay of 2 minutes, a recede factor of
            // 1.5, and a maximum failure delay of 60*5 = 300 minutes.
            settings.initialFailureDelayMin = loader.readInt("SyncInitialFailureDelayMin", 2);
            settings.failureRecedeFactor = loader.readFloat("SyncFailureRecedeFactor", 1.5f);
            settings.maxFailureDelayMin = loader.readInt("SyncMaxFailureDelayMin", 60*5);
            settings.minRandomDelaySec = loader.readInt("SyncMinRandomDelaySec", 0);
            settings.maxRandomDelaySec = loader.readInt("SyncMaxRandomDelaySec", 60);
            settings.minMinutesBetweenSyncs = loader.readInt("SyncMinMinutesBetweenSyncs", 2);
            settings.periodicSyncMinutes = loader.readInt("SyncPeriodicSyncMinutes", 1500);

			// The default is 7*24*60 = 10080 minutes, which is seven days.
			settings.maxMinutesFromLastLaunch = loader.readInt("SyncMaxMinutesFromLastLaunch", 7*24*60);
			// This value is not read from the loader: it is fixed at 6 seconds, and commonInit
			// multiplies it by 1000 to pass 6000 ms to init.
			settings.initDelaySeconds = DEFAULT_INIT_TIMEOUT_SECONDS;
			settings.mobPartnerCampaignId = MOB_PARTNER_CAMPAIGN_ID;

			settings.gameNotificationsDownloadUri = loader.readString("GameNotificationsDownloadUrl",
					"http://notifications.example/Services/CompressedNotificationService/json/GetGamesNotifications.json");
			settings.welcomeNotificationUrl = loader.readString("WelcomeNotificationsDownloadUrl",
					"http://cdn.example/launch/getNotification");
			settings.userDataUpdateUrl = loader.readString("UserDataUpdateUrl",
					"https://api.example/Services/ClientAccountService/json/UpdateUserData");
			settings.userDataLoginUrl = loader.readString("UserDataLoginUrl",
					"https://api.example/Services/ClientAccountService/json/GetServerUserId?clientUserId={clientUserId}&idType={idType}");
			settings.syncCategoriesUrl = loader.readString("SyncCategoriesUrl",
					"http://api.example/services/CompressedCatalogService/json/GetCompressedTags?catalogName=Launch");
			settings.syncResolutionsUrl = loader.readString("SyncResolutionsUrl",
					"http://cdn.example/launch/getallresolutions");
			// The default catalog URL contains %1$d and %2$d format slots for width and height, so
			// the stored value is a format pattern, not a finished URL.
			settings.syncCatalogUrl = loader.readString("SyncCatalogUrl",
					"http://api.example/services/CompressedCatalogService/json/GetCompressedApps?catalogName=Launch&width=%1$d&height=%2$d&supportDiff=true");
			settings.syncMissionsUrl = loader.readString("SyncMissionsUrl",
					"http://api.example/services/CompressedCatalogService/json/GetCompressedMissions?catalogName=Launch&supportDiff=true");
			
			return settings;
		}

		public void onGameExit() {
			mInternalListener.onGameExit();
		}

		public void onGameStart() {
			mInternalListener.onGameStart();
			// update last game launch time
		    FilePref pref = new FilePref(mApp, DalrodexPublicSdk.PREF_NAME);	
		    // Stores System.currentTimeMillis, which is milliseconds since the epoch, under the
		    // launch-time key.
		    pref.edit()
		    	.putLong(DalrodexPublicSdk.PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, System.currentTimeMillis())
		    	.commit();
		}

		public void onGamePause() {
			mInternalListener.onGamePause();
		}

		public DalrodexInitTask onMainActivityCreate(Activity gameMainActivity) {
			// The activity is forwarded to the internal listener on every call, even after init
			// has started; only the init work in commonInit is guarded.
			DalrodexSdk.getLifecycleListener().onMainActivityCreate(gameMainActivity);
			return commonInit();
		}

		public DalrodexInitTask onMainActivityCreate(Activity gameMainActivity, int contentViewLayoutResourceId) {
			DalrodexSdk.getLifecycleListener().onMainActivityCreate(gameMainActivity, contentViewLayoutResourceId);		
			return commonInit();
		}

		public DalrodexInitTask onMainActivityCreate(Activity gameMainActivity, View contentViewLayout) {
			DalrodexSdk.getLifecycleListener().onMainActivityCreate(gameMainActivity, contentViewLayout);
			return commonInit();
		}

		private DalrodexInitTask commonInit() {
            if (mInitResult == null) {
                // Guards against a listener built without an application or settings. Both fields
                // are final and are only assigned in the constructor.
                if ((mApp == null) || (mSettings == null)) {
                    throw new IllegalStateException("DalrodexSdk: onMainActivityCreate() was called before onApplicationCreate()");
                }

                // explicitly start the game
                DalrodexPublicSdk.getLifecycleListener(mApp).onGameStart();

                // unblock notifications and promotions after init is finished
                List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterInit = Arrays.asList(
                        SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions);

                // Seconds are converted to milliseconds here, so 6 becomes 6000. The notification
                // and promotion categories are passed so they are unblocked once init completes.
                mInitResult = DalrodexSdk.init(mApp, mSettings.initDelaySeconds * 1000, categoriesToUnblockAfterInit);
            }
            return new DalrodexInitTask(mInitResult);
        }

	}

    /**
     * Process-wide singleton, created lazily by getLifecycleListener under the class lock.
     */
    private static DalrodexLifecycleListener sLifeCycleListener;
	
    private static final String  PREF_NAME = "DalrodexPublicSdk";
    private static final String  PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME = "last.game.launch.time.unixtime";
    
	private static final String EXTERNAL_APP_COMPILER_VERSION = "external";
    private static final int DEFAULT_INIT_TIMEOUT_SECONDS = 6;
    private static final String MOB_PARTNER_CAMPAIGN_ID = "558";
	
	public static synchronized DalrodexLifecycleListener getLifecycleListener(Context context) {
		if (sLifeCycleListener == null) {
			// Built from the application context, so any Context from the same app yields the same
			// instance, and no activity is held by it.
			sLifeCycleListener = new DalrodexLifecycleListener((Application) context.getApplicationContext());
		}

		return sLifeCycleListener;
	}

}
