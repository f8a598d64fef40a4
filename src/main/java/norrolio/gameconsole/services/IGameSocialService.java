/*
 * Game-facing social API for badges, scores, the game id, coins and float cloud variables. Every
 * method declares ServiceException; in GameSocialService that exception wraps a RemoteException.
 * getCloudVar also throws KeyNotFoundException when the key has no value.
 */
package norrolio.gameconsole.services;

import android.content.Intent;

public interface IGameSocialService
{
	void unlockBadge(String badgeName) throws ServiceException;
	boolean isBadgeUnlocked(String badgeName) throws ServiceException;
	boolean isBadgeEnabled(String badgeName) throws ServiceException;
	void submitScore(int score, int gameMode) throws ServiceException;
	int getHighScore(int gameMode) throws ServiceException;
	void setGameUID(String guid) throws ServiceException;
	void onGameExit() throws ServiceException;
	void earnCoins(int amount) throws ServiceException;
	/**
	 * Returns whether the spend was accepted, unlike earnCoins, which returns nothing.
	 */
	boolean spendCoins(int amount) throws ServiceException;
	int queryCoinBalance() throws ServiceException;
	float getCloudVar(String key) throws KeyNotFoundException, ServiceException;
	void setCloudVar(String key, float value) throws ServiceException;
	String getGameUidFromStartingIntent(Intent data) throws ServiceException;
}
