/*
 * Uploads the player's coin and XP changes, tutorial flag and completed missions to a sync server
 * and, for the ReadWrite type, writes the server's totals and unlocked missions back into local
 * storage. sync checks connectivity and bootstrap, then syncUserData loads the application, logs
 * in, has sendUserData post the differences from the stored baseline, calls updateLocalData for
 * ReadWrite, and ends with saveCurrentData. A repository observer queues locally completed
 * missions in the app preferences, and mIsCurrentlyUpdatingMissions silences it while server
 * missions are applied. setSyncUri and setGetServerIDUri must be called before syncing. Failures
 * travel as a SyncException whose status becomes mSyncStatus.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared sync logic; the constructor leaves the type at ReadWrite, and a subclass may switch
 * mAdapterType to ReadOnly so the server's values are never applied locally.
 */
public abstract class UserDataSyncAdapterBase implements SyncAdapter {
    public static enum SyncUserDataStatus {
        Successful,
        FailureConnectionProblem,
        FailureInsufficientFunds,
        FailureInvalidResponse, FailureInvalidMissions
    };

    /**
     * Starts as a failure, so getSyncStatus reports FailureConnectionProblem until a sync reaches
     * syncUserData; the early connectivity and bootstrap exits in sync leave the previous value in
     * place.
     */
    protected SyncUserDataStatus mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;
	public SyncUserDataStatus getSyncStatus() { return mSyncStatus; }
	
	/**
	 * Server timestamp saved after each accepted upload; 0 is sent on the first sync.
	 */
	private static final String KEY_LAST_USER_DATA_SYNC = "last_user_data_sync";
	/**
	 * Coins and XP stored by saveCurrentData form the baseline that sendUserData subtracts from
	 * the current balances.
	 */
	private static final String KEY_LAST_COIN_BALANCE = "last_coin_balance";
    private static final String KEY_LAST_XP = "last_xp";
    /**
     * Queue of completed missions waiting for upload, each entry written as "gameId|badgeId".
     */
    private static final String KEY_LAST_COMPLETED_MISSIONS = "last_completed_missions";
    /**
     * Missions the server reports unlocked but the local repository does not yet hold, stored as
     * "AppName|MissionId".
     */
    private static final String KEY_NONEXISTING_UNLOCKED_MISSIONS = "non.existing.unlocked.missions";

    /**
     * ReadOnly only uploads and saves the baseline; ReadWrite also overwrites local coins, XP,
     * tutorial state and missions with the server's data.
     */
    protected enum SyncAdapterType {
        ReadOnly,
        ReadWrite
    };
    protected SyncAdapterType mAdapterType = SyncAdapterType.ReadWrite;
	protected final Context mContext;
    protected final IConnectivityMonitor mConnMon;
	protected final IAwardsManager mAwardsManager;
	private final IHttpClientFactory mHttpFactory;
	private final IMissionRepository mMissionRepository;
	private final IAppManager mAppManager;
	/**
	 * True only inside updateLocalData, so missions it marks completed are not queued back for
	 * upload.
	 */
	private boolean mIsCurrentlyUpdatingMissions = false;
	/** The queued missions the last upload sent; only these leave the queue after it. */
	private Set<String> mSentMissions = new HashSet<String>();
	/**
	 * POST target of sendUserData; if it is null, syncUserData returns FailureConnectionProblem
	 * without contacting the server.
	 */
	private String mSyncUri = null;
	/**
	 * Must be non-null or syncUserData returns FailureConnectionProblem; the shown code only
	 * checks it for null.
	 */
	private String mGetUserServerID = null;
	/**
	 * Filled lazily by loadAppIfNull; its name is sent as "appName".
	 */
	private Application mApplication;
	private TutorialStateRepo mGTStateRepo;
	private Context mAndroidApp;
	private final BootstrapService mBootstrapService;

