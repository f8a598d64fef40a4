/*
 * Declares the analytics events the console reports, covering game install, download and launch,
 * subscriptions, errors, catalog filtering, missions and ranks, the More Games and Rate Us
 * dialogs, and app launch. It also defines the string labels and enums passed as event arguments.
 * configure takes a tracking id and a dispatch flag.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

public interface IAnalyticsManager {

    public static final String LABEL_BILLING_VIA_BANGO = "BANGO";
    public static final String LABEL_BILLING_VIA_PELEPHONE = "PELEPHONE";
    public static final String LABEL_BILLING_VIA_FORTUMO = "FORTUMO";
    
    /**
     * Sentinel value standing for a transaction with no valid id.
     */
    public static final int INVALID_TRANSACTION_ID = -99422947;
    
    /**
     * Intent extra key under which the referrer that launched the catalog is passed.
     */
    public static final String CATALOG_LAUNCH_REFERRER_EXTRA = "catalogLaunchReferrer";
    
    void configure(String gaTrackingId, boolean dispatch);
    
    /**
     * Registration-flow steps that an analytics event can name.
     */
    enum RegistrationStep
    {
    	PURCHAGE_PAGE,
    	MOVE_TO_3G_DIALOG,
    	FORTUMO
    }
    
    // === Engagement ===
    void GameInstallStart(Application game);
    void GameLaunched(Application game);
    
    
    void SubscriptionActivated(Application game, Boolean isStart, String sub);
    void GameDownloadStart(Application game);
    /**
     * Takes a description plus any number of detail strings as varargs; passing no details is
     * allowed.
     */
    void ReportError(String description, String... details);
    
    void ChangedFilterMode(CatalogController.CatalogFilterMode filter, String sort);
    void GameDownload(Application game, boolean isQuick, boolean isConnected, boolean isRoaming);
    void ConsoleUpdated(String versionFrom, String versionTo);
    void DescriptionViewed(Application game, boolean isModal);
    void MissionCompleted(Application game, Mission mission);
    void MissionWallView();
    
    /**
     * Screen a mission was chosen from, passed to MissionSelected.
     */
    enum MissionSelectionSource
    {
    	MISSION_WALL,
    	MISSIONS_PAGE
    }
    
    void MissionSelected(Application gameForMission, Mission mission, MissionSelectionSource source);
    void RankAchieved(ExperienceLevel level, String action);
    void MissionsSorted(String field);

    /**
     * Landing-page names, with launched taking a landing page along with an original and a final
     * referrer.
     */
    public static final String LANDING_PAGE_HOME = "Home";
    public static final String LANDING_PAGE_GAME_PAGE = "GamePage";
    public static final String Opportunity = "Opportunity";
    public static final String Display = "Display";
    public static final String Close = "Close";
    public static final String See_level = "See_level";
    public static final String See_Missions = "See_Missions";

    public static final String REFERRER_PAGE_DESKTOP = "Desktop";
    public static final String REFERRER_MORE_GAMES = "MoreGames";
    public static final String REFERRER_MORE_MISSIONS = "Missions";
    public static final String REFERRER_PAGE_EXIT_GAME = "ExitGame";

    // Rank update
    void levelUpMoreMissions(Application application, int levelNumber);
    void levelUpShare(Application application, int levelNumber);

    // More Games
    void gameCardClicked(Application application);
    void moreGamesMissionPage(Application application);
    void redirectMarketCancel(Application application);
    void redirectMarketOk(Application application);

    // Rate us
    void rateUsDisplayed(int starsCount);
    void rateUsCancel(int starsCount);
    void rateUsOk(int starsCount);

    // Launch
    void launched(String landingPage, String originalReferrer, String finalReferrer);
}
