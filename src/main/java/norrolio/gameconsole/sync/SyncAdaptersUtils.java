/*
 * Keeps one last-sync timestamp per adapter in a shared FilePref file under the key adapterName +
 * ".LastTimestamp". For example, MissionsSyncAdapter uses "MissionsSyncAdapter.LastTimestamp".
 * Loading a key that was never saved returns 0, and saving overwrites the previous value and
 * commits it.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.FilePref;

public class SyncAdaptersUtils {
    private static final String SHARED_PREFERENCES = "norrolio.gameconsole.sync.SyncAdaptersUtils";
    private static final String LAST_TIMESTAMP = ".LastTimestamp";

    private final Context mContext;
    private final String mAdapterName;

    private final FilePref mPrefs;

    public SyncAdaptersUtils(Context context, String adapterName){
        mContext = context;
        mAdapterName = adapterName;
        mPrefs = new FilePref(mContext, SHARED_PREFERENCES);
    }

    public void SaveAdapterTimestamp(long timestamp){
        mPrefs.edit().putLong(GetLastSyncTimePrefName(), timestamp).commit();
    }

    public long LoadAdapterTimestamp(){
        return mPrefs.getLong(GetLastSyncTimePrefName(), 0);
    }

    private String GetLastSyncTimePrefName(){
        return mAdapterName + LAST_TIMESTAMP;
    }
}
