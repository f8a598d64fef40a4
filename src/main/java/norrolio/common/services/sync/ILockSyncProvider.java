/*
 * Declares one accessor that hands out a shared java.util.concurrent Lock.
 */
package norrolio.common.services.sync;

import java.util.concurrent.locks.Lock;

public interface ILockSyncProvider {

  public Lock getSyncLock();
 
}
