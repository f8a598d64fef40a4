package norrolio.common.services.sync;

import com.dalrodex.utils.Countdown;

/**
 * Represents a class that can perform a specific sync step during the
 * overall synchronization process
 *
 */
public interface SyncAdapter {
	
	/**
	 * Indicates whether this adapter should sync only if after successful login and not otherwise.
	 * @return True if only for logged in users, False otherwise
	 */
	boolean isForActiveUsersOnly();
	
	/**
	 * Performs the actual sync.
	 * @return True if sync was successful, false otherwise.
	 */
	public boolean sync(Countdown countdown);
	
	/**
	 * Returns the adapter name
	 */
	public String getAdapterName();
}
