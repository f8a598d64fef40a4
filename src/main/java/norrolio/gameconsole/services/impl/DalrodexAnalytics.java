/*
 * Builds analytics events as lists of text segments, joins them with "/" and hands each resulting
 * path to the IAnalytics instance from the injector. Counters kept in the private "analytics"
 * preferences (Dalrodex launches, catalog game launches, installation time) feed the launch event
 * and the custom-variable debug string. configure sets the track id and chooses the installation
 * id source, so call it before anything that reads getInstallationId. GameDownload keeps the
 * download start time in a field between a start call and the matching end call.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.DalrodexSdk;
import norrolio.common.bi.Installation;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;

public class DalrodexAnalytics implements IAnalyticsManager {




    private static final int INSTALLATION_ID_SLOT = 1;
    private static final int GAME_LAUNCHES_ID_SLOT = 2;
    private static final int DAYS_SINCE_ACTIVATION_ID_SLOT = 3;


    private static final int REGISTRATION_STATUS_SLOT = 4;


    private static final int OPT_SCOPE_LEVEL_PAGE = 3;
    private final int INTERVAL = 20;
	
	private static final String VAR_DELIMITER = ", ";
	
	private Executor mTrackingExecutor;
	
	final public static String PREFERENCES_ANALYTICS = "analytics";
	private static final String PREFERENCE_INSTALLATION_TIME_MILLIS =
			"analytics.installationTimeMillis";
	private static final String PREFERENCE_LAUNCH_GAME_COUNT =
			"analytics.launchGameCount";
	public static final String PREFERENCE_MARKET_REFERRER = "analytics.marketreferrer";
	private static final String PREFERENCE_DALRODEX_LAUNCH_COUNT = 
	        "analytics.dalrodex.launchCount";
	
	/**
	 * Private "analytics" preferences, opened once in the constructor; every counter in this class
	 * is read from and written to this file.
	 */
	final SharedPreferences preferences;
	
	
	

	private static final String TRACKING_PREFIX = "track";
	private static final String TRACKING_DELIMITER = ":";
	private static final String CATEGORY_DOWNLOAD = "download_screen";
	private static final String CATEGORY_CATALOG = "catalog";
	private static final String CATEGORY_CATALOG_SOCIAL = "catalog/social";
	private static final String CATEGORY_UPDATE = "update";
	private static final String CATEGORY_BILLING = "billing";
	private static final String CATEGORY_NOTIFICATION = "notifications";
	private static final String CATEGORY_CATALOG_SOCIAL_RATING = "catalog/social/Rating";

	private static final String ACTION_DOWNLOAD_START = "download_start";
	private static final String ACTION_DOWNLOAD_END = "download_end";
	private static final String ACTION_INSTALL = "install";
	private static final String ACTION_LAUNCHED = "launched";
	private static final String ACTION_SUBSCRIBED = "subscribed";
	private static final String ACTION_CHANGED_CATEGORY = "changed_category";
	private static final String ACTION_UPDATE_CONSOLE = "console_update";
	private static final String ACTION_DESCRIPTION_SWIPE = "description";
	private static final String ACTION_BILLING_STAGE_CHANGED = "state_changed_to";
    private static final String ACTION_MISSIONS_SORTED = "mission_sort";
    private static final String ACTION_MISSION_WALL_VIEWED = "mission_wall_open";
    private static final String ACTION_MISSION_COMPLETED = "mission_completed";
    private static final String ACTION_RANK_ACHIEVED = "rank_achieved";
    private static final String ACTION_MISSION_SELECTED = "mission_selected";
    private static final String ACTION_NOTIFICATION_CLICKED = "notification_clicked";
	protected static final String ACTION_LEVEL_UP_MORE_MISSIONS = "level_up_more_missions";
	protected static final String ACTION_LEVEL_UP_SHARE = "level_up_share";
	protected static final String ACTION_GAME_MORE_GAMES_MISSIONS_PAGE = "more_games_mission_page";
	protected static final String ACTION_GAME_CARD_CLICK = "game_card_click";

    private static final String ACTION_LAUNCH = "Launch";
	private static final String LABEL_DOWNLOAD_SUCCESSFUL = "successfully";
	private static final String LABEL_DOWNLOAD_FAILED = "failed_or_aborted";
	private static final String LABEL_DESCRIPTION_SHOWN = "shown";
	private static final String LABEL_DESCRIPTION_HIDDEN = "hidden";
	private static final String LABEL_BILLING_FAILED_USER_CANCELLED = "USER_CANCELLED";

	private static final String VALUE_DOWNLOAD_FAILED_USER_CANCELLED = "user_cancelled";
	private static final String VALUE_DOWNLOAD_FAILED_ERROR = "error";


    private static final String DOWNLOAD_REDIRECT = "download_redirect";
    private static final String DOWNLOAD_SCREEN = "download_screen";

    protected static final String INSTALLATION_ID_NAME = "installationId";
	protected static final String GAME_LAUNCHES_NAME = "gameLaunches";
	protected static final String DAYS_SINCE_ACTIVATION_NAME = "daysSinceActivation";

	
	protected static final String REGISTRATION_STATUS_NAME = "registrationStatus";
	protected static final String CAMPAIGN_ID = "campaignId";

	/**
	 * Set by a download-start call and read by the next download-end call to get the elapsed time,
	 * then reset to 0.
	 */
	private long mStartDownloadTimeMillis;
	protected String mTrackId;
	protected boolean mUseUUID;

	protected Context mContext;

	private final ISharedPreferencesHelper mPrefHelper;

	@Inject
	public DalrodexAnalytics(Context context, ISharedPreferencesHelper prefHelper)
	{
		mContext = context;
		mPrefHelper = prefHelper;
		preferences = mContext.getSharedPreferences(PREFERENCES_ANALYTICS,
				Context.MODE_PRIVATE);
		
	}
	
	/**
	 * mUseUUID picks the installation id source in getInstallationId; mTrackId is only stored
	 * here.
	 */
	public void configure(String trackId, boolean useUuid) {
		mTrackId = trackId;
		mUseUUID = useUuid;
	}
	
	protected String getInstallationId(){
		if (mUseUUID)
			return Installation.id(mContext);
		else
			return AndroidUtils.getPhoneNumber(mContext);
	}
	
	/**
	 * With no stored installation time the default is "now", so the result is 0. Integer division
	 * rounds down: 36 hours is 129,600,000 ms, divided by 86,400,000 gives 1.
	 */
	protected int getDaysSinceActivation(){
		long insTimeMillis = preferences.getLong(
			PREFERENCE_INSTALLATION_TIME_MILLIS,
			System.currentTimeMillis());
		
	    return (int) ((System.currentTimeMillis() - insTimeMillis)/(24 * 60 * 60 * 1000));
	}
	
	protected int getNumGameLaunches(){
		return preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0);
	}
	
	/**
	 * Returns without counting or tracking if page or referrer is null.
	 */
	public void launched(String page, String referrer, String channel) {
		if(page == null || referrer == null)
			return;
		List<String> data = new LinkedList<String>();

      // The stored default is -1, so the first counted launch gets 0 and the second gets 1. The
      // counter is written with commit, which saves before the event is built.
      int launchCount =  preferences.getInt(
          PREFERENCE_DALRODEX_LAUNCH_COUNT, -1) + 1;
      preferences.edit().putInt(
          PREFERENCE_DALRODEX_LAUNCH_COUNT, launchCount).commit();

		// Add action
		data.add(ACTION_LAUNCH);
		data.add("conn=" + AndroidUtils.getConnectionType(mContext));
		data.add(referrer);
		data.add(page);
      // Example segment order: "Launch/conn=<type>/<referrer>/<page>/<count>/<channel>", with
      // first-launch extras appended after these.
      data.add(String.valueOf(launchCount));
		if(channel != null)
			data.add(AndroidUtils.getShortenedPackageName(channel));
		// Device details (SD card, related installed packages, referrer, installer) are added only
		// to the first counted launch, the one whose count is 0.
		if (launchCount == 0) {
			// Add SD state
			boolean withSD = AndroidUtils.hasSdCard();
			data.add("SD=" + (withSD ? "1" : "0"));

			// Add other installed packages
			PackageManager pm = mContext.getPackageManager();
			final List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
			// Lists other installed packages whose names start with "norrolio", leaving out this
			// app itself.
			for (PackageInfo packageInfo : packageInfos)
				if (packageInfo.packageName.startsWith("norrolio")
						&& !packageInfo.packageName.equals(mContext.getPackageName()))
					data.add(AndroidUtils.getShortenedPackageName(packageInfo.packageName));
			
			// Add installation tracking referrer
			new FilePref(mContext, "installation");
			String referringPackage = RemoteLogger.getReferrer();
			if (referringPackage != null){
				data.add(referringPackage);
			}
			// Installer and origin mode are reported only when the SDK reports a standalone build.
			if (DalrodexSdk.isStandalone(mContext)){
				data.add("installer=" + mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName()));
				data.add("compiledPackageOrigin=" + AndroidUtils.getOriginMode());
			}
		}
		
		constructAndTrack(data);

	}
	
	/**
	 * Increments the game launch counter, a separate counter from
	 * PREFERENCE_DALRODEX_LAUNCH_COUNT, then tracks "catalog/launched/<shortened package>". app
	 * must not be null.
	 */
	public void GameLaunched(Application app) {
	    // Counts catalog game launches separately from Dalrodex launches. This is the value
	    // getNumGameLaunches reads.
	    mPrefHelper.apply(preferences
					.edit()
					.putInt(
							PREFERENCE_LAUNCH_GAME_COUNT,
							preferences.getInt(PREFERENCE_LAUNCH_GAME_COUNT, 0) + 1));
		
		List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_LAUNCHED, AndroidUtils.getShortenedPackageName(app.getPackage())); 
		constructAndTrack(data);
	}
	
	/**
	 * result is unboxed, so it must not be null. A null app means the subscription came from the
	 * options menu. Example: "catalog/subscribed/Yes/FromOptionsMenu/<extra_info>".
	 */
	public void SubscriptionActivated(Application app, Boolean result, String extra_info) {
		
		 List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_SUBSCRIBED, result ? "Yes" : "No", app == null ? "FromOptionsMenu" : AndroidUtils.getShortenedPackageName(app.getPackage()), extra_info);			
		 constructAndTrack(data);	
	}

	/**
	 * The message goes first and the extras follow in order: ReportError("x", "a", "b") tracks
	 * "x/a/b".
	 */
	public void ReportError(String message,String... extra_info){
		
		List<String> data = new ArrayList<String>();
		data.addAll(Arrays.asList(extra_info));
		data.add(0, message);
		constructAndTrack(data);
	}
	
	/**
	 * categoryName is used only in the online-by-category mode; every other mode reports the
	 * enum's toString.
	 */
	public void ChangedFilterMode(CatalogController.CatalogFilterMode filterMode, String categoryName) {
	
			List<String> data;
			if(filterMode == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY)
				data = Arrays.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY, categoryName);
				else
				data = Arrays.asList(CATEGORY_CATALOG, ACTION_CHANGED_CATEGORY, filterMode.toString());

			constructAndTrack(data);
	}
	
	public void GameDownloadStart(Application app) {
		GameDownload(app, true, false, false);
	}
	
	public void GameInstallStart(Application app) {
        List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_INSTALL, AndroidUtils.getShortenedPackageName(app.getPackage()));
        constructAndTrack(data);
    }
	
	/**
	 * A start call records the time and tracks "download_screen/download_start/<pkg>". An end call
	 * adds the outcome label and the elapsed milliseconds, then clears the start time.
	 */
	public void GameDownload(Application app, boolean isDownLoadStart, boolean isSuccess, boolean isRunningNow){
		List<String> data = new ArrayList<String>();
		if(isDownLoadStart){
		mStartDownloadTimeMillis = System.currentTimeMillis();
		data.addAll(Arrays.asList(CATEGORY_DOWNLOAD,
				                  isDownLoadStart ? ACTION_DOWNLOAD_START : ACTION_DOWNLOAD_END ,
				                  AndroidUtils.getShortenedPackageName(app.getPackage())));
		} else {
			data.addAll(Arrays.asList(CATEGORY_DOWNLOAD,
									  ACTION_DOWNLOAD_END,
									  AndroidUtils.getShortenedPackageName(app.getPackage()),
									  isSuccess ? LABEL_DOWNLOAD_SUCCESSFUL : LABEL_DOWNLOAD_FAILED,
									  String.valueOf(System.currentTimeMillis() - mStartDownloadTimeMillis)
									  ));
			// A failure adds a reason: "user_cancelled" when isRunningNow is true, otherwise
			// "error". Example: "download_screen/download_end/<pkg>/failed_or_aborted/<ms>/error".
			if(!isSuccess)
				data.add(isRunningNow? VALUE_DOWNLOAD_FAILED_USER_CANCELLED : VALUE_DOWNLOAD_FAILED_ERROR);
			mStartDownloadTimeMillis = 0L;
		}
        constructAndTrack(data);
    }

	
	public void ConsoleUpdated(String oldVer, String newVersion) {
		List<String> data = Arrays.asList(CATEGORY_UPDATE, ACTION_UPDATE_CONSOLE, oldVer, newVersion);
        constructAndTrack(data);
	}
	
	public void DescriptionViewed(Application app, boolean isShown) {
		// Writes the custom-variable string to the debug log only; it is not part of the tracked
		// event.
		Ln.d(TRACKING_PREFIX + TRACKING_DELIMITER + getCustomVarsString());
		List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_DESCRIPTION_SWIPE, app != null ? AndroidUtils.getShortenedPackageName(app.getPackage()) : null, isShown ? LABEL_DESCRIPTION_SHOWN : LABEL_DESCRIPTION_HIDDEN);
        constructAndTrack(data);
	}

    @Override
    public void MissionCompleted(Application app, Mission mission) {
        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_COMPLETED,
                AndroidUtils.getShortenedPackageName(app.getPackage()), mission.getBadgeId());
        constructAndTrack(data);
    }


    @Override
    public void MissionWallView() {
        // Reads the current rank from the awards manager on each call; the event is
        // "catalog/social/mission_wall_open/<rank>".
        ExperienceLevel rank = MoDi.getInjector(mContext).getInstance(IAwardsManager.class).getCurrentExperienceLevel();
        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_WALL_VIEWED, String.valueOf(rank.getRank()));
        constructAndTrack(data);
    }

    @Override
    public void MissionSelected(Application app, Mission mission, IAnalyticsManager.MissionSelectionSource source) {
        String sourceText = "unknown";
        // Sources without their own case, and the default, report "unknown".
        switch (source) {
            case MISSION_WALL:
                sourceText = "wall";
                break;
            case MISSIONS_PAGE:
                sourceText = "game_page";
                break;
            default:
                break;
        }

        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSION_SELECTED, sourceText,
                AndroidUtils.getShortenedPackageName(app.getPackage()), mission.getBadgeId());
        constructAndTrack(data);
    }

    @Override
    public void RankAchieved(ExperienceLevel rank, String gameId) {
        // XP is the awards manager's value at call time, not a value derived from the given rank.
        IAwardsManager awardsManager = MoDi.getInjector(mContext).getInstance(IAwardsManager.class);
        int xp = awardsManager.getExperiencePoints();
        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_RANK_ACHIEVED, gameId,
                String.valueOf(rank.getRank()), String.valueOf(xp));
        constructAndTrack(data);
    }

    @Override
    public void MissionsSorted(String categoryText) {
        ExperienceLevel rank = MoDi.getInjector(mContext).getInstance(IAwardsManager.class).getCurrentExperienceLevel();
        List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_MISSIONS_SORTED, categoryText, String.valueOf(rank.getRank()));
        constructAndTrack(data);
    }

	/**
	 * Track "More Missions" button clicking from 'Level Up Dialog'
	 * @param app - the game, tracked by its shortened package name
	 */
	public void levelUpMoreMissions(Application app, int rank) {
		// A null app is logged as an error and the event is dropped. The same guard is used in
		// levelUpShare, gameCardClicked and moreGamesMissionPage.
		if (app == null ) {
			Ln.e("levelUpMoreMissions Track failure, given app is null!");
			return;
		}
		List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_MORE_MISSIONS,
				AndroidUtils.getShortenedPackageName(app.getPackage()), String.valueOf(rank));
		constructAndTrack(data);
	}

	/**
	 * Track "Share" button clicking from 'Level Up Dialog'
	 * @param app - the game, tracked by its shortened package name
	 */
	public void levelUpShare(Application app, int rank) {
		if (app == null ) {
			Ln.e("levelUpShare Track failure, given app is null!");
			return;
		}
		List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_LEVEL_UP_SHARE,
				AndroidUtils.getShortenedPackageName(app.getPackage()), String.valueOf(rank));
		constructAndTrack(data);
	}

	/**
	 * Track Game Card clicking in 'Catalog Activity'
	 * @param app - the game, tracked by its shortened package name
	 */
	public void gameCardClicked(Application app) {
		if (app == null ) {
			Ln.e("gameCardClicked Track failure, given app is null!");
			return;
		}
		List<String> data = Arrays.asList(CATEGORY_CATALOG, ACTION_GAME_CARD_CLICK,
				AndroidUtils.getShortenedPackageName(app.getPackage()));
		constructAndTrack(data);
	}

	/**
	 * Track 'More Games' button clicking from 'Missions Page'
	 * @param app - the game, tracked by its shortened package name
	 */
	public void moreGamesMissionPage(Application app) {
		if (app == null ) {
			Ln.e("moreGamesMissionPage Track failure, given app is null!");
			return;
		}
		List<String> data = Arrays.asList(CATEGORY_CATALOG_SOCIAL, ACTION_GAME_MORE_GAMES_MISSIONS_PAGE,
				AndroidUtils.getShortenedPackageName(app.getPackage()));
		constructAndTrack(data);
	}


	@Override
    public void redirectMarketCancel(Application app) {
        // Both redirect outcomes share the download_screen/download_redirect prefix and differ
        // only in the "Cancel" or "OK" segment.
        constructAndTrack(Arrays.asList(DOWNLOAD_SCREEN, DOWNLOAD_REDIRECT, "Cancel", AndroidUtils.getShortenedPackageName(app.getPackage())));
    }

    @Override
    public void redirectMarketOk(Application app) {
        constructAndTrack(Arrays.asList(DOWNLOAD_SCREEN, DOWNLOAD_REDIRECT, "OK", AndroidUtils.getShortenedPackageName(app.getPackage())));
	}

	@Override
	public void rateUsDisplayed(int rank) {
		// Example for rank 5: "catalog/social/Rating/Displayed/5". The cancel and OK variants use
		// "No" and "Yes".
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL_RATING, "Displayed", Integer.toString(rank)));
	}

	@Override
	public void rateUsCancel(int rank) {
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL_RATING, "No", Integer.toString(rank)));
	}

	@Override
	public void rateUsOk(int rank) {
		constructAndTrack(Arrays.asList(CATEGORY_CATALOG_SOCIAL_RATING, "Yes", Integer.toString(rank)));
	}

	/**
	 * All event methods end here: the segments are joined with "/" into one page path, in list
	 * order.
	 */
	void constructAndTrack(List<String> data){
		String page = StringUtils.join(data, "/");
		track(page);
	}
	
	/**
	 * Builds "name: value" pairs separated by ", ". The registration status is a fixed text, and
	 * the campaign id is the RemoteLogger referrer.
	 */
	private String getCustomVarsString(){
		return INSTALLATION_ID_NAME + ": " + getInstallationId() + VAR_DELIMITER + GAME_LAUNCHES_NAME + ": " 
			+ getNumGameLaunches() + VAR_DELIMITER + DAYS_SINCE_ACTIVATION_NAME + ": " + getDaysSinceActivation() 
			+ VAR_DELIMITER + REGISTRATION_STATUS_NAME + ": " + "USER_LOGGED_IN_REGISTERED"
			+ VAR_DELIMITER + CAMPAIGN_ID + ": " + RemoteLogger.getReferrer();
	}	
		
	protected void track(String page) {
		// The IAnalytics instance is looked up from the injector on every call, not cached.
		IAnalytics analytics = MoDi.getInjector(mContext).getInstance(IAnalytics.class);
		analytics.logAnalytics(page);
	}
}
