/*
 * Decides which installed app acts as the single "master" for game notifications, and has the
 * master parse a stored JSON document and post at most one system notification per new config
 * version. The version, master package, timing and enabled flag live in the synchronized
 * preferences. Locally scheduled notifications are kept as JSON strings in a private
 * "notifications" SharedPreferences file, keyed by notification id, so their alarms can be rebuilt
 * later. start() either defers to a broadcast receiver or runs startMasterDecisionTree(), which
 * registers the sync adapter and calls showNotifications(). showNotifications() picks a
 * notification and hands it to displayNotification(), whose proxy intent is later handled by
 * handleProxiedAction().
 */
package norrolio.common.services.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.norrolio.notifications.IGameNotification;
import com.norrolio.notifications.IGameNotificationsManager;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.preferences.SynchronizedPreferences;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds parsed config values in instance fields, so they are only meaningful after
 * showNotifications() has run parseConfig() on the current JSON.
 */
public class GameNotificationsManager implements IGameNotificationsManager {
    /**
     * Used both as an intent category and as the middle segment of per-notification intent
     * actions.
     */
    public static final String IN_GAME_NOTIFICATION_CATEGORY = "in_game_notification";
    private final Context mContext;
    private final SynchronizedPreferences mSynchronizedPreferences;
    private final SyncService mSyncService;
    /**
     * A static monitor, so every instance in the process serializes access to the "notifications"
     * preferences file. Java monitors are reentrant, which lets clearRemoveOnLaunchNotifications()
     * reach removeNotification() while already holding the lock.
     */
    private final static Object sharedPrefsLock = new Object();

    public static final String TAG = "Notifications";
    private static final String INSTALLED_CONDITION = "installed";
    private static final String PROMOTION_PAGE_ACTION = "promotion_page";
    private static final String DALRODEX_MAIN_ACTION = "dalrodex_main";
    public static final String MARKET_ACTION = "market";
    private static final String GAME_PAGE_ACTION = "game_page";
    public static final String OPEN_URL_ACTION = "open_url";
    public static final String LAUNCH_GAME_ACTION = "launch_game";
    public static final String INGAME_NOTIFICATIONS_PREFERENCES_KEY = "notifications";
    public static final String NOTIFICATION_EXTRAS_KEY = "notification";
    /**
     * Set by parseConfig(). The value 0 means no config has been parsed, and it is also the
     * default displayed version code, so a parsed config must be at least 1 before anything shows.
     */
    private int mConfigVersionCode = 0;
    private int mConfigMinimumDelayHours = 0;
    private int mConfigDelayBetweenNotificationsHours = 0;
    private final GameNotificationsSyncAdapter mSyncAdapter;

    /**
     * Compared with the version stored by the current master. An app whose value is higher than
     * the stored one takes over as master.
     */
    private static final int SERVICE_VERSION = 7;
    /**
     * Prefix for every synchronized-preference key. For example, makePrefsKey("json") yields
     * "GameNotificationsManager.prefs.json".
     */
    private static final String PREF_KEY_PREFIX = "GameNotificationsManager.prefs";
    private static final String PREF_MASTER_PACKAGE_NAME = makePrefsKey("master.packagename");
    private static final String PREF_SERVICE_VERSION = makePrefsKey("service.version");
    private static final String PREF_DISPLAYED_VERSIONCODE = makePrefsKey("displayed.versioncode");
    private static final String PREF_JSON = makePrefsKey("json");
    public static final String PREF_LAST_TIME_DISPLAYED = makePrefsKey("last.time.displayed");
    private static final String PREF_SYNC_START_TIME = makePrefsKey("sync.start.time");
    private static final String PREF_ENABLED = makePrefsKey("sync.enabled");
    private static final String PREF_JSON_TIMESTAMP = makePrefsKey("json.timestamp");

    /**
     * Extra keys that displayNotification() writes into the proxy intent and handleProxiedAction()
     * reads back. Both sides must use the same names.
     */
    public static final String NOTIFICATION_CLICKED_ANALYTICS_EXTRA = "notification.clicked.analytic";
    public static final String NOTIFICATION_PACKAGE_NAME_EXTRA = "notification.package.name";
    public static final String NOTIFICATION_ACTION_EXTRA = "notification.action";
    public static final String NOTIFICATION_PROMOTION_URL_EXTRA = "notification.promotion.url";
    public static final String NOTIFICATION_URL_EXTRA = "notification.url";
    public static final String NOTIFICATION_VERSION_CODE_EXTRA = "notification.version.code";

    private IAnalytics mAnalytics;

    /**
     * Receives its collaborators through injection and wires the sync adapter back to this manager
     * before any sync can run.
     */
    @Inject
    public GameNotificationsManager(Context context, SynchronizedPreferences synchronizedPreferences, 
    		SyncService syncService, GameNotificationsSyncAdapter syncAdapter, IAnalytics analytics) {
        mContext = context;
        mSynchronizedPreferences = synchronizedPreferences;
        mSyncService = syncService;
        mSyncAdapter = syncAdapter;
        mAnalytics = analytics;
        // Gives the adapter a reference to this manager so the adapter can call back into it.
        mSyncAdapter.setManager(this);
    }

	/**
	 * internal method used to set the URL to download the notifications JSON file from
	 * @param downloadUri the URL to download from
	 */
    @Override
    public void setUrl(final String downloadUri) {
        mSyncAdapter.setUrl(downloadUri);
    }