    public UserDataSyncAdapterBase(Context context,
                                   IConnectivityMonitor connMon,
                                   IAwardsManager awardsManager,
                                   IMissionRepository missionRepo,
                                   IHttpClientFactory httpFactory,
                                   IAppManager appManager,
                                   TutorialStateRepo gtStateRepo,
                                   BootstrapService bootstrapService) {
        if(Ln.isVerboseEnabled())
            Ln.v("UserDataSyncAdapterBase created");

		mContext = context;
		mConnMon = connMon;
		mAwardsManager = awardsManager;
		mHttpFactory = httpFactory;
		mMissionRepository = missionRepo;
		mAppManager = appManager;
		mGTStateRepo = gtStateRepo;
		mBootstrapService = bootstrapService;
		mAndroidApp = mContext;
		mApplication = null;

        // Registered once per adapter, so every completed-mission update from the repository is
        // queued no matter which sync runs next.
        mMissionRepository.registerObserver(new IObserver<ListChangedEventArgs>() {

            @Override
            public void onChanged(IObservable<ListChangedEventArgs> sender,
                    ListChangedEventArgs eventArgs) {
                if(eventArgs.getAction() != ListChangedEventArgs.Action.Update)
                    return;

                if(mIsCurrentlyUpdatingMissions)
                    return;
                
                // The update is assumed to carry a Mission; only completed ones go on to be
                // queued.
                Mission mission = (Mission)eventArgs.getFirstAffected();
                if(mission.isCompleted() == false)
                    return;
                // Queue the completed mission so it is sent on the next sync
                addCompletedMission(mission);
            }
        });
	}
	
	@Override
	public boolean isForActiveUsersOnly() { return true; }
	
	public void setSyncUri(String uri) {
		mSyncUri = uri;
	}
	
	public void setGetServerIDUri(String uri) {
		mGetUserServerID = uri;
	}
	
	/**
	 * Adds a completed mission to the pref so it can be sent later to Server
	 * @param mission the completed mission
	 */
	public void addCompletedMission(Mission mission) {
	    // Read, add, write back: the whole set is stored again, and since it is a set, completing
	    // the same mission twice leaves a single entry.
	    FilePref appPref = DalrodexSdk.getAppPref();
        Set<String> completedMissions = appPref.getStringSet(KEY_LAST_COMPLETED_MISSIONS);
        // Example: game "g1" and badge "b7" give "g1|b7"; sendUserData splits at the first '|' to
        // rebuild AppName and MissionId.
        String missionEntry = String.format("%s|%s", mission.getGameId(), mission.getBadgeId());
        completedMissions.add(missionEntry);
        try {
            FilePref.Editor editor = appPref.edit();
            editor.putStringSet(KEY_LAST_COMPLETED_MISSIONS, completedMissions);
            editor.commit();
        } catch (FilePref.InvalidSetEntryException e) {
            // If storing fails, the mission stays out of the queue and is not uploaded.
            e.printStackTrace();
        }
	}

	/**
	 * Returns true only when syncUserData reports Successful; an ApplicationNotFoundException is
	 * recorded as FailureConnectionProblem.
	 */
	@Override
    public boolean sync(Countdown timeout) {
        if (!mConnMon.isConnected()) {
            if(Ln.isVerboseEnabled())
                Ln.v("No data connection - cannot sync user data");
            return false;
        }

        if(!mBootstrapService.isBootstrapped()){
            if(Ln.isVerboseEnabled())
                Ln.v("Canceling Sync cause bootstrap has not been performed yet");
            return false;
        }

        if(Ln.isVerboseEnabled())
            Ln.v("Syncing user data from server...");

        try {
            mSyncStatus = syncUserData(timeout);
        } catch (ApplicationNotFoundException e) {
            Ln.e(e);

            mSyncStatus = SyncUserDataStatus.FailureConnectionProblem;
            return false;
        }

        if(mSyncStatus != SyncUserDataStatus.Successful)
            return false;
        return true;
    }

