/*
 * Runs category-based sync adapters in the background and schedules its own next run with
 * AlarmManager. An ACTION_SYNC intent carries a comma-joined category list, a sync id and optional
 * force, retry and timeout extras. Each category passes block, minimum-interval and active-user
 * checks before its adapters run under a shared sync lock and a wake lock. Per-category attempt,
 * success and failure-count values in one FilePref file drive both the skip rule and an
 * exponential backoff. A failed run arms a retry for the failed categories, and a successful run
 * or a SCHEDULE_PERIODIC_SYNC_ACTION intent arms the next periodic sync; both use one
 * PendingIntent identity, so the newer alarm replaces the older one. Progress goes out as
 * permission-guarded broadcasts and as one analytics status line, and nothing is synced until
 * configure has been called through the injected Configurator.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import norrolio.common.MonitoredWakeLock;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.StringUtils;

/**
 * Runs on IntentService's single worker thread, so intents are handled one at a time in arrival
 * order, and the service stops itself once the queue is empty.
 */
public class SyncIntentService extends IntentService {
	
	/**
	 * Joins categories in the KEY_SYNC_ADAPTER_CATEGORY extra, and separates entries in the
	 * blocked-categories analytics field, where a trailing separator is left after the last entry.
	 */
	public static final String SYNC_CATEGORY_SEPARATOR = ",";
	
	/**
	 * Action that only re-arms the periodic alarm through handleScheduleCommand(true); no adapters
	 * run for it.
	 */
	public static final String SCHEDULE_PERIODIC_SYNC_ACTION = "norrolio.common.services.sync.impl.SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION";
	
	/**
	 * Extra that carries the sync id into this service and out again on every broadcast; when it
	 * is missing, the id is SyncService.AUTOMATIC_SYNC_ID.
	 */
	public static final String SYNC_ID = "sync_id"; 
	
	protected static final String TAG = "SolonGameSync";
	/**
	 * Preferences used to store last sync data. Always accessed from context of sync
	 * so no race conditions here. 
	 */
	protected static final String SHARED_PREFERENCES = "norrolio.SyncIntentService.prefs";
	
	/**
	 * Key within {@link #SHARED_PREFERENCES} for # of times a category could not be synced, since last
	 * successful sync. This is appended with ":<category name>"
	 */
	protected static final String SYNC_FAILURE_COUNT = "failure";
	
	/**
	 * Key for tracking the last schedule time (timestamp in GMT)
	 */
	protected static final String LAST_SYNC_SCHEDULE_TIME = "last.schedule.time"; 
	
	/**
	 * Key for tracking the first sync time.
	 * for the case that the last launch time is not configured.
	 */
	protected static final String FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED = "launchTime.not.configured";
	
	/**
	 * Key within {@link #SHARED_PREFERENCES} for the last sync time. This is appended with ":<category name>" 
	 */
	protected static final String LAST_SYNC_TIMESTAMP = "timestamp";
	
	/**
	 * Key within {@link #SHARED_PREFERENCES} for the last sync attempt timestamp. This is appended with ":<category name>"
	 */
	protected static final String LAST_ATTEMPT_TIMESTAMP = "attempt.timestamp";
	
	protected static final String SYNC_BLOCKED = "blocked.adapters";
	
	/**
	 * Backoff base in minutes: a category's first retry waits this long, before the factor and the
	 * cap are applied.
	 */
	protected int mInitialFailureDelayMin;
	
	/**
	 * Multiplier applied once per recorded failure of a category; it is the exponent base in
	 * retrySyncLater.
	 */
	protected float mFailureRecedeFactor;
	
	/**
	 * Upper bound in minutes for any backoff delay.
	 */
	protected int mMaxFailureDelayMin;
	