    /**
     * internal method which starts the decision tree of which app is the 'master' of the notifications system.
     * in case no other app holds this power, the decision goes to YOU! all hail! </br>
     * the decision tree affects this: </br>
     * <ul>
     * <li>only the 'master' app shows the notifications, the others don't</li>
     * <li>only the 'master' app downloads the notifications JSON file from the web</li>
     * </ul>
     */
    public void startMasterDecisionTree() {
        if (L.isEnabled()) {
            L.d("Starting master decision tree.");
        }
        // justBecameMaster means this app claims the role now. stillTheMaster means the stored
        // master already names this package. Either one leads to syncing and display.
        boolean justBecameMaster = false;
        boolean stillTheMaster = false;
        // A null value here means no app has ever claimed the role.
        String masterPackageName = getMasterPackageName();
        // if no master yet, I become master
        if (masterPackageName == null) {
            justBecameMaster = true;
        } else {
            if (masterPackageName.equals(mContext.getPackageName())) {
                stillTheMaster = true;
            }
            // getServiceVersion() returns 0 when nothing is stored, so any stored master without a
            // version is replaced. This check runs even when this app is already master, in which
            // case both flags end up true.
            if (SERVICE_VERSION > getServiceVersion()) {
                // if present master has lower version I become master
                justBecameMaster = true;
            } else {
                // A master that has since been uninstalled can no longer sync or show anything, so
                // this app takes its place.
                if (!AndroidUtils.isPackageInstalled(mContext, masterPackageName)) {
                    if (L.isEnabled()) {
                        L.d("Master package name is uninstalled.");
                    }
                    justBecameMaster = true;
                }
            }
        }
        // if I'm not master, there's nothing to do.
        if (justBecameMaster) {
            // Records this package, the current service version and the start time. The start time
            // anchors the minimumDelayHours gate in showNotifications().
            setAsMaster();
            setServiceVersion();
            setSyncStartedTime();
        }

        // An app that is not the master returns without registering a sync adapter or showing
        // anything.
        if (stillTheMaster || justBecameMaster) {
            initSyncService();
            showNotifications();
        }
    }

    /**
     * Registers the adapter under the Notifications category and adds a listener. When a sync of
     * that adapter succeeds, the newly stored JSON is evaluated at once.
     */
    private void initSyncService() {
        // Resolves the SyncAdapterProvider from the injector at call time rather than through the
        // constructor.
        SyncAdapterProvider adapterProvider = MoDi.getInjector(mContext).getInstance(SyncAdapterProvider.class);
        adapterProvider.registerSyncAdapter(mSyncAdapter, SyncAdapterProvider.SyncAdapterCategory.Notifications);

        mSyncService.addListener(new SyncListener() {
            @Override
            public void onSyncStarted(int syncFlags) {
            }

            @Override
            public void onSyncFailure(int reason) {
            }

            @Override
            public void onAdapterSuccess(int flags, Class<?> adapterClass) {
                // Only a success reported for the notifications sync adapter re-runs
                // showNotifications, and only while notifications are enabled.
                if (GameNotificationsSyncAdapter.class.equals(adapterClass) && getNotificationsEnabled()) {
                    showNotifications();
                }
            }

            @Override
            public void onSyncSuccess(int flags) {
            }

            @Override
            public void onSyncTimeout(int flags) {
            }

            @Override
            public void onAdapterStart(int flags, Class<?> adapterClass) {
            }

            @Override
            public void onAdapterFailure(int flags, Class<?> adapterClass) {
            }
        });
    }

