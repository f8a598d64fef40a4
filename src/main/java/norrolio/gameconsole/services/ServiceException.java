/*
 * Checked exception for a failed service call; GameSocialService raises it with the message of a
 * RemoteException.
 */
package norrolio.gameconsole.services;

public class ServiceException extends Exception
{
	private static final long serialVersionUID = 5775174149818795078L;

	public ServiceException(String message)
	{
		super(message);
	}
}