	/**
	 * Jitter range in seconds that randomizeTimeOffestSeconds adds to both periodic and retry
	 * alarms.
	 */
	protected int mMinRandomDelaySec;
	protected int mMaxRandomDelaySec;
	/**
	 * Minimum gap before a non-forced run syncs a category again, counted from the last attempt
	 * rather than the last success.
	 */
	protected int mMinMinutesBetweenSyncs;
	/**
	 * Interval between periodic alarms after the first one.
	 */
	protected int mPeriodicSyncMinutes;
	/**
	 * Window in minutes since the last SDK launch within which adapters marked for active users
	 * only still run.
	 */
	protected long mMaxMinutesFromLastLaunch;
	/**
	 * Delay used for the very first periodic schedule only; configure caps it at
	 * MAX_INITIAL_SCHEDULE_DELAY_SECONDS.
	 */
	private int mInitialScheduleDelaySeconds = 0;
	
	/**
	 * Set only by configure; while it is false, onHandleIntent drops every intent.
	 */
	protected boolean mConfigured = false;
	
	/**
	 * How long a run waits for the shared sync lock before giving up and treating the whole run as
	 * failed.
	 */
	private final int LOCK_ACQUIRE_TIMEOUT_SECS = 10;
	
	
	public static final String KEY_SYNC_ADAPTER_CATEGORY = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY";

	/**
	 * Boolean extra that bypasses only the minimum-interval check; blocked categories and the
	 * active-user check still apply.
	 */
	public static final String KEY_FORCE_SYNC = "norrolio.common.services.sync.impl.SyncIntentService.KEY_FORCE_SYNC";
	
	/**
	 * Set in the retry alarm's extras; here it only appears in analytics and does not change how
	 * the run behaves.
	 */
	public static final String KEY_IS_RETRY = "norrolio.common.services.sync.impl.SyncIntentService.is.retry";
	
	/**
	 * Millisecond budget for the whole run, shared by every adapter through one Countdown.
	 */
	public static final String KEY_SYNC_TIMEOUT = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_TIMEOUT";
	
	/**
	 * Stored in SHARED_PREFERENCES with a default of true, so the short initial delay is used only
	 * until this flag has been written once.
	 */
	private static final String IS_FIRST_SCHEDULE_PREF = "norrolio.common.services.sync.impl.SyncIntentService.IS_FIRST_SCHEDULE_PREF";
	
	private static final int MAX_INITIAL_SCHEDULE_DELAY_SECONDS = 60;

	
	/**
	 * Separate preference file that holds only the running count of automatic syncs reported in
	 * analytics.
	 */
	private static final String SYNC_STATS_PREF_NAME = "norrolio.common.services.sync.impl.SyncIntentService.sync.stats";
	private static final String PREF_TIMELY_SYNC_COUNTER = "timely.sync.counter";
	
	/**
	 * Injected hook that receives this service in onCreate, which lets it call configure(...) with
	 * the timing settings.
	 */
	public interface Configurator {
		
		void setConfiguration(int initialFailureDelayMin,
				float failureRecedeFactor, int maxFailureDelayMin,
				int minRandomDelaySec, int maxRandomDelaySec,
				int minMinutesBetweenSyncs, int periodicSyncMinutes,
				long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds);

		void configure(SyncIntentService serviceInstance);

	}

	/**
	 * Android instantiates services through a no-argument constructor; TAG here only names the
	 * worker thread.
	 */
	public SyncIntentService() {
		super(TAG);
	}
	
	private SyncService mSyncService = null;
	
	protected SyncAdapterProvider mAdapterProvider;
	
	protected ILockSyncProvider mSyncLockProvider;
	
	protected Configurator mConfigurator;
	
	private IAnalytics mAnalytics;
	
