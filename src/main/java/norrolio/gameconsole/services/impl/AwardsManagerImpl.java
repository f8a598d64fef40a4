/*
 * Tracks a player's missions, badges, experience points, coin balances and award notifications.
 * Missions from the mission repository are cached by badge id in BadgeCache, which isBadgeUnlocked
 * and unlockBadge check before falling back to cloud variables. unlockBadge runs on a single
 * background thread and completes the matching mission through setCompleted, which grants XP and
 * coins and enqueues mailslot messages. XP, coin balances and the rated flag share one FilePref
 * file, and XP grants and deposits are serialized on this object. pollForAwards asks the mailslot
 * service for award messages, MailslotResultReceiver filters them into a shared queue and runs one
 * callback, and getPolledAwards drains that queue.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.DataUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGooglePlayService;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.views.OverlayManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the rank list, badge cache, polling callbacks and polled queue, so
 * pollForAwards and getPolledAwards must be called on the same instance to see each other's state.
 */
public class AwardsManagerImpl implements IAwardsManager {

	protected static final String EMBEDDED_RANKS_ASSET = "ranks.json";
	private static final String XP_SHARED_PREF_NAME = "UserXP";
	private static final String XP_KEY = "XP";
	private static final String USER_RATED_APP_KEY = "UserRatedApp";
	private static final String COIN_BALANCE_KEY = "COIN_BALANCE";
	private static final String BADGEVAR_PREFIX = "BADGE:";
	private static final String LEADERBOARDVAR_PREFIX = "LEADERBOARD:";
	// Currently used key in pref file
	public static final String PREF_COINS = "AwardsMgrImplCurr";
	// Key that holds whether we already migrated old default coins
	public static final String COINS_MIGRATED_KEY = "migrated.coins";
	// XP a user has when none was stored yet
	public static final int INITIAL_XP_POINTS = 100;
	/**
	 * Stays null until getAllLevels first runs initializeRanks; after that it is an unmodifiable
	 * list sorted by rank, or an empty list if the asset could not be read or parsed.
	 */
	protected List<ExperienceLevel> mRanks;
	protected final IResourceHelper mResourceHelper;
	protected final IMissionRepository mMissionRepository;
	protected final ICloudVariableRepository mCloudRepository;
	protected final Context mContext;
	private final ISharedPreferencesHelper mPrefHelper;
	private IAnalyticsManager mAnalyticsManager = null;
	protected MailslotService mMailslotService;
	/**
	 * Both callbacks are set by pollForAwards and cleared by the receiver after it runs one of
	 * them, so each poll fires at most one callback.
	 */
	private Runnable mAwardsReceivedCallback = null;
	private Runnable mNoAwardsCallback = null;
	/**
	 * Keeps only the level-up with the highest ToLevel seen by the receiver; getPolledAwards
	 * resets it together with the rate-us fields below.
	 */
	private LevelUpMessage mPolledHighestLevelUpMesasge = null;
	private boolean mShowRateUsDialog = false;
	private int mRateUsLevel = -1;
	private MailslotResultReceiver mMailslotResultReceiver = null;
	private boolean mCompletedMission = false;
	/**
	 * A concurrent queue because the receiver and offerAwardMessage add to it while
	 * getPolledAwards removes from it.
	 */
	private Queue<MailslotMessage> mPolledAwardMessages = new ConcurrentLinkedQueue<MailslotMessage>();
	/**
	 * A single worker runs badge unlocks one at a time, in the order unlockBadge queued them.
	 */
	protected final ExecutorService mBackgroundIOExecutor = Executors
			.newSingleThreadExecutor();
	private final OverlayManager mOverlayManager;
	protected BadgeCache mBadgeCache = new BadgeCache();

	@Inject
	public AwardsManagerImpl(Context context,
			IResourceHelper resourceHelper,
			IMissionRepository missionRepository,
			ICloudVariableRepository cloudRespository,
			MailslotService mailslotService,
			ISharedPreferencesHelper prefHelper,
			IAnalyticsManager analyticsManager) {
		mContext = context;
		mResourceHelper = resourceHelper;
		mMissionRepository = missionRepository;
		mCloudRepository = cloudRespository;
		mMailslotService = mailslotService;
		mPrefHelper = prefHelper;
		mAnalyticsManager = analyticsManager;
		mOverlayManager = MoDi.getInjector(context).getInstance(
				OverlayManager.class);
	}

