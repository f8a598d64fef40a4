/*
 * Bridges callers to SyncIntentService. Sync requests become Intents with typed extras that start
 * the service, and category blocking is persisted as a separator-joined string in a FilePref store
 * under keys that SyncIntentService defines. Progress comes back as broadcasts, which a receiver
 * registered in the constructor turns into SyncListener callbacks on a snapshot of the listener
 * list. Listener registration and dispatch share mListeners, and every access synchronizes on that
 * list.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.StringUtils;

public class SyncServiceImpl implements SyncService {
	
	
	protected Context mContext;
	
	/**
	 * Every access here synchronizes on this list itself, so add, remove and dispatch on different
	 * threads all see a consistent list.
	 */
	protected List<SyncListener> mListeners = new ArrayList<SyncListener>();

	private IAnalytics mAnalytics;
	
	@Inject
	public SyncServiceImpl(Context context, IAnalytics analytics)
	{
		mContext = context;
		mAnalytics = analytics;

		L.d("Registering SyncServiceBroadcastReceiver");
		
		// Because the filter names a data scheme, a broadcast matches only if it carries a
		// package-scheme data URI whose authority is this app's package name; one of these actions
		// without such data is not delivered.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(SyncIntentService.SYNC_STARTED_ACTION);
		filter.addAction(SyncIntentService.SYNC_SUCCESS_ACTION);
		filter.addAction(SyncIntentService.SYNC_FAILURE_ACTION);
		filter.addAction(SyncIntentService.SYNC_TIMEOUT_ACTION);
		filter.addAction(SyncIntentService.ADAPTER_STARTED_ACTION);
		filter.addAction(SyncIntentService.ADAPTER_SUCCESS_ACTION);
		filter.addAction(SyncIntentService.ADAPTER_FAILURE_ACTION);
		filter.addDataScheme("package");
		filter.addDataAuthority(context.getPackageName(), null);
		// Only senders holding the app's own signature permission reach the listeners.
		mContext.registerReceiver(new SyncServiceBroadcastReceiver(), filter,
				context.getPackageName() + SyncIntentService.BROADCAST_PERMISSION_SUFFIX, null);
		
	}
	
	@Override
	public void addListener(SyncListener listener) {
		synchronized (mListeners) {
			// No duplicate check is made, so a listener added twice receives each callback twice.
			// removeListener drops only one occurrence per call.
			mListeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(SyncListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	
	@Override
	public void allowSyncOf(SyncAdapterCategory... categoriesToAllow) {
		// Save this to blocked categories
		List<SyncAdapterCategory> categoriesToBlock = new ArrayList<SyncAdapterCategory>();
		categoriesToBlock.addAll(Arrays.asList(SyncAdapterCategory.values()));
		categoriesToBlock.removeAll(Arrays.asList(categoriesToAllow));
		String blocked = StringUtils.join(categoriesToBlock, SyncIntentService.SYNC_CATEGORY_SEPARATOR);
		
		if (L.isEnabled()) {
		  String allowed = StringUtils.join(Arrays.asList(categoriesToAllow), SyncIntentService.SYNC_CATEGORY_SEPARATOR);
		  L.d("Updating sync of categories :: blocked: %s, allowed: %s", blocked, allowed);
		}
		
		FilePref prefs = new FilePref(mContext, SyncIntentService.SHARED_PREFERENCES);
		// Allowing every category stores an empty string, which getBlockedCategories parses to an
		// empty list.
		prefs.edit().putString(SyncIntentService.SYNC_BLOCKED, blocked).commit();
	}
	
	@Override
	public void disallowSyncOf(SyncAdapterCategory...categoriesToBlock) {
		// Save this to blocked categories
		List<SyncAdapterCategory> categoriesToAllow = new ArrayList<SyncAdapterCategory>();
		categoriesToAllow.addAll(Arrays.asList(SyncAdapterCategory.values())); 		// Add everything
		categoriesToAllow.removeAll(Arrays.asList(categoriesToBlock)); 				// Remove these categories
		SyncAdapterCategory[] categoriesToAllowArr = new SyncAdapterCategory[categoriesToAllow.size()];
		allowSyncOf(categoriesToAllow.toArray(categoriesToAllowArr));
	}
	
	@Override
	public List<SyncAdapterCategory> getBlockedCategories() {
		FilePref prefs = new FilePref(mContext, SyncIntentService.SHARED_PREFERENCES);
		// A missing key yields null, which parses to an empty list, so nothing counts as blocked
		// before the first allow or disallow call.
		return parseAdapterCategories(prefs.getString(SyncIntentService.SYNC_BLOCKED, null));
	}
	
	@Override
	public final List<SyncAdapterCategory> parseAdapterCategories(String commaSeparatedList) {
		if (commaSeparatedList == null || commaSeparatedList.length() == 0)
			return new ArrayList<SyncAdapterCategory>();  // No categories
		
		// Otherwise parse value into a list of categories
		String[] classes = commaSeparatedList.split(SyncIntentService.SYNC_CATEGORY_SEPARATOR);
		List<SyncAdapterCategory> resultClasses = new ArrayList<SyncAdapterCategory>(classes.length);
		for (String c : classes) {
			resultClasses.add(SyncAdapterCategory.valueOf(c));
		}
		
		return resultClasses;
	}
	
	
	@Override
	public void syncNow(int syncId, boolean forceSync, long timeout) {
		// Every category is sent regardless of the stored blocked set, since nothing in this
		// method reads getBlockedCategories.
		String adapters = StringUtils.join(Arrays.asList(SyncAdapterCategory.values()), SyncIntentService.SYNC_CATEGORY_SEPARATOR);
		if (L.isEnabled()) {
		  L.d("Sync. requested (timeout: %d, id: %d, forceSync: %b, adapters: %s)", timeout, syncId, forceSync, adapters);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY, adapters);
		// The boxed types matter: startServiceWithAction turns a Long into a long extra and an
		// Integer into an int extra, and the receiver reads SYNC_ID with getIntExtra.
		params.put(SyncIntentService.KEY_SYNC_TIMEOUT, Long.valueOf(timeout));
		params.put(SyncIntentService.SYNC_ID, Integer.valueOf(syncId));
		// When forceSync is false the key is left out entirely rather than stored as false.
		if (forceSync) {
			params.put(SyncIntentService.KEY_FORCE_SYNC, Boolean.TRUE);
		}
		startServiceWithAction(Intent.ACTION_SYNC, params);
	}
	
	@Override
	public void schedulePeriodicSync() {
		startServiceWithAction(SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION, null);
	}
	
	@Override
	public void cancelSync() {
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setClass(mContext, SyncIntentService.class);
		intent.setAction(Intent.ACTION_SYNC);
		// AlarmManager.cancel matches by PendingIntent equality, which compares component, action
		// and request code but ignores extras. Only an alarm built with the same SyncIntentService
		// component, ACTION_SYNC and request code 0 is removed.
		PendingIntent pending = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pending);
	}
	
	protected void startServiceWithAction(String action, Map<String, Object> extra) {
		Intent intent = new Intent();
		intent.setClass(mContext, SyncIntentService.class);
		intent.setAction(action);
		if (extra != null) {
			Set<Map.Entry<String, Object>> s = extra.entrySet();
			Iterator<java.util.Map.Entry<String, Object>> iter = s.iterator();
			while (iter.hasNext()) {
				java.util.Map.Entry<String, Object> e = iter.next();
				// Only String, Integer, Long and Boolean values are mapped; any other value type
				// throws IllegalArgumentException before startService is reached.
				if (e.getValue() instanceof String)
					intent.putExtra(e.getKey(), (String)e.getValue());
				else if (e.getValue() instanceof Integer)
					intent.putExtra(e.getKey(), ((Integer)e.getValue()).intValue());
				else if (e.getValue() instanceof Long)
					intent.putExtra(e.getKey(), ((Long)e.getValue()).longValue());
				else if (e.getValue() instanceof Boolean)
					intent.putExtra(e.getKey(), ((Boolean)e.getValue()).booleanValue());
				else
					throw new IllegalArgumentException("Unknown extra type: " + e.getValue().getClass().getName());
			}
		}
		// schedulePeriodicSync passes null extras, so in that case only the action reaches the
		// service.
		mContext.startService(intent);
	}
	
	private class SyncServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String adapterClassName = intent.getStringExtra(SyncIntentService.ADAPTER_CLASS_EXTRA_KEY);
			// Without a SYNC_ID extra the id defaults to -1, the same value as AUTOMATIC_SYNC_ID.
			int syncId = intent.getIntExtra(SyncIntentService.SYNC_ID, -1);
			Class<?> adapterClass = null;
			if (adapterClassName != null) {
				try {
					// A class name that cannot be loaded is logged and leaves adapterClass null,
					// so adapter callbacks still fire but with a null class.
					adapterClass = Class.forName(adapterClassName);
					L.d("SyncServiceBroadcastReceiver got class extra: " + adapterClass);
				} catch (ClassNotFoundException e) {
					L.e(e,"SyncServiceBroadcastReceiver failed in finding class name: %s", adapterClassName);
				}
				L.d("%s Triggered broadcast: %s", AndroidUtils.getShortenedPackageName(adapterClassName), AndroidUtils.getShortenedPackageName(action));
			} else {
				L.d("SyncIntentService Triggered broadcast: %s", AndroidUtils.getShortenedPackageName(action));
			}
			try {
			
			// Listeners are copied under the lock and called outside it. A callback can therefore
			// add or remove listeners without a ConcurrentModificationException and without
			// holding the monitor.
			List<SyncListener> listeners = new ArrayList<SyncListener>();
			synchronized (mListeners) {
				listeners.addAll(mListeners);
			}
			for (SyncListener listener : listeners) {
				// The action is tested again for each listener, and an action outside the seven
				// known ones calls no listener at all.
				if (SyncIntentService.SYNC_STARTED_ACTION.equals(action)) {
					reportToLog("Dispatching: onSyncStarted(%d)", syncId);
					listener.onSyncStarted(syncId);
				} else if (SyncIntentService.SYNC_SUCCESS_ACTION.equals(action)) {
					reportToLog("Dispatching: onSyncSuccess(%d)", syncId);
					listener.onSyncSuccess(syncId);
				} else if (SyncIntentService.SYNC_FAILURE_ACTION.equals(action)) {
					reportToLog("SyncServiceBroadcastReceiver Dispatching: onSyncFailure(%d)", syncId);
					listener.onSyncFailure(syncId);
				} else if (SyncIntentService.SYNC_TIMEOUT_ACTION.equals(action)) {
					reportToLog("SyncServiceBroadcastReceiver Dispatching: onSyncTimeout(%d)", syncId);
					listener.onSyncTimeout(syncId);
				} else if (SyncIntentService.ADAPTER_STARTED_ACTION.equals(action)) {
					reportToLog("Dispatching: onAdapterStart(%d, %s)", syncId, (adapterClass == null ? "(null)" : adapterClass.getName()));
					listener.onAdapterStart(syncId, adapterClass);
				} else if (SyncIntentService.ADAPTER_SUCCESS_ACTION.equals(action)) {
					reportToLog("Dispatching: onAdapterSuccess(%d, %s)", syncId, (adapterClass == null ? "(null)" : adapterClass.getName()));
					listener.onAdapterSuccess(syncId, adapterClass);
				} else if (SyncIntentService.ADAPTER_FAILURE_ACTION.equals(action)) {
					reportToLog("Dispatching: onAdapterFailure(%d, %s)", syncId, (adapterClass == null ? "(null)" : adapterClass.getName()));
					listener.onAdapterFailure(syncId, adapterClass);
				}
			}
			} catch (Exception e) {
				// An exception from one listener ends dispatch for this broadcast, so the
				// remaining listeners in the snapshot are skipped. The full stack trace is sent to
				// analytics at INFO level and also logged.
				StringBuilder sbException = new StringBuilder();
				sbException.append("Exception: ");
				sbException.append(e.getClass().toString());
				sbException.append("\nMessage: ");
				sbException.append(e.getMessage());
				sbException.append("\n");
				StackTraceElement[] els = e.getStackTrace();
				for (StackTraceElement el : els){
					sbException.append(el.toString());
					sbException.append("\n");
				}
				mAnalytics.log(Log.INFO, "SyncServiceBroadcastReceiver", sbException.toString(), false);
				
				L.e(e, "Exception in SyncServiceBroadcastReceiver");
			}
		}
		
		private void reportToLog(String msg, Object...args) {
			// The message is first formatted with its arguments, then prefixed with the receiver
			// name; both steps use AndroidUtils.usFormat.
			L.d(AndroidUtils.usFormat("SyncServiceBroadcastReceiver %s", AndroidUtils.usFormat(msg, args)));		
		}
	}
	
}
