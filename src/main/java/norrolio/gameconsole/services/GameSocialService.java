/*
 * Adapts the Android remote social service to the plain IGameSocialService interface. Each method
 * forwards its arguments unchanged to the wrapped IGameSocialServiceAndroid and returns that
 * service's answer. Any RemoteException becomes a ServiceException that carries only the original
 * message, so callers deal with one checked exception type. The wrapped service is set by the
 * static adapt factory, which is the path that builds a usable instance.
 */
package norrolio.gameconsole.services;

import android.content.Intent;
import android.os.RemoteException;

public class GameSocialService implements IGameSocialService
{
	/**
	 * Remote service that every call delegates to; assigned only in adapt.
	 */
	private IGameSocialServiceAndroid mAndroidSocialService;
	
	public GameSocialService() {}
	
	@Override
	public void unlockBadge(String badgeName) throws ServiceException {

		try {
			mAndroidSocialService.unlockBadge(badgeName);
		} catch (RemoteException e) {
			// Only the message survives the conversion; the RemoteException's type and stack trace
			// are not kept.
			throw new ServiceException(e.getMessage());
		}

	}

	@Override
	public boolean isBadgeUnlocked(String badgeName) throws ServiceException {
		try {

			return mAndroidSocialService.isBadgeUnlocked(badgeName);

		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public boolean isBadgeEnabled(String badgeName) throws ServiceException {
		try {

			return mAndroidSocialService.isBadgeEnabled(badgeName);

		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}


	@Override
	public void submitScore(int score, int gameMode) throws ServiceException {
		try {

			mAndroidSocialService.submitScore(score, gameMode);

		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}


	@Override
	public int getHighScore(int gameMode) throws ServiceException {
		try {

			return mAndroidSocialService.getHighScore(gameMode);

		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void setGameUID(String guid) throws ServiceException {
		try {

			mAndroidSocialService.setGameUID(guid);

		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void onGameExit() throws ServiceException {
		try {
			mAndroidSocialService.onGameExit();
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void earnCoins(int amount) throws ServiceException {
		try {
			mAndroidSocialService.earnCoins(amount);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public boolean spendCoins(int amount) throws ServiceException {
		try {
			// The boolean comes straight from the remote service, which decides whether the spend
			// succeeded.
			return mAndroidSocialService.spendCoins(amount);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public int queryCoinBalance() throws ServiceException {
		try {
			return mAndroidSocialService.queryCoinBalance();
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public float getCloudVar(String key) throws KeyNotFoundException, ServiceException {
		try {
			// The remote call reports a missing key through the status field rather than by
			// throwing. Only TRUE_RESULT (1) returns the value; any other status, such as
			// FALSE_RESULT (0), becomes KeyNotFoundException naming the key.
			ParcelableFloatResult result = mAndroidSocialService.getCloudVar(key);
			
			if (result.getStatus() == ParcelableFloatResult.TRUE_RESULT)
				return result.getValue();
			else
				throw new KeyNotFoundException("Given key \"" + key + "\" was not found in cloud!");
			
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void setCloudVar(String key, float value) throws ServiceException {
		try {
			mAndroidSocialService.setCloudVar(key, value);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}
	
    @Override
    public String getGameUidFromStartingIntent(Intent data)
            throws ServiceException {
        try {
            return mAndroidSocialService.getGameUidFromStartingIntent(data);
        } catch (RemoteException e) {
            throw new ServiceException(e.getMessage());
        }
    }
	

	/**
	 * Package-private factory, so only code in this package can wrap a remote service. It rejects
	 * null up front so that no instance exists without a delegate.
	 */
	static IGameSocialService adapt(IGameSocialServiceAndroid androidSocialService)
	{
		if (androidSocialService == null)
			throw new IllegalArgumentException("androidSocialService cannot be null!");
		
		GameSocialService socialService = new GameSocialService();
		// Set directly on the field because the class has no setter for it.
		socialService.mAndroidSocialService = androidSocialService;
		
		return socialService;
	}

}
