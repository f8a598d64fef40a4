/*
 * Checks login, unlocks a badge by its Google id and shows the achievements list.
 */
package norrolio.gameconsole.services;

public interface IGooglePlayService
{
	boolean isLoggedIn();
	
	void unlockBadge(String badgeGoogleId);
	
	void showAchievements();
}
