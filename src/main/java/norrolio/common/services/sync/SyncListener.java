/*
 * Callbacks for a sync run's start, success, failure and timeout by sync id, plus per-adapter
 * start, success and failure with the adapter's class.
 */
package norrolio.common.services.sync;

public interface SyncListener {
	
	public void onSyncStarted(int syncId);
	
	public void onSyncSuccess(int syncId);
	
	public void onSyncFailure(int syncId);
	
	public void onSyncTimeout(int syncId);
	
	public void onAdapterStart(int syncId, Class<?> adapterType);
	
	public void onAdapterSuccess(int syncId, Class<?> adapterType);
	
	public void onAdapterFailure(int syncId, Class<?> adapterType);
	
}
