/*
 * Implements the account API for the app hosting the SDK. Every app-scoped call first resolves the
 * Application record for this package through loadAppIfNull, caches it in mApplication, and then
 * delegates to the cloud-variable repository or the awards manager. Coin deposits and withdrawals
 * run as tasks on the injected executor; spends report back through the caller's callback. Device
 * identity prefers a GUID kept in a file preference and mirrored to external storage, falling back
 * to the IMSI and then the Android id. Login stores the server user id, token, expiry and server
 * timestamp in the SDK app preferences, and getCurrentUserSession rebuilds the session from those
 * same keys.
 */
package norrolio.common.services.account.impl;

import android.net.Uri;
import android.os.Build;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataSyncAdapterBase;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServiceImpl implements IAccountService
{
    /**
     * Prepended to every game-supplied key by getGameVarKey; such keys therefore always start with
     * "GAME:" and cannot equal the "@@"-named update keys read directly below.
     */
    private static final String GAMEVAR_PREFIX = "GAME:";

    /**
     * Cached record of the running app; it stays null until loadAppIfNull finds it or
     * setApplication supplies it, and it is not final so either path can fill it later.
     */
    private Application mApplication;

    private final android.app.Application mAndroidApp;

    private final IAppManager mAppManager;

    private final ICloudVariableRepository mCloudRepository;

    private final IAwardsManager mAwardsManager;

    /**
     * Runs coin deposits and withdrawals away from the calling thread, so spendCoins and earnCoins
     * return before the balance changes.
     */
    private final Executor mExecutor;

    private final UserDataDownSyncAdapter mUserDataSyncAdapter;

    private final SyncService mSyncService;

    /**
     * Name of the file preference that holds the generated GUID; the session keys below go to the
     * SDK-wide app preference instead.
     */
    private static final String PREF_NAME = "norrolio.common.services.account.impl.AccountServiceImpl";

    private static final String PREF_USER_ID_GUID = "userId_GUID";

    private static final String USER_ID_GUID_FILE_NAME = "user_id_guid";

    private static final String KEY_SERVER_USER_ID = "user_id";

    private static final String KEY_SESSION_TOKEN = "session_token";

    private static final String KEY_SESSION_TOKEN_EXPIRATION = "session_token_expiration";

    @Inject
    public AccountServiceImpl(android.app.Application app,
                              IAppManager appManager,
                              ICloudVariableRepository cloudVardRepo,
                              IAwardsManager awardsManager,
                              Executor executor,
                              final UserDataDownSyncAdapter userDataAdapter,
                              SyncService syncService)
    {
        super();

        mAndroidApp = app;
        mAppManager = appManager;
        mCloudRepository = cloudVardRepo;
        mAwardsManager = awardsManager;
        mExecutor = executor;
        mUserDataSyncAdapter = userDataAdapter;
        mSyncService = syncService;
    }

    /**
     * Looks up the app by package name only while nothing is cached. An IOException is logged and
     * leaves mApplication null, so the second check turns both a failed lookup and a missing
     * record into ApplicationNotFoundException, and the next call tries the lookup again.
     */
    private void loadAppIfNull() throws ApplicationNotFoundException
    {
        if (mApplication == null)
        {
            try
            {
                mApplication = mAppManager.getLocalRepository().getByPackage(mAndroidApp.getPackageName());
            }
            catch (IOException e)
            {
                Ln.e(e, "AccountService cannot load current running app from repository");
            }
        }

        if (mApplication == null)
        {
            throw new ApplicationNotFoundException(mAndroidApp.getPackageName());
        }
    }

    @Override
    public float getCloudVariable(String key) throws ApplicationNotFoundException
    {
        loadAppIfNull();

        if (Ln.isDebugEnabled())
        {
            Ln.d("getCloudVar(\"%s\") called...", key);
        }

        String keyName = getGameVarKey(key);

        try
        {
            if (Ln.isDebugEnabled())
                Ln.d("Querying Key: '%s' in App: '%d'...", keyName, mApplication.getID());

            float value = mCloudRepository.queryCloudValue(mApplication,
                    keyName);

            if (Ln.isDebugEnabled())
                Ln.d("Got value: '%f'", value);

            return value;

        }
        catch (IllegalArgumentException e)
        {
            if (Ln.isDebugEnabled())
                Ln.d("Key not found");

            return Float.NaN;
        }
    }

    @Override
    public void setCloudVariable(String key, final float value) throws ApplicationNotFoundException
    {
        loadAppIfNull();

        if (Ln.isDebugEnabled())
        {
            Ln.v("setCloudVar(\"%s\", %f) called...", key, value);
        }

        final String keyName = getGameVarKey(key);

        if (Ln.isVerboseEnabled())
        {
            Ln.v("Storing value under key: '%s' in app: %s", keyName, value);
        }

        mCloudRepository.storeCloudValue(mApplication, keyName, value);
    }

    /**
     * Example: "lives" becomes "GAME:lives". It is public and static, so other code can build the
     * same stored key name without an instance.
     */
    public final static String getGameVarKey(String key)
    {
        return AndroidUtils.usFormat("%s%s", GAMEVAR_PREFIX, key);
    }

    @Override
    public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException
    {
        loadAppIfNull();
        // Passes only the app to the repository; no key prefix is added here, unlike the
        // single-key getters and setters.
        return mCloudRepository.getAllCloudValues(mApplication);
    }

    @Override
    public void setAllCloudVariables(Map<String, Float> toUpdate) throws ApplicationNotFoundException
    {
        loadAppIfNull();

        if (Ln.isVerboseEnabled())
        {
            Ln.v("setAllCloudVariables(\"%s\") called...", toUpdate.toString());
        }

        // The map's keys go to bulkUpdate exactly as given, without the prefix that
        // setCloudVariable adds through getGameVarKey.
        mCloudRepository.bulkUpdate(mApplication, toUpdate);
    }

    @Override
    public void unlockBadge(String badgeName) throws ApplicationNotFoundException
    {
        loadAppIfNull();
        mAwardsManager.unlockBadge(mApplication, badgeName);
    }

    @Override
    public boolean isBadgeUnlocked(String name) throws ApplicationNotFoundException
    {
        loadAppIfNull();
        return mAwardsManager.isBadgeUnlocked(mApplication, name);
    }

    @Override
    public boolean isBadgeEnabled(String name)
    {
        // Reports every badge name as enabled, with no lookup and without resolving the app.
        return true;
    }

    @Override
    public int getPlayerXp()
    {
        return mAwardsManager.getExperiencePoints();
    }

    @Override
    public int getPlayerLevel()
    {
        // The level is the rank of the awards manager's current experience level.
        return mAwardsManager.getCurrentExperienceLevel().getRank();
    }

    @Override
    public void earnCoins(final String currencyId, final int amount)
    {
        // Amounts of zero or less are dropped without any error. The deposit runs on the executor,
        // so unless that executor runs tasks inline, a queryCoinBalance made right after may not
        // include it yet.
        if (amount > 0)
        {
            mExecutor.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        mAwardsManager.depositAmount(currencyId, amount);
                    }
                    catch (WithdrawException e)
                    {
                        // Should never happen
                        Ln.e(e, "Should never happen when depositing a positive amount!");
                    }
                }
            });
        }
    }

    @Override
    public String spendCoins(final String currencyId,
                           final String item,
                           final int amount,
                           final SpendCoinsCallback callback)
    {
        // For amounts of zero or less, no task is queued, no callback fires and null is returned;
        // otherwise the random UUID is returned at once and later handed to the callback on the
        // executor's thread.
        if (amount > 0)
        {
            // The caller holds this lock while it submits the task, and the task must take the
            // same lock before withdrawing. So the withdrawal cannot begin until execute has
            // returned and the caller has left its block. onSpendCompleted also runs while the
            // task holds the lock.
            final Object monitor = new Object();
            final String transaction = UUID.randomUUID().toString();
                    synchronized (monitor)
                    {
                        mExecutor.execute(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    synchronized (monitor)
                                    {
                                        mAwardsManager.withdrawAmount(currencyId, amount);
                                        if (callback != null)
                                        {
                                            callback.onSpendCompleted(transaction, item);
                                        }
                                    }
                                }
                                catch (WithdrawException e)
                                {
                                    if (callback != null)
                                    {
                                        // Every WithdrawException is reported as
                                        // SPEND_FAILURE_INSUFFICIENT_FUNDS; this path produces no
                                        // other failure code.
                                        callback.onSpendFailed(transaction, item, SPEND_FAILURE_INSUFFICIENT_FUNDS);
                                    }
                                }
                            }
                        });
                    }
            return transaction;
        }

        return null;
    }

    @Override
    public int queryCoinBalance(String currencyId)
    {
        return mAwardsManager.getCoinBalance(currencyId);
    }

    @Override
    public Version getLatestGameVersion()
    {
        // Start with the installed version, so we have one even if the check below fails
        int[] arrVersion = AndroidUtils.getMyVersion(mAndroidApp);
        Version version = new Version();
        // Takes the first three entries of the installed version as major, minor and build, so
        // getMyVersion must return at least three elements.
        version.major = arrVersion[0];
        version.minor = arrVersion[1];
        version.build = arrVersion[2];

        try
        {
            loadAppIfNull();
            // Now try to get server info
            try
            {
                Float majorF = mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MAJOR");
                Float minorF = mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MINOR");
                Float buildF = mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_BUILD");

                // The server's values replace the installed ones only when all three are present;
                // if any one is NaN, all three installed numbers stay. intValue truncates, e.g.
                // 2.9 becomes 2.
                if (!Float.isNaN(majorF) && !Float.isNaN(minorF) && !Float.isNaN(buildF))
                {
                    version.major = majorF.intValue();
                    version.minor = minorF.intValue();
                    version.build = buildF.intValue();
                }
            }
            catch (IllegalArgumentException e)
            {
                L.w(e, "cannot retrieve latest game version from storage, reverting to %s", version);
            }
        }
        catch (ApplicationNotFoundException e)
        {
            // A missing app record is logged, and the installed version is still returned.
            Ln.e(e, "getLatestVersion Failed!");
        }

        return version;
    }

    @Override
    public boolean isUpdateMandatory()
    {
        boolean result = false;

        try
        {
            loadAppIfNull();
            Float isUpdateMandatoryF = mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_IS_MANDATORY");
            // Only a stored value of exactly 1 means mandatory; 0, 2 or NaN all give false. A
            // missing key or a missing app also falls back to false, via the catch blocks.
            result = isUpdateMandatoryF == 1f;
        }
        catch (IllegalArgumentException e)
        {
            Ln.e(e, "isUpdateMadatory var not in cloud repository, resorting to false");
        }
        catch (ApplicationNotFoundException e)
        {
            Ln.e(e, "isUpdateMandatory Failed!");
        }

        return result;
    }



    /**
     * Translates a user-data sync status into a SPEND_FAILURE_* code. Any status not listed,
     * including success, maps to SPEND_FAILURE_NO_CONN, so it should only be called for failures.
     */
    private static final int syncStatusToApiReason(UserDataSyncAdapterBase.SyncUserDataStatus status)
    {
        switch (status)
        {
            case FailureConnectionProblem: return SPEND_FAILURE_NO_CONN;
            case FailureInsufficientFunds: return SPEND_FAILURE_INSUFFICIENT_FUNDS;
            case FailureInvalidResponse: return SPEND_FAILURE_INVALID_AMOUNT;
            case FailureInvalidMissions: return SPEND_FAILURE_INVALID_MISSIONS;
            default: return SPEND_FAILURE_NO_CONN; // undefined statuses
        }
    }

    private void asyncPurchase(final String transaction, final String item, final SpendCoinsCallback callback)
    {
        // Send request to sync service and wait asynchronously without blocking the game.
        final int transactionSyncId = transaction.hashCode();
        SyncListener transactionListener = new SyncListener()
        {
            @Override
            public void onSyncTimeout(int id)
            {
                if (id == transactionSyncId)
                {

                }
            }

            @Override
            public void onSyncSuccess(int id)
            {
                if (id == transactionSyncId)
                {

                }
            }

            @Override
            public void onSyncStarted(int id)
            {
                if (id == transactionSyncId)
                {

                }
            }

            @Override
            public void onSyncFailure(int id)
            {
                if (id == transactionSyncId)
                {

                }
            }

            @Override
            public void onAdapterSuccess(int id, Class<?> adapter)
            {
                if (id == transactionSyncId)
                {
                    if (!UserDataDownSyncAdapter.class.equals(adapter))
                    {
                        return;
                    }

                    mUserDataSyncAdapter.getSyncStatus();
                    mSyncService.removeListener(this);
                }
            }

            @Override
            public void onAdapterStart(int id, Class<?> adapter)
            {
                if (id == transactionSyncId)
                {


                }
            }

            @Override
            public void onAdapterFailure(int id, Class<?> adapter)
            {
                if (id == transactionSyncId)
                {
                    if (!UserDataDownSyncAdapter.class.equals(adapter))
                    {
                        return;
                    }

                    mUserDataSyncAdapter.getSyncStatus();
                    mSyncService.removeListener(this);
                }
            }

            private void invokeCallback(UserDataSyncAdapterBase.SyncUserDataStatus status)
            {
                if (callback != null)
                {
                    if (status == UserDataSyncAdapterBase.SyncUserDataStatus.Successful)
                    {
                        callback.onSpendCompleted(transaction, item);
                    }
                    else
                    {
                        callback.onSpendFailed(transaction, item, syncStatusToApiReason(status));
                    }
                }
            }
        };

        mSyncService.addListener(transactionListener);
        mSyncService.syncNow(transactionSyncId, true, Integer.MAX_VALUE);
    }

    /**
     * Sets the cached app only when none is cached yet, unless force is true; seeding it here lets
     * later calls skip the package lookup.
     */
    public void setApplication(Application app, boolean force)
    {
        if (mApplication == null || force)
        {
            mApplication = app;
        }
    }

    @Override
    public ClientUserId getClientUserId()
    {
        // Order of preference: the stored GUID, then the IMSI, then the Android id.
        ClientUserId clientUserId = retrieveClientUserIdGuid();

        if (clientUserId == null)
        {
            ClientUserId.UserIdType type = ClientUserId.UserIdType.IMSI;
            String userId = AndroidUtils.getSubscriberId(mAndroidApp);
            // The IMSI is used only if it is non-null and exactly IMSI_LENGTH (15) characters
            // after trimming; e.g. a 5-character subscriber id falls back to the Android id. A
            // null or blank value fails the same test.
            if (userId == null || userId.trim().equals("") || userId.trim().length() != IMSI_LENGTH)
            {
                type = ClientUserId.UserIdType.AndroidId;
                userId = AndroidUtils.getAndroidId(mAndroidApp);
            }

            return new ClientUserId(userId, type);
        }
        else
        {
            return clientUserId;
        }
    }

    /**
     * Returns the GUID from the file preference if present. Otherwise, with external storage
     * available, it reads the GUID file and, if that is unusable, writes a new UUID there. It
     * returns null when there is no preference value and no external storage, or when the write
     * fails, so the caller falls back to device ids.
     */
    private ClientUserId retrieveClientUserIdGuid()
    {
        FilePref pref = new FilePref(mAndroidApp, PREF_NAME);
        // First try to get it from preferences
        String userIdGuid = pref.getString(PREF_USER_ID_GUID, null);
        // If we don't have in preferences
        if (userIdGuid == null)
        {
            // If we have sdcard, try to get the GUID from there
            if (AndroidUtils.hasSdCard())
            {
                // Generate a possibly valid guid
                String randomUuid = UUID.randomUUID().toString();

                // path to the user id guid file in the SDCard (no leading "/")
                String userGuidFilePath = AndroidUtils.usFormat("%s/%s", DalrodexSdk.EXTERNAL_DIRECTORY, USER_ID_GUID_FILE_NAME);

                IResourceHelper resourceHelper = MoDi.getInjector(mAndroidApp).getInstance(IResourceHelper.class);

                // try to get the guid from the file
                try
                {
                    // A missing file is treated as no GUID, which leads to writing a fresh one.
                    userIdGuid =  resourceHelper.readExternalFile(userGuidFilePath);

                }
                catch (FileNotFoundException e)
                {
                    userIdGuid = null;
                }

                // And now check if valid by comparing length
                if (userIdGuid == null || userIdGuid.length() != randomUuid.length())
                {
                    // If not valid, write generated one back to the file
                    userIdGuid = null;

                    // The preference is written only after the file write succeeds, keeping the
                    // two copies the same; on failure this method returns null.
                    if (resourceHelper.writeExternalFile(userGuidFilePath, randomUuid))
                    {
                        userIdGuid = randomUuid;
                        pref.edit().putString(PREF_USER_ID_GUID, userIdGuid).commit();

                        if (Ln.isDebugEnabled())
                        {
                            Ln.d("Generated user id guid: %s, stored in sdcard and saved into file pref", userIdGuid);
                        }
                    }
                    else
                    {
                        if (Ln.isDebugEnabled())
                        {
                            Ln.d("Failed writing user id GUID!");
                        }
                    }
                }
                else if (Ln.isDebugEnabled())
                {
                    Ln.d("Guid is valid!");
                }
            }
        }

        if (userIdGuid != null)
        {
            return new ClientUserId(userIdGuid, ClientUserId.UserIdType.GUID);
        }
        else
        {
            return null;
        }
    }

    @Override
    public UserSession getCurrentUserSession()
    {
        // Always builds a fresh session from the stored values and never returns null; before any
        // login the id and token are null and the expiry is 0, so the result is invalid.
        final FilePref pref = DalrodexSdk.getAppPref();
        String userId = pref.getString(KEY_SERVER_USER_ID, null);
        String token = pref.getString(KEY_SESSION_TOKEN, null);
        long tokenExpiration = pref.getLong(KEY_SESSION_TOKEN_EXPIRATION, 0);

        return new UserSession(userId, token, tokenExpiration);
    }

    /**
     * Set to true by every successful login; while it is false, login calls the server even if the
     * stored session is still valid.
     */
    private static final String KEY_DONE_RELOGIN_AFTER_UPGRADE = "UserData.done.relogin.after.update";

    private static final String KEY_SERVER_TIMESTAMP = "UserData.server.timestamp";

    @Override
    public UserSession login(Countdown timeout) throws JSONException
    {
        final FilePref pref = DalrodexSdk.getAppPref();
        long serverTimestamp = pref.getLong(KEY_SERVER_TIMESTAMP, 0);

        final IHttpClientFactory httpFactory = MoDi.getInjector(mAndroidApp).getInstance(IHttpClientFactory.class);

        final boolean doneReloginAfterUpdate = pref.getBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, false);

        UserSession session = getCurrentUserSession();
        final HttpClient client = httpFactory.create((int) timeout.remaining());
        if (!session.isValid() || !doneReloginAfterUpdate)
        {
            if (Ln.isDebugEnabled())
            {
                Ln.d("login() - Session is invalid, logging in...");
            }

            // If it's not valid, we need to login to the server getting a new token

            String url = DalrodexSdk.getServerUri();

            ClientUserId clientUserId = MoDi.getInjector(mAndroidApp)
                    .getInstance(IAccountService.class)
                    .getClientUserId();

            // Fill in the UserId and idType
            url = url.replace("{clientUserId}", clientUserId.getUserId());
            url = url.replace("{idType}", clientUserId.getType().toString());

            // Add additional parameters
            if (StringUtils.isNotEmpty(Build.MODEL))
            {
                // Optional device details are appended as extra query parameters, each URI-encoded
                // and each skipped when unavailable.
                url += "&device=" + Uri.encode(Build.MODEL);
            }

            String imsi = AndroidUtils.getSubscriberId(mAndroidApp);
            if (imsi != null)
            {
                url += "&userImsi=" + Uri.encode(imsi);
            }

            String androidId = AndroidUtils.getAndroidId(mAndroidApp);
            if (androidId != null)
            {
                url += "&userAndroidId=" + Uri.encode(androidId);
            }

            final HttpUtils.HttpDownloadResult<String> httpDownloadRes = HttpUtils.downloadDataAsString(
                    url,
                    client,
                    HttpUtils.HttpRequestType.GET,
                    null,
                    null,
                    null,
                    null,
                    (int) timeout.remaining());

            // With a null download result nothing is saved, and the method returns whatever
            // session is already stored, which may still be invalid.
            if (httpDownloadRes != null)
            {
                String loginDataJsonString = httpDownloadRes.getResult();

                if (Ln.isVerboseEnabled())
                {
                    Ln.v("login() - Login JSON returned");
                }

                // Expects an object with a "d" member holding ServerUserId, Token and
                // TokenExpirationTimeInMinutes. A missing field throws JSONException to the caller
                // before anything is saved.
                final JSONObject json = new JSONObject(loginDataJsonString);
                final JSONObject userData = json.getJSONObject("d");

                String userId = userData.getString("ServerUserId");
                String token = userData.getString("Token");
                long tokenExpirationMin = userData.getLong("TokenExpirationTimeInMinutes");

                // Token expiration
                long tokenExpiration = new Date().getTime() + tokenExpirationMin * 60 * 1000L;

                serverTimestamp = httpDownloadRes.getServerCurrentTimestamp();

                FilePref.Editor editor = pref
                        .edit()
                        .putString(KEY_SERVER_USER_ID, userId)
                        .putString(KEY_SESSION_TOKEN, token)
                        .putLong(KEY_SESSION_TOKEN_EXPIRATION, tokenExpiration)
                        .putLong(KEY_SERVER_TIMESTAMP, serverTimestamp)
                        .putBoolean(KEY_DONE_RELOGIN_AFTER_UPGRADE, true);
                // All five values are committed in one edit, so the stored session, timestamp and
                // relogin flag change together.
                editor.commit();
            }
            else
            {
                if (Ln.isDebugEnabled())
                {
                    Ln.d("login() Cannot retrieve data from server, got null - cannot sync user data");
                }
            }
        }

        // Re-reads the preference, so the returned session is exactly what was persisted.
        return getCurrentUserSession();
    }

    /**
     * Length of a valid IMSI, used by getClientUserId to decide whether the subscriber id is
     * usable.
     */
    private static final int IMSI_LENGTH = 15;

    @Override
    public Iterable<Mission> getMissionsByCurrentApp() throws ApplicationNotFoundException
    {
        loadAppIfNull();
        return mAwardsManager.getMissionsByApp(mApplication);
    }

    @Override
    public String getGoogleAchievementIdByBadgeId(String badgeId) throws ApplicationNotFoundException
    {
        loadAppIfNull();
        // The lookup itself does not use the app, but loadAppIfNull still runs first, so this
        // throws ApplicationNotFoundException when the app record is missing.
        return mAwardsManager.getGoogleIdByBadgeId(badgeId);
    }

    @Override
    public String getBadgeIdByGoogleAchievementId(String googleAchievementId) throws ApplicationNotFoundException
    {
        // Same app requirement as the reverse lookup above, even though only the id is passed on.
        loadAppIfNull();
        return mAwardsManager.getBadgeIdByGoogleId(googleAchievementId);
    }

}
