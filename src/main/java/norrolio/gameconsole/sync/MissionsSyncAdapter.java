/*
 * Pulls the mission catalog through a retrieval strategy, turns each JSON entry into a Mission,
 * and merges it into the mission repository: unknown missions are created together in one batch,
 * and known ones are updated when they differ. sync() reads the last saved server timestamp and
 * runs performMissionSync with a ServerRetrivalStrategy built from the four configured URLs. It
 * stores the server time reported by that strategy only when every mission synced. bootstrap()
 * runs the same merge from local assets and marks the bootstrapper done on success. configure()
 * must be called first, otherwise both entry points return false. Created and changed missions are
 * announced through the mailslot, and completion is carried over from unlocked badges, from
 * completed repository entries, and from the unlocked-but-unknown missions that
 * UserDataDownSyncAdapter holds.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.DateUtils;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsSyncAdapter extends AbstractBootstrapper implements  SyncAdapter{
    private static final String ADAPTER_NAME = "MissionsSyncAdapter";

    protected final IMissionRepository mMissionRepository;
    private final SyncAdaptersUtils mAdapterUtil;
    protected final MailslotService mMailslotService;
    protected final IAwardsManager mAwardsManager;
    protected final IAppManager mAppManager;
    protected final IResourceHelper mResourceHelper;
    protected final IConnectivityMonitor mConnMon;
    protected final Context mContext;

    /**
     * Starts true; it is handed to ServerRetrivalStrategy on every sync and also decides whether
     * getUrl rewrites URLs.
     */
    private boolean mBypassNetworkCache = true;
    private boolean mIsTestMode = false;
    /**
     * Set only by configure; sync and bootstrap both refuse to run while it is false.
     */
    private boolean mConfigured = false;

    /**
     * These four URLs are passed, in this order, to the ServerRetrivalStrategy built in sync.
     */
    private String mCategoriesUrl;
    private String mResolutionsUrl;
    private String mCatalogUrl;
    private String mMissionsUrl;


    /**
     * Any values, including null, are stored and still mark the adapter configured, so later calls
     * simply replace the URLs.
     */
    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {

        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
        mConfigured = true;
    }
    // Save the current server sync time to be able to save the latest timestamp,
    // that defines the timestamp of all data recieved
    private long mCurrentServerSyncTime;

    /**
     * Because the timestamp store is keyed by ADAPTER_NAME, the saved sync time lives under
     * "MissionsSyncAdapter.LastTimestamp" in the SyncAdaptersUtils preference file.
     */
    @Inject
    public MissionsSyncAdapter(
            Context context,
            IMissionRepository missionRepository,
            IAwardsManager awardsManager,
            IAppManager appManager,
            MailslotService mailslotService,
            IResourceHelper resourceHelper,
            IConnectivityMonitor InjectedConnMon){

        super(UUID.fromString("beec06d7-a07f-4695-857c-4746df212493"));

        mContext = context;
        mMailslotService = mailslotService;
        mAwardsManager = awardsManager;
        mAppManager = appManager;
        mMissionRepository = missionRepository;
        mResourceHelper = resourceHelper;
        mConnMon = InjectedConnMon;
        mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
        mCurrentServerSyncTime = 0;
    }

    //region public methods

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public String getAdapterName() {
        // This name, returned to the sync framework, differs from ADAPTER_NAME, which only keys
        // the stored timestamp.
        return "missions";
    }

    public void setTestMode(boolean IReallyReallyMeanIt) {
        mIsTestMode = IReallyReallyMeanIt;
    }

    @Override
    public boolean sync(Countdown timeout) {
        if (!mConfigured) {
            Ln.w("MissionSyncAdapter wasn't configured - will not sync");
            return false;
        }

        // Connectivity is checked before the timestamp is read, so an offline call leaves the
        // stored timestamp untouched.
        if (!mConnMon.isConnected()) {
            Ln.v("No data connection - cannot sync missions");
            return false;
        }

        boolean success = true;
        // Returns 0 when nothing has been saved yet, so the first sync asks the server for
        // everything since timestamp 0.
        long lastSyncTimestamp = mAdapterUtil.LoadAdapterTimestamp();

        Ln.d("%s will use %d timestamp", ADAPTER_NAME, lastSyncTimestamp);

        // Query the missions data by using a ServerRetrivalStrategy
        success = performMissionSync(new ServerRetrivalStrategy(lastSyncTimestamp,
                isBypassNetworkCache(), mCategoriesUrl, mResolutionsUrl, mCatalogUrl, mMissionsUrl), timeout) && success;

        // If all the missions data synced correctly, save the new sync timestamp
        if (success) {
            if(Ln.isDebugEnabled()) {
                Ln.d("%s new timestamp %d retreived from server", ADAPTER_NAME, mCurrentServerSyncTime);
            }
            // mCurrentServerSyncTime was filled in by performMissionSync from the strategy. Saving
            // it only on success means that one bad mission makes the next sync ask again from the
            // older timestamp.
            mAdapterUtil.SaveAdapterTimestamp(mCurrentServerSyncTime);
        }

        return success;
    }

    @Override
    public boolean bootstrap(SharedPreferences preferences, Countdown timeout) throws IOException {
        if (!mConfigured) {
            Ln.w("MissionSyncAdapter wasn't configured - will not sync");
            return false;
        }

        // When bootstrapping, there is no need to use a timestamp as marker,
        // use a LocalAssetsRetrivalStrategy to query the JSON from the local assets.
        if(performMissionSync(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), timeout))
        {
            // The bootstrap is marked only after a fully successful merge, so a failed bootstrap
            // can run again. The server time that the local strategy reports is never saved here.
            markBootstrapped(preferences);
            return true;
        }

        return false;
    }

    //endregion public methods

    /**
     *
     * Get and update the JSON using an instance of SyncDataRetrivalStrategy
     *
     * @param retrivalStrategy the strategy used to get the JSON string
     * @param timeout the countdown whose expiry aborts the sync
     * @return  true if all JSON data retrieved
     */
    protected boolean performMissionSync(SyncDataRetrivalStrategy retrivalStrategy, Countdown timeout) {

        // Cleared by an undecodable entry, by a new mission whose icon could not be fetched, by
        // empty JSON or by any exception. Per-mission failures do not stop the loop, so the other
        // missions are still merged.
        boolean syncSuccess = true;
        List<Mission> newDestinationMissions;
        Mission destinationMissionFromServer;
        Mission dstMissionFromRepo;

        long time = System.currentTimeMillis();

        try {
            // The remaining countdown is cast to int and bounds the download; if the strategy
            // throws, the outer catch returns false.
            String missionsJson = retrivalStrategy.getMissionsJson((int) timeout.remaining());

            // Save the current server timestamp from the data, and when the sync process of this data will succeed,
            // this timestamp will be saved
            mCurrentServerSyncTime = retrivalStrategy.getServerCurrentTimestamp();

            Ln.v("Got missions JSON: %s", missionsJson);
            // Returning here skips every repository write and also the duration log at the end.
            if (timeout != null && timeout.expired()) {
                Ln.d("Aborting sync - timeout");
                return false;
            }

            if (StringUtils.isNotEmpty(missionsJson)) {
                JSONArray jsonMissions;
                // the missions array may come wrapped in an object under "d"
                missionsJson = missionsJson.trim().replace("\n", "").replace("\r", "");
                // Newlines are removed before the first character is checked. For example,
                // {"d":[...]} yields the inner array, while [...] is parsed directly.
                if(missionsJson.startsWith("{")) {
                    try {
                        jsonMissions = new JSONObject(missionsJson).getJSONArray("d");
                    } catch(JSONException e) {
                        jsonMissions = null;
                    }
                } else {
                    jsonMissions = new JSONArray(missionsJson);
                }

                JSONObject jsonMissionFromServer = null;

                // Collects only missions that are not yet in the repository; they stay unsaved,
                // and so have no ID, until batchCreate after the loop.
                newDestinationMissions = new ArrayList<Mission>();
                for (int i = 0; i < jsonMissions.length(); i++) {

                    // A non-object element throws here, outside the inner try, so it aborts the
                    // whole sync through the outer catch.
                    jsonMissionFromServer = jsonMissions.getJSONObject(i);
                    destinationMissionFromServer = null;
                    // Decode errors are logged and leave the mission null, so only this entry is
                    // treated as a failure.
                    try {
                        destinationMissionFromServer = missionFromJson(jsonMissionFromServer, retrivalStrategy);
                    }
                    catch(Exception ex){
                        Ln.e("Can't decode mission from JSON: %s.Exception: %s", jsonMissionFromServer.toString(), ex);
                        ex.printStackTrace();
                    }

                    byte[] image;

                    // If there is not decoded mission or in case that we need to update the image, lets start a download.
                    image = null;

                    // An undecodable entry marks the sync as failed but does not stop the loop;
                    // the code moves on to the next entry.
                    if (destinationMissionFromServer == null) {
                        // We can't continue the sync process if we couldnt decode any mission, but we can keep trying to decode the rest.
                        syncSuccess = false;
                    }
                    else
                    {
                        //check the repository on an existing one
                        dstMissionFromRepo = mMissionRepository.get(destinationMissionFromServer.getGameId(), destinationMissionFromServer.getBadgeId());

                        // If we should update the image or creating a new mission, lets download the image
                        if ((dstMissionFromRepo == null) || (destinationMissionFromServer.getIsClientNeeedToUpdateImages()))
                            image = retrivalStrategy.getImage(jsonMissionFromServer.getString("icon"), true, (int)timeout.remaining());

                        // Checked again after the possible icon download, because that download
                        // can use up the remaining time.
                        if (timeout != null && timeout.expired()) {
                            Ln.d("Aborting sync - timeout");
                            return false;
                        }

                        // A new mission with no icon is skipped entirely and fails the sync. An
                        // existing mission goes on, with no icon set on the decoded copy.
                        if (image == null) {
                            if (dstMissionFromRepo == null) {
                                if (Ln.isDebugEnabled()) {
                                    Ln.d("Error getting mission icon - content is missing or empty. Timer remaining: " + (timeout == null ? "No Timer" : (int) timeout.remaining()) + " , Requested icon url: " + jsonMissionFromServer.getString("icon"));
                                }

                                syncSuccess = false;
                                continue;
                            }
                        } else {
                            destinationMissionFromServer.setIcon(image);
                        }

                        // app stays null when no local application has this game id, and then the
                        // badge checks below are skipped.
                        Application app = null;
                        //find the application this mission belongs to
                        if (dstMissionFromRepo != null) {
                            app = mAppManager.getLocalRepository().getByExternalId(dstMissionFromRepo.getGameId());
                        } else {
                            app = mAppManager.getLocalRepository().getByExternalId(destinationMissionFromServer.getGameId());
                        }

                        if (dstMissionFromRepo == null) {
                            newDestinationMissions.add(destinationMissionFromServer);
                            Ln.v("Created mission for badge: '%s' in game: '%s' Thread ID %d", destinationMissionFromServer.getBadgeId(), destinationMissionFromServer.getGameId(), Thread.currentThread().getId());

                            Ln.v("App found - checking unlocked badges...");

                            if (app != null) {
                                // A badge already unlocked for this app marks the new mission as
                                // completed before it is stored.
                                if (mAwardsManager.isBadgeUnlocked(app, destinationMissionFromServer.getBadgeId())) {
                                    if (Ln.isVerboseEnabled()) {
                                        Ln.v("Badge %s in app %s unlocked - marking mission as completed",
                                                destinationMissionFromServer.getBadgeId(),
                                                app.getExternalId());
                                    }
                                    mAwardsManager.setCompleted(app, destinationMissionFromServer,
                                            IAwardsManager.CompletedMissionSource.SyncNew);
                                }

                                //check to see if we have any unlocked non existing mission for this app
                                UserDataDownSyncAdapter userDataDownSyncAdapter = MoDi.getInjector(mContext).getInstance(UserDataDownSyncAdapter.class);
                                // These are unlocked missions that were seen before their mission
                                // data existed. The id is built from the app's external id and the
                                // badge id, and it is removed after the check whether or not it
                                // matched.
                                Set<String> nonExistingUnlockedMissions = userDataDownSyncAdapter.getNonExistingUnlockedMissions();
                                String nonExistingMissionId = userDataDownSyncAdapter.getNonExistingUnlockedMissionId(app.getExternalId(), destinationMissionFromServer.getBadgeId());
                                if (nonExistingUnlockedMissions.contains(nonExistingMissionId)) {
                                    if (Ln.isDebugEnabled()) {
                                        Ln.d("Unlocking previosuly nonexisting mission %s of app %s", destinationMissionFromServer.getBadgeId(), app.getExternalId());
                                    }
                                    mAwardsManager.setCompleted(app, destinationMissionFromServer,
                                            IAwardsManager.CompletedMissionSource.SyncNew);
                                }
                                userDataDownSyncAdapter.removeNonExistingUnlockedMission(nonExistingMissionId);
                            }
                        } else {
                            //we have an existing mission, need to apply changes.
                            destinationMissionFromServer.setID(dstMissionFromRepo.getID());

                            // missionFromJson always sets completed to false, so a completion
                            // already stored in the repository is applied again to the decoded
                            // copy.
                            if (dstMissionFromRepo.isCompleted()) {
                                mAwardsManager.setCompleted(app, destinationMissionFromServer,
                                        IAwardsManager.CompletedMissionSource.SyncExisting);
                            }

                            // The decoded copy now carries the repository ID, so update targets
                            // the stored row. An update and its message are sent only when equals
                            // reports a difference.
                            if (!dstMissionFromRepo.equals(destinationMissionFromServer)) {
                                mMissionRepository.update(destinationMissionFromServer);

                                MissionUpdatedMessage msg = new MissionUpdatedMessage();
                                msg.MissionId = destinationMissionFromServer.getID();
                                mMailslotService.enqueue(msg);

                                Ln.d("Updated mission [%d] for badge: '%s' in game: '%s'", destinationMissionFromServer.getID(), destinationMissionFromServer.getBadgeId(), destinationMissionFromServer.getGameId());
                            } else {
                                Ln.d("Mission [%s]: No change", dstMissionFromRepo.toString());
                            }
                        }
                    }
                }

                // Add all the new missions to the repository
                Collection<Mission> createdMissions = mMissionRepository.batchCreate(newDestinationMissions);
                // And announce each created mission through the mailslot
                for (Mission createdMission : createdMissions) {
                    // The IDs come from the missions that batchCreate returned, not from the list
                    // before creation, which had no IDs.
                    NewMissionMessage msg = new NewMissionMessage();
                    msg.MissionId = createdMission.getID();
                    mMailslotService.enqueue(msg);
                }
            } else{
                // Empty or null JSON counts as a failed sync, so the timestamp is not advanced.
                syncSuccess = false;
            }
        } catch(Exception ex) {
            // Without debug logging, JSONException is not logged, but it still prints a stack
            // trace and fails the sync.
            if (Ln.isDebugEnabled()) {
                Ln.e("Can't sync missions. Exception: %s", ex);
            } else {
                if(!(ex instanceof JSONException))
                    Ln.e("Can't sync missions. Exception: %s", ex);
            }

            ex.printStackTrace();
            syncSuccess = false;
        }

        // size() may throw IOException; catching it here keeps a logging failure from changing the
        // returned result.
        try {
            Ln.d("Total # of missions: %d, using retrieval strategy: %s, took %d ms",
                    mMissionRepository.size(),
                    retrivalStrategy.getClass().getSimpleName(),
                    System.currentTimeMillis() - time);
        } catch (IOException e) {
            Ln.e("fsck!", e);
            e.printStackTrace();
        }

        return syncSuccess;
    }

    /**
     * Create a Mission oblect from a JSON oblect
     * @throws JSONException
     * @throws ParseException
     */
    protected Mission missionFromJson(
            JSONObject jsonMission,
            SyncDataRetrivalStrategy retrivalStrategy)
            throws JSONException, ParseException {

        // Every key except "coins" (which defaults to 0) is required. A missing key throws
        // JSONException and a bad "date" throws ParseException. The caller then treats the entry
        // as undecodable; for example, an entry with no "xp" gives a null mission.
        Mission mission = new Mission();

        mission.setAfterDesc(jsonMission.getString("after"));
        mission.setBadgeId(jsonMission.getString("badge"));
        mission.setBeforeDesc(jsonMission.getString("before"));
        mission.setCreationDate(DateUtils.parseDate(jsonMission.getString("date")));
        mission.setGameId(jsonMission.getString("game"));
        mission.setXp(jsonMission.getInt("xp"));
        mission.setCoins(jsonMission.has("coins") ? jsonMission.getInt("coins") : 0);
        // Always false here; the caller restores completion from the repository or from the awards
        // manager.
        mission.setCompleted(false);
        mission.setDeprecated(jsonMission.getBoolean("deprecated"));
        mission.setSortOrder(jsonMission.getInt("sort"));
        mission.setAwardDialogTitle(jsonMission.getString("awardTitle"));
        mission.setAwardDialogSubtitle(jsonMission.getString("awardSubtitle"));
        mission.setAwardDialogDescription(jsonMission.getString("awardDescription"));
        mission.setTitle(jsonMission.getString("title"));
        // The "IsUpdated" flag makes the caller download the icon again even for a mission that
        // already exists.
        mission.setIsClientNeeedToUpdateImages(jsonMission.getBoolean("IsUpdated"));

        return mission;
    }

    protected String getUrl(String url) {
        // When bypassing is on, the URL goes through HttpUtils.dontCacheUrl; otherwise it is
        // returned unchanged.
        return isBypassNetworkCache() ? HttpUtils.dontCacheUrl(url) : url;
    }

    public boolean isBypassNetworkCache() {
        return mBypassNetworkCache;
    }

    public void setBypassNetworkCache(boolean bypassNetworkCache) {
        this.mBypassNetworkCache = bypassNetworkCache;
    }
}
