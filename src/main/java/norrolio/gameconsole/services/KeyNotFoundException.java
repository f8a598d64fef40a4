/*
 * Checked exception for a key with no stored value; GameSocialService.getCloudVar throws it for a
 * missing cloud variable.
 */
package norrolio.gameconsole.services;

public class KeyNotFoundException extends Exception
{
	private static final long serialVersionUID = 402664035421584154L;
	
	public KeyNotFoundException(String message)
	{
		super(message);
	}

}
