package norrolio.common.mvc;

/**
 * Contains "Activity view" UI shared methods & types<br>
 * like "closeWithResult".
 *
 */
public interface IActivityView 
{
	// activity-like operations:
	// ---------------------------
	public void closeWithResult(int returnValue);
	
	/**
	 * View implementations that support status line should
	 *  implement these methods, or else just ignore these calls 
	 */
	public void setStatusText(int strResourceId);
	/**
	 * Text overload of the resource-id variant; the same ignore-if-unsupported rule applies.
	 */
	public void setStatusText(String text);
}
