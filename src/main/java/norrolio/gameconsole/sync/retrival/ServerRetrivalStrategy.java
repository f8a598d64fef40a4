/*
 * Fetches sync data over HTTP GET, passing every URL through getUrl first. getUrl adds the last
 * sync time as a timestamp query parameter and can also mark the URL as not cacheable. Each string
 * fetch stores the server time from its response, so getServerCurrentTimestamp reflects only the
 * most recent JSON call. Callers should read the timestamp right after the fetch it belongs to.
 * Image downloads never touch the timestamp. Any failed fetch yields null.
 */
package norrolio.gameconsole.sync.retrival;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.StreamUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;

public class ServerRetrivalStrategy implements SyncDataRetrivalStrategy {

	/**
	 * Sent unchanged as the timestamp query parameter on every request this instance makes.
	 */
	private final long mLastSyncTimestamp;
	private final boolean mBypassNetworkCache;
	private final String mCategoriesUrl;
	private final String mResolutionsUrl;
	private final String mCatalogUrl;
	private final String mMissionsUrl;
	
	/**
	 * Overwritten by every getUrlAsString call; 0 means no string fetch has run yet or the last
	 * one got no download result.
	 */
	private long mLastServerCurrentTimestamp = 0;
	
	public ServerRetrivalStrategy(long lastSyncTimestamp, boolean bypassNetworkCache, 
			String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
		
		mLastSyncTimestamp = lastSyncTimestamp;
		mBypassNetworkCache = bypassNetworkCache;
		mCategoriesUrl = categoriesUrl;
		mResolutionsUrl = resolutionsUrl;
		mCatalogUrl = catalogUrl;
		mMissionsUrl = missionsUrl;
		mLastServerCurrentTimestamp = 0;		
	}

	public long getServerCurrentTimestamp() {
		return mLastServerCurrentTimestamp;
	}

	@Override
	public String getCategoriesJson(int timeout) {
		
		String url = getUrl(mCategoriesUrl);
		
		Ln.d("Retrieving categories from: %s", url);
		return getUrlAsString(url, timeout);		
	}

	@Override
	public String getResolutionsJson(int timeout) {
		
		String url = getUrl(mResolutionsUrl);
		
		Ln.d("Retrieving supported resolutions from: %s", url);
		return getUrlAsString(url, timeout);		
	}

	public String getCatalogJson(CatalogSize size, int timeout) {
		
		// mCatalogUrl is a format pattern whose two arguments are width, then height. For an 800
		// by 480 size, 800 fills the first slot and 480 the second, before the timestamp parameter
		// is added.
		String catalogUrl = AndroidUtils.usFormat(mCatalogUrl, size.Width, size.Height);
		String url = getUrl(catalogUrl);
		
		Ln.d("Retrieving catalog from: %s", url);
		return getUrlAsString(url, timeout);		
	}
	
	public String getMissionsJson(int timeout) {
		String url = getUrl(mMissionsUrl);
		
		Ln.d("Retrieving missions from: %s", url);
		return getUrlAsString(url, timeout);
	}

	public byte[] getImage(String uri, boolean lastModified, int timeout) {
		
		String url = getUrl(uri);
		
		Countdown timeoutCountdown = new Countdown(timeout);
		
		Ln.d("Retrieving image from: %s", url);

		Ln.d("Checking if URL modified sine last sync");
		// The caller decides whether the image changed. When false, no request is made and null is
		// returned, the same value a failed download gives.
		if (lastModified) {
			Ln.d("Modified or no-cache - downloading newer version");
									
			return getUrlAsData(url, (int)timeoutCountdown.remaining());
		} else {
			// No change - skip download
			Ln.d("No change - skipping download");
		}
		
		return null;
	}
	
	protected String getUrlAsString(String url, int timeout) {
		HttpUtils.HttpDownloadResult<String> httpDownloadRes = HttpUtils.downloadDataAsString(
				url, null, HttpUtils.HttpRequestType.GET, null, null, null, null, timeout);		
		
		if (httpDownloadRes != null) {
			// Stored before returning so getServerCurrentTimestamp matches this response.
			mLastServerCurrentTimestamp = httpDownloadRes.getServerCurrentTimestamp();
			
			return httpDownloadRes.getResult();
		} else {
			mLastServerCurrentTimestamp = 0;
		}
		
		return null;
	}	
	
	protected byte[] getUrlAsData(String url, int timeout) {
		HttpUtils.HttpDownloadResult<HttpEntity> httpDownloadRes = HttpUtils.downloadEntity(
				url, null, HttpUtils.HttpRequestType.GET, null, null, null, null, timeout);
		
		if (httpDownloadRes != null) {
			try {
				// Reads the whole body into memory; an IllegalStateException or IOException is
				// logged and the method falls through to null.
				return StreamUtils.readAllBytes(httpDownloadRes.getResult().getContent());
			} catch (IllegalStateException e) {
				Ln.e(e);
			} catch (IOException e) {
				Ln.e(e);
			}
		}
		
		return null;
	}	
	
	protected String getUrl(String url) {
		
		// With lastSyncTimestamp 1000, for example, the URL gains timestamp=1000; HttpUtils
		// decides how it joins any existing query.
		String res = HttpUtils.addQueryParam(url, "timestamp", Long.toString(mLastSyncTimestamp));
		
		if (mBypassNetworkCache) {
			// Applied after the timestamp so the no-cache change works on the complete URL.
			res = HttpUtils.dontCacheUrl(res);
		}
		
		return res;
	}
}
