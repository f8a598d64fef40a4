package norrolio.common.services.analytics;

/**
 * Interface for plugging analytics in the SDK.
 * Example which uses Flurry would look like following:
 * <pre>
 * public class FlurryIAnalytics implements IAnalytics {
 *     public void logAnalytics(String logAnalyticsInfo) {
 *         FlurryAgent.logEvent(logAnalyticsInfo);
 *     }
 * }
 * 
 * </pre>
 */
public interface IAnalytics {
	/**
	 * All messages from the library which are analytics related are passed with this method.
	 * @param logAnalyticsInfo the analytics event name.
	 */
	void logAnalytics(final String logAnalyticsInfo);
	
	/**
	 * Logs a general log messages from the library.
	 * @param level log message type.
	 * @param tag log tag, prefixing/identifying all log messages.
	 * @param msg actual log message.
	 * @param logAnalytics if the logger should be logged to the analytics system too.
	 */
	void log(final int level, final String tag, final String msg, final boolean logAnalytics);
}
