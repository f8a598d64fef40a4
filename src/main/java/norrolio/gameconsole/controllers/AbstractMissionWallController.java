/*
 * Keeps the mission wall's entries in two sorted sets: "ready" holds entries whose game app was
 * found in the local app repository, and "pending" holds those whose lookup gave no app. Missions
 * come in from the awards manager on a full fetch and from mission repository change events. App
 * repository events move matching pending entries to ready. onCreate must run first, because it
 * builds the sets and the mission-to-app cache that every other method reads. onResume registers
 * the view listener and both repository observers, and onPause removes them. Background work runs
 * in AsyncTasks that hold mSetsUsageSync, and each pushes the ready set to the view when it
 * finishes.
 */
package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * MissionWall controller.
 */
public abstract class AbstractMissionWallController implements IMissionWallController, IUserDataSyncView.Listener {

    /**
     * Filter passed to the awards manager on every full fetch, so a fetch asks for missions
     * without narrowing by this filter.
     */
    public static final IAwardsManager.MissionsFilter DEFAULT_FILTER = IAwardsManager.MissionsFilter.None;
    public static final IAwardsManager.MissionsSortOrder DEFAULT_SORT_ORDER = IAwardsManager.MissionsSortOrder.Featured;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Remembered so later calls to fetchMissionsFromLocalRepositoryAsync and onCreate rebuild the
     * sets in the order the user last chose.
     */
    private IAwardsManager.MissionsSortOrder mLastSortOrder = DEFAULT_SORT_ORDER;
    protected IMissionWallView mView;
    protected final IAwardsManager mAwardsManager;
    protected final IAppManager mAppManager;
    protected final IMissionRepository mMissionRepository;
    protected final IAnalyticsManager mAnalyticsManager;
    protected final Context mContext;
    protected boolean mShouldRefresh = false;

    /*
     * Sets Usage - Don't initialize/assign/clear sets without using mSetsUsageSync to synchronize!!!
     */
    private final Object mSetsUsageSync = new Object();
    /**
     * Both sets are TreeSets built with the same comparator in initSets. Until onCreate runs, both
     * are null.
     */
    private SortedSet<MissionWallEntry> mPendingMissionWallEntries, mReadyMissionWallEntries;
    private AppRepositoryObserver mAppUpdatesObserver;
    private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;
    private MissionRepositoryObserver mMissionsRepoObserver;
    /**
     * Mission ID to Application, filled lazily by getMissionApp and by the app repository
     * observer. It is created in onCreate as a ConcurrentHashMap because background tasks write to
     * it while the main thread reads it.
     */
    private Map<Long, Application> mMissionIdToAppCache;
    /**
     * When null, missions are not filtered beyond the deprecated rule in addMissionEntry.
     */
    private CollectionUtils.Predicate<Mission> mFilterPredicate;
    protected ActivityControlProvider mActivityControlProvider;


    /**
     * Constructor used by Dependency Injection.
     *
     * @param awardsManager    Manager for Missions.
     * @param appManager       Manager for Applications.
     * @param missionRepository Repository for Missions.
     * @param context          Android Context.
     */
    @Inject
    public AbstractMissionWallController(IAwardsManager awardsManager, IAppManager appManager, IMissionRepository missionRepository, Context context, IAnalyticsManager analyticsManager) {
        mAwardsManager = awardsManager;
        mAppManager = appManager;
        mMissionRepository = missionRepository;
        mContext = context;
        mAnalyticsManager = analyticsManager;
    }

    /**
     * Used by onMissionSelected to launch a game, so it must be set before a mission can be
     * selected.
     */
    protected IAppLaunchProvider mAppLaunchProvider;

    public void setAppLaunchProvider(IAppLaunchProvider appLaunchProvider) {
        this.mAppLaunchProvider = appLaunchProvider;
    }

    @Override
    public void sortMissions(IAwardsManager.MissionsSortOrder newOrder) {
        // A TreeSet's order is fixed when it is built, so re-sorting creates new sets with the new
        // comparator and copies the old entries into them, all under the lock so background tasks
        // never see a half-built pair.
        synchronized (mSetsUsageSync) {
            SortedSet<MissionWallEntry> oldReady = mReadyMissionWallEntries;
            SortedSet<MissionWallEntry> oldPending = mPendingMissionWallEntries;
            initSets(newOrder);
            mReadyMissionWallEntries.addAll(oldReady);
            mPendingMissionWallEntries.addAll(oldPending);
            mLastSortOrder = newOrder;
        }
        mView.setMissions(mReadyMissionWallEntries);
    }

