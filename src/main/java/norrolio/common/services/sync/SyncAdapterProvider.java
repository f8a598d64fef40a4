/*
 * Defines a registry that groups sync adapters by category. Adapters are registered into, or
 * removed from, one or more categories. getAdapters then collects the adapters of the requested
 * categories into one unsorted collection.
 */
package norrolio.common.services.sync;

import java.util.Collection;

/**
 * The interface which is used to run only specific sync adapters when 
 * sync starts
 *
 */
public interface SyncAdapterProvider {
	
	/**
	 * Adds a sync adapter that we want to trigger when sync
	 * has started, for only specific categories
	 * @param syncAdapter The sync adapter
	 * @param categories The categories which this adapter will run under
	 */
	public void registerSyncAdapter(SyncAdapter syncAdapter, 
			SyncAdapterCategory...categories);
	
	/**
	 * Unregisters a sync adapter, so it will not be called when sync 
	 * for the specified category is running
	 * @param syncAdapter The sync adapter
	 * @param category The category in question
	 */
	public void unregisterSyncAdpater(SyncAdapter syncAdapter, SyncAdapterCategory...category);
	
	/**
	 * Removes all sync adapters
	 */
	public void clearAllSyncAdapters();
	
	/**
	 * Retrieves the adapters that match required categories.
	 * @param categories
	 * @return Collection of all adapters in requested categories (not sorted).
	 */
	public Collection<SyncAdapter> getAdapters(SyncAdapterCategory...categories);
	
	
	/**
	 * The fixed set of categories. The implementation creates one adapter list per constant up
	 * front, so a newly added constant automatically starts with an empty list.
	 */
	public static enum SyncAdapterCategory {
		UserDataUp,
		UserDataDown,
		Social,
		Catalog,
		RemotelyControlledVars,
		Promotions,
		Notifications
	}
	
}
