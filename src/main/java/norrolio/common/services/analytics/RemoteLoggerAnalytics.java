/*
 * Implements IAnalytics by forwarding each call, arguments unchanged, to the remote logger that
 * the RemoteLogger factory returns.
 */
package norrolio.common.services.analytics;

import com.norrolio.logger.RemoteLogger;

/**
 * Default analytics service.
 */
public class RemoteLoggerAnalytics implements IAnalytics {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logAnalytics(final String logAnalyticsInfo) {
		// The logger is looked up again on every call.
		RemoteLogger.getFactory().getRemoteLogger().logAnalytics(logAnalyticsInfo);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(final int level, final String tag, final String msg, final boolean logAnalytics) {
		RemoteLogger.getFactory().getRemoteLogger().log(level, tag, msg, logAnalytics);
	}
}