    public void updatePlayerProgressionStats() {
        // A null next level hides the stats; otherwise the view gets the remaining XP. For
        // example, a level needing 1500 XP with 1200 earned shows 300.
        ExperienceLevel next = mAwardsManager.getNextExperienceLevel();
        if (next == null) {
            mView.setShowStats(false);
        } else {
            int xpPoints = mAwardsManager.getExperiencePoints();
            mView.setNextExperienceLevelRank(next.getRank());
            mView.setCoinsBonus(mAwardsManager.getCurrentExperienceLevel().getBonusPercent());
            mView.setRemainingExperienceValue(next.getRequiredExperience() - xpPoints);
        }
    }

    public void fetchMissionsFromLocalRepositoryAsync() {
        // The AsyncTask is created and executed from the main looper, so its onPostExecute runs on
        // the UI thread whichever thread called this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        synchronized (mSetsUsageSync) {
                            long start = System.currentTimeMillis();
                            // Both sets are cleared first because addMissionEntry with isUpdated
                            // false never removes earlier entries, so a second fetch would
                            // otherwise leave stale ones.
                            mPendingMissionWallEntries.clear();
                            mReadyMissionWallEntries.clear();
                            // Preload all missions.
                            for (Mission mission : mAwardsManager.getMissions(DEFAULT_FILTER, mLastSortOrder)) {
                                addMissionEntry(mission, false);
                            }
                            Ln.v("Time took: %d", (System.currentTimeMillis() - start));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The subclass hook always runs after a fetch, but the view is only
                        // updated when at least one ready entry exists.
                        synchronized (mSetsUsageSync) {
                            onFinishedFetchingMissionsFromLocalRepo();
                            if (mReadyMissionWallEntries.size() > 0) {
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }
                }.execute((Void[]) null);
            }
        });
    }

    protected abstract void onFinishedFetchingMissionsFromLocalRepo();

    /**
     * Get Application by Mission Id.
     *
     * @param mission the mission to get its application
     * @return the mission's application, or null if it could not be loaded.
     */
    public Application getMissionApp(Mission mission) {
        // The cache exists only after onCreate.
        if (null == mMissionIdToAppCache) {
            Ln.e("Dammit! mMissionIdToAppCache is null!!! mission:" + ((mission != null) ? mission.toString() : "missio:null"));
        }

        if(null==mission){
            Ln.e("Dammit! mission is null!!!");
        }

        // A hit skips the repository. A failed lookup is not cached, so the same mission is looked
        // up again on the next call.
        if (mMissionIdToAppCache.containsKey(mission.getID())) {
            return mMissionIdToAppCache.get(mission.getID());
        } else {
            Application app = null;
            try {
                // An IOException leaves app null, so it is handled the same as a game with no
                // matching app.
                app = mAppManager.getLocalRepository().getByExternalId(mission.getGameId());
            } catch (IOException e) {
            }
            if (app != null) {
                mMissionIdToAppCache.put(mission.getID(), app);
            } else {
                Ln.w("Attempt to load app for \"%s\" of game \"%s\" has failed, make sure GameExternalId in catalog.json and missions.json matches.", mission.toString(), mission.getGameId());
            }
            return app;
        }
    }

    /**
     * Created once and reused. On an ADDED package event, every cached Application whose package
     * name matches is marked Installed. Other package states are ignored.
     */
    public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
        if (null == mPackageStateChangedObserver) {
            mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
                @Override
                public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
                    if (eventArgs.getPackageState() == PackageStateEventArgs.PackageState.ADDED) {
                        for (Application app : mMissionIdToAppCache.values()) {
                            if (app.getPackage().equals(eventArgs.getPackageName())) {
                                if (app.getState() != Application.State.Installed) {
                                    app.setState(Application.State.Installed);
                                }
                            }
                        }
                    }
                }
            };
        }

        return mPackageStateChangedObserver;
    }

    private void initSets(IAwardsManager.MissionsSortOrder sortOrder) {
        // Wraps the awards manager's mission comparator for this order so whole entries can be
        // compared, with tie-breaking added.
        MissionWallEntryComparator comparator = new MissionWallEntryComparator(mAwardsManager.getMissionSortComparator(sortOrder));
        synchronized (mSetsUsageSync) {
            mReadyMissionWallEntries = new TreeSet<MissionWallEntry>(comparator);
            mPendingMissionWallEntries = new TreeSet<MissionWallEntry>(comparator);
        }
    }

    /**
     * Insert mission to Sets according to the app dependency.
     *
     * @param mission   Mission to be inserted.
     * @param isUpdated Is the mission exists, and it is update.
     * @return Whether the entry was added to the ready set.
     */
    private boolean addMissionEntry(Mission mission, boolean isUpdated) {
        // Deprecated missions stay on the wall only if they were completed.
        if (mission.isDeprecated() && false == mission.isCompleted()) {
            return false;
        }

        // A mission rejected by the filter is neither added nor removed, and the method returns
        // false.
        if (null != mFilterPredicate && mFilterPredicate.accept(mission) == false) {
            return false;
        }

        Application app = getMissionApp(mission);

        // With no app, the entry gets a null app name and is marked not installed.
        MissionWallEntry missionWallEntry = new MissionWallEntry(mission, (app != null ? app.getName() : null), (app != null) ? app.getState() == Application.State.Installed : false);
        boolean ret = false;
        // TreeSet.add does not replace an element that compares equal. The old entry, matched by
        // game ID and badge ID, is therefore removed from both sets first, which also lets it move
        // from pending to ready. It is looked for entry by entry, because the update may have
        // changed its place in the sort order.
        if (isUpdated) {
            for (SortedSet<MissionWallEntry> entries : Arrays.asList(mReadyMissionWallEntries, mPendingMissionWallEntries)) {
                for (Iterator<MissionWallEntry> it = entries.iterator(); it.hasNext();) {
                    if (it.next().equals(missionWallEntry)) {
                        it.remove();
                    }
                }
            }
        }
        // Entries without an app go to pending, and the method returns false. With an app they go
        // to ready and it returns true.
        if (app == null) {

            mPendingMissionWallEntries.add(missionWallEntry);
        } else {
            mReadyMissionWallEntries.add(missionWallEntry);
            ret = true;
        }

        return ret;
    }

    /**
     * Taken under the lock so the count is not read while a background task is rebuilding or
     * refilling the sets.
     */
    protected int getReadyMissionsCount() {
        synchronized (mSetsUsageSync) {
            return mReadyMissionWallEntries.size();
        }
    }

    protected void registerForAppRepositoryUpdates() {
        if (null == mAppUpdatesObserver) {
            mAppUpdatesObserver = new AppRepositoryObserver();
        }
        // Registered on each call. The same observer object is reused until it is unregistered.
        mAppManager.getLocalRepository().registerObserver(mAppUpdatesObserver);
    }

    protected void unregisterFromAppRepositoryUpdates() {
        if (null != mAppUpdatesObserver) {
            mAppManager.getLocalRepository().unregisterObserver(mAppUpdatesObserver);
            // Cleared so the next registration creates a fresh observer.
            mAppUpdatesObserver = null;
        }
    }

    @Override
    public ImageCache.ImageDataProvider getMissionIconProvider(final Mission mission) {
        // The icon bytes are not fetched here. The awards manager is only asked when the image
        // cache calls getImageData.
        return new ImageCache.ImageDataProvider() {
            @Override
            public byte[] getImageData() throws IOException {
                return mAwardsManager.getMissionIcon(mission);
            }
        };
    }

    protected void registerForMissionRepositoryUpdates() {
        if (null == mMissionsRepoObserver) {
            mMissionsRepoObserver = new MissionRepositoryObserver();
        }

        mMissionRepository.registerObserver(mMissionsRepoObserver);
    }

    protected void unregisterFromMissionRepositoryUpdates() {
        if (null != mMissionsRepoObserver) {
            mMissionRepository.unregisterObserver(mMissionsRepoObserver);
            mMissionsRepoObserver = null;
        }
    }

    @Override
    public void setView(IMissionWallView view) {
        mView = view;
        // The controller itself serves as the view's icon provider factory through
        // getMissionIconProvider.
        mView.setIconProviderFactory(this);
    }

    @Override
    public void onCreate(Bundle creationArgs) {
        // Sets and cache must exist before any fetch, sort or repository event touches them.
        initSets(mLastSortOrder);
        mMissionIdToAppCache = new ConcurrentHashMap<Long, Application>();
    }

    @Override
    public void onResume() {
        mView.addListener(this);
        registerForMissionRepositoryUpdates();
        registerForAppRepositoryUpdates();
    }

    @Override
    public void onPause() {
        mView.removeListener(this);
        unregisterFromMissionRepositoryUpdates();
        unregisterFromAppRepositoryUpdates();
    }

    @Override
    public void onDestroy() {
    }

    protected abstract IAnalyticsManager.MissionSelectionSource getSelectionSource();

    @Override
    public void onMissionSelected(MissionWallEntry missionEntry) {
        // Only uncompleted missions launch a game. The app is looked up fresh from the repository
        // instead of the cache. If it is not found, nothing happens. Completed missions show a
        // toast only when an activity control provider is set.
        Mission mission = missionEntry.getMission();
        if (!mission.isCompleted()) {
            try {
                Application app = mAppManager.getLocalRepository().getByExternalId(mission.getGameId());
                if (app != null) {
                    Ln.v("Activated application: %s, external Id: %s, state: %s", app.getName(), app.getExternalId(), app.getState());
                    mAnalyticsManager.MissionSelected(app, mission, getSelectionSource());
                    mAppLaunchProvider.launchApp(app);
                }
            } catch (IOException e) {
                Ln.e(e, "Cannot launch app of mission \"%s\" (gameExternalId: \"%s\")", mission.getTitle(), mission.getGameId());
            }
        } else {
            if (mActivityControlProvider != null) {
                mActivityControlProvider.showToast(R.string.mw_missionIsAlreadyCompleted);
            }
        }
    }

    @Override
    public boolean onMissionsSortBarSwiped() {
        // by default sort bar swipe should not do anything
        return false;
    }

    @Override
    public void onMissionsStatsBarClicked() {

    }

    @Override
    public void onSortOrderSelect(IAwardsManager.MissionsSortOrder newOrder) {
        // Re-sorts the sets already held instead of fetching again.
        sortMissions(newOrder);
    }

    /**
     * An observer of the local mission repository.
     */
    private class MissionRepositoryObserver implements IObserver<ListChangedEventArgs> {

        /**
         * An Update action makes addMissionEntry remove the matching entry from both sets before
         * re-adding it. Any other action only adds, without removing anything.
         */
        @Override
        public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Collection<Mission>, Void, Void>() {
                        @Override
                        protected Void doInBackground(Collection<Mission>... params) {
                            synchronized (mSetsUsageSync) {
                                Collection<Mission> missions = params[0];
                                // Read inside the task, but eventArgs is final and captured, so
                                // every affected mission is handled with the same action.
                                boolean isUpdated = eventArgs.getAction() == ListChangedEventArgs.Action.Update;
                                for (Mission mission : missions) {
                                    Ln.v("Received onChanged() from the mission repo (isUpdate: %b) on mission: %s", isUpdated, mission.toString());
                                    addMissionEntry(mission, isUpdated);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            synchronized (mSetsUsageSync) {
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }.execute(new Collection[]{eventArgs.getAffected()});
                }
            });
        }
    }

    /**
     * Watches the local app repository. When apps change, pending entries whose game ID equals an
     * affected app's external ID are re-added as updates, so they move to the ready set.
     */
    private class AppRepositoryObserver implements IObserver<ListChangedEventArgs> {

        @Override
        public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs) {
            // Unlike the mission observer, this posts through the activity control provider, so
            // setActivityControlProvider must have been called before app events arrive.
            mActivityControlProvider.executeOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Collection<Application>, Void, Void>() {
                        @Override
                        protected Void doInBackground(Collection<Application>... params) {
                            synchronized (mSetsUsageSync) {
                                Collection<Application> apps = params[0];
                                // Missions are collected first and re-added afterwards, because
                                // addMissionEntry removes entries from the pending set while the
                                // loop above is still iterating it.
                                Collection<Mission> toUpdate = new ArrayList<Mission>();
                                for (Application at : apps) {
                                    for (MissionWallEntry missionEntry : mPendingMissionWallEntries) {
                                        if (missionEntry.getMission().getGameId().equals(at.getExternalId())) {
                                            // The cache is filled before the re-add, so
                                            // getMissionApp finds the app and addMissionEntry puts
                                            // the entry in the ready set.
                                            mMissionIdToAppCache.put(missionEntry.getMission().getID(), at);
                                            toUpdate.add(missionEntry.getMission());
                                        }
                                    }
                                }
                                for (Mission m : toUpdate) {
                                    if (null != m) {
                                        addMissionEntry(m, true);
                                    } else {
                                        Ln.v("dammit, mission is null! wtf?");
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            synchronized (mSetsUsageSync) {
                                mView.setMissions(mReadyMissionWallEntries);
                            }
                        }
                    }.execute(new Collection[]{eventArgs.getAffected()});
                }
            });
        }
    }

    /**
     * Represents an entry of the mission wall, which corresponds to an entry in the UI, that's why it has an app name */
    public static class MissionWallEntry {
        /**
         * An entry's identity is its mission's game ID plus badge ID. The app name and install
         * flag do not count toward equality.
         */
        private Mission mMission;
        private String mAppName;
        private boolean mIsAppInstalled;
        private int mCachedHashCode = 0;

        public MissionWallEntry(Mission mission, String appName, boolean isAppInstallled) {
            if (mission == null) {
                throw new IllegalArgumentException("Mission cannot be null in a MissionWallEntry!");
            }
            mMission = mission;
            mAppName = appName;
            mIsAppInstalled = isAppInstallled;
        }

        public void setMission(Mission mission) {
            mMission = mission;
        }

        public void setIsAppInstalled(boolean isAppInstalled) {
            mIsAppInstalled = isAppInstalled;
        }

        public void setAppName(String appName) {
            mAppName = appName;
        }

        public Mission getMission() {
            return mMission;
        }

        public String getAppName() {
            return mAppName;
        }

        /**
         * Whether the mission's app is installed.
         */
        public boolean isAppInstalled() {
            return mIsAppInstalled;
        }

        @Override
        public int hashCode() {
            if (mCachedHashCode == 0) {
                // Computed once from the game ID and badge ID joined as one string. For example,
                // game "g1" and badge "b2" hash as "g1b2".
                mCachedHashCode = (mMission.getGameId() + mMission.getBadgeId()).hashCode();
            }

            return mCachedHashCode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MissionWallEntry)) {
                return false;
            }

            MissionWallEntry other = (MissionWallEntry) o;
            Mission otherMission = other.getMission();
            // Equality uses only badge ID and game ID, which is what lets addMissionEntry find and
            // remove the old entry for an updated mission.
            return otherMission.getBadgeId().equals(getMission().getBadgeId()) && otherMission.getGameId().equals(getMission().getGameId());
        }
    }

    private static class MissionWallEntryComparator implements Comparator<MissionWallEntry> {
        private Comparator<Mission> mMissionComparator;

        public MissionWallEntryComparator(Comparator<Mission> missionComparator) {
            mMissionComparator = missionComparator;
        }

        @Override
        public int compare(MissionWallEntry one, MissionWallEntry other) {
            // Equal entries return 0, so a TreeSet treats an entry with the same game and badge as
            // already present.
            if (one.equals(other)) {
                return 0;
            }

            // For example, two missions with the same sort key but game IDs "a" and "b" fall back
            // to game ID, so "a" sorts first. Only when the game IDs also match does the badge ID
            // decide.
            int res = mMissionComparator.compare(one.getMission(), other.getMission());
            // Distinct missions that sort equally are ordered by game ID, then badge ID, so the
            // set keeps both in the same order whichever is compared first.
            if (res == 0) {
                res = one.getMission().getGameId().compareTo(other.getMission().getGameId());
            }
            if (res == 0) {
                res = one.getMission().getBadgeId().compareTo(other.getMission().getBadgeId());
            }
            return res;
        }
    }

    protected void setFilterPredicate(CollectionUtils.Predicate<Mission> predicate) {
        // Applied only to missions added after this call. Entries already in the sets are not
        // filtered again.
        mFilterPredicate = predicate;
    }

    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
        this.mActivityControlProvider = activityControlProvider;
    }

    @Override
    public void onSyncDone() {
        // Checked first so the debug message is only built when debug logging is on.
        if (Ln.isDebugEnabled()) {
            Ln.d("Updating progression stats due to user data sync.");
        }
        // A finished user data sync can change experience points and level, so the stats bar is
        // recomputed.
        updatePlayerProgressionStats();
    }
}
