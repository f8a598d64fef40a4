package norrolio.gameconsole.services;

/**
 * Exception thrown when the version of the service is incompatible with the method being called
 * */
public class IncompatibleServiceVersionException extends Exception
{
    private static final long serialVersionUID = 1L;
    private int mMinVersion;

    /**
     * Constructs an incompatible version exception with required minimal service version
     * */
    public IncompatibleServiceVersionException(int minVersion)
    {
        // The message embeds minVersion; for example, 8 gives "...minimal required version is 8".
        super("Service version too old, minimal required version is " + minVersion);
        mMinVersion = minVersion;
    }
}