	/**
	 * Call once before badge lookups. If the first load throws IOException it is only logged, and
	 * the cache then fills only from later repository change events seen by the observer
	 * registered here.
	 */
	public void init() {
		// migrate old coins (if needed)
		migrateOldCoins();
		try {
			// Add all known missions to the BadgeCache
			List<Mission> allMissions = mMissionRepository.getAll();
			mBadgeCache.addMultipleBadges(allMissions);
		} catch (IOException e) {
			L.e("Failed adding badge to cache - mMissinRepository.getAll() failed",
					e);
		}

		// observe changed missions and add them to the cache
		mMissionRepository.registerObserver(new IObserver<ListChangedEventArgs>() {
			@Override
			public void onChanged(IObservable<ListChangedEventArgs> sender,
					ListChangedEventArgs eventArgs) {
				// The affected items are untyped, so each is cast to Mission; any other type in
				// the list would throw ClassCastException inside the observer.
				List<Mission> missions = new ArrayList<Mission>();
				for (Object missionObj : eventArgs.getAffected()) {
					missions.add((Mission) missionObj);
				}
				mBadgeCache.addMultipleBadges(missions);
			}
		});
	}

	/**
	 * Writes both maps together so each stays the inverse of the other for the two lookup methods
	 * below.
	 */
	private void addBadgeAchievementMapping(String badgeId, String achievementId) {
		mBadgeIdsToGoogleAchievementIds.put(badgeId, achievementId);
		mGoogleAchievementIdsToBadgeIds.put(achievementId, badgeId);
	}

	private HashMap<String, String> mBadgeIdsToGoogleAchievementIds = new HashMap<String, String>();
	private HashMap<String, String> mGoogleAchievementIdsToBadgeIds = new HashMap<String, String>();

	/**
	 * Runs once per preference file, because the migrated flag is written even when no legacy
	 * balance exists. A legacy balance under the unsuffixed COIN_BALANCE_KEY is decoded and
	 * overwrites whatever the default currency key held; the legacy key itself stays in place.
	 */
	private void migrateOldCoins() {
		// migrate coins
		FilePref prefs = getXpAndCoinPrefs();
		if (!prefs.getBoolean(COINS_MIGRATED_KEY, false)) {
			String oldBalanceEncoded = prefs.getString(COIN_BALANCE_KEY, null);
			if (oldBalanceEncoded != null) {
				int oldBalance = decodeBalance(oldBalanceEncoded);
				setCoinBalance(DEFAULT_CURRENCY_ID, oldBalance);
				if (Ln.isDebugEnabled()) {
					Ln.d("Migrating default coins, old balance: %d", oldBalance);
				}
			}
			// The flag is written last, so an exception from decoding or writing leaves it unset
			// and the migration is tried again on the next init.
			prefs.edit().putBoolean(COINS_MIGRATED_KEY, true).commit();
		}
	}

	/**
	 * The cache decides only when one of the badge's missions has this app's external id.
	 * Otherwise the cloud variable decides, for unsynced badges and for badges cached only under
	 * other games alike. For example, badge "b1" cached only for game "g2" and asked for app "g1"
	 * checks the cloud key "BADGE:b1g1".
	 */
	@Override
	public boolean isBadgeUnlocked(Application app, String badgeName) {
		Ln.d("isBadgeUnlocked(\"%s\") called...", badgeName);
		boolean foundInCache = false;
		boolean result = false;
		// first try to see if we have a matching badge in our cache
		Set<Mission> relatedMissions = mBadgeCache
				.getRelatedMissions(badgeName);
		// getRelatedMissions returns a copy, so this loop is not affected by cache updates made on
		// other threads.
		if (relatedMissions != null) {
			for (Mission m : relatedMissions) {
				if (app.getExternalId().equals(m.getGameId())) {
					result = m.isCompleted();
					foundInCache = true;
					break;
				}
			}
		} else {
			if (L.isEnabled())
				L.w("isBadgeUnlocked(\"%s\") cannot find related missions, maybe it was not sync'd yet.",
						badgeName);
		}
		if (!foundInCache) {
			String keyName = getBadgeVarKey(badgeName, app.getExternalId());
			result = mCloudRepository.hasCloudValue(app, keyName);
		}
		return result;
	}

	@Override
	public String getGoogleIdByBadgeId(String badgeId) {
		return mBadgeIdsToGoogleAchievementIds.get(badgeId);
	}

	@Override
	public String getBadgeIdByGoogleId(String achievementId) {
		return mGoogleAchievementIdsToBadgeIds.get(achievementId);
	}

