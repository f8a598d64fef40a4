package norrolio.gameconsole.core.repositories;

import java.util.concurrent.locks.Lock;

import norrolio.common.services.sync.ILockSyncProvider;

/**
 * In AppRepositoryHelper the sync lock and the session lock are separate, so holding one does not
 * grant the other.
 */
public interface IConsoleStorageProvider extends ILockSyncProvider {
	
	/**
	 * @return	The Lock object to be used to synchronize use of the data tables.
	 * It must be used whenever this entities data is read or written, and 
	 * must be thread-safe to acquire.
	 */
	public Lock getSyncLock();
	
    /**
     * Create and/or open a database for read-only acces to the data.
     * The returned IDatabaseSession object must be closed after use!
     */
    public IDatabaseSession getReadableSession();

    /**
     * Create and/or open a database that will be used for reading and
     * writing the data. It should be closed using IDatabaseSession method.
     */
    public IDatabaseSession getWritableSession();
    
    /**
     * Closes the provider itself, not any individual session.
     */
    public void close();
}
