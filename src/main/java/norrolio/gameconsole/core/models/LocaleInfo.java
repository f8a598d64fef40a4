package norrolio.gameconsole.core.models;

/**
 * Contains the locale definition and information about it's preferred alignment
 */
public class LocaleInfo {
    /**
     * A locale identifier. RightToLeft is a boxed Boolean, so it may be null when unset.
     */
    public String Locale;
    public Boolean RightToLeft;
}
