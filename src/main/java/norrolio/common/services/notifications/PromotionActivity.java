/*
 * Shows the promotion URL passed under URL_BUNDLED_EXTRA in a full-screen web view with JavaScript
 * enabled. With no connectivity it shows a short toast and finishes, and it also finishes when the
 * URL extra is missing. A web view client treats certain URLs as commands: close the page, open a
 * store link with a campaign referrer, or turn notifications off or on through the SDK's
 * notifications manager. Pausing the activity finishes it, so leaving the page ends it.
 */
package norrolio.common.services.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.net.URLEncoder;

import norrolio.common.DalrodexSdk;

/**
 * Promotion page activity.
 */
public class PromotionActivity extends Activity {
	/**
	 * Notifications manager.
	 */
	private GameNotificationsManager mManager;
	/**
	 * URL bundle parameter key.
	 */
	public static final String URL_BUNDLED_EXTRA = "url.extra";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!AndroidUtils.isConnected(this)) {
			Toast.makeText(this, "Not connected to the internet...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			final WebView wv = new WebView(this);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, .5f));
			
			final String url = getIntent().getStringExtra(URL_BUNDLED_EXTRA);
			if (url == null) {
				if (L.isEnabled()) {
					L.e("Cannot find promotion url! got null!");
				}
				finish();
			} else {
				if (L.isEnabled()) {
					L.d("Promotion page is now loadign url: " + url);
				}
				wv.loadUrl(url);
				final LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				ll.addView(wv);
				wv.setWebViewClient(new MyWebViewClient());
				setContentView(ll);
				// The manager is fetched only on the path where the page loads, and the client's
				// enable and disable commands use it.
				mManager = DalrodexSdk.getNotificationsManager();
			}
		}
		
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
	
	/**
	 * Promotion page webview client.
	 */
	private class MyWebViewClient extends WebViewClient {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String url) {
			// Returning true keeps the web view from loading the URL itself, while false lets the
			// page navigate normally.
			boolean retVal = false;
			// Each URL is lowercased and tested in order: a close marker host, then store URL
			// prefixes, then a disable marker host, then an enable marker host.
			if (url != null && url.toLowerCase().contains("www.close.com")) {
				finish();
				retVal = true;
			} else if (url != null && (url.toLowerCase().startsWith("market://") || url.toLowerCase().startsWith("amzn://"))) {
				// The referrer names this app's shortened package name plus "_notification_prom"
				// as source. It is URL-encoded and appended as a referrer parameter before
				// AndroidUtils converts the URL for the view intent.
				final String cnl = AndroidUtils.getShortenedPackageName(view.getContext().getPackageName());
				final String referrer = URLEncoder.encode("utm_source=" + cnl + "_notification_prom&utm_campaign=notification&utm_medium=notification");
				final String converted = AndroidUtils.convertMarketUrl(PromotionActivity.this.getApplication(), url + "&referrer=" + referrer);
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(converted));
				if (L.isEnabled()) {
					L.d("Launching market with url: " + converted);
				}
				view.getContext().startActivity(intent);
				PromotionActivity.this.finish();
				retVal = true;
			} else if (url != null && url.toLowerCase().contains("www.disablenotifications.com")) {
				mManager.setNotificationsEnabled(false);
				if (L.isEnabled()) {
					L.d("Promotion page has disabled notifications.");
				}
				retVal = true;
			} else if (url != null && url.toLowerCase().contains("www.enablenotifications.com")) {
				mManager.setNotificationsEnabled(true);
				if (L.isEnabled()) {
					L.d("Promotion page has enabled notifications.");
				}
				retVal = true;
			} 
			return retVal;
		}
	}
}