	/**
	 * Looks the running app up by package name; on an IOException or no match it builds a
	 * non-viewable placeholder whose external id, package and name all equal the package name, so
	 * later syncs reuse it.
	 */
	private void loadAppIfNull() throws ApplicationNotFoundException {
		if(mApplication == null) {
			try {
				mApplication = mAppManager.getLocalRepository().getByPackage(mAndroidApp.getPackageName());
			} catch (IOException e) {
				Ln.w(e, "AccountService cannot load current running app from repository. Defaulting to mock app");
			}
			if(mApplication == null) {
				mApplication = new Application();
				String packageName = mContext.getPackageName();
				mApplication.setExternalId(packageName);
				mApplication.setPackage(packageName);
				mApplication.setName(packageName);
				mApplication.setViewable(false);
			}
		}
		if(mApplication == null)
			throw new ApplicationNotFoundException(mAndroidApp.getPackageName());
	}

	/**
	 * Carries a SyncUserDataStatus out of the nested calls, and syncUserData returns it as the
	 * result.
	 */
	private static class SyncException extends Exception {
		private final SyncUserDataStatus mStatus;

		public SyncException(Exception innerException,
                            String message,
                            SyncUserDataStatus status) {
			super(message, innerException);
			mStatus = status;
		}

		public SyncException(String message, SyncUserDataStatus status) {
			super(message);
			mStatus = status;
		}
		
		public SyncUserDataStatus getStatus() {
			return mStatus;
		}
	}
	
	/**
	 * The steps run in a fixed order: login, upload, apply (ReadWrite only), save baseline. When
	 * any step throws, saveCurrentData is skipped, so the coin and XP baseline and the mission
	 * queue stay as they were and the next sync sends the same changes again. A SyncException
	 * yields its own status; any other exception yields FailureInvalidResponse.
	 */
	private SyncUserDataStatus syncUserData(Countdown timeout) throws ApplicationNotFoundException {
		loadAppIfNull();

        if (!mConnMon.isConnected()) {
            if(Ln.isVerboseEnabled())
                Ln.v("No data connection - cannot sync user data");
            return SyncUserDataStatus.FailureConnectionProblem;
        }

        if (mSyncUri == null) {
        	if(Ln.isDebugEnabled())
        		Ln.d("Cannot sync - no sync URL given. Did you call setsyncUri() before syncing?");
            return SyncUserDataStatus.FailureConnectionProblem;
        }
        
        if(mGetUserServerID == null) {
        	if(Ln.isDebugEnabled())
        		Ln.d("Cannot sync - no get user server ID URL given. Did you call setGetServerIDUri() before syncing?");
            return SyncUserDataStatus.FailureConnectionProblem;
        }

        try {

            // The JSONException catch must precede the general one: parse failures map to
            // FailureInvalidResponse, while every other login error maps to
            // FailureConnectionProblem.
            IAccountService.UserSession userSession = null;
            try {
                IAccountService accountService = DalrodexSdk.getAccountService();
                userSession = accountService.login(timeout);
            }catch (JSONException e) {
                Ln.e(e);
                throw new SyncException(e, "login() - JSON Parse failure", SyncUserDataStatus.FailureInvalidResponse);
            }catch (Exception e) {
                throw new SyncException(e, "login() - An exception occured", SyncUserDataStatus.FailureConnectionProblem);
            }

            JSONObject userDataFromServer = sendUserData(timeout, userSession);

			//Only the READ WRITE version will update local data with the user data from server.
			if(mAdapterType == SyncAdapterType.ReadWrite)
				updateLocalData(timeout, userDataFromServer);

			// Runs after updateLocalData, so the stored baseline equals the balances after the
			// server values were applied. The next diff starts from there, and the sent missions
			// leave the queue only after a successful exchange.
			saveCurrentData();
        }catch(SyncException e){
        	if(Ln.isDebugEnabled())
        		Ln.d("Login failed, returned status: %s",e.getStatus());
            return e.getStatus();

        }catch (Exception e){
            return SyncUserDataStatus.FailureInvalidResponse;
        }
        return SyncUserDataStatus.Successful;
	}
	
