/*
 * Contract for showing award overlays, level up or mission completed, on an activity. Counters for
 * unlocked missions and level ups are raised from outside. showOverlay reports through a boolean
 * whether it went ahead, and resetStats clears the counts.
 */
package norrolio.gameconsole.views;

import android.app.Activity;

public interface OverlayManager {

	/**
	 * Preference file and key names are interface constants, so every implementation reads and
	 * writes the same entries.
	 */
	static final String MISSIONS_UNLOCKED_COUNTER_PREF = "MissionUnlockedFilePref";
	static final String MISSION_UNLOCKED_SEEN_PREF = "MissionUnlockedSeenFilePref";
	static final String LEVEL_UP_COUNTER_PREF = "LevelUpFilePref";
	static final String LEVEL_UPS_SEEN_PREF = "LevelUpSeenFilePref";
	static final String PREV_NUM_AWARDS_PREF = "PrevNumAwards";
	static final String BUNDLED_ROOM_KEY = "Room";
	
	static final String OVERLAYS_PREF_NAME = "overlays_prefs";
	
	public enum DalrodexOverlayType {
		LevelUp,
		MissionCompleted,
		None
	}
	
	void onCreate(Activity activity);
	boolean showOverlay(Activity activity, Runnable onInterstitialDismissedDelegate, int targetImpressions);
	void increaseNumUnlockedMissions();
	void increaseNumLevelUps();
	void resetStats();
	void unlockingBadge(boolean isUnlocked);
}
