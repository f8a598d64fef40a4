/*
 * Holds one set of sync timing settings and copies them into each SyncIntentService handed to
 * `configure`. Both methods lock this object, so a service configured during a `setConfiguration`
 * call gets either all the old values or all the new ones. A later `setConfiguration` affects only
 * services configured after it.
 */
package norrolio.common.services.sync.impl;

/**
 * Keeps the sync settings the SDK gives at start and hands them to each SyncIntentService that
 * is created. Until the settings are given, a service stays unconfigured and ignores intents.
 */
public class SyncIntentServiceConfigurator implements SyncIntentService.Configurator {
	/**
	 * Turns true only after all fields are written, under the same lock that `configure` takes.
	 * `configure` therefore never passes a half-filled set.
	 */
	private boolean mSet = false;
	private int mInitialFailureDelayMin;
	private float mFailureRecedeFactor;
	private int mMaxFailureDelayMin;
	private int mMinRandomDelaySec;
	private int mMaxRandomDelaySec;
	private int mMinMinutesBetweenSyncs;
	private int mPeriodicSyncMinutes;
	private long mMaxMinutesFromLastLaunch;
	private int mInitialScheduleDelaySeconds;

	@Override
	public synchronized void setConfiguration(int initialFailureDelayMin, float failureRecedeFactor,
			int maxFailureDelayMin, int minRandomDelaySec, int maxRandomDelaySec, int minMinutesBetweenSyncs,
			int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds) {
		mInitialFailureDelayMin = initialFailureDelayMin;
		mFailureRecedeFactor = failureRecedeFactor;
		mMaxFailureDelayMin = maxFailureDelayMin;
		mMinRandomDelaySec = minRandomDelaySec;
		mMaxRandomDelaySec = maxRandomDelaySec;
		mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
		mPeriodicSyncMinutes = periodicSyncMinutes;
		mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
		mInitialScheduleDelaySeconds = initialScheduleDelaySeconds;
		mSet = true;
	}

	@Override
	public synchronized void configure(SyncIntentService serviceInstance) {
		// A service passed in before the first `setConfiguration` gets no call, and nothing
		// configures it later from here.
		if (mSet) {
			serviceInstance.configure(mInitialFailureDelayMin, mFailureRecedeFactor, mMaxFailureDelayMin,
					mMinRandomDelaySec, mMaxRandomDelaySec, mMinMinutesBetweenSyncs, mPeriodicSyncMinutes,
					mMaxMinutesFromLastLaunch, mInitialScheduleDelaySeconds);
		}
	}
}
