/*
 * Answers queries about the device's network state: any connection, roaming, mobile data and
 * Wi-Fi.
 */
package norrolio.gameconsole.services;

public interface IConnectivityMonitor {
	
	boolean isConnected();
	
	boolean isRoaming();
	
	boolean isMobileInternetConnected();
	
	boolean isWiFiConnected();
}
