/*
 * Talks to the console app through its content provider. The constructor looks up the console
 * package once and keeps its versionCode, and every call checks that first. The single-value reads
 * (bootstrap flag, app existence, XP, level) all go through `queryAndGet`, which queries one
 * column, reads the first row through a `CursorGetStrategy` and closes the cursor. Cloud variables
 * are read and written directly: a read gives NaN when there is no value, and a write sends one
 * `bulkInsert`.
 */
package norrolio.gameconsole.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;

/**
 * Communication class for external applications to connect to the console's 
 * Cloud Var API.
 */
public class SocialService
{

    /**
     * `queryAndGet` calls this only after moving the cursor to the first row, and passes that
     * column's index. The strategy must not close or move the cursor, because `queryAndGet` closes
     * it afterwards.
     */
    public interface CursorGetStrategy<T> {
        public T get(Cursor cur, int validIndex);
    }
    
	/**
	 * Used for every content resolver call and, in `setAllCloudVariables`, for the package name
	 * that forms the non-shared path.
	 */
	private Context mContext;
	
	/**
	 * -1 means the console package was not found. Otherwise this holds that package's versionCode.
	 */
	private int mServiceVersion = -1;

	/**
	 * Installed packages are scanned once, here. Installing or removing the console later is not
	 * seen by this instance.
	 */
	public SocialService(Context context){
		mContext = context;

		PackageManager pm = mContext.getPackageManager();

		// Flags of 0 ask for basic package info only, which is enough to read versionCode.
		for(PackageInfo info : pm.getInstalledPackages(0)){
			// The console is identified only by this exact package name.
			if(info.packageName.equals(SocialServiceFactory.DALRODEX_PACKAGE_NAME)){
				mServiceVersion = info.versionCode;
				break;
			}
		}
	}

	/**
	 * Replaces the context used for queries. The service version is not re-read.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public boolean isServiceInstalled(){
		// Any versionCode of 0 or more counts as installed.
		return mServiceVersion > -1;
	}

	public int getServiceVersion(){

		return mServiceVersion;
	}
	
	/**
	 * Returns whether the service is bootstrapped or not.
	 */
	public boolean isServiceBootstrapped() throws NoServiceInstalledException, IncompatibleServiceVersionException
	{
	    // The 8 is never compared with the installed version. It only goes into the exception
	    // thrown when the query yields no cursor or no row.
	    return queryAndGet(Uri.parse(ContentProviderConstants.Bootstrap.CONTENT_URI), ContentProviderConstants.Bootstrap.IS_BOOTSTRAPPED, 8, new CursorGetStrategy<Boolean>() {

            // Returns a Boolean, which the public method unboxes to boolean.
            public Boolean get(Cursor cur, int validIndex) {
                // Any non-zero value means true.
                return cur.getInt(validIndex) != 0; 
            }
	    });
	}
	
	/**
	 * Returns whether or not the console has an app installed that matches
	 * the given package name.
	 * 
	 * @return boolean defining whether or not the game is installed in the console
	 * @throws IncompatibleServiceVersionException 
	 * @throws NoServiceInstalledException 
	 */
	public boolean appExists(String gamePackageName) throws NoServiceInstalledException, IncompatibleServiceVersionException
	{
	    // The package name becomes the last path segment, e.g. .../app_exists/com.example.game.
	    // The 14 is used only in the exception, as above.
	    return queryAndGet(Uri.parse(ContentProviderConstants.AppRepository.CONTENT_URI + "/" + ContentProviderConstants.AppRepository.APPS_EXISTS_PATH + "/" + gamePackageName), ContentProviderConstants.AppRepository.EXISTS_COLUMN, 14, new CursorGetStrategy<Boolean>() {

           public Boolean get(Cursor cur, int validIndex) {
               return cur.getInt(validIndex) != 0;
           } 
	    });
	}

    /**
	 * Returns the game's current XP
	 */
	public int getPlayerXp() throws NoServiceInstalledException, IncompatibleServiceVersionException 
	{
        // Returns the current_xp column of the first row returned.
        return queryAndGet(Uri.parse(ContentProviderConstants.PlayerStats.CONTENT_URI), ContentProviderConstants.PlayerStats.CURRENT_XP, 8, new CursorGetStrategy<Integer>() {
            
            // Reads the same column that the query projected.
            public Integer get(Cursor cur, int validIndex) {
                return cur.getInt(validIndex);
            }
        });
    }

    /**
     * Returns the game's current level
     */
    public int getPlayerLevel() throws NoServiceInstalledException, IncompatibleServiceVersionException 
    {
        // Same URI as `getPlayerXp` but a different column. Each call makes its own query, so XP
        // and level may come from different moments.
        return queryAndGet(Uri.parse(ContentProviderConstants.PlayerStats.CONTENT_URI), ContentProviderConstants.PlayerStats.CURRENT_LEVEL, 8, new CursorGetStrategy<Integer>() {
            
            public Integer get(Cursor cur, int validIndex) {
                return cur.getInt(validIndex);
            }
        });
    }