	/**
	 * Stores the current coins and XP as the baseline for the next diff and takes the missions
	 * the upload sent out of the queue of completed missions. One completed meanwhile stays queued.
	 */
	private void saveCurrentData() {
		//Save the current status received from the user data server
		FilePref.Editor editor = DalrodexSdk.getAppPref().edit();
		
		// Example: if the server set the balance to 120, 120 becomes the baseline; a later local
		// balance of 150 makes the next upload send coinsToAdd 30.
		editor.putInt(KEY_LAST_COIN_BALANCE, mAwardsManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID));
        editor.putInt(KEY_LAST_XP, mAwardsManager.getExperiencePoints());
        try {
            Set<String> queuedMissions = DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS);
            // Only the entries sendUserData put in mSentMissions are removed: if the queue was {A,
            // B} at upload and C was completed meanwhile, {C} remains.
            queuedMissions.removeAll(mSentMissions);
            editor.putStringSet(KEY_LAST_COMPLETED_MISSIONS, queuedMissions);
        } catch (FilePref.InvalidSetEntryException e) {
            // On failure the coins and XP baseline is still committed below, but the queue is left
            // as it was.
            Ln.e(e, "UserDataDown invalid empty hashset!");
        }
		editor.commit();
		
		if(Ln.isDebugEnabled()) {
			FilePref pref = DalrodexSdk.getAppPref();
			Ln.d("saveCurrentData() New last levels %s sync: <Last: Coins=%d; PremiumCoins=%d; XP=%d>;",
				mAdapterType.toString(),
				pref.getInt(KEY_LAST_COIN_BALANCE, 0),
				0,
				pref.getInt(KEY_LAST_XP, 0));
			Ln.d("saveCurrentData() New current levels %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>;",
				mAdapterType.toString(),
				mAwardsManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID),
				0,
				mAwardsManager.getExperiencePoints());
		}
	}
	
	/**
	 * Reads the tutorial flags, coins, premium coins and XP first; a missing or mistyped key
	 * throws JSONException and ends the sync with FailureInvalidResponse. Coins, XP and tutorial
	 * state are applied before the mission loop, so a parse error inside the loop leaves them
	 * applied.
	 */
	private void updateLocalData(Countdown timeout, JSONObject userDataFromServer) throws SyncException {

		FilePref.Editor editor = DalrodexSdk.getAppPref().edit();
		try {
			boolean wasTutorialPart1Displayed = userDataFromServer.getBoolean("TutorialPart1");
			// Its value is discarded, but getBoolean still throws if the key is absent, so the
			// response must contain it.
			userDataFromServer.getBoolean("TutorialPart2");
			
			int newCoinBalance = userDataFromServer.getInt("Coins");
			// Only logged; no premium balance is stored locally.
			int newPremiumCoinBalance = userDataFromServer.getInt("PremiumCoins");
			int newXP = userDataFromServer.getInt("Xp");
			if(Ln.isDebugEnabled())
				Ln.d("updateLocalData() New levels received on %s sync: <New: Coins=%d; PremiumCoins=%d; XP=%d>;",
					mAdapterType.toString(),
					newCoinBalance,
					newPremiumCoinBalance,
					newXP);
			
			int maxCoins = DalrodexSdk.MAX_ALLOWED_AWARD_VALUE;
			
			//Here we save the mGT completed status
			TutorialState newGTState = new TutorialState();
			newGTState.setTutorialPart1Displayed(wasTutorialPart1Displayed);
			
			mGTStateRepo.save(newGTState);
			
			mAwardsManager.setCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID,
				Math.min(newCoinBalance, maxCoins)); // Limit coins to 745K max
			// XP is capped with the same limit as coins.
			mAwardsManager.setExperiencePoints(Math.min(newXP, maxCoins));
			
			
			// The flag set next is cleared in the finally block, whether the loop completes or
			// throws.
			JSONArray completedMissions = userDataFromServer.getJSONArray("UnlockedMissions");
			//Keeps the repository observer from queuing these missions for upload
			mIsCurrentlyUpdatingMissions = true;

			//Reading the Non existing unlocked missions that could be already stored locally
            final Set<String> nonExistingUnlockedMissions = DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);

            // A server mission found in the repository is marked completed; one not found is added
            // to the stored set of nonexisting missions, which keeps growing across syncs until
            // removeNonExistingUnlockedMission takes entries out.
            for(int i=0; i<completedMissions.length(); i++)
			{
				JSONObject currentMission = completedMissions.getJSONObject(i);
				Mission existingMission = null;
                try {
                    // An IOException is only logged, and the mission is then treated as not held
                    // locally and deferred.
                    existingMission = mMissionRepository.get(currentMission.getString("AppName"), currentMission.getString("MissionId"));
                } catch (IOException e) {
                    Ln.e("updateLocalData() - failed getting mission for app %s with id %s", currentMission.getString("AppName"), currentMission.getString("MissionId"));
                }
				// Only the external id is set; that is all setCompleted receives about the app.
				Application app = new Application();
				app.setExternalId(currentMission.getString("AppName"));
				
				if(existingMission == null) {
					if(Ln.isDebugEnabled())
						Ln.v("updateLocalData() Got an unlocked mission which we currently don't have: AppName: %s; MissionId: %s, unlock will be defered to sync", currentMission.getString("AppName"), currentMission.get("MissionId"));

                    // Saving missions which do not exists locally yet,
                    // so they can be unlocked later

                    final String nonExistingMissionId = getNonExistingUnlockedMissionId(currentMission.getString("AppName"), currentMission.getString("MissionId"));
                    // Example: AppName "appX" and MissionId "m5" are stored as "appX|m5", the same
                    // id removeNonExistingUnlockedMission expects.
                    nonExistingUnlockedMissions.add(nonExistingMissionId);
				}
				else {
					// Any repository update this triggers is ignored by the observer, because the
					// flag is still set.
					mAwardsManager.setCompleted(app, existingMission, IAwardsManager.CompletedMissionSource.SyncExisting);
				}
			}

            //storing the non existing unlocked missions in the pref
            try {
                // This editor is committed only here, so the nonexisting set is saved only when
                // the whole response parsed.
                editor.putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, nonExistingUnlockedMissions).commit();
            } catch (FilePref.InvalidSetEntryException e) {
                Ln.e(e, "updateLocalData() invalid nonExistingUnlockedMissions hashset given");
            }
		} catch (JSONException e) {
			throw new SyncException(e, "updateLocalData() - Failed parsing json from server", SyncUserDataStatus.FailureInvalidResponse);
		} finally {
			// Cleared on every path, so later local completions are queued again.
			mIsCurrentlyUpdatingMissions = false;
		}
	}
	
	/**
	 * Builds the upload from the differences between the current balances and the stored baseline
	 * plus the queued missions, posts it with the session cookie, and returns the "d" object once
	 * the server has accepted the coin changes and sent a non-null mission list.
	 */
	private JSONObject sendUserData(Countdown timeout, IAccountService.UserSession userSession) throws SyncException {
		// Defaults to 0 when no sync has been stored yet.
		long lastUserDataSync = DalrodexSdk.getAppPref().getLong(KEY_LAST_USER_DATA_SYNC, 0);

        // Getting current awards from AwardsManager
		int currentCoinBalance = mAwardsManager.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID);
        int currentXp = mAwardsManager.getExperiencePoints();

        // Getting last awards from preferences
		int lastCoinBalance = DalrodexSdk.getAppPref().getInt(KEY_LAST_COIN_BALANCE, 0);
		// Always 0: premium coins are neither tracked nor sent, and this value is only logged.
		int lastPremiumCoinBalance = 0;
		int lastXp = DalrodexSdk.getAppPref().getInt(KEY_LAST_XP, 0);

        // Calculating the awards diff
		int coinBalanceDiff = currentCoinBalance - lastCoinBalance;
        int xpDiff = currentXp - lastXp;
		
		JSONObject input = new JSONObject();
		
		if(Ln.isDebugEnabled()) {
			Ln.d("sendUserData() - Performing %s sync: <Current: Coins=%d; PremiumCoins=%d; XP=%d>; <Last: Coins=%d; PremiumCoins=%d; XP=%d>; <Diff: Coins=%d; PremiumCoins=%d; XP=%d>",
				mAdapterType.toString(),
				currentCoinBalance,
                0,
				currentXp,
				lastCoinBalance,
                lastPremiumCoinBalance,
				lastXp,
				coinBalanceDiff,
                0,
				xpDiff);
			
			// The account service is fetched only to log the client user id when debug logging is
			// on.
			IAccountService accountService = MoDi.getInjector(mContext).getInstance(IAccountService.class);
			
			Ln.d("sendUserData() UserSession: %s",userSession);
			Ln.d("sendUserData() ClientUserId: %s",accountService.getClientUserId());
			Ln.d("sendUserData() Timeout Remaining: %d",timeout.remaining());
		}

	   TutorialState gtState = mGTStateRepo.load();

        try {
			input.put("userId", userSession.getUserId());
			input.put("xpToAdd", xpDiff);
			input.put("coinsToAdd", coinBalanceDiff);
            input.put("premiumCoinsToAdd", 0);

			input.put("timestamp", lastUserDataSync);
			input.put("appName", mApplication.getName());
			input.put("tutorialPart1", gtState.wasTutorialPart1Displayed());
			input.put("tutorialPart2", false);

            final Set<String> completedMissions = DalrodexSdk.getAppPref().getStringSet(KEY_LAST_COMPLETED_MISSIONS);
            // Remembers exactly what this upload sent, so saveCurrentData removes only these
            // entries from the queue.
            mSentMissions = completedMissions;
            final JSONArray missionsToUnlock = new JSONArray();
            for (String completedMission : completedMissions) {
                JSONObject mission = new JSONObject();
                // The limit of 2 splits at the first '|' only, so a badge id may contain '|'; an
                // entry without '|' throws ArrayIndexOutOfBoundsException, which syncUserData
                // turns into FailureInvalidResponse.
                String[] missionString = completedMission.split("\\|",2);
                mission.put("AppName", missionString[0]);
                mission.put("MissionId", missionString[1]);
                missionsToUnlock.put(mission);
            }

			input.put("missionsToUnlock", missionsToUnlock);

            // Social profile data must be JSON text; if it fails to parse, the exception is only
            // printed and the request goes out without "facebookData".
            String facebookData = DalrodexSdk.getSocialProfileData();
            if (facebookData != null) {
                JSONObject facebookJsonObject = new JSONObject(facebookData);
                input.put("facebookData", facebookJsonObject);
            }
        }
        catch (JSONException exc) {
            // Any JSONException raised while building the body is only printed, and the request is
            // still sent with the fields added before it.
            exc.printStackTrace();
        }

		HttpUtils.HttpDownloadResult<String> httpDownloadRes;
        try {
            // The remaining timeout is cast to int for both the client and the request.
            HttpClient client = mHttpFactory.create((int) timeout.remaining());

            if(Ln.isDebugEnabled()){
                Ln.d("sendUserData() SyncUri: %s Sending User Data: %s",mSyncUri, input.toString());
            }

            // Authentication uses the current session's cookie; any failure here, a missing
            // session included, becomes FailureConnectionProblem.
            Map.Entry<String, String> cookie = DalrodexSdk.getAccountService().getCurrentUserSession().getMoCookie();
            HashMap<String, String> cookies = new HashMap<>();
            cookies.put(cookie.getKey(), cookie.getValue());

            httpDownloadRes = HttpUtils.downloadDataAsString(mSyncUri, client, HttpUtils.HttpRequestType.POST, null, null, cookies, input.toString(), (int)timeout.remaining());
        } catch (Exception e) {
            throw new SyncException(e, "An exception has occured", SyncUserDataStatus.FailureConnectionProblem);
        }
		if (httpDownloadRes == null) {
			throw new SyncException("Http response from server is null", SyncUserDataStatus.FailureConnectionProblem);
		}
	
		String responseText = httpDownloadRes.getResult();
        long serverCurrentTimestamp = httpDownloadRes.getServerCurrentTimestamp();
		if(Ln.isDebugEnabled() && mAdapterType == SyncAdapterType.ReadWrite)
			Ln.d("sendUserData() Received from server: %s", responseText);
		
		try {
            final JSONObject json = new JSONObject(responseText);
            // A body without "d" is treated as a server error report; if one of its three fields
            // is missing, getString throws and the result is FailureInvalidResponse instead.
            if(!json.has("d")){
                String exceptionDetails = json.getString("ExceptionDetail");
                String exceptionType = json.getString("ExceptionType");
                String exceptionMessage = json.getString("Message");
                throw new SyncException(AndroidUtils.usFormat("Got an exception from server: Type: %s; message: %s; details: %s", exceptionType, exceptionMessage, exceptionDetails), SyncUserDataStatus.FailureInvalidResponse);
            }
            final JSONObject userData = json.getJSONObject("d");

			boolean isCoinsUpdateValid = userData.getBoolean("IsCoinsUpdateValid");
			boolean isPremiumCoinsUpdateValid = userData.getBoolean("IsPremiumCoinsUpdateValid");
			// If either flag is false the result is FailureInsufficientFunds, nothing local is
			// changed and the baseline and queue stay as they were.
			if (!isCoinsUpdateValid || !isPremiumCoinsUpdateValid)
				throw new SyncException(AndroidUtils.usFormat("Insufficient funds when syncing user data: CoinsUpdate: %s; PremiumCoinsUpdate: %s", isCoinsUpdateValid, isPremiumCoinsUpdateValid), SyncUserDataStatus.FailureInsufficientFunds);
			
			// isNull is also true when the key is absent, so the list must be present and
			// non-null.
			if(userData.isNull("UnlockedMissions")){
                throw new SyncException("Invalid unlocked missions", SyncUserDataStatus.FailureInvalidMissions);
            }

            // The timestamp is stored here, before updateLocalData and saveCurrentData run, so it
            // advances even if one of them fails later.
            if(Ln.isDebugEnabled())
				Ln.d(
                	"sendUserData() - UserDataSyncAdapter new timestamp %d retreived from server",
					serverCurrentTimestamp);
			// Sent as the timestamp of the next upload.
			DalrodexSdk.getAppPref().edit().putLong(KEY_LAST_USER_DATA_SYNC, serverCurrentTimestamp).commit();
			
			return userData;
		} catch (JSONException e) {
			throw new SyncException(e, "Failed parsing response JSONS", SyncUserDataStatus.FailureInvalidResponse);
		}
	}
    /**
     * Copies facebookMap's value for facebookMapId into jsonObj under jsonId and returns true when
     * the key is present and passes the "NA" check; otherwise returns false and leaves jsonObj
     * unchanged.
     */
    private boolean insertFacebookDataToJsonObjectFromFacebookMap(HashMap<String,String> facebookMap, String facebookMapId, String jsonId, JSONObject jsonObj) throws JSONException{
        if (facebookMap.containsKey(facebookMapId) && facebookMap.get(facebookMapId)!="NA"){
            jsonObj.put(jsonId,facebookMap.get(facebookMapId));
            return true;
        }
        return false;
    }

    public Set<String> getNonExistingUnlockedMissions() {
        return DalrodexSdk.getAppPref().getStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS);
    }

    /**
     * Example: ("appX", "m5") gives "appX|m5", the same form updateLocalData stores.
     */
    public String getNonExistingUnlockedMissionId(String externalId, String badgeId) {
        return externalId + "|" + badgeId;
    }

    /**
     * Writes the set back only when the id was present; an unknown id leaves the preferences
     * untouched, and a failed store is logged only when debug logging is on.
     */
    public void removeNonExistingUnlockedMission(String nonExistingMissionId) {
        final Set<String> nonExistingUnlockedMissions = getNonExistingUnlockedMissions();
        if (nonExistingUnlockedMissions.remove(nonExistingMissionId)) {
                if (Ln.isDebugEnabled()) {
                    Ln.d("Removing %s from nonexisting missions list", nonExistingMissionId);
                }
                try {
                    DalrodexSdk.getAppPref().edit().putStringSet(KEY_NONEXISTING_UNLOCKED_MISSIONS, nonExistingUnlockedMissions).commit();
                } catch (FilePref.InvalidSetEntryException e) {
                    if (Ln.isDebugEnabled()) {
                        Ln.e(e, "Unable to store set when removing '%s'", nonExistingMissionId);
                    }
                }
            }
        }

}
