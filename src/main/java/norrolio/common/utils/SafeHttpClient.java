/*
 * Wraps a DefaultHttpClient that uses one timeout for both connecting and socket reads, plus a
 * user agent taken from the provider once at construction. Every execute overload first calls
 * failIfRoamingOrTimeout, so no request is sent while the connectivity monitor reports roaming or
 * when the timeout is zero or negative. Overloads that return a raw HttpResponse pass it through
 * verifyResponse, which logs 404s. Handler-based overloads return the handler's result without
 * that check. Cookie store, params and connection manager calls go straight to the wrapped client.
 */
package norrolio.common.utils;

import com.dalrodex.utils.IHttpClient;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.RoamingException;

import java.io.IOException;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class SafeHttpClient implements IHttpClient {
	// Members
	private final DefaultHttpClient mClient;
	/**
	 * Used only by the per-request check; the wrapped client's params already hold the same value.
	 */
	private int mTimeout;
	private final IConnectivityMonitor mMon;
	private final IUserAgentProvider mUserAgentProvider;
	
	public SafeHttpClient(IConnectivityMonitor conMon, IUserAgentProvider userAgentProvider, int timeout) {
		mTimeout = timeout;
		mMon = conMon;
		mUserAgentProvider = userAgentProvider;
		
		// Read once here; later changes in the provider do not reach this client unless USER_AGENT
		// is set again through getParams.
		String configuredUserAgent = mUserAgentProvider.getUserAgent();
		Ln.v("Got user agent from device: %s", configuredUserAgent);
		
		HttpParams httpParameters = new BasicHttpParams();
		// The timeout is in milliseconds and serves as both the connect and the read timeout; a
		// value of 0 or less builds a client whose execute calls all throw.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		mClient = new DefaultHttpClient(httpParameters);
		mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, configuredUserAgent);
	}
	
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		failIfRoamingOrTimeout();
		HttpResponse response = mClient.execute(request);
		return verifyResponse(response, request.getURI().toString());
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return verifyResponse(mClient.execute(request, context), request.getURI().toString());
	}
	
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		// For the HttpHost overloads the logged text is the request's toString rather than a full
		// URI, since the host is passed separately.
		return verifyResponse(mClient.execute(target, request), request.toString());
	}
	
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> handler) throws IOException,
			ClientProtocolException {
		failIfRoamingOrTimeout();
		// The handler consumes the response inside the wrapped client, so no 404 logging happens
		// here.
		return mClient.execute(request, handler);
	}
	
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return verifyResponse(mClient.execute(target, request, context), request.toString());
	}
	
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> handler, HttpContext context)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(request, handler, context);
	}
	
	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> handler) throws IOException,
			ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(target, request, handler);
	}
	
	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> handler, HttpContext context)
			throws IOException, ClientProtocolException {
		failIfRoamingOrTimeout();
		return mClient.execute(target, request, handler, context);
	}
	
	@Override
	public ClientConnectionManager getConnectionManager() {
		return mClient.getConnectionManager();
	}
	
	@Override
	public HttpParams getParams() {
		return mClient.getParams();
	}
	
	// Helpers
	private void failIfRoamingOrTimeout() throws IOException {
		// Roaming is checked before the timeout, so a roaming device with timeout 0 gets the
		// RoamingException.
		if (mMon.isRoaming()) {
			throw new RoamingException("Cannot execute request while in roaming mode");
		}
		if (mTimeout <= 0) {
			throw new IOException("Executing a request with timeout = 0 always times out");
		}
	}
	
	@Override
	public CookieStore getCookieStore() {
		return mClient.getCookieStore();
	}
	
	@Override
	public void setCookieStore(CookieStore cookieStore) {
		mClient.setCookieStore(cookieStore);
	}
	
	private HttpResponse verifyResponse(HttpResponse response, String uri) {
		// A null response is returned unchanged; only status 404 is logged, other statuses such as
		// 500 pass silently, and the response itself is never altered.
		if (response != null && response.getStatusLine().getStatusCode() == 404) {
			Ln.e("Page not found (404) for url %s", uri);
		}
		
		return response;
	}
}