    /**
	 * Returns the value of the given cloud variable if it exists, otherwise NaN
	 * is returned.
	 * @param varName the name of the cloud variable to retrieve
	 * @return the value of the given cloud variable
	 */
	public float getSharedCloudVariable(String varName) throws NoServiceInstalledException
	{
        // Unlike queryAndGet, a missing variable gives NaN rather than an exception. Test the
        // result with Float.isNaN, since NaN never equals NaN.
        if(!isServiceInstalled())
        {
            // This method does not declare IncompatibleServiceVersionException.
            throw new NoServiceInstalledException();
        }
        
        Uri uri = Uri.parse(ContentProviderConstants.PersistentData.CONTENT_URI);
        // `withAppendedPath` treats varName as already encoded, so a "/" in the name adds more
        // path segments.
        uri = Uri.withAppendedPath(uri, ContentProviderConstants.PersistentData.SHAREDVARS_PATH + "/" + varName);

        // Reads from the shared variables path only. Variables written with shared false live
        // under the per-package path and are not read here.
        Cursor cur = mContext.getContentResolver().query(uri, new String[] {ContentProviderConstants.PersistentData.CLOUDVAR_VALUE_COLUMN}, null, null, null);
        
        if(cur == null)
        {
            return Float.NaN;
        }

        try
        {
            // Throws IllegalArgumentException if the provider omits the value column. The finally
            // block still closes the cursor.
            int valueIndex = cur.getColumnIndexOrThrow(ContentProviderConstants.PersistentData.CLOUDVAR_VALUE_COLUMN);
            
            if(cur.moveToFirst())
            {
                // Reads the value as a float whatever type the provider stored.
                return cur.getFloat(valueIndex); 
            }
            else
            {
                return Float.NaN; 
            }
        }
        finally
        {
            cur.close();
        }
        
	}
	
	/**
	 * Sends all entries in one bulkInsert. Non-shared variables go to cloud/<this app's package
	 * name> and shared ones to shared_cloud. An empty map sends a zero-length array.
	 */
	public void setAllCloudVariables(Map<String, Float> varsToUpdate, boolean shared) throws NoServiceInstalledException
	{
	    if(!isServiceInstalled())
	    {
	        throw new NoServiceInstalledException();
	    }

	    // Sized to the map, so each entry fills exactly one slot.
	    ContentValues[] contentVals = new ContentValues[varsToUpdate.size()];

	    int i = 0;

	    // The map's iteration order decides the order in the array.
	    for(Map.Entry<String, Float> p : varsToUpdate.entrySet())
	    {
	        contentVals[i] = new ContentValues();
	        contentVals[i].put(ContentProviderConstants.PersistentData.CLOUDVAR_NAME_COLUMN, p.getKey());
	        contentVals[i].put(ContentProviderConstants.PersistentData.CLOUDVAR_VALUE_COLUMN, p.getValue());
	        i++;
	    }
	    // The return value of `bulkInsert` is not checked, so a provider that stores fewer rows
	    // raises no error here.
	    if (!shared)
        	mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(Uri.parse(ContentProviderConstants.PersistentData.CONTENT_URI), 
                ContentProviderConstants.PersistentData.CLOUDVARS_PATH + "/" + mContext.getPackageName()), contentVals);
	    else mContext.getContentResolver().bulkInsert(Uri.withAppendedPath(Uri.parse(ContentProviderConstants.PersistentData.CONTENT_URI), 
                ContentProviderConstants.PersistentData.SHAREDVARS_PATH), contentVals);
	}

	/**
	 * Shared query path. Throws NoServiceInstalledException when the console is absent. Throws
	 * IncompatibleServiceVersionException when the provider returns no cursor or an empty one.
	 * Otherwise reads the first row only.
	 */
	private <T> T queryAndGet(Uri uri, String valueColumn, int minVersion, CursorGetStrategy<T> getStrategy) throws NoServiceInstalledException, IncompatibleServiceVersionException
	{
	    if(!isServiceInstalled())
	    {
	        throw new NoServiceInstalledException();
	    }

	    Cursor cur = mContext.getContentResolver().query(uri, new String[] { valueColumn }, null, null, null);

	    if(cur == null)
	    {
	        throw new IncompatibleServiceVersionException(minVersion);
	    }

	    try
	    {
	        // An empty result is treated as an older service, not as a false or zero value.
	        if(!cur.moveToFirst())
	        {
	            throw new IncompatibleServiceVersionException(minVersion);
	        }

	        // Throws IllegalArgumentException, which is unchecked, if the column is missing.
	        int resultIndex = cur.getColumnIndexOrThrow(valueColumn);
	        // Hands the cursor, still on the first row, to the strategy. The public methods then
	        // unbox its result.
	        return getStrategy.get(cur, resultIndex);
	    }
	    finally
	    {
	        // Runs on every path, including the exceptions above.
	        cur.close();
	    }
	}
}