    /**
     * internal method to show the stored notification (a stored notification means that
     * previously we got the notifications JSON file with one or more active notifications)
     */
    public void showNotifications() {
        // Runs the full pipeline: stored JSON, then config, then version check, then time gates,
        // then the first eligible notification. Any parse failure ends the method quietly, and no
        // alarm is scheduled.
        String json = getJson();
        if (null == json) {
            if (L.isEnabled()) {
                L.w("There isn't any stored notifications json.");
            }
            return;
        }

        JSONObject result = null;
        JSONObject config = null;

        try {
            result = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }

        // PARSE GENERAL CONFIGURATION SETTINGS
        try {
            // parseConfig() fills the mConfig* fields. The code below and displayNotification()
            // read those fields, so this step must come first.
            config = result.getJSONObject("config");
            if (!parseConfig(config)) {
                if (L.isEnabled()) {
                    L.e("Aborting showNotifications(), see errors above.");
                }
                reportVerbose(-1, -1, "showNotifications", "error", "parseConfig");
                return;
            }
        } catch (JSONException e) {
            if (L.isEnabled()) {
                L.e("Failed parsing config section! make sure it's there, error: " + e.getMessage());
            }
            return;
        }
        // SHOW NOTIFICATIONS IF UPDATED
        int lastVersionCode = getDisplayedVersionCode();
        // A config version that is not greater than the last displayed one is skipped. For
        // example, if versionCode 3 was already shown, a JSON still carrying 3 does nothing until
        // it is raised to 4.
        if (mConfigVersionCode <= lastVersionCode) {
            if (L.isEnabled()) {
                L.e("Same version code, doing nothing, versionCode = " + mConfigVersionCode);
            }
            return;
        } else {
            if (L.isEnabled()) {
                L.d("Got new version, proceeding...! versionCode = " + mConfigVersionCode);
            }
        }

        // A missing "notifications" array throws JSONException and returns before the null check
        // below.
        JSONArray notifications = null;
        try {
            notifications = result.getJSONArray("notifications");
        } catch (JSONException e) {
            if (L.isEnabled()) {
                L.e("Failure to parse notifications, error: " + e.getMessage());
            }
            return;
        }

        if (notifications == null) {
            if (L.isEnabled()) {
                L.e("Failure to parse notifications, got null.");
            }
            reportVerbose(lastVersionCode, mConfigVersionCode, "showNotifications", "error", "notificationsIsNull");
            return;
        }

        // lastTimeDisplayed and the sync start time both default to 0. When either is absent, its
        // diff equals the current epoch milliseconds and passes its gate.
        int len = notifications.length();
        long lastTimeDisplayed = getLastTimeDisplayed();
        // Measured from the time this app became master, as recorded by setSyncStartedTime().
        long syncDiff = System.currentTimeMillis() - getSyncStartedTime();
        long displayDiff = System.currentTimeMillis() - lastTimeDisplayed;

        if (L.isEnabled()) {
            L.d("displayDiff = " + displayDiff + " syncDiff = " + syncDiff);
        }
        // Hours are converted to milliseconds with int arithmetic. For example, minimumDelayHours
        // 24 gives 86,400,000 ms.
        if (syncDiff > mConfigMinimumDelayHours * 60 * 60 * 1000) {
            //It was at least 'minimumDelayHrs' from first sync
            if (displayDiff > mConfigDelayBetweenNotificationsHours * 60 * 60 * 1000) {
                // the configured delay has passed since last time we've shown notification
                for (int i = 0; i < len; i++) {
                    try {
                        // Entries are tried in array order. An entry that fails to parse comes
                        // back as null and counts as unmet conditions, while an entry whose JSON
                        // access throws stops the whole loop.
                        JSONObject n = notifications.getJSONObject(i);
                        GameNotification gameNotification = parseNotification(n);
                        if (areConditionsMet(gameNotification)) {
                            // Stops at the first notification actually shown, so each pass shows
                            // at most one. An entry whose action cannot be matched lets the next
                            // entry be tried.
                            if (displayNotification(gameNotification, lastVersionCode)) {
                                //If a notification was displayed don't proceed
                                break;
                            }
                            // If no notification was displayed continue...
                        } else {
                            reportVerbose(lastVersionCode, mConfigVersionCode, "showNotifications", "error", "conditionsNotMet");
                        }
                    } catch (JSONException e) {
                        if (L.isEnabled()) {
                            L.e("Failed parsing notification json entry! " + e.getMessage());
                            L.e("Aborting notifications sync, see errors above.");
                        }
                        return;
                    }
                }
            } else {
                if (L.isEnabled()) {
                    L.d("Not enough time passed between notifications, delaying notification.");
                }
                // Schedules a re-check once the gap elapses. For example, a 12-hour gap with 5
                // hours passed gives 25,200,000 ms, which is 7 hours.
                long displayDelta = mConfigDelayBetweenNotificationsHours * 60 * 60 * 1000 - displayDiff;
                startNotificationAlarm(displayDelta);
            }
        } else {
            if (L.isEnabled()) {
                L.d("Not enough time passed after sync service started, delaying notification.");
            }
            // For example, minimumDelayHours 24 with sync started 10 hours ago gives 86,400,000 −
            // 36,000,000 = 50,400,000 ms, so the check runs again in 14 hours.
            long startDelta = mConfigMinimumDelayHours * 60 * 60 * 1000 - syncDiff;
            startNotificationAlarm(startDelta);
        }
    }

    /**
     * Builds a path-style analytics event. For example, a config parse failure logs
     * "notificationsVerbose/showNotifications/error/parseConfig/-1/-1".
     */
    private void reportVerbose(int prevVersionCode, int currentVersionCode, String method,
    		String event, String msg) {
        mAnalytics.logAnalytics(AndroidUtils.usFormat("notificationsVerbose/%s/%s/%s/%d/%d",
                method, event, msg, prevVersionCode, currentVersionCode));
    }

    /**
     * Checks each condition against the package at the same index. "installed" requires that
     * package to be present, and any other condition string requires it to be absent. The first
     * failure returns false. For example, conditions ["installed","x"] with packages [A,B] pass
     * only when A is installed and B is not.
     */
    private boolean areConditionsMet(GameNotification gameNotification) {
        if (null == gameNotification) {
            return false;
        }
        boolean conditionsMet = true;

        // Pairing by index assumes both lists have equal length, and parseNotification() refuses
        // entries where they differ.
        List<String> packageNames = gameNotification.getPackageNames();
        List<String> conditions = gameNotification.getConditions();
        int len = conditions.size();
        for (int i = 0; i < len; i++) {
            if (INSTALLED_CONDITION.equals(conditions.get(i))) {
                if (!AndroidUtils.isPackageInstalled(mContext, packageNames.get(i))) {
                    conditionsMet = false;
                    break;
                }
            } else {
                if (AndroidUtils.isPackageInstalled(mContext, packageNames.get(i))) {
                    conditionsMet = false;
                    break;
                }
            }
        }
        return conditionsMet;
    }

    /**
     * Fires the receiver's broadcast after delta milliseconds on the elapsed-realtime clock, which
     * wakes the device. Request code 0 with FLAG_UPDATE_CURRENT means a newer call replaces any
     * earlier pending alarm of this kind instead of adding another.
     */
    private void startNotificationAlarm(long delta) {
        long alarmTarget = System.currentTimeMillis() + delta;
        if (L.isEnabled()) {
            L.d("Scheduling notification display to: " + new Date(alarmTarget).toLocaleString());
        }
        
        // Prepare pending intent
        Intent i = new Intent(OnGameNotificationAlarmReceiver.ACTION);
        // Limits the broadcast to this app's own package.
        i.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i,
                                                      PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule an alarm to launch the notification
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The wall-clock alarmTarget is only used for the log line. The alarm itself is set
        // against elapsedRealtime, so changes to the device clock do not move it.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delta, pi);
    }

