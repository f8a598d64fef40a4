/*
 * Answers connectivity questions from the system ConnectivityManager and TelephonyManager, both
 * fetched once at construction, while general connection state is delegated to a shared utility.
 * Each per-network check treats a network type the device does not report as not connected.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.services.IConnectivityMonitor;

public class ConnectivityMonitor implements IConnectivityMonitor {

	private final Context mContext;
	private final ConnectivityManager mConnectiviryMgr;
	private final TelephonyManager mTeleManager;
	
	@Inject
	public ConnectivityMonitor(Context context) {
		mContext = context;
		mConnectiviryMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mTeleManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
	}
	
	@Override
	public boolean isConnected() {
		return AndroidUtils.isConnected(mContext);
	}
	
	/**
	 * Roaming only counts when Wi-Fi is down: roaming on mobile while Wi-Fi is connected returns
	 * false.
	 */
	public boolean isRoaming() {
		boolean isRoaming = mTeleManager.isNetworkRoaming();
		// getNetworkInfo is queried twice; a null result, meaning no such network type, gives
		// false instead of calling isConnected on null.
		boolean wifi = mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null? 
				mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected():
					false;
		
		// let's bias for wifi
		return isRoaming && !wifi;
	}
	
	@Override
	public boolean isMobileInternetConnected() {
		return mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null? 
				mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected():
					false;
	}

	@Override
	public boolean isWiFiConnected() {
		return mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null? 
				mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected():
					false;
	}
}
