/*
 * Base event payload carrying no data; Empty is one shared instance for argument-less events.
 */
package norrolio.gameconsole.common;

public class EventArgs {

    public final static EventArgs Empty = new EventArgs();

}
