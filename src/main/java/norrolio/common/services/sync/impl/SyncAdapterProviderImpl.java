/*
 * Keeps an in-memory map from every category to its own adapter list, and guards all reads and
 * writes with the instance's monitor. Registration adds an adapter to each named category at most
 * once, and unregistration removes it per category. getAdapters merges the chosen lists into a
 * deduplicated, read-only snapshot.
 */
package norrolio.common.services.sync.impl;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.common.StringUtils;

public class SyncAdapterProviderImpl implements SyncAdapterProvider {
	
	
	/**
	 * Holds a list for every enum constant from construction on. clearAllSyncAdapters only empties
	 * these lists, so get(category) never returns null.
	 */
	private Map<SyncAdapterCategory, List<SyncAdapter>> mAdaptersByCategory = new HashMap<SyncAdapterProvider.SyncAdapterCategory, List<SyncAdapter>>();
	
	@Inject
	public SyncAdapterProviderImpl() {
		// Initialize all lists for each category
		for (int i = 0, len = SyncAdapterCategory.values().length; i < len; i++) {
			mAdaptersByCategory.put(SyncAdapterCategory.values()[i], new ArrayList<SyncAdapter>());
		}
	}
	
	@Override
	public void registerSyncAdapter(SyncAdapter syncAdapter, SyncAdapterCategory... categories) {
	    
	    if(Ln.isDebugEnabled()) {
	        L.d("SyncAdapterProviderImpl: Attempting to register sync adapter: %s to categories: %s", syncAdapter == null ? null : syncAdapter.getClass().getName(), StringUtils.join(Arrays.asList(categories),", "));    
	    }
	    
		// A null adapter is only logged and otherwise ignored. Duplicates within a category are
		// skipped by the equals-based contains check, and an empty categories array registers
		// nothing.
		if (syncAdapter != null) {
			synchronized (this) {
				for (SyncAdapterCategory category : categories) {
					List<SyncAdapter> adaptersList = mAdaptersByCategory.get(category);
					if (!adaptersList.contains(syncAdapter)) {
						adaptersList.add(syncAdapter);
					}
				}
			}
		}
	}
	
	@Override
	public Collection<SyncAdapter> getAdapters(SyncAdapterCategory... categories)
	{
		synchronized(this)
		{
			// Built fresh under the lock and wrapped read-only, so callers iterate a snapshot that
			// later registrations cannot change. Order is category argument order, then
			// registration order: with A in Social and Catalog and B in Catalog,
			// getAdapters(Social, Catalog) returns [A, B].
			List<SyncAdapter> adapters = new ArrayList<SyncAdapter>();
			for (SyncAdapterCategory category : categories)
			{
				List<SyncAdapter> adaptersInCategory = mAdaptersByCategory.get(category);
				for (SyncAdapter adapter : adaptersInCategory)
				{
					if (!adapters.contains(adapter))
					{
						adapters.add(adapter);
					}
				}				
			}
			
			return Collections.unmodifiableList(adapters);
		}
	}
	
	@Override
	public void clearAllSyncAdapters() {
		synchronized(this)
		{
			// Clear all lists separately, so we can retrieve
			// the lists for categories thereafter
			Collection<List<SyncAdapter>> adapterLists = mAdaptersByCategory.values();
			for (List<SyncAdapter> adapters : adapterLists)
			{
				adapters.clear();
			}
		}
	
	}
	
	@Override
	public void unregisterSyncAdpater(SyncAdapter syncAdapter, SyncAdapterCategory... categories) {		
		synchronized(this)
		{
			for (SyncAdapterCategory category : categories)
			{
				// remove drops a single occurrence, which is enough because registration never
				// adds duplicates. An adapter that is not in the category yields removed=false.
				boolean removed = mAdaptersByCategory.get(category).remove(syncAdapter);
				if (L.isEnabled()) {
				  L.d("SyncAdapterProviderImpl:  Unreigstering adapter: %s from category: %s success=%b", syncAdapter, category, removed);
				}
			}
		}	
		
	}
	

	
}
