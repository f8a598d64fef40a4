package norrolio.gameconsole.services;

/**
 * Thrown by SocialService when the console package is not found on the device.
 */
public class NoServiceInstalledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoServiceInstalledException() 
	{
		super("No social service is installed");
	}
}
