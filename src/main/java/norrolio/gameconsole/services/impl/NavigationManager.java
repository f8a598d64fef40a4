/*
 * Maps string view keys to activity classes and opens them by intent, and builds the intents for
 * APK installation and store pages. showView does nothing for an unregistered key; with a calling
 * view it starts the activity for a result, without one it starts it as a new task from the stored
 * Context. Extra data travels as a single Bundle under ExtraDataKey, which getLaunchData reads
 * back from the receiving activity.
 */
package norrolio.gameconsole.services.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.Hashtable;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IView;

public class NavigationManager implements INavigationManager {

	public static final String ExtraDataKey = "KEY";

	/**
	 * Registering a key again replaces the earlier class.
	 */
	private Hashtable<String, Class<?>> mViews = new Hashtable<String, Class<?>>();
	private Context mContext;

	@Inject
	public NavigationManager(Context context) {
		mContext = context;
	}

	@Override
	public void registerView(String key, Class<?> target) {
		mViews.put(key, target);
	}

	@Override
	public void showView(int code, String viewKey) {
		showView(null, code, viewKey, null);
	}

	@Override
	public void showView(int code, String viewKey, Bundle bundle) {
		showView(null, code, viewKey, bundle);
	}

	@Override
	public void showView(IView context, int code, String viewKey) {
		showView(context, code, viewKey, null);
	}

	@Override
	public void showView(IView context, int code, String viewKey, Bundle bundle) {
		if (!mViews.containsKey(viewKey)) {
			return;
		}
		
		Class<?> target = mViews.get(viewKey);
		Intent intent = new Intent(mContext, target);
		if (bundle != null) {
			intent.putExtra(ExtraDataKey, bundle);
		}
		
		// A non-null view must be an Activity, since it is cast; the request code is only used on
		// this path.
		if (context != null) {
			Activity act = (Activity) context;
			act.startActivityForResult(intent, code);
		}
		else {
			// TODO CHECK THIS... and what we do with the code in case this is null??
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	@Override
	public void displayInstallationForm(IView view, Uri apkPath, int code) {
		Activity act = (Activity)view;
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(apkPath,"application/vnd.android.package-archive");
        act.startActivityForResult(intent, code);
	}

	@Override
	public Bundle getLaunchData(IView view) {
		Activity activity = (Activity)view;
		return activity.getIntent().getBundleExtra(ExtraDataKey);
	}

	@Override
	public void displayPackageInMarket(String packageName) {
		
		// The source name defaults to this app's shortened package name and is replaced by a fixed
		// name in standalone mode.
		String sourceGame = AndroidUtils.getShortenedPackageName(mContext.getPackageName());
				
		if (DalrodexSdk.isStandalone(mContext))
			sourceGame = "dalrodex"; 
		
		
		// We need to send the proper campaigns for tracking
		String ps2type = DalrodexSdk.isStandalone(mContext) ? "PS2_standalone" : "PS2";
		// The separators are pre-escaped (%3D for '=', %26 for '&') so the whole referrer stays
		// one query value inside the store URL, and each variable part is encoded with Uri.encode
		// as well.
		String referrer = "utm_source%3D" + Uri.encode(sourceGame) + "%26utm_medium%3D" + Uri.encode(ps2type) + "%26utm_content%3Dcatalog%26utm_campaign%3DDalroDexMarket";
		Uri uri = Uri.parse(AndroidUtils.getMarketUrl(mContext, packageName, referrer));
		
		if (L.isEnabled())
			L.d("Opening market: %s", uri);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// NEW_TASK is needed because the start comes from a Context that need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

}
