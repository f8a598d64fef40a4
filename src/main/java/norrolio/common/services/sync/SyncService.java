/*
 * Contract for starting, scheduling and cancelling syncs, for blocking or allowing whole adapter
 * categories, and for registering listeners that receive progress callbacks. syncNow takes a
 * caller-supplied sync id, and every listener callback carries a sync id as well.
 */
package norrolio.common.services.sync;

import java.util.List;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

public interface SyncService {

	public void addListener(SyncListener listener);
	
	public void removeListener(SyncListener listener);
	
	/**
	 * In the implementation shown, each of these calls replaces the whole stored blocked set
	 * rather than adding to it.
	 */
	public void allowSyncOf(SyncAdapterCategory...categoriesToAllow);
	
	public void disallowSyncOf(SyncAdapterCategory...categoriesToBlock);

	/**
	 * Sets a repating alarm to sync data at various predetermined
	 * periods of time
	 */
	public void schedulePeriodicSync();
	
	/**
	 * Fixed negative ids -1, -2 and -3. The implementation's receiver also falls back to -1 when a
	 * broadcast carries no id, which is the same value as this constant.
	 */
	public static final int AUTOMATIC_SYNC_ID = -1;
	
	public static final int DEBUG_SYNC_ID = -2;
	
	public static final int REMOTE_VARS_SYNC_ID = -3;
	
	/**
	 * Starts Sync process, asynchronously
	 * @param timeout 
	 * @param forceSync 
	 */
	public void syncNow(int syncID, boolean forceSync, long timeout);
	
	/**
	 * Cancels any existing sync
	 */
	public void cancelSync();
	
	/**
	 * Parses a comma-separated string of sync adapter category names into a list of 
	 * SyncAdapterCategory values.
	 * @param commaSeparated
	 */
	public List<SyncAdapterCategory> parseAdapterCategories(String commaSeparated);
	
	/**
	 * Returns the list of adapter categories that are blocked
	 */
	public List<SyncAdapterCategory> getBlockedCategories();
	
	
}