	/**
	 * Stores the timing settings and marks the service configured. Nothing is validated except the
	 * initial schedule delay, which is capped at 60 seconds, so 300 becomes 60.
	 */
	public void configure(int initialFailureDelayMin,
			float failureRecedeFactor, int maxFailureDelayMin,
			int minRandomDelaySec, int maxRandomDelaySec,
			int minMinutesBetweenSyncs, int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds) {
		mInitialFailureDelayMin = initialFailureDelayMin;
		mFailureRecedeFactor = failureRecedeFactor;
		mMaxFailureDelayMin = maxFailureDelayMin;
		mMinRandomDelaySec = minRandomDelaySec;
		mMaxRandomDelaySec = maxRandomDelaySec;
		mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
		mPeriodicSyncMinutes = periodicSyncMinutes;
		mConfigured = true;
		mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
		mInitialScheduleDelaySeconds = Math.min(initialScheduleDelaySeconds, MAX_INITIAL_SCHEDULE_DELAY_SECONDS); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		MoDi injector = MoDi.getInjector(this);
		mSyncService = injector.getInstance(SyncService.class);
		mAdapterProvider = injector.getInstance(SyncAdapterProvider.class);
		mSyncLockProvider = injector.getInstance(ILockSyncProvider.class);
		mConfigurator = injector.getInstance(Configurator.class);
		mAnalytics = injector.getInstance(IAnalytics.class);
		
		// If no Configurator is bound, nothing here calls configure, so mConfigured stays false
		// and every intent is ignored.
		if (mConfigurator!=null) {
			mConfigurator.configure(this);
		}
		
		if (!mConfigured) {
			L.w("Settings were not set, cancelling sync.");
			return;
		}
		
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		if (!mConfigured) {
			L.w("Settings were not set, will not sync.");
			return;
		}
		
		// Keeps the CPU awake for the whole run, including the lock wait and the alarm scheduling;
		// the finally releases it even when the sync throws.
		MonitoredWakeLock wl = new MonitoredWakeLock(this,TAG);
		wl.acquire();
		
		try {
			internalHandleIntent(intent);
		} finally {
			wl.release();
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void internalHandleIntent(Intent intent) {
		if (intent==null) {
			L.d("Intent is null!!! cancelling sync!");
			return;
		}
		// The schedule action only re-arms the periodic alarm, and any action other than
		// ACTION_SYNC is ignored.
		if (SCHEDULE_PERIODIC_SYNC_ACTION.equals(intent.getAction())) {
			handleScheduleCommand(true);
			return;	
		} else if (!Intent.ACTION_SYNC.equals(intent.getAction())){ 
			L.d("Unknown action: %s, skipping...", intent.getAction());
			return;
		}

		// Blocks for up to 60 seconds for notification setup before any category is parsed or
		// synced.
		waitUntilNotificationsSubsystemInitialized();
		
		String uncompressedCats = intent.getStringExtra(KEY_SYNC_ADAPTER_CATEGORY);
		List<SyncAdapterCategory> categoriesToSync = mSyncService.parseAdapterCategories(uncompressedCats);
		
		// the UserDataUp category should be excluded if we mix into other apps.
		if (!DalrodexSdk.isStandalone(getApplicationContext())) {
			mSyncService.disallowSyncOf(SyncAdapterCategory.UserDataUp);
		}
		
		List<SyncAdapterCategory> blockedCategories = mSyncService.getBlockedCategories();
		
		int syncId = intent.getIntExtra(SYNC_ID, SyncService.AUTOMATIC_SYNC_ID);
		boolean isRetry = intent.getBooleanExtra(KEY_IS_RETRY, false);
		
		// Analytics status line: a Timely or Forced prefix, then one name=Status/ entry per
		// adapter, then the connection, counter and retry fields.
		StringBuilder adaptersStatues = null;
		if (syncId==SyncService.AUTOMATIC_SYNC_ID) {
			adaptersStatues = new StringBuilder("Sync/Timely/");	
		} else {
			adaptersStatues = new StringBuilder("SyncVerbose/Forced/");
		}
		boolean forced = intent.getBooleanExtra(KEY_FORCE_SYNC, false);
		// A missing timeout gives Integer.MAX_VALUE milliseconds, about 24.8 days, so in practice
		// only an explicit timeout cuts adapters short.
		long timeout = intent.getLongExtra(KEY_SYNC_TIMEOUT, Integer.MAX_VALUE);
		Countdown countdown = new Countdown(timeout);
		
		if (L.isEnabled()) {
			
			String syncString = "[autogenerated]";
			if (syncId==SyncService.AUTOMATIC_SYNC_ID) {
				syncString = "[auto - periodic]";
			} else if (syncId==SyncService.DEBUG_SYNC_ID) {
				syncString = "[debug - user triggered]";
			}
			L.d("Sync id: %d %s, timeout: %dms",syncId, syncString, timeout);
		}
		
		// Captured before any adapter runs; when a category succeeds, this start time, not the
		// finish time, becomes its last-sync timestamp.
		long syncStartTimestamp = nowTimestamp();
		
		broadcastSyncStart(syncId);
		
		boolean success = true;
		
		boolean syncLockAcquired = true;
		
		// With no lock provider the run proceeds without the lock; an interrupt while waiting
		// counts as failing to get the lock.
		if (mSyncLockProvider!=null) {
			try {
				syncLockAcquired = mSyncLockProvider.getSyncLock().tryLock(LOCK_ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				syncLockAcquired = false;
			}
		}
		
		// A category is added to one of these only when the loop finishes it; the failures list
		// feeds retrySyncLater.
		List<SyncAdapterCategory> syncFailures = new ArrayList<SyncAdapterCategory>();
		List<SyncAdapterCategory> syncSuccesses = new ArrayList<SyncAdapterCategory>();
		
		StringBuilder blockedAdaptersReportBuilder = new StringBuilder();
		for (SyncAdapterCategory category : blockedCategories) {
			blockedAdaptersReportBuilder.append(category.toString());
			blockedAdaptersReportBuilder.append(SYNC_CATEGORY_SEPARATOR);	
		}

		
		mAnalytics.logAnalytics(AndroidUtils.usFormat("SyncVerbose/StartSync/action=%s/syncLockAcquiredSuccess=%b/syncId=%d/blockedCategories=%s/isRetry=%b", intent.getAction(), syncLockAcquired, syncId, blockedAdaptersReportBuilder, isRetry));
		
		// Without the lock no category is tried and both lists stay empty, so the retry below
		// covers every category.
		if (!syncLockAcquired) {
			L.d("Lock held by someone else too long, or sync is blocked - will try again later");
			success = false;
		} else {
			try {
				for (SyncAdapterCategory category : categoriesToSync) {
					L.d("*** Changing sync category to: " + category.toString() + " ***");
					
					// Blocked categories are reported but are not failures: they neither clear
					// success nor get a retry or a timestamp update.
					if (blockedCategories.contains(category)) {
						if (L.isEnabled()) {
							L.d("Skipping blocked category %s",category);
						}
						
						Collection<SyncAdapter> syncAdapters = mAdapterProvider.getAdapters(category);
						for (SyncAdapter syncAdapter : syncAdapters) {
							String adapterName = syncAdapter.getAdapterName();
							adaptersStatues.append(adapterName);
							adaptersStatues.append("=Blocked/");
						}
						continue;
					} 
					
					// Keys such as timestamp:<category>, attempt.timestamp:<category> and
					// failure:<category> all live in this one file.
					FilePref pref = new FilePref(this, SHARED_PREFERENCES);
					long lastSync = pref.getLong(getLastSyncTimeKey(category), 0L);
					long lastAttempt = pref.getLong(getLastSyncAttemptTimeKey(category), 0L);
					
					L.d("Last successful category sync timestamp: %d (%s)",
							lastSync, new Date(lastSync).toString());
					L.d("Last category sync attempt timestamp: %d (%s)",
							lastAttempt, new Date(lastAttempt).toString());
					
					// Example: with mMinMinutesBetweenSyncs = 30 and the last attempt 20 minutes
					// ago, 1,200,000 < 1,800,000 ms, so the category is skipped without touching
					// success or any timestamp.
					if (!forced) {
						if ((System.currentTimeMillis()-lastAttempt) < (mMinMinutesBetweenSyncs*60*1000)) {
							
							if (L.isEnabled()) {
								L.d("Not enough time between syncs - skipping category %s", category);
							}
							
							Collection<SyncAdapter> syncAdapters = mAdapterProvider.getAdapters(category);
							for (SyncAdapter syncAdapter : syncAdapters) {
								String adapterName = syncAdapter.getAdapterName();
								adaptersStatues.append(adapterName);
								adaptersStatues.append("=NotEnoughTimeBetweenSyncs/");
							}
							continue;
						}
					} else {
						L.d("Sync forced");
					}
				
					boolean categorySuccess = true;
					
					// Adapters run in provider order; one failure does not stop the others, but it
					// marks both the category and the whole run as failed.
					Collection<SyncAdapter> syncAdapters = mAdapterProvider.getAdapters(category);
					for (SyncAdapter syncAdapter : syncAdapters) {
						
						broadcastAdapterStart(syncId, syncAdapter.getClass().getName());
						
						boolean adapterSyncSuccess = false;
		
						String adapterName = syncAdapter.getAdapterName();
						
						// Once the last SDK launch is older than mMaxMinutesFromLastLaunch, the
						// adapter is skipped and reported as UserInactive, counting as neither
						// success nor failure, although its start broadcast has already gone out.
						if (syncAdapter.isForActiveUsersOnly()) {
							if (L.isEnabled()) {
								L.d("Syncing: %s", adapterName);
							}
							long lastGameLaunchTime = DalrodexSdk.getLastDalrodexSDKLaunched();
							boolean IslastGameLaunchTimeConfigured = true;
							// With no known launch time, the time of the first such sync is stored
							// and reused, so the window runs from that sync; with a 10080-minute
							// window, these adapters stop running a week later.
							if(lastGameLaunchTime == 0){
								IslastGameLaunchTimeConfigured = false;
								lastGameLaunchTime = pref.getLong(FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED, 0);
								if(lastGameLaunchTime == 0){
									pref.edit().putLong(FIRST_SYNC_TIME_WHEN_LUANCH_TIME_NOT_CONFIGURED,System.currentTimeMillis()).commit();
									lastGameLaunchTime = System.currentTimeMillis();
			
								}

							}
							if(L.isEnabled()){
								L.d("sync Current Time %d LastGameLaunchTime %d MaxMinutesFromLastLaunch %d IslastGameLaunchTimeConfigured %b",System.currentTimeMillis(),lastGameLaunchTime,mMaxMinutesFromLastLaunch,IslastGameLaunchTimeConfigured);
							}
							if ((System.currentTimeMillis() - lastGameLaunchTime) > (mMaxMinutesFromLastLaunch * 60 * 1000)) {
								if (L.isEnabled()) {
									L.d("The user is inactive, aborting sync: %s", adapterName);
								}
								adaptersStatues.append(adapterName);
								adaptersStatues.append("=UserInactive/");
								continue;									
							}							
						}
						// All adapters share one Countdown; once it expires, the remaining
						// adapters are marked failed without running, and an exception thrown by
						// an adapter also counts as failure.
						if (!countdown.expired()) {
							try {
								adapterSyncSuccess = syncAdapter.sync(countdown);
							} catch (Exception ex) {
								L.e(ex,"Error in adapter %s",syncAdapter.getClass().getName());
							}
						} else {
							L.d("Timeout expired - skipping adapter %s...", adapterName);
							adapterSyncSuccess = false;
						}
						
						success = success && adapterSyncSuccess; 
						categorySuccess = categorySuccess && adapterSyncSuccess;
						adaptersStatues.append(adapterName);
						if (adapterSyncSuccess) {
							adaptersStatues.append("=Success/");
						} else {
							adaptersStatues.append("=Failure/");
						}
						
						if (!adapterSyncSuccess) {
							broadcastAdapterFailure(syncId, syncAdapter.getClass().getName());	
						} else {
							broadcastAdapterSuccess(syncId, syncAdapter.getClass().getName());
						}
						
						if (L.isEnabled()) {
							L.d("*** Done syncing: %s, adapterSuccess = %b", adapterName, adapterSyncSuccess);
						}							
					}
					
					// Written after the adapters run, whatever the outcome, so even a failed
					// category waits out mMinMinutesBetweenSyncs before a non-forced run tries it
					// again.
					pref.edit().putLong(getLastSyncAttemptTimeKey(category), System.currentTimeMillis()).commit();
					
					// Clearing the failure count here makes the next failure start its backoff
					// from mInitialFailureDelayMin again.
					if (categorySuccess) {
						L.d("Sync completed successfully, resetting failure count and updating last sync timestamp to: %d (%s)", syncStartTimestamp, new Date(syncStartTimestamp).toString());
						pref.edit().putLong(getLastSyncTimeKey(category), syncStartTimestamp).
								    putInt(getSyncFailureCountKey(category), 0).commit();
						syncSuccesses.add(category);
					} else {
						syncFailures.add(category);
					}
				}					
			} catch (Exception ex) {
				// An exception from the provider or the preferences ends the loop early;
				// categories not yet reached are in neither list, and the finally still releases
				// the lock.
				mAnalytics.log(Log.INFO, TAG,
						"*** Got an exception while iterating through syncAdapters: " + AndroidUtils.exceptionToString(ex),true);
			} finally {
				if (mSyncLockProvider!=null) {
					mSyncLockProvider.getSyncLock().unlock();
				}
			}
		}
		
		adaptersStatues.append("conn=");
		adaptersStatues.append(AndroidUtils.getConnectionType(getApplicationContext()));
		
		// extracting the count.
		if (syncId==SyncService.AUTOMATIC_SYNC_ID) {
			FilePref syncStatsPref = new FilePref(getApplicationContext(), SYNC_STATS_PREF_NAME);
			int count = syncStatsPref.getInt(PREF_TIMELY_SYNC_COUNTER, 1);
			adaptersStatues.append("/count=" + count);
			syncStatsPref.edit().putInt(PREF_TIMELY_SYNC_COUNTER, count+1).commit();
		}
		
		adaptersStatues.append("/isRetry=");
		adaptersStatues.append(isRetry);
		
		mAnalytics.logAnalytics(adaptersStatues.toString());
		
		// Failure schedules a backoff retry of the failed categories (of all, when the run broke
		// off before any was recorded); success arms the next periodic sync. The retry replaces
		// any pending periodic alarm.
		if (!success) {
			
			retrySyncLater(syncId, syncFailures.isEmpty() ? Arrays.asList(SyncAdapterCategory.values()) : syncFailures);
			
			// The timeout broadcast replaces the plain failure broadcast when the Countdown ran
			// out.
			if (countdown.expired()) {
				broadcastSyncTimeout(syncId);
			} else {
				broadcastSyncFailure(syncId);	
			}
			
		} else {
			broadcastSyncSuccess(syncId);
			// Arms the next periodic alarm, which replaces any retry alarm still pending.
			handleScheduleCommand(false);
		}
	}
	
	/**
	 * Waits for the static executor to terminate; a timeout or an interrupt is only logged, and
	 * the sync continues either way.
	 */
	private void waitUntilNotificationsSubsystemInitialized() {
		final int NOTIF_INIT_EXEC_WAIT_SECONDS = 60;
		
		if (DalrodexSdk.sNotificationsSyncInitExecutor!=null) {
			
			try {
				boolean termindatedOnTime = DalrodexSdk.sNotificationsSyncInitExecutor.awaitTermination(NOTIF_INIT_EXEC_WAIT_SECONDS, TimeUnit.SECONDS);
				if (!termindatedOnTime) {
					String msg = "***NotifyTimeout expired when waiting for executor";
					mAnalytics.log(Log.VERBOSE,TAG, msg, true);
				}
				
			} catch (InterruptedException ex) {
				String msg = "***NotifyException occured when waiting for executor";
				mAnalytics.log(Log.INFO,TAG, msg, true);
			}
			
		}
	}

	
	/**
	 * Example: with mPeriodicSyncMinutes = 240 and jitter 30 to 90 s, the next run lands
	 * 14,400,000 ms plus 30 to 89 s from now; the very first schedule uses
	 * mInitialScheduleDelaySeconds instead of 240 minutes.
	 */
	private void handleScheduleCommand(boolean fromAction) {
		FilePref pref = new FilePref(this,SHARED_PREFERENCES);
		
		long lastSchedule = pref.getLong(LAST_SYNC_SCHEDULE_TIME, 0L);
		
		boolean isFirst = false;
		// A schedule time still in the future is kept and the alarm is re-armed at it, so repeated
		// schedule actions do not push the next run further out.
		if (System.currentTimeMillis()>lastSchedule) {
			int delay = mPeriodicSyncMinutes * 60 * 1000;
			if (pref.getBoolean(IS_FIRST_SCHEDULE_PREF, true)) {
				delay = mInitialScheduleDelaySeconds * 1000;
				pref.edit().putBoolean(IS_FIRST_SCHEDULE_PREF, false).commit();
				isFirst = true;
			}
			lastSchedule = System.currentTimeMillis() + delay + 1000*randomizeTimeOffestSeconds();
		}
		
		// Saved before the alarm is armed, so a later schedule call sees the run as still pending.
		pref.edit().putLong(LAST_SYNC_SCHEDULE_TIME, lastSchedule).commit();
		
		if (L.isEnabled()) {
			L.d("Scheduling next periodic sync at " +
					new Date(lastSchedule).toLocaleString() + 
					" due to " + (fromAction?"Automatic trigger":"Finished sync") + " first time? " + isFirst );
		}
		
		// Periodic runs always cover every category under the automatic sync id.
		rescheduleSync(lastSchedule, SyncService.AUTOMATIC_SYNC_ID, Arrays.asList(SyncAdapterCategory.values()), null);
	
	}
	
	/**
	 * These three helpers append ":" and the category's toString to a base key, so each category
	 * keeps its own timestamp, attempt and failure entries.
	 */
	protected static final String getLastSyncTimeKey(SyncAdapterCategory category) {
		return LAST_SYNC_TIMESTAMP + ":" + category.toString();
	}
	
	protected static final String getLastSyncAttemptTimeKey(SyncAdapterCategory category) {
		return LAST_ATTEMPT_TIMESTAMP + ":" + category.toString();
	}
	
	protected static final String getSyncFailureCountKey(SyncAdapterCategory category) {
		return SYNC_FAILURE_COUNT + ":" + category.toString();
	}
	
	public static final String SYNC_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED";
	public static final String SYNC_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS";
	public static final String SYNC_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE";
	public static final String SYNC_TIMEOUT_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_TIMEOUT_ACTION";
	public static final String ADAPTER_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED";
	public static final String ADAPTER_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS";
	public static final String ADAPTER_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE";
	
	public static final String ADAPTER_CLASS_EXTRA_KEY = "adapter.class";
	/** Appended to the package name: the signature permission that guards the broadcasts below. */
	public static final String BROADCAST_PERMISSION_SUFFIX = ".permission.SYNC_BROADCAST";
	
	protected void broadcastSyncStart(int syncId) {
		broadcastIntent(SYNC_STARTED_ACTION, syncId);
	}
	
	protected void broadcastSyncSuccess(int syncId) {
		broadcastIntent(SYNC_SUCCESS_ACTION, syncId);
	}
	
	protected void broadcastSyncFailure(int syncId) {
		broadcastIntent(SYNC_FAILURE_ACTION, syncId);
	}
	
	protected void broadcastSyncTimeout(int syncId) {
		broadcastIntent(SYNC_TIMEOUT_ACTION, syncId);
	}
	
	protected void broadcastAdapterStart(int syncId, String adapterClassName) {
		broadcastIntent(ADAPTER_STARTED_ACTION, syncId, adapterClassName);
	}
	
	protected void broadcastAdapterSuccess(int syncId, String adapterClassName) {
		broadcastIntent(ADAPTER_SUCCESS_ACTION, syncId, adapterClassName);
	}
	
	protected void broadcastAdapterFailure(int syncId, String adapterClassName) {
		broadcastIntent(ADAPTER_FAILURE_ACTION, syncId, adapterClassName);
	}
	
	
	protected void broadcastIntent(String action, int syncId) {
		broadcastIntent(action, syncId, null);
	}
	
	/**
	 * Every broadcast carries the sync id; adapter broadcasts also carry the adapter's class name,
	 * not its getAdapterName value.
	 */
	protected void broadcastIntent(String action, int syncId, String adapterClass) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(SYNC_ID, syncId);
		if (adapterClass!=null) {
			intent.putExtra(ADAPTER_CLASS_EXTRA_KEY, adapterClass);
		}
		// With a data URI set, only receivers whose intent filter matches the package scheme and
		// this package name, and that hold the broadcast permission, receive these broadcasts.
		Uri uri = Uri.parse("package://" + getPackageName());
		intent.setData(uri);
		sendBroadcast(intent, getPackageName() + BROADCAST_PERMISSION_SUFFIX);
	}
	
	/**
	 * Each category's delay is 60 * initial * factor^failCount seconds, capped at 60 * max;
	 * initial 5, factor 2 and 3 prior failures give 2400 s, or 1800 s if max is 30. The longest
	 * delay plus jitter sets one retry alarm, and each category's failure count rises by one.
	 */
	protected void retrySyncLater(int syncId, List<SyncAdapterCategory> category) {
		
		long maxSecondsLater = -1;
		FilePref pref = new FilePref(this, SHARED_PREFERENCES);
		for (SyncAdapterCategory currCat :  category) {
			int failCount = pref.getInt(getSyncFailureCountKey(currCat), 0);
			// caps the exponent so the backoff product cannot overflow a long
			int MAX_FAILS = (int)(Math.log(Long.MAX_VALUE / (60d*mInitialFailureDelayMin))/Math.log(mFailureRecedeFactor));
			long secondsLater = (60L * (long)(mInitialFailureDelayMin * Math.pow(mFailureRecedeFactor, Math.min(failCount, MAX_FAILS))));	
			secondsLater = Math.min(secondsLater, 60 * mMaxFailureDelayMin);
			pref.edit().putInt(getSyncFailureCountKey(currCat), failCount + 1).commit();
			maxSecondsLater = Math.max(maxSecondsLater, secondsLater);
		}

		// maxSecondsLater stays at -1 for an empty list, so no retry alarm is armed.
		if (maxSecondsLater>0) {
			
			maxSecondsLater += randomizeTimeOffestSeconds();
			
			if (L.isEnabled()) {
				L.d("Scheduling a retry in %d seconds.", maxSecondsLater);
			}

			Bundle data = new Bundle();
			data.putBoolean(KEY_IS_RETRY, true);
			rescheduleSync(System.currentTimeMillis() + 1000 * maxSecondsLater, syncId, category, data);
		
		}		
	}
	

	/**
	 * RTC alarms fire at wall-clock time but do not wake the device; because every PendingIntent
	 * built here is the same one, each set replaces the previous alarm.
	 */
	protected void rescheduleSync(long when, int syncId, List<SyncAdapterCategory> category, Bundle data) {
		AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		manager.set(AlarmManager.RTC, when, getSyncPendingIntent(this, syncId, category, data));
		
	}

	/**
	 * Returns a value from mMinRandomDelaySec up to mMaxRandomDelaySec - 1; for example, 30 +
	 * nextInt(60) gives 30 to 89.
	 */
	private long randomizeTimeOffestSeconds() {
		return mMinRandomDelaySec + new Random().nextInt(mMaxRandomDelaySec - mMinRandomDelaySec);
	}
	
	/**
	 * Request code 0, a fixed class and action, and no data make every PendingIntent built here
	 * the same one, while FLAG_UPDATE_CURRENT swaps in the new extras; the categories travel as
	 * one joined string that internalHandleIntent reads back.
	 */
	private static final PendingIntent getSyncPendingIntent(Context context, int syncId, List<SyncAdapterCategory> category, Bundle data) {
		Intent intent = new Intent();
		intent.setClass(context, SyncIntentService.class);
		intent.setAction(Intent.ACTION_SYNC);
		if (data!=null) {
			intent.putExtras(data);
		}
		
		intent.putExtra(KEY_SYNC_ADAPTER_CATEGORY, StringUtils.join(category,SYNC_CATEGORY_SEPARATOR));
		intent.putExtra(SYNC_ID, syncId);
		
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Overridable clock used only for the run's start timestamp; the other time checks read
	 * System.currentTimeMillis directly.
	 */
	protected long nowTimestamp() {
		return new Date().getTime();
	}

}