	/**
	 * Returns at once. The Google Play unlock runs on the calling thread and the mission and cloud
	 * work runs on mBackgroundIOExecutor. The overlay unlocking flag is set before queueing and
	 * cleared in the finally block, so it is reset even if the mission update throws.
	 */
	@Override
	public void unlockBadge(final Application app, final String badgeName) {
		// Unlock with google play
		IGooglePlayService googlePlayService = DalrodexSdk
				.getGooglePlayService();
		if (googlePlayService != null && googlePlayService.isLoggedIn()) {
			googlePlayService.unlockBadge(badgeName);
		} else {
			L.e("Unable to unlock Google Play achievement - Play services not initialized.");
		}
		// Unlock as usual
		mOverlayManager.unlockingBadge(true);
		mBackgroundIOExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The worker thread is reused, so this lowered priority also applies to every
					// later task on the executor.
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					Ln.d("unlockBadge(\"%s\") called on app '%s'...",
							badgeName, app.getExternalId());
					// let's see if we have a related mission that has to change
					// its state to completed.
					Mission relatedMission = null;
					Set<Mission> badgeRelatedMissions = mBadgeCache
							.getRelatedMissions(badgeName);
					if (badgeRelatedMissions == null) {
						if (L.isEnabled())
							L.w("Badge: \"%s\" of app whose GameExternalId: \"%s\",  mission cannot be found in repository, probably wasn't sync'd yet.",
									badgeName, app.getExternalId());
					} else {
						// The cache keeps at most one mission per badge and game id pair, so at
						// most one mission here matches the app.
						for (Mission m : badgeRelatedMissions) {
							if (m.getGameId().equals(app.getExternalId())) {
								relatedMission = m;
								// Only an incomplete, non-deprecated mission is completed and
								// reported. A mission that is already complete still becomes
								// relatedMission, so the cloud value below is still written.
								if (!m.isCompleted() && !m.isDeprecated()) {
									mOverlayManager.increaseNumUnlockedMissions();
									setCompleted(
											app,
											m,
											IAwardsManager.CompletedMissionSource.UnlockBadge);
									// Report the unlocked badge
									BadgeUnlockedMessage msg = new BadgeUnlockedMessage();
									msg.Game = app.getExternalId();
									msg.Badge = badgeName;
									mMailslotService.enqueue(msg);
								} else if (!m.isCompleted()
										&& m.isDeprecated() && L.isEnabled()) {
									L.w("Requested unlockBadge() on a deprecated mission: '%s' (app external id: '%s')",
											m.toString(),
											app.getExternalId());
								}
							}
						}
					}
					// if we don't have deprecated mission we should go to the
					// cloud Repository
					if (relatedMission == null || !relatedMission.isDeprecated()) {
						String keyName = getBadgeVarKey(badgeName, app.getExternalId());
						mCloudRepository.storeCloudValue(app, keyName, 1.0f);
					}
				} finally {
					mOverlayManager.unlockingBadge(false);
				}
				if (Ln.isDebugEnabled()) {
					Ln.d("Badge %s unlock finished", badgeName);
				}
			}
		});
	}

	@Override
	public Mission getMission(long missionId) {
		try {
			return mMissionRepository.get(missionId);
		} catch (IOException e) {
			Ln.e(e, "Can't read mission %d", missionId);
			return null;
		}
	}

	@Override
	public Mission getMission(Application app, String badgeId) {
		try {
			return mMissionRepository.get(app.getExternalId(), badgeId);
		} catch (IOException e) {
			Ln.e("Can't retrieve mission for app: %s, badge: %s",
					app.getExternalId(), badgeId);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] getMissionIcon(Mission mission) {
		try {
			return mMissionRepository.getMissionIcon(mission.getID());
		} catch (IOException e) {
			Ln.e(e,
					"Can't read mission icon for mission: "
							+ mission.toString());
			return null;
		}
	}

	/**
	 * Each comparator puts higher values first by swapping the operands. For sort orders 5 and 2,
	 * compare(a=5, b=2) returns 2 - 5 = -3, so the mission with 5 comes first.
	 */
	@Override
	public Comparator<Mission> getMissionSortComparator(
			final MissionsSortOrder sortOrder) {
		switch (sortOrder) {
		case Featured:
			return new Comparator<Mission>() {
				@Override
				public int compare(Mission a, Mission b) {
					return b.getSortOrder() - a.getSortOrder();
				}
			};
		case Newest:
			return new Comparator<Mission>() {
				@Override
				public int compare(Mission a, Mission b) {
					return b.getCreationDate().compareTo(a.getCreationDate());
				}
			};
		case MostRewarding:
			return new Comparator<Mission>() {
				@Override
				public int compare(Mission a, Mission b) {
					return (b.getXp() - a.getXp());
				}
			};
		// Completed missions come before incomplete ones, and within each group the higher sort
		// order comes first.
		case CompletedFirst:
			return new Comparator<Mission>() {
				@Override
				public int compare(Mission a, Mission b) {
					if (a.isCompleted() && !b.isCompleted()) {
						return -1;
					}
					if (!a.isCompleted() && b.isCompleted()) {
						return 1;
					}
					return (b.getSortOrder() - a.getSortOrder());
				}
			};
		default:
			throw new IllegalArgumentException(
					AndroidUtils.usFormat(
							"Unsupported sort order requested: %s",
							sortOrder.toString()));
		}
	}

	/**
	 * Sorts the list returned by getAll in place and returns that same list. On IOException it
	 * returns an empty fixed-size list.
	 */
	@Override
	public Iterable<Mission> getMissions(final MissionsFilter filter,
			MissionsSortOrder sortOrder) {
		try {
			List<Mission> all = mMissionRepository.getAll();
			Collections.sort(all, getMissionSortComparator(sortOrder));
			return all;
		} catch (IOException e) {
			Ln.e("Can't retrieve mission list or filter: %s, sort: %s", filter,
					sortOrder);
			e.printStackTrace();
			return Arrays.asList(new Mission[0]);
		}
	}

	/**
	 * Keeps only missions whose game id equals the app's external id; on IOException it returns an
	 * empty list.
	 */
	@Override
	public Iterable<Mission> getMissionsByApp(final Application app) {

		try {
			List<Mission> all = mMissionRepository.getAll();
			return CollectionUtils.where(all,
					new CollectionUtils.Predicate<Mission>() {

						@Override
						public boolean accept(Mission mission) {
							return mission.getGameId().equals(
									app.getExternalId());
						}
					});
		} catch (IOException e) {
			Ln.e(e, "Can't retrieve mission list for app: %s", app.toString());
			return Arrays.asList(new Mission[0]);
		}
	}

	/**
	 * An already completed mission is ignored, so a repeated call grants nothing twice. A SyncNew
	 * completion skips the repository write because the data came from a sync. A failed repository
	 * write returns before any award is granted. Only the UnlockBadge source grants XP and coins
	 * and sends messages; the other sources store the cloud badge value instead.
	 */
	@Override
	public void setCompleted(Application app, Mission mission, CompletedMissionSource completedMissionSource) {
		if (mission.isCompleted()) {
			if (Ln.isDebugEnabled())
				Ln.w("setCompleted() called on a completed mission: %s, ignoring request.",
						mission.toString());
			return;
		}
		
		if (Ln.isDebugEnabled())
			Ln.d("setCompleted: app: %s, badge: %s, completedMissionSource: %s", app.getName(), mission.getBadgeId(), completedMissionSource);
		
		mission.setCompleted(true);
		if (completedMissionSource != CompletedMissionSource.SyncNew) {
			try {
				// Only update the missions repo if the completion came from someplace other than a sync
				mMissionRepository.update(mission);
			} catch (IOException e) {
				Ln.e("Can't update mission: %d", mission.getID());
				e.printStackTrace();
				return;
			}
		}
		
		if (completedMissionSource == CompletedMissionSource.UnlockBadge) {
			
			// Grant XP
			ExperienceLevel currentLevel = getCurrentExperienceLevel();
			grantExperiencePoints(mission.getXp());
			// Grant coins with bonus
			ExperienceLevel newLevel = getCurrentExperienceLevel();
			float coinsMultiplier = 1.0f + newLevel.getBonusPercent() / 100.0f;
			try {
				depositAmount(DEFAULT_CURRENCY_ID,
						(int) Math.ceil(mission.getCoins() * coinsMultiplier));
			} catch (WithdrawException e) {
				Ln.e(e, "Should never happen when depositing a positive amount!");
			}
			// Update analytics
			// app can be null
			if (app != null)
				mAnalyticsManager.MissionCompleted(app, mission);
			// Raise level up if needed
			if (newLevel.getRank() > currentLevel.getRank()) {
				LevelUpMessage msg = new LevelUpMessage();
				msg.FromLevel = currentLevel.getRank();
				msg.ToLevel = newLevel.getRank();
				msg.NewBonusPercent = newLevel.getBonusPercent();
				msg.MissionIdThatTriggeredLevelUp = mission.getID();
				mMailslotService.enqueue(msg);
				mOverlayManager.increaseNumLevelUps();
				// Update analytics
				// app can be null
				if (app != null && completedMissionSource == CompletedMissionSource.UnlockBadge) {
					mAnalyticsManager.RankAchieved(newLevel, AndroidUtils
							.getShortenedPackageName(app.getPackage()));
				}
			}
			// Send mailslot message
			MissionCompletedMessage msg = new MissionCompletedMessage();
			msg.MissionId = mission.getID();
			msg.BonusPercent = newLevel.getBonusPercent();
			msg.CurrentLevel = newLevel.getRank();
			mMailslotService.enqueue(msg);
		}
		// Unlock badge in cloud as well
		if (completedMissionSource != CompletedMissionSource.UnlockBadge) {
			String keyName = getBadgeVarKey(mission.getBadgeId(), mission.getGameId());
			mCloudRepository.storeCloudValue(app, keyName, 1.0f);
		}
		// add to badge cache
		mBadgeCache.addBadgeByMission(mission);
	}
	
	@Override
	public int getExperiencePoints() {
		FilePref prefs = getXpAndCoinPrefs();
		// If no XP has been stored yet, this returns INITIAL_XP_POINTS rather than zero.
		return prefs.getInt(XP_KEY, INITIAL_XP_POINTS);
	}

	@Override
	public void setExperiencePoints(int xp) {
		FilePref prefs = getXpAndCoinPrefs();
		prefs.edit().putInt(XP_KEY, xp).commit();
	}

	/**
	 * Adds the points and caps the total at MAX_ALLOWED_AWARD_VALUE. It locks the same monitor as
	 * depositAmount, so XP and coin writes do not interleave.
	 */
	protected void grantExperiencePoints(int points) {
		synchronized (this) {
			FilePref prefs = getXpAndCoinPrefs();
			int currentXp = getExperiencePoints();
			FilePref.Editor editor = prefs.edit();
			int maxXp = DalrodexSdk.MAX_ALLOWED_AWARD_VALUE;
			currentXp += points;
			currentXp = Math.min(currentXp, maxXp);
			editor.putInt(XP_KEY, currentXp);
			editor.commit();
		}
	}

	/**
	 * Scans from the highest rank down and returns the first level whose required XP the player
	 * meets. With ranks needing 0, 500 and 1500 XP and 700 XP stored, it returns the 500 rank. A
	 * single-level list returns that level whatever the XP. An empty list, or a lowest rank above
	 * the current XP, reaches the exception below.
	 */
	@Override
	public ExperienceLevel getCurrentExperienceLevel() {
		List<ExperienceLevel> levels = getAllLevels();
		if (levels.size() == 1) {
			return levels.get(0);
		}
		for (int i = levels.size() - 1; i >= 0; --i) {
			ExperienceLevel level = levels.get(i);
			if (getExperiencePoints() >= level.getRequiredExperience()) {
				return level;
			}
		}
		throw new RuntimeException(
				"Should never happen - probably an invalid ranks file (the first rank should have a required XP of zero");
	}

	/**
	 * Finds the adjacent pair whose range holds the current XP and returns the upper level. With
	 * the ranks above and 700 XP it returns the 1500 rank. It returns null at or beyond the last
	 * rank, for a single-level list, or for an empty list.
	 */
	@Override
	public ExperienceLevel getNextExperienceLevel() {
		List<ExperienceLevel> ranks = getAllLevels();
		if (ranks.size() == 1) {
			return null;
		}
		for (int i = 1; i < ranks.size(); ++i) {
			ExperienceLevel thisLevel = ranks.get(i - 1);
			ExperienceLevel nextLevel = ranks.get(i);
			if (getExperiencePoints() >= thisLevel.getRequiredExperience()
					&& getExperiencePoints() < nextLevel
							.getRequiredExperience()) {
				return nextLevel;
			}
		}
		return null;
	}

	@Override
	public List<ExperienceLevel> getAllLevels() {
		initializeRanks();
		return mRanks;
	}

	@Override
	public byte[] getExperienceLevelIcon(ExperienceLevel level) {
		String iconUri = level.getIconUri();
		if (iconUri != null) {
			return mResourceHelper.readImageFromAssets(iconUri);
		}
		return null;
	}

	/**
	 * A currency that has never been stored reads as 0.
	 */
	public int getCoinBalance(String currencyId) {
		synchronized (this) {
			currencyId = currencyInternalId(currencyId);
			FilePref prefs = getXpAndCoinPrefs();
			// The key is COIN_BALANCE_KEY plus the internal id, for example
			// "COIN_BALANCEdalrodex_coins". This is separate from the unsuffixed legacy key read
			// in migrateOldCoins.
			return prefs.getInt(COIN_BALANCE_KEY + currencyId, 0);
		}
	}

	/**
	 * Negates the amount, so withdrawing 50 from a balance of 30 gives -20 in depositAmount, which
	 * throws and leaves the stored balance unchanged.
	 */
	public int withdrawAmount(String currencyId, int amount)
			throws WithdrawException {
		return depositAmount(currencyId, -amount);
	}

	/**
	 * Writes the balance directly, without the lock or the maximum cap that depositAmount applies.
	 */
	public void setCoinBalance(String currencyId, int balance) {
		currencyId = currencyInternalId(currencyId);
		FilePref prefs = getXpAndCoinPrefs();
		prefs.edit().putInt(COIN_BALANCE_KEY + currencyId, balance).commit();
	}

	/**
	 * Caps the result at MAX_ALLOWED_AWARD_VALUE and rejects any result below zero. getCoinBalance
	 * takes the same monitor again, which Java allows because the lock is reentrant.
	 */
	@Override
	public int depositAmount(String currencyId, int amount)
			throws WithdrawException {
		synchronized (this) {
			currencyId = currencyInternalId(currencyId);
			int maxBalance = DalrodexSdk.MAX_ALLOWED_AWARD_VALUE;
			int newBalance = Math.min(getCoinBalance(currencyId) + amount,
					maxBalance);
			if (newBalance < 0) {
				// Not enough balance for the withdrawal
				throw new WithdrawException(amount, getCoinBalance(currencyId));
			}
			FilePref prefs = getXpAndCoinPrefs();
			prefs.edit().putInt(COIN_BALANCE_KEY + currencyId, newBalance)
					.commit();
			if (Ln.isDebugEnabled()) {
				Ln.d("Deposited %d %s, new balance is: %d", amount, currencyId,
						newBalance);
			}
			return newBalance;
		}
	}

	/**
	 * The SDK's default currency id and "dalrodex_coins" map to the same stored balance key.
	 */
	private String currencyInternalId(String currencyId) {
		if (DalrodexSdk.getDefaultCurrencyId().equals(currencyId)) {
			currencyId = DEFAULT_CURRENCY_ID;
		}
		return currencyId;
	}

	@Override
	public void appRated() {
		FilePref prefs = getXpAndCoinPrefs();
		prefs.edit().putBoolean(USER_RATED_APP_KEY, true).commit();
	}

	/**
	 * Uses a double check around the lock so the asset is parsed only once. Any exception leaves
	 * an empty list, after which getCurrentExperienceLevel throws.
	 */
	protected void initializeRanks() {
		if (mRanks == null) {
			synchronized (this) {
				if (mRanks == null) {
					try {
						String ranksJson = mResourceHelper
								.readAsset(EMBEDDED_RANKS_ASSET);
						mRanks = parseLevelsFromJson(ranksJson);
					} catch (Exception ex) {
						Ln.e(ex, "Can't load pre-embedded ranks file");
						mRanks = new ArrayList<ExperienceLevel>(0);
					}
				}
			}
		}
	}

	/**
	 * Each entry needs name, rank, xp and icon, or getString and getInt throw JSONException.
	 * rate_us and bonus are optional and default to false and 0. Entries with a negative rank or
	 * negative XP are logged and dropped. The result is sorted by rank, and the level lookups walk
	 * it as if required XP also rises with rank.
	 */
	protected List<ExperienceLevel> parseLevelsFromJson(String json)
			throws JSONException {
		JSONArray jsonRanks = new JSONArray(json);
		List<ExperienceLevel> levels = new ArrayList<ExperienceLevel>(
				jsonRanks.length());
		for (int i = 0; i < jsonRanks.length(); i++) {
			JSONObject jsonRank = jsonRanks.getJSONObject(i);
			ExperienceLevel level = new ExperienceLevel();
			level.setName(jsonRank.getString("name"));
			level.setRank(jsonRank.getInt("rank"));
			level.setRequiredExperience(jsonRank.getInt("xp"));
			level.setIconUri(jsonRank.getString("icon"));
			// isNull is true both for a missing key and for an explicit JSON null.
			if (!jsonRank.isNull("rate_us")) {
				level.setShowRateUs(jsonRank.getBoolean("rate_us"));
			} else {
				level.setShowRateUs(false);
			}
			if (jsonRank.has("bonus")) {
				level.setBonusPercent(jsonRank.getInt("bonus"));
			} else {
				level.setBonusPercent(0);
			}
			if (level.getRank() < 0) {
				Ln.w("Rank: %s has negative rank: %d", level.getName(),
						level.getRank());
			} else if (level.getRequiredExperience() < 0) {
				Ln.w("Rank: %s (%d) has negative required XP: %d",
						level.getName(), level.getRank(),
						level.getRequiredExperience());
			} else {
				levels.add(level);
			}
		}
		Collections.sort(levels, new Comparator<ExperienceLevel>() {
			@Override
			public int compare(ExperienceLevel a, ExperienceLevel b) {
				return a.getRank() - b.getRank();
			}
		});

		// It should never be modified
		return Collections.unmodifiableList(levels);
	}

	/**
	 * Joins the parts without a separator, so badge "b1" and app "g1" give "BADGE:b1g1".
	 */
	private static final String getBadgeVarKey(String badgeId,
			String appExternalId) {
		return AndroidUtils.usFormat("%s%s%s", BADGEVAR_PREFIX, badgeId,
				appExternalId);
	}

	/**
	 * For example, key "top" gives "LEADERBOARD:top".
	 */
	private static final String getLeaderboardVarKey(String key) {
		return AndroidUtils.usFormat("%s%s", LEADERBOARDVAR_PREFIX, key);
	}

	@Override
	public void pollForAwards(Runnable onGotAwards, Runnable onNoAwards) {
		// A single receiver is created on the first poll and reused by every later poll.
		if (mMailslotResultReceiver == null) {
			mMailslotResultReceiver = new MailslotResultReceiver();
		}
		pollForAwards(onGotAwards, onNoAwards, mMailslotResultReceiver);
	}

	/**
	 * Replaces any callbacks from an earlier poll that the receiver has not yet run; results
	 * arrive through receiver.onReceiveResult.
	 */
	@Override
	public void pollForAwards(Runnable onGotAwards, Runnable onNoAwards,
			ResultReceiver receiver) {
		mAwardsReceivedCallback = onGotAwards;
		mNoAwardsCallback = onNoAwards;
		mMailslotService.dequeueAll(
				MailslotCreationBootstrapper.AWARD_MAILSLOT,
				MessageCategories.AWARD_CATEGORY, receiver);
	}

	@Override
	public void offerAwardMessage(MailslotMessage msg) {
		// Bypasses the receiver's filtering; the message is handed out by the next getPolledAwards
		// call.
		mPolledAwardMessages.add(msg);
	}

	@Override
	public Queue<MailslotMessage> getPolledAwards() {
		// hand out the polled awards and reset the polling state; each message is taken out of
		// the queue as it is handed out, so one offered meanwhile is kept for the next call
		Queue<MailslotMessage> awards = new LinkedList<MailslotMessage>();
		for (MailslotMessage polled = mPolledAwardMessages.poll(); polled != null; polled = mPolledAwardMessages.poll()) {
			awards.add(polled);
		}
		mPolledHighestLevelUpMesasge = null;
		mShowRateUsDialog = false;
		mRateUsLevel = -1;
		return awards;
	}

	/**
	 * With a null handler, ResultReceiver calls onReceiveResult directly on the thread that sends
	 * the result rather than posting it to a looper.
	 */
	public class MailslotResultReceiver extends ResultReceiver {

		public MailslotResultReceiver() {
			super(null);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {

			ArrayList<MailslotMessage> messagesList = mMailslotService
					.extractBundledMessagesList(resultData);

			for (final MailslotMessage msg : messagesList) {
				Ln.v("AWARD::ResultReceiver - Got message of type %s",
						msg.getClass().toString());
				if (msg instanceof BadgeUnlockedMessage) {
					// nothing to do
				} else if (msg instanceof MissionCompletedMessage) {
					onMissionCompleted((MissionCompletedMessage) msg);
				} else if (msg instanceof LevelUpMessage) {
					onLevelUp((LevelUpMessage) msg);
				} else if (msg instanceof ShowRateUsMessage) {
					// only show rate us dialog if user didn't rate already
					FilePref prefs = getXpAndCoinPrefs();
					if (!prefs.getBoolean(USER_RATED_APP_KEY, false)) {
						mRateUsLevel = ((ShowRateUsMessage) msg).Level;
						mShowRateUsDialog = true;
					}
				}

			}

			// The highest level-up and the rate-us prompt go after the mission messages from this
			// batch.
			if (mPolledHighestLevelUpMesasge != null) {
				mPolledAwardMessages.offer(mPolledHighestLevelUpMesasge);
			}
			if (mShowRateUsDialog) {
				final ShowRateUsMessage msg = new ShowRateUsMessage();
				msg.Level = mRateUsLevel;
				mPolledAwardMessages.offer(msg);
			}

			// The size check also counts messages still waiting from earlier polls or from
			// offerAwardMessage, so leftover awards also trigger the got-awards callback.
			if (mPolledAwardMessages.size() > 0) {
				if (mAwardsReceivedCallback != null) {
					mAwardsReceivedCallback.run();
				} else {
					L.w("mAwardsReceivedCallback is null");
				}
				mAwardsReceivedCallback = null;
			} else {
				if (mNoAwardsCallback != null) {
					mNoAwardsCallback.run();
				} else {
					L.w("mNoAwardsCallback is null");
				}
				mNoAwardsCallback = null;
			}
		}

		/**
		 * With messages 2 to 3 and then 3 to 5 in one batch, only the 3 to 5 message is kept,
		 * because its ToLevel is higher.
		 */
		private void onLevelUp(LevelUpMessage levelUpMsg) {
			if ((mPolledHighestLevelUpMesasge == null)
					|| levelUpMsg.ToLevel > mPolledHighestLevelUpMesasge.ToLevel) {
				mPolledHighestLevelUpMesasge = levelUpMsg;
			}

			Ln.d("LevelUpMessage: from:%d, to:%d", levelUpMsg.FromLevel,
					levelUpMsg.ToLevel);
		}

		/**
		 * Resolves the id through getMission, so a message for a mission that no longer loads is
		 * logged and dropped instead of queued.
		 */
		private void onMissionCompleted(MissionCompletedMessage missionCompletedMsg) {
			Mission mission = getMission(missionCompletedMsg.MissionId);
			if (mission != null) {
				Ln.v("AWARD::ResultReceiver - Adding to queue => completed mission: %s with id: %d of game id: %s",
						mission.getAfterDesc(), mission.getID(), mission.getGameId());
				mPolledAwardMessages.offer(missionCompletedMsg);
			} else {
				Ln.v("AWARD::ResultReceiver - ERROR received a MissionCompletedMessage with invalid missionId: %d",
						missionCompletedMsg.MissionId);
			}
		}
	}

	/**
	 * Builds a new FilePref over the same "UserXP" file on every call, so each reader and writer
	 * works through its own instance.
	 */
	private FilePref getXpAndCoinPrefs() {
		return new FilePref(mContext, XP_SHARED_PREF_NAME, true);
	}

	/**
	 * Maps each badge id to the missions that use it across games; one badge id can be shared by
	 * several games.
	 */
	protected static class BadgeCache {

		private Map<String, Set<Mission>> mBadges = new HashMap<String, Set<Mission>>();
		/**
		 * Returns zero only when both the badge id and the game id are equal, so a TreeSet keeps
		 * one mission per pair. Other pairs are ordered by badge id and then game id as strings,
		 * with String.valueOf turning null into "null".
		 */
		private final Comparator<Mission> mCompareByBadgeId = new Comparator<Mission>() {
			@Override
			public int compare(Mission lhs, Mission rhs) {
				if (lhs.getBadgeId().equals(rhs.getBadgeId())
						&& lhs.getGameId().equals(rhs.getGameId())) {
					return 0;
				} else {
					// consistent ordering so that TreeSet lookups find existing entries
					int result = String.valueOf(lhs.getBadgeId()).compareTo(String.valueOf(rhs.getBadgeId()));
					if (result == 0) {
						result = String.valueOf(lhs.getGameId()).compareTo(String.valueOf(rhs.getGameId()));
					}
					return result != 0 ? result : 1;
				}
			}
		};

		public void addBadgeByMission(Mission mission) {
			synchronized (mBadges) {
				Set<Mission> badgeRelatedMissions = mBadges.get(mission
						.getBadgeId());
				if (badgeRelatedMissions == null) {
					badgeRelatedMissions = new TreeSet<Mission>(
							mCompareByBadgeId);
					mBadges.put(mission.getBadgeId(), badgeRelatedMissions);
				}
				// TreeSet.add keeps an existing equal element, so the old entry is removed first
				// to store the newer mission data.
				badgeRelatedMissions.remove(mission);
				badgeRelatedMissions.add(mission); // we might get new data
			}
		}

		/**
		 * Holding the map lock for the whole loop makes the batch appear to readers all at once;
		 * the nested lock in addBadgeByMission is reentrant.
		 */
		public void addMultipleBadges(List<Mission> missions) {
			synchronized (mBadges) {
				for (Mission m : missions)
					addBadgeByMission(m);
			}
		}

		/**
		 * Returns null for an unknown badge, otherwise a HashSet copy that callers can iterate
		 * without the lock. The copy uses Mission's equals and hashCode, not the comparator.
		 */
		public Set<Mission> getRelatedMissions(String badgeName) {
			synchronized (mBadges) {
				Set<Mission> badgeRelatedMissions = mBadges.get(badgeName);
				if (badgeRelatedMissions == null) {
					return null;
				}
				return new HashSet<Mission>(badgeRelatedMissions);
			}
		}
	}

	/**
	 * Its length sets how many leading bytes of the decoded data become the RC4 key.
	 */
	private static final byte[] BALANCE_KEY = { (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * Hex-decodes the input and combines its first BALANCE_KEY.length bytes with BALANCE_KEY by
	 * XOR to form an RC4 key. It XORs the remaining bytes with the RC4 keystream and parses the
	 * resulting text as a hexadecimal number.
	 */
	protected static final int decodeBalance(String encoded) {
		byte[] data = DataUtils.hexDecode(encoded);
		byte[] key = new byte[BALANCE_KEY.length];
		for (int i = 0; i < BALANCE_KEY.length; ++i) {
			key[i] = (byte) (BALANCE_KEY[i] ^ data[i]);
		}
		// Input shorter than the key throws here or in the loop above, which is why
		// migrateOldCoins tries again on the next init.
		byte[] buffer = new byte[data.length - BALANCE_KEY.length];
		DataUtils.RC4 rc4 = new DataUtils.RC4();
		rc4.schedule(key, true);
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] = (byte) (data[BALANCE_KEY.length + i] ^ rc4.next());
		}
		try {
			// the decoded text is hex digits without the 0x prefix
			return (int) Long.decode("0x" + new String(buffer)).longValue();
		} catch (NumberFormatException e) {
			Ln.d(e.getMessage());
			// Text that is not valid hexadecimal yields a zero balance instead of an exception.
			return 0;
		}
	}
}
