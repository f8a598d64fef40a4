/*
 * Downloads remotely controlled numeric variables for one game and stores them as cloud variables
 * through the account service. setGameId and setDownloadUri must be called first; sync throws
 * without them, does nothing when offline or while a game is running, and always requests from
 * timestamp 0. downloadAndUpdate sends the saved ETag and treats an unmodified response as
 * success. New JSON goes to updateVars, which parses a "d" array of Name/Value pairs.
 * storeCloudVariables then stores four update-related names under an "@@" prefix and every other
 * name under a versioned game-var key.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.impl.AccountServiceImpl;
import norrolio.common.services.sync.SyncAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemotelyControlledVarsSyncAdapter implements SyncAdapter {
    /**
     * Key under which the last accepted ETag is kept in the SDK's app preferences.
     */
    private static final String PREF_ETAG = "platforms.Android.RemotelyControlledVarsSyncAdapter.Etag";

    public static final String TAG = "RemoteVars";
    public static final String SPECIAL_VAR_PREFIX = "@@";
    /**
     * These four names are removed from the regular variables and stored under SPECIAL_VAR_PREFIX
     * instead.
     */
    public static final String UPDATE_GAME_LATEST_VERSION_MAJOR = "UPDATE_GAME_LATEST_VERSION_MAJOR";
    public static final String UPDATE_GAME_LATEST_VERSION_MINOR = "UPDATE_GAME_LATEST_VERSION_MINOR";
    public static final String UPDATE_GAME_LATEST_VERSION_BUILD = "UPDATE_GAME_LATEST_VERSION_BUILD";
    public static final String UPDATE_IS_MANDATORY = "UPDATE_IS_MANDATORY";

    private final Context mContext;

    private String mDownloadUri;
    private String mGameId;

    @Inject
    public RemotelyControlledVarsSyncAdapter(Context context) {
        mContext = context;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public void setDownloadUri(String downloadUri) {
        mDownloadUri = downloadUri;
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return false;
    }

    @Override
    public String getAdapterName() {
        return "remote-vars";
    }

    @Override
    public boolean sync(Countdown timeout) {
        // Missing configuration throws IllegalStateException instead of returning false, so the
        // caller has to set both values before syncing.
        if(mGameId == null) throw new IllegalStateException("RemoteVarsSync GameId must not be null!!!");
        if(mDownloadUri == null) throw new IllegalStateException("RemoteVarsSync Download URI must not be null!!!");

        if(!AndroidUtils.isConnected(mContext)) {
            L.d("Not connected - aborting sync");
            return false;
        }

        // Checked on every sync, and the check comes after the connectivity test.
        if(DalrodexSdk.mGameRunning)    {
            // don't sync while a game is running
            L.d("Remotely Controlled Variables sync failed because game is running!", TAG);
            return false;
        }

        // always request everything since timestamp 0
        return downloadAndUpdate(0, timeout);
    }

    /**
     * The stored etag lets the server report that nothing changed. Query parameters are appended
     * after the existing ones, e.g. "vars?x=1" becomes "vars?x=1&timestamp=0&gameId=G".
     */
    boolean downloadAndUpdate(long lastSyncTimestamp, Countdown timeout){
        // Send the stored etag so the server can report unmodified data.
        String eTag = DalrodexSdk.getAppPref().getString(PREF_ETAG, null);

        //append the query data to the Uri
        StringBuilder urlBuilder = new StringBuilder(mDownloadUri);
        if (mDownloadUri.indexOf('?') < 0) {
            urlBuilder.append("?");
        } else {
            urlBuilder.append("&");
        }

        urlBuilder.append("timestamp=");
        urlBuilder.append(lastSyncTimestamp);
        urlBuilder.append("&gameId=");
        // The one-argument URLEncoder.encode turns a space into "+", so the game id "a b" is sent
        // as "a+b".
        urlBuilder.append(URLEncoder.encode(mGameId));

        // The saved ETag, or null if none was saved, goes with the GET, and the remaining
        // countdown is cast to int as its limit.
        HttpUtils.HttpDownloadResult<String> data =
                HttpUtils.downloadDataAsString(
                        urlBuilder.toString(),
                        null,
                        HttpUtils.HttpRequestType.GET, eTag, null, null,
                        null,(int)timeout.remaining());

        if (timeout != null && timeout.expired()) {
            Ln.d("Aborting sync - timeout");
            return false;
        }

        // A null result means the download produced nothing, and it is reported as a failed sync.
        if(data != null) {
            // An unmodified response counts as success and leaves both the stored variables and
            // the ETag as they were.
            if(!data.isModified()) {
                if (L.isEnabled()) L.d("No new remotely controlled vars data.", TAG);
                return true;
            }

            // The etag is saved only when the response carries one and its vars were stored.
            // Otherwise the previous etag remains, so the next sync fetches the vars again.
            boolean updated = updateVars(data.getResult());
            if(updated && data.getEtag() != null)
                DalrodexSdk.getAppPref().edit().putString(PREF_ETAG, data.getEtag()).commit();

            return updated;
        } else {
            if (L.isEnabled()) L.d("data is null!");
        }

        return false;
    }

    /**
     * Each Value is read with getInt, so a fractional number is cut to an int before it becomes a
     * float. A Name that appears twice keeps its later Value, and an empty array still stores an
     * empty set and returns true.
     */
    public boolean updateVars(String jsonString) {
        if (jsonString == null) {
            if(L.isEnabled()) L.e("Error got null in jsonString!!!");
            return false;
        }

        try {
            JSONObject jObject = new JSONObject(jsonString);
            JSONArray varsArray = jObject.getJSONArray("d");
            HashMap<String, Float> newData = new HashMap<String, Float>();
            for (int i = 0, len = varsArray.length(); i < len; i++){
                JSONObject keyValue = varsArray.getJSONObject(i);
                newData.put(keyValue.getString("Name"), (float)keyValue.getInt("Value"));
            }

            storeCloudVariables(newData);

            if(L.isEnabled()) L.d("Remotely controlled variables updated successfully!", TAG);
            return true;
        } catch (Exception e){
            L.e("Error parsing remotely controlled vars json!", e);
            return false;
        }
    }

    /**
     * newData is changed in place: the special names are removed from it before the regular names
     * are stored.
     */
    void storeCloudVariables(HashMap<String, Float> newData) {
        float val;
        HashMap<String, Float> specialCloudVars = new HashMap<String, Float>();

        // Check we have UPDATE_GAME_LATEST_VERSION_MAJOR from the cloud
        if(newData.containsKey(UPDATE_GAME_LATEST_VERSION_MAJOR)) {
            val = newData.remove(UPDATE_GAME_LATEST_VERSION_MAJOR);
            specialCloudVars.put(SPECIAL_VAR_PREFIX+UPDATE_GAME_LATEST_VERSION_MAJOR, val);
        }

        // Check we have UPDATE_GAME_LATEST_VERSION_MINOR from the cloud
        if(newData.containsKey(UPDATE_GAME_LATEST_VERSION_MINOR)) {
            val = newData.remove(UPDATE_GAME_LATEST_VERSION_MINOR);
            specialCloudVars.put(SPECIAL_VAR_PREFIX+UPDATE_GAME_LATEST_VERSION_MINOR, val);
        }

        // Check we have UPDATE_GAME_LATEST_VERSION_BUILD from the cloud
        if(newData.containsKey(UPDATE_GAME_LATEST_VERSION_BUILD)) {
            val = newData.remove(UPDATE_GAME_LATEST_VERSION_BUILD);
            specialCloudVars.put(SPECIAL_VAR_PREFIX+UPDATE_GAME_LATEST_VERSION_BUILD, val);
        }

        // Check we have UPDATE_IS_MANDATORY from the cloud
        if(newData.containsKey(UPDATE_IS_MANDATORY)) {
            val = newData.remove(UPDATE_IS_MANDATORY);
            specialCloudVars.put(SPECIAL_VAR_PREFIX+UPDATE_IS_MANDATORY, val);
        }

        HashMap<String, Float> varsToCommit = new HashMap<String, Float>();
        // Regular variables are stored under keys carrying the variable version
        int variableVersion =1; // change if there are another versions of variables
        // Each regular name gets the version suffix before getGameVarKey; for example "LIVES"
        // becomes getGameVarKey("LIVES@1").
        for(Map.Entry<String, Float> e: newData.entrySet()) {
            varsToCommit.put(AccountServiceImpl.getGameVarKey(e.getKey() + "@" + variableVersion), e.getValue());
        }
        // Special variables skip getGameVarKey and keep their "@@" keys, such as
        // "@@UPDATE_IS_MANDATORY".
        varsToCommit.putAll(specialCloudVars);

        IAccountService service = DalrodexSdk.getAccountService();
        try {
            // ApplicationNotFoundException is only logged, so updateVars still returns true and
            // the new ETag is still saved.
            service.setAllCloudVariables(varsToCommit);
        }
        catch(ApplicationNotFoundException exception) {
            Ln.e(exception);
        }

    }
}
