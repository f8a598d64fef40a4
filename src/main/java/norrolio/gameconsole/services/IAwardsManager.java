package norrolio.gameconsole.services;

import android.os.ResultReceiver;

import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * Mission, badge, experience-point and coin bookkeeping.
 */
public interface IAwardsManager {
	
	/**
	 * Used together with MissionsSortOrder in getMissions.
	 */
	enum MissionsFilter {
        None,
        NotCompleted,
        Completed,
        Badges
    }

    enum MissionsSortOrder {
        Featured,
        MostRewarding,
        Newest,
        CompletedFirst
    }

    enum CompletedMissionSource {
	    /**
	     * Mission completed during local update after sync of mission wall on new users
	     */
	    SyncNew,
	
	    /**
	     * Completing of a missions found as part of a regular local missions update due to "new" completions after partial sync
	     * 
	     * "New" completions means a mission which is completed in the mission wall, but might not be so locally
	     */
	    SyncExisting,
	
	    /**
	     * Completing of a mission locally due to the fact that the user unlocked a badge associated with badge through
	     * the social service
	     */
	    UnlockBadge
	}
    
    /**
     * Currency id to pass as currencyId for the default coin balance.
     */
    public static final String DEFAULT_CURRENCY_ID = "dalrodex_coins";
    
    void init();
    
    boolean isBadgeUnlocked(Application app, String badgeName);
    void unlockBadge(Application app, String badgeName);
    /**
     * Translates a badge id to its Google id; getBadgeIdByGoogleId does the reverse.
     */
    String getGoogleIdByBadgeId(String badgeId);

    String getBadgeIdByGoogleId(String googleId);

    /**
     * Looks a mission up by numeric id. The overload below looks it up by app plus the mission's
     * string id.
     */
    Mission getMission(long id);
    Mission getMission(Application app, String missionId);

    public byte[] getMissionIcon(Mission mission);

    /*
     * Gets a live Iterable of missions with all of the missions filtered according to a filter, and sorted according to a sort order
     */
    Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder);
    Iterable<Mission> getMissionsByApp(Application app);
    /**
     * source records which path completed the mission (see CompletedMissionSource).
     */
    void setCompleted(Application app, Mission mission, CompletedMissionSource source);
    /**
     * Exposes the ordering for a sort order, so callers can sort mission lists themselves.
     */
    Comparator<Mission> getMissionSortComparator(MissionsSortOrder sortOrder);

    int getExperiencePoints();
    void setExperiencePoints(int experiencePoints);
    ExperienceLevel getCurrentExperienceLevel();
    ExperienceLevel getNextExperienceLevel();
    List<ExperienceLevel> getAllLevels();
    byte[] getExperienceLevelIcon(ExperienceLevel level);

    /*
     * Retrieves current balance for given currency id
     * */
    int getCoinBalance(String currencyId);

    /*
     * Updates coin balance for given currency id
     * */
    void setCoinBalance(String currencyId, int value);

    /*
     * Increases coin balance by requested amount. Returns new balance
     * */
    int depositAmount(String currencyId, int coins) throws WithdrawException;

    /*
     * Decreases coin balance by requested amount. Returns new balance
     * */
    int withdrawAmount(String currencyId, int coins) throws WithdrawException;
    
    /**
     * Check if there are new awards and notify the listener A single
     * notification is generated for all new awards (if exists) of this mail
     */
    void pollForAwards(Runnable onAwards, Runnable onNone);

    /**
     * Same as above, with the receiver that gets the mailslot's answer.
     */
    void pollForAwards(Runnable onAwards, Runnable onNone, ResultReceiver receiver);

    /**
     * Adds a message to the polled awards.
     */
    void offerAwardMessage(MailslotMessage msg);
    
    /**
     * Holds the award messages gathered by pollForAwards.
     */
    Queue<MailslotMessage> getPolledAwards();

    void appRated();
}
