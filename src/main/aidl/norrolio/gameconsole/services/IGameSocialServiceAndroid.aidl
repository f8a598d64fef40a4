package norrolio.gameconsole.services;

import android.content.Intent;
import norrolio.gameconsole.services.ParcelableFloatResult;

/**
 * The game social service of the console app, bound by SocialServiceFactory and adapted by
 * GameSocialService.
 */
interface IGameSocialServiceAndroid {
	void unlockBadge(String badgeName);
	boolean isBadgeUnlocked(String badgeName);
	boolean isBadgeEnabled(String badgeName);
	void submitScore(int score, int gameMode);
	int getHighScore(int gameMode);
	void setGameUID(String guid);
	void onGameExit();
	void earnCoins(int amount);
	boolean spendCoins(int amount);
	int queryCoinBalance();
	ParcelableFloatResult getCloudVar(String key);
	void setCloudVar(String key, float value);
	String getGameUidFromStartingIntent(in Intent data);
}