    /**
     * Schedules a single notification by id on the wall clock. The bundle travels in the
     * broadcast, and the same data is persisted so that schedulePendingNotificationAlarms() can
     * rebuild the alarm. Calling again with the same id replaces the earlier alarm, because the
     * PendingIntent matches on its id-based action.
     */
    public void scheduleNotificationAlarm(IGameNotification notification, long delta) {
        long alarmTarget = System.currentTimeMillis() + delta;
        L.d("Scheduling notification display to: " + new Date(alarmTarget).toLocaleString());
        
        // These bundle keys are read when the alarm fires, so they must stay in step with that
        // receiver.
        Bundle bundle = new Bundle();
        bundle.putString("id", notification.getId());
        bundle.putString("title", notification.getTitle());
        bundle.putString("text", notification.getMessage());
        bundle.putBoolean("removeOnLaunch", notification.getRemoveOnLaunch());
        bundle.putString("icon", notification.getIconName());
        PendingIntent pi = createNotificationAlarmPendingIntent(notification.getId(), PendingIntent.FLAG_UPDATE_CURRENT, bundle);

        // Persist the notification so it can be rescheduled later
        persistPendingNotification(notification, alarmTarget);

        // Schedule an alarm to launch the notification
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. An alarm time already in the past fires right away, which
        // covers negative delays from rescheduling.
        mgr.set(AlarmManager.RTC,
                alarmTarget, pi);
    }

    /**
     * Looks up the existing alarm without creating one. Extras are ignored when PendingIntents are
     * matched, so the null bundle still finds the alarm set by scheduleNotificationAlarm() for
     * this id.
     */
    public void cancelNotificationAlarm(String notificationId) {
        L.e("Notifications: cancelNotificationalarm()");
        
        // FLAG_NO_CREATE makes the call return null when no such alarm exists. In that case the
        // stored data is left in place.
        PendingIntent pi = createNotificationAlarmPendingIntent(notificationId,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT, null);

        // Make sure the notification alarm exists
        if (pi != null) {
            // Both the alarm and the persisted entry are cleared, so the notification is not
            // rebuilt later.
            L.e("Notifications: cancelling pending notification with id: " + notificationId);

            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            removeNotification(notificationId);
        } else {
           L.w("Notifications: Could not find a pending notification with id: " + notificationId);
        }
    }

    /**
     * commit() writes synchronously, so the entry is gone before the lock is released.
     */
    public void removeNotification(String notificationId) {
        synchronized(sharedPrefsLock) {
            L.d("Notifications: Removing notification data from SharedPreferences: " + notificationId);
            SharedPreferences prefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
            prefs.edit().remove(notificationId).commit();
        }
    }

