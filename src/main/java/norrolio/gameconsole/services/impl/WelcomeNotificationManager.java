/*
 * Holds one welcome message, its version number and a "has new message" flag in memory and mirrors
 * them in the private "welcome_notifications" preferences. configure stores the JSON URL and loads
 * the saved state, falling back to a bundled asset for the text. checkForNewNotification downloads
 * the JSON, marks the message as new when its version is higher than the stored one, and saves the
 * result. The listener variant runs the same check on the injected executor. Reads and writes of
 * the shared fields in the check, in deprecateMessage and in loadState happen under mLockObj.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.FileNotFoundException;
import java.util.concurrent.Executor;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.ProgressEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IWelcomeNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeNotificationManager implements IWelcomeNotificationManager {
	private static final String KEY__VERSION_CODE = "version";
	private static final String KEY__NOTIFICATION_MESSAGE = "messageText";

	private static final String PREFERENCES_WELCOME_NOTIFICATION = "welcome_notifications";

	private static final String RECORD_NAME_LATEST_NOTIFICATION_VERSION = PREFERENCES_WELCOME_NOTIFICATION + ".last_version";
	private static final String RECORD_NAME_HAS_NEW_MESSAGE = PREFERENCES_WELCOME_NOTIFICATION +".has_new_message";
	private static final String RECORD_NAME_MESSAGE_TEXT = PREFERENCES_WELCOME_NOTIFICATION + ".message_text";

	public static final String ASSET_NAME_FIRST_NOTIFICATION = "WelcomeMessage";
	
	private IHttpClientFactory mHttpFactory;
	private IResourceHelper mResourceHelper;
	private boolean mHasNewMessage;
	private String mMessage;
	private long mCurrentNotificationVer;
	private Context mContext;
	private Executor mExecutor;
	private String mUrl;
	private Object mLockObj = new Object();
	private IConnectivityMonitor mConnectivityMonitor;
	
	private final ISharedPreferencesHelper mPrefHelper;
	@Inject
	public WelcomeNotificationManager(Context context, 
									  IHttpClientFactory httpFactory,
									  Executor executor,
									  IResourceHelper resHelper,
									  IConnectivityMonitor connectivityMonitor, ISharedPreferencesHelper prefHelper) {
		mHttpFactory = httpFactory;
		mContext = context;
		mExecutor = executor;
		mResourceHelper = resHelper;
		mConnectivityMonitor = connectivityMonitor;
		mPrefHelper = prefHelper;
	}
	@Override
	public void configure(String url) {
		this.mUrl = url;
		loadState();
	}
	/**
	 * Used both for the HTTP client and for the download call.
	 */
	private static final int DEFAULT_TIMEOUT = Integer.MAX_VALUE;
	@Override
	public boolean checkForNewNotification() {
		assert mUrl != null;
		assert !mUrl.isEmpty();
		if(!mConnectivityMonitor.isConnected()||(mUrl == null || mUrl.isEmpty()))
		{
				return false;
		}
		try {
			HttpUtils.HttpDownloadResult<String> entity = HttpUtils.downloadDataAsString(mUrl, mHttpFactory.create(DEFAULT_TIMEOUT), HttpUtils.HttpRequestType.GET, null, null, null, null, DEFAULT_TIMEOUT);
			String str = null;
			if (entity != null) {
				str = entity.getResult();
			}
			if(null == str){
					Ln.v("error downloading json notification string");
					return false; 
			}
			JSONObject jo = new JSONObject(str);
			if(	!jo.has(KEY__VERSION_CODE) ||
					!jo.has(KEY__NOTIFICATION_MESSAGE)) {
					Ln.e("Invalid json format - a field is missing");
					return false;
			}
			synchronized (mLockObj) {
				// Stored version starts at -1, so any version of 0 or higher counts as new on
				// first download. The stored version is then replaced by the downloaded one.
				long newVersionCode = jo.getLong(KEY__VERSION_CODE);
				mMessage = jo.getString(KEY__NOTIFICATION_MESSAGE);
				mHasNewMessage = mCurrentNotificationVer < newVersionCode;
				mCurrentNotificationVer = newVersionCode;
				saveState();
			}
		} catch (JSONException e) {
			Ln.w("Invalid Json received while reading new notification data", e);
			e.printStackTrace();
		}
		catch(Exception ex)
		{
			Ln.w("An unknown exception was detected", ex);
			ex.printStackTrace();
		}
		// On a parse or network exception the previous flag is returned unchanged.
		return mHasNewMessage;
	}
	@Override
	public void checkForNewNotification(IProcessListener<ProgressEventArgs> listener) {
		
		// The listener is told progress 0 before the check and 100 after it, on the executor's
		// thread, whatever the result.
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(listener != null)
				{
					listener.onStart(WelcomeNotificationManager.this, new ProgressEventArgs(0));
				}
				checkForNewNotification();
				if(listener != null)
				{
					listener.onEnd(WelcomeNotificationManager.this, new ProgressEventArgs(100));
				}				
			}
		};
		mExecutor.execute(r);
	}

	@Override
	public void deprecateMessage() {
		synchronized (mLockObj) {
			mHasNewMessage = false;
			saveState();
		}
	}

	/**
	 * Writes all three values together through the preferences helper. It is called under mLockObj
	 * by its callers.
	 */
	private void saveState() {
		SharedPreferences preferences =  mContext.getSharedPreferences(PREFERENCES_WELCOME_NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putLong(RECORD_NAME_LATEST_NOTIFICATION_VERSION, mCurrentNotificationVer);
		preferencesEditor.putBoolean(RECORD_NAME_HAS_NEW_MESSAGE, mHasNewMessage);
		assert mMessage != null;
		preferencesEditor.putString(RECORD_NAME_MESSAGE_TEXT, mMessage);
		mPrefHelper.apply(preferencesEditor);
	}

	private void loadState() {
		synchronized (mLockObj) {
			SharedPreferences currentPreferencesState =  mContext.getSharedPreferences(PREFERENCES_WELCOME_NOTIFICATION, Context.MODE_PRIVATE);
			mCurrentNotificationVer = currentPreferencesState.getLong(RECORD_NAME_LATEST_NOTIFICATION_VERSION, -1);
			// Defaults to true so the bundled welcome message is shown on first run
			mHasNewMessage = currentPreferencesState.getBoolean(RECORD_NAME_HAS_NEW_MESSAGE, true);
			mMessage = currentPreferencesState.getString(RECORD_NAME_MESSAGE_TEXT, "");
			mMessage = currentPreferencesState.getString(RECORD_NAME_MESSAGE_TEXT, null);
			
			// With no saved text, the bundled WelcomeMessage asset is used; if the asset is
			// missing, the text stays null.
			if(mMessage == null)
			{
				try {
					mMessage = mResourceHelper.readAsset(ASSET_NAME_FIRST_NOTIFICATION);
				} catch (FileNotFoundException e) {
					mMessage = null;
				}
			}
			// An empty or missing message clears the new-message flag, so
			// isNewNotificationAvailable returns false until a download brings a newer version.
			if(StringUtils.isNullOrEmpty(mMessage)) {
				deprecateMessage();
			}
		}
	}

	@Override
	public String getMessage() {
		return mMessage;
	
	}

	@Override
	public boolean isNewNotificationAvailable() {
		return mHasNewMessage;
	}

}
