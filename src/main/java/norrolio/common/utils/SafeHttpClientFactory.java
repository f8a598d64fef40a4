/*
 * Injectable factory that gives each new SafeHttpClient the same connectivity monitor and user
 * agent provider, with only the timeout varying per create call; each call builds a fresh
 * underlying client.
 */
package norrolio.common.utils;

import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

public class SafeHttpClientFactory implements IHttpClientFactory {
	private final IConnectivityMonitor mConMon;
	private final IUserAgentProvider mUserAgentProvider;

	@Inject
	public SafeHttpClientFactory(IConnectivityMonitor conMon, IUserAgentProvider userAgentProvider) {
		mConMon = conMon;
		mUserAgentProvider = userAgentProvider;
	}

	@Override
	public IHttpClient create(final int timeout) {
		return new SafeHttpClient(mConMon, mUserAgentProvider, timeout);
	}
}