    /**
     * Rebuilds an alarm for every stored notification. Each one is rebuilt as a launch of this
     * app, gated on this app being installed, with no promotion URL or url. Entries that fail to
     * parse, or that lack a required field, are skipped silently.
     */
    public void schedulePendingNotificationAlarms() {
        synchronized(sharedPrefsLock) {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
    
            // Find all pending notifications
            Map<String, ?> map = sharedPrefs.getAll();
            // Iterates over the map returned by getAll() while the re-scheduling below rewrites
            // the same keys.
            Iterator<String> it = map.keySet().iterator();
    
            while (it.hasNext()) {
                String notificationId = it.next();
                String data = sharedPrefs.getString(notificationId, null);
            
                try {
                    JSONObject jo = new JSONObject(data);
                    String title = jo.getString("title");
                    String text = jo.getString("text");
                    boolean removeOnLaunch = jo.getBoolean("removeOnLaunch");
                    long dueTime = jo.getLong("dueTime");
                    String iconName = jo.getString("icon");
    
                    List<String> packageList = new ArrayList<String>();
                    packageList.add(mContext.getPackageName());
    
                    List<String> conditionsList = new ArrayList<String>();
                    conditionsList.add(INSTALLED_CONDITION);
    
                    List<String> actionsList = new ArrayList<String>();
                    actionsList.add(LAUNCH_GAME_ACTION);
    
                    // Wrap up the notification so we can pass it off
                    GameNotification gameNotification = new GameNotification(title, text, packageList, conditionsList, actionsList, null, 
                                                                             iconName, null, notificationId, removeOnLaunch, true);
                        
                    // Becomes negative when the due time has already passed, in which case the RTC
                    // alarm fires immediately.
                    long delay = dueTime - new Date().getTime();
    
                    scheduleNotificationAlarm(gameNotification, delay);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Cancels every stored notification whose removeOnLaunch flag is true. An entry that has no
     * live alarm keeps its stored data, because cancelNotificationAlarm() only removes data when
     * it finds the alarm.
     */
    public void clearRemoveOnLaunchNotifications() {
        synchronized(sharedPrefsLock) {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
    
            // Find all pending notifications and cancel them all if they have removeOnLaunch as true
            Map<String, ?> map = sharedPrefs.getAll();
            Iterator<String> it = map.keySet().iterator();
    
            int size = map.size();
            L.d("Notifications: " + size + " pending notifications were found!");
    
            while (it.hasNext()) {
                String notificationId = it.next();
                String notificationJson = sharedPrefs.getString(notificationId, null);
        
                try {
                    JSONObject jo = new JSONObject(notificationJson);
    
                    boolean remove = jo.getBoolean("removeOnLaunch");
    
                    // A missing removeOnLaunch field throws and is logged. That entry is left
                    // alone.
                    if (remove) {
                        L.d("Notifications: clearing removeOnLaunch notification: " + notificationId);
                        cancelNotificationAlarm(notificationId);
                    }
                } catch (JSONException e) {
                    L.e("Notifications: cannot parse JSON for notification: " + notificationId);
                }
            }
        }
    }

    /**
     * Stores the fields needed to rebuild the alarm, plus dueTime as absolute epoch milliseconds.
     * A JSONException silently leaves nothing stored.
     */
    private void persistPendingNotification(IGameNotification notification, long targetTime) {
        String key = notification.getId();

        // generate JSON object for the data we want to persist
        JSONObject jo = new JSONObject();

        try {
            jo.put("title", notification.getTitle());
            jo.put("text", notification.getMessage());
            jo.put("removeOnLaunch", notification.getRemoveOnLaunch());
            jo.put("dueTime", targetTime);
            jo.put("icon", notification.getIconName());

            // static lock shared by all instances guards the notifications preferences
            synchronized(sharedPrefsLock) {
                // Writing under the same id overwrites the earlier entry, so each id keeps a
                // single record.
                SharedPreferences prefs = mContext.getSharedPreferences(INGAME_NOTIFICATIONS_PREFERENCES_KEY, Context.MODE_PRIVATE);
                prefs.edit().putString(key, jo.toString()).commit();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The action embeds the notification id, so each id gets its own PendingIntent while the
     * request code stays 0. For example, package "com.example.game" with id "daily" gives the
     * action "com.example.game.in_game_notification.daily".
     */
    public PendingIntent createNotificationAlarmPendingIntent(String notificationId, int flags, Bundle extras) {
        Intent intent = new Intent(mContext, OnGameNotificationAlarmReceiver.class);

        intent.setAction(String.format("%s.%s.%s", mContext.getPackageName(), IN_GAME_NOTIFICATION_CATEGORY, notificationId));
        intent.addCategory(IN_GAME_NOTIFICATION_CATEGORY);
        intent.setPackage(mContext.getPackageName());

        if (extras != null) {
            intent.putExtras(extras);
        }

        // Returns null when the flags include FLAG_NO_CREATE and no matching PendingIntent exists.
        return PendingIntent.getBroadcast(mContext, 0, intent, flags);
    }

    /**
     * Returns 0 when nothing has been recorded, which lets the first display pass the gap check.
     */
    private long getLastTimeDisplayed() {
        return mSynchronizedPreferences.getLong(PREF_LAST_TIME_DISPLAYED, 0);
    }

    private void setLastTimeDisplayed() {
        mSynchronizedPreferences.put(PREF_LAST_TIME_DISPLAYED, System.currentTimeMillis());
    }

    private void setDisplayedVersionCode(int versionCode) {
        mSynchronizedPreferences.put(PREF_DISPLAYED_VERSIONCODE, versionCode);
    }

    /**
     * Returns 0 when nothing has been shown, so any config with versionCode 1 or higher counts as
     * new.
     */
    public int getDisplayedVersionCode() {
        return mSynchronizedPreferences.getInt(PREF_DISPLAYED_VERSIONCODE, 0);
    }

    private long getSyncStartedTime() {
        return mSynchronizedPreferences.getLong(PREF_SYNC_START_TIME, 0);
    }

    private void setSyncStartedTime() {
        mSynchronizedPreferences.put(PREF_SYNC_START_TIME, System.currentTimeMillis());
    }

    /**
     * Overwrites whatever master was stored, with no check against a concurrent claim.
     */
    private void setAsMaster() {
        mSynchronizedPreferences.put(PREF_MASTER_PACKAGE_NAME, mContext.getPackageName());
        if (L.isEnabled()) {
            L.d("Setting " + mContext.getPackageName() + " as master.");
        }
    }

    private void setServiceVersion() {
        mSynchronizedPreferences.put(PREF_SERVICE_VERSION, SERVICE_VERSION);
    }

    /**
     * returns the current 'master' app package name. 'master' means that this instance
     * of Dalrodex SDK is responsible for downloading and displaying notifications.
     *
     * @return current master app package name
     */
    public String getMasterPackageName() {
        String result = mSynchronizedPreferences.getString(PREF_MASTER_PACKAGE_NAME, null);
        if (L.isEnabled()) {
            L.d("Current master name is " + result);
        }
        return result;
    }

    /**
     * returns the version of the service of master package name.
     *
     * @return return the version of the service of master package name.
     */
    public int getServiceVersion() {
        int result = mSynchronizedPreferences.getInt(PREF_SERVICE_VERSION, 0);
        if (L.isEnabled()) {
            L.d("Service version of master is" + mContext.getPackageName() + " returns: " + result);
        }
        return result;
    }

    /**
     * Runs during static initialization for the PREF_* constants. PREF_KEY_PREFIX is declared
     * above them, so it is already set when they use it.
     */
    private static String makePrefsKey(String key) {
        return AndroidUtils.usFormat("%s.%s", PREF_KEY_PREFIX, key);
    }

    /**
     * Rejects text that is not a JSON object and leaves the previously stored JSON unchanged. It
     * checks syntax only, and config fields are validated later by parseConfig().
     */
    public boolean setJson(String json) {
        // Test for valid format
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            if (L.isEnabled()) {
                L.e(e, "Notifications Json is Invalid!");
            }
            return false;
        }
        if (L.isEnabled()) {
            L.d("Saving game notifications json");
        }
        // showNotifications() reads this value as its source.
        mSynchronizedPreferences.put(PREF_JSON, json);
        return true;
    }

    /**
     * Stored separately from the JSON. This manager only saves and returns it.
     */
    public void setJsonTimestamp(long timestamp) {
        mSynchronizedPreferences.put(PREF_JSON_TIMESTAMP, timestamp);
    }

    /**
     * Reads the three required ints. A missing field, or a versionCode below 1, returns false.
     * Fields already read before the failure keep their new values.
     */
    private boolean parseConfig(JSONObject config) {
        try {
            mConfigMinimumDelayHours = config.getInt("minimumDelayHours");
            mConfigDelayBetweenNotificationsHours = config.getInt("delayBetweenNotificationsHours");
            mConfigVersionCode = config.getInt("versionCode");
            // This is thrown into the catch below, so the log carries the reason and the method
            // returns false.
            if (mConfigVersionCode < 1) {
                throw new JSONException("Notifications json versionCode field must be > 0! given: " + mConfigVersionCode);
            }
            return true;
        } catch (JSONException e) {
            if (L.isEnabled()) {
                L.e("Failure to parse config, message: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns null when a required field is missing or the condition and package counts differ.
     * title, msg, condition1, packageName1 and action are required. promotionUrl is required only
     * for the promotion_page action, and url only for open_url.
     */
    private static GameNotification parseNotification(JSONObject n) {
        String title = null;
        String msg = null;
        List<String> packageNames = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();
        List<String> actions = new ArrayList<String>();
        String promotionUrl = null;
        String icon = null;
        String url = null;
        GameNotification notification = null;

        try {
            // The message is read from the key "msg" and the title from "title".
            title = n.getString("title");
            msg = n.getString("msg");
            conditions.add(n.getString("condition1"));
            packageNames.add(n.getString("packageName1"));

            // A comma-separated list is split as is, with no trimming. For example,
            // "market,launch_game" becomes ["market","launch_game"], while "market, launch_game"
            // yields " launch_game", which matches no action.
            actions.addAll(Arrays.asList(n.getString("action").split(",")));

            // Reads pairs 2 to 10 in order and stops at the first index where either key is
            // absent. For example, if condition3 is missing, pairs 4 to 10 are ignored even when
            // present.
            for (int i = 2; i <= 10; i++) {
                if (n.has("condition" + i) && n.has("packageName" + i)) {
                    conditions.add(n.getString("condition" + i));
                    packageNames.add(n.getString("packageName" + i));
                } else {
                    break;
                }
            }
            if (actions.contains(PROMOTION_PAGE_ACTION)) {
                promotionUrl = n.getString("promotionUrl");
            }
            if (actions.contains(OPEN_URL_ACTION)) {
                url = n.getString("url");
            }
            if (n.has("icon")) {
                icon = n.getString("icon");
            }
            // Both lists grow together above, so this guard catches a mismatch only if that
            // loading changes.
            if (packageNames.size() != conditions.size()) {
                if (L.isEnabled()) {
                    L.e("Amount of conditions and package names must be equal!, num of packageNames: " + packageNames.size() + ", num of conditions: " + conditions.size());
                }
                return notification;
            }

            notification = new GameNotification(title, msg, packageNames, conditions, actions, promotionUrl, icon, url);
        } catch (JSONException e) {
            if (L.isEnabled()) {
                L.e("Failed parsing notification json entry! " + e.getMessage());
            }
        }
        return notification;
    }

    public String getJson() {
        return mSynchronizedPreferences.getString(PREF_JSON, null);
    }

    /**
     * Uses whatever config was last parsed by this instance. If none was, mConfigVersionCode is 0,
     * and that is what gets stored as the displayed version.
     */
    public void displayNotification(GameNotification gameNotification) {
        displayNotification(gameNotification, getDisplayedVersionCode());
    }

    /**
     * Walks the actions in list order and uses the first one that can be handled. On a match it
     * posts the notification, clears the stored entry for this id, records the version and time,
     * and returns true. It returns false without posting when no action matches.
     */
    private boolean displayNotification(GameNotification gameNotification, int lastVersionCode) {
        List<String> actions = gameNotification.getActions();
        List<String> packageNames = gameNotification.getPackageNames();
        String icon = gameNotification.getIcon();
        String url = gameNotification.getUrl();

        String promotionUrl = gameNotification.getPromotionUrl();
        // Actions, analytics and the click handler all target the last listed package.
        String lastPackageName = packageNames.get(packageNames.size() - 1);
        Intent intent = null;
        String actionToUse = null;
        // Notifications without an id all share id 1, so a new one replaces the previous one both
        // in the tray and as the PendingIntent request code.
        int id = 1;
        // For example, ["launch_game","market"] with the target not launchable falls through to
        // market. With a launchable target it stops at launch_game.
        for (String action : actions) {
            if (MARKET_ACTION.equals(action)) {
                actionToUse = action;
                intent = createProxyActivityIntent();
                break;
            }

            if (GAME_PAGE_ACTION.equals(action)) {
                actionToUse = action;
                intent = createProxyActivityIntent();
                break;
            }

            // Only launch_game depends on the device state. It is skipped when the target package
            // has no launcher intent or when that lookup throws.
            if (LAUNCH_GAME_ACTION.equals(action)) {
                try {
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity.
                    if (null != mContext.getPackageManager().getLaunchIntentForPackage(lastPackageName)) {
                        intent = createProxyActivityIntent();

                        if (null != gameNotification.getId()) {
                            if (L.isEnabled()) {
                                L.d("add notification id to intent extras: " + gameNotification.getId());
                            }

                            // A per-id notification id lets several scheduled notifications
                            // coexist, and the same id is reused when one of them is posted again.
                            id = gameNotification.getId().hashCode();

                            intent.putExtra(NOTIFICATION_EXTRAS_KEY, gameNotification.getId());
                        }

                        actionToUse = action;
                        break;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    if (L.isEnabled()) {
                        L.e(e, "cannot find package: %s", lastPackageName);
                    }
                    continue;
                }
            }

            if (OPEN_URL_ACTION.equals(action)) {
                intent = createProxyActivityIntent();
                actionToUse = action;
                break;
            }

            if (PROMOTION_PAGE_ACTION.equals(action)) {
                intent = createProxyActivityIntent();
                actionToUse = action;
                break;
            }

            if (DALRODEX_MAIN_ACTION.equals(action)) {
                intent = createProxyActivityIntent();
                actionToUse = action;
                break;
            }
        }
        if (L.isEnabled()) {
            L.d("Setting notification action to: " + actionToUse + ", promotionUrl: " + gameNotification.getPromotionUrl());
        }
        // When no action matched, the method reports and returns before touching the intent, so
        // the intent is never null below.
        if (actionToUse == null) {
            if (L.isEnabled()) {
                L.d("Could not match any action, will not display notification.");
            }
            reportVerbose(lastVersionCode, mConfigVersionCode, "displayNotification", "error", "noMatchingActions");
            return false;
        }
        Notification notification = new Notification();
        String notificationClickedAnalytics = null;
        // Scheduled notifications report by id. Those from the JSON document report by short
        // package, icon, action and config version.
        if(gameNotification.isIngameNotification()) {
        	notificationClickedAnalytics = AndroidUtils.usFormat("notification_clicked/%s/in-game", gameNotification.getId());
        } else {
	        notificationClickedAnalytics = AndroidUtils.usFormat("notification_clicked/%s/%s/%s/%d", AndroidUtils.getShortenedPackageName(lastPackageName),
        			(icon == null) ? "default" : icon, actionToUse, mConfigVersionCode);
        }
        intent.putExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA, notificationClickedAnalytics);
        intent.putExtra(NOTIFICATION_ACTION_EXTRA, actionToUse);
        intent.putExtra(NOTIFICATION_PACKAGE_NAME_EXTRA, lastPackageName);
        intent.putExtra(NOTIFICATION_VERSION_CODE_EXTRA, mConfigVersionCode);
        if (null != url) {
            intent.putExtra(NOTIFICATION_URL_EXTRA, url);
        }
        if (null != promotionUrl) {
            intent.putExtra(NOTIFICATION_PROMOTION_URL_EXTRA, promotionUrl);
        }
        // FLAG_ONE_SHOT lets a click be used once. The request code id keeps PendingIntents for
        // different notification ids apart.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.tickerText = gameNotification.getTitle();
        int iconResource = 0;
        if (icon != null) {
            // Maps an icon name to a drawable called "notify_<name>" in this app. For example,
            // "Gift" resolves to notify_gift, and 0 means no such drawable exists.
            iconResource = mContext.getResources().getIdentifier("notify_" + icon.toLowerCase(Locale.US), "drawable", mContext.getPackageName());
            if (iconResource == 0) {
                if (L.isEnabled()) {
                    L.d("Cannot find notifications icon %s is it spelled right?", icon);
                }
            }
        }
        // Falls back to the application icon when the name is absent or has no matching drawable.
        if (iconResource == 0) {
            if (L.isEnabled()) {
                L.d("Notification is reverting to default icon");
            }
            iconResource = mContext.getApplicationInfo().icon; // app icon
        }
        notification.icon = iconResource;
        // The notification is removed from the tray after a tap and plays the default sound.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.setLatestEventInfo(mContext, gameNotification.getTitle(), gameNotification.getMessage(), contentIntent);

        if(gameNotification.isIngameNotification()) {
        	mAnalytics.logAnalytics(AndroidUtils.usFormat("notification_displayed/%s/in-game", gameNotification.getId()));
        } else {
        	mAnalytics.logAnalytics(AndroidUtils.usFormat("notification_displayed/%s/%s/%s/%d",
        			AndroidUtils.getShortenedPackageName(lastPackageName),
        			icon == null ? "default" : icon, actionToUse, mConfigVersionCode));
        }

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in the tray replaces that notification.
        manager.notify(id, notification);

        // Also clear the notification from SharedPreferences now we've shown it
        L.d("Notifications: Removing notification data from SharedPreferences: "+gameNotification.getId());
        // Clearing by id keeps schedulePendingNotificationAlarms() from rebuilding a notification
        // that has already been shown.
        removeNotification(gameNotification.getId());

        L.d("Notifications: notification displayed");
        // Recording the version blocks this config from showing again. Recording the time starts
        // the delayBetweenNotificationsHours gap.
        setDisplayedVersionCode(mConfigVersionCode);
        setLastTimeDisplayed();
        return true;
    }

    /**
     * All notification taps go through the proxy activity, which is expected to hand the intent to
     * handleProxiedAction().
     */
    public Intent createProxyActivityIntent() {
        Intent intent = new Intent();
        intent.setClass(mContext, NotificationProxyActivity.class);
        return intent;
    }

    /**
     * Stored as 1 or 0 rather than as a boolean.
     */
    public void setNotificationsEnabled(boolean enabled) {
        mSynchronizedPreferences.put(PREF_ENABLED, enabled ? 1 : 0);
    }

    public boolean getNotificationsEnabled() {
        // Defaults to 1, so notifications stay enabled until setNotificationsEnabled(false) is
        // called.
        boolean result = mSynchronizedPreferences.getInt(PREF_ENABLED, 1) == 1;
        if (L.isEnabled()) {
            L.d("getNotificationEnabled() returned " + result);
        }
        return result;
    }

    public long getJsonTimestamp() {
        return mSynchronizedPreferences.getLong(PREF_JSON_TIMESTAMP, 0);
    }

    /**
     * When no master exists yet, the decision is deferred to a one-shot broadcast instead of being
     * made now. Otherwise the decision tree runs immediately.
     */
    public synchronized void start() {
        // The same master name is read again inside startMasterDecisionTree().
        if (getMasterPackageName() == null) {
            Intent i = new Intent(GameNotificationInitReceiver.ACTION);
            i.setClass(mContext, GameNotificationInitReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_ONE_SHOT);

            // The random part spreads the first decision over a window, presumably so apps
            // starting at the same moment do not all claim the master role at once.
            Random rand = new Random();

            AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Fires between 8,000 and 19,999 ms after now, because nextInt(12000) returns 0 to
            // 11,999.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 8 * 1000 + rand.nextInt(12 * 1000), pi);
        } else {
            startMasterDecisionTree();
        }
    }

    /**
     * logs the click analytics carried by an intent that was opened from a notification, if there are any.
     *
     * @param intent the intent to check, may be null
     */
    @Override
    public void reportClickedAnalytics(Intent intent) {
       // Intents without the analytics extra, such as a normal launch, log nothing.
       if (null != intent) {
            String analyticsExtra = intent.getStringExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA);
            if (null != analyticsExtra) {
                mAnalytics.logAnalytics(analyticsExtra);
            }
        }
    }

    @Override
    public void handleProxiedAction(Context context, Intent proxyActivityIntent) {
        // Reads back the extras that displayNotification() wrote. A missing version code defaults
        // to 0.
        String action = proxyActivityIntent.getStringExtra(NOTIFICATION_ACTION_EXTRA);
        String clickAnalytics = proxyActivityIntent.getStringExtra(NOTIFICATION_CLICKED_ANALYTICS_EXTRA);
        String packageName = proxyActivityIntent.getStringExtra(NOTIFICATION_PACKAGE_NAME_EXTRA);
        String promotionUrl = proxyActivityIntent.getStringExtra(NOTIFICATION_PROMOTION_URL_EXTRA);
        String url = proxyActivityIntent.getStringExtra(NOTIFICATION_URL_EXTRA);
        int versionCode = proxyActivityIntent.getIntExtra(NOTIFICATION_VERSION_CODE_EXTRA, 0);
        if (L.isEnabled()) {
            L.d("Clicked notification! action=%s, clickAnalytics=%s, packageName=%s, promotionUrl=%s, url=%s", action, clickAnalytics, packageName, promotionUrl, url);
        }
        // The click analytics are logged before the action is resolved, so they are recorded even
        // when the action turns out to be invalid.
        mAnalytics.logAnalytics(clickAnalytics);
        Intent intent = null;

        // For example, an app whose shortened package name is "game" builds
        // utm_source=game_notification&utm_campaign=notification&utm_medium=notification&utm_content=3
        // for version 3. The whole string is then URL-encoded and passed as the referrer.
        if (MARKET_ACTION.equals(action)) {
            StringBuilder referrer = new StringBuilder();
            referrer.append("utm_source=" + AndroidUtils.getShortenedPackageName(context.getPackageName()) + "_notification&");
            referrer.append("utm_campaign=notification&");
            referrer.append("utm_medium=notification&");
            referrer.append("utm_content=" + versionCode);
            // Encodes the entire referrer, including its '=' and '&', so it travels as a single
            // parameter value.
            String referrerStr = URLEncoder.encode(referrer.toString());
            String marketUrl = AndroidUtils.getMarketUrl(mContext, packageName, referrerStr);
            if (L.isEnabled()) {
                L.d("Market action will be launched with the following url: %s", marketUrl);
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        } else if (GAME_PAGE_ACTION.equals(action)) {
            intent = DalrodexSdk.getCatalogService().getGamePageIntent(packageName, DalrodexSdk.LAUNCH_EVENT_GAME_NOTIFICATION);
        } else if (LAUNCH_GAME_ACTION.equals(action)) {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        } else if (OPEN_URL_ACTION.equals(action)) {
            // An invalid URL leaves the intent null, and nothing is launched.
            if (AndroidUtils.isValidURL(url)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } else if (PROMOTION_PAGE_ACTION.equals(action)) {
            intent = DalrodexSdk.getCatalogService().getPromotionPageIntent(promotionUrl);
        } else if (DALRODEX_MAIN_ACTION.equals(action)) {
            intent = DalrodexSdk.getCatalogService().getCatalogIntent();
        } else {
            if (L.isEnabled()) {
                L.w("The given action: '%s' is invalid, doing nothing.", action);
            }
        }
        // Only in-game notifications carry this extra. Their launch intent gets a timestamped
        // action so each launch is distinct, and it carries the notification id on to the opened
        // activity.
        if (proxyActivityIntent.getExtras() != null && proxyActivityIntent.getExtras().containsKey(NOTIFICATION_EXTRAS_KEY) && intent != null) {
            // For example, this gives "com.example.game.in_game_notification.<current millis>".
            intent.setAction(String.format("%s.%s.%s", context.getPackageName(), IN_GAME_NOTIFICATION_CATEGORY, System.currentTimeMillis()));
            intent.putExtra(NOTIFICATION_EXTRAS_KEY, proxyActivityIntent.getStringExtra(NOTIFICATION_EXTRAS_KEY));
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
