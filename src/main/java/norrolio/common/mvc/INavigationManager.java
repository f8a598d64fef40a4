package norrolio.common.mvc;

import android.net.Uri;
import android.os.Bundle;

/**
 * Used as means of performing certain
 * navigation operations on behalf of the
 * document being processed by the view.
 */
public interface INavigationManager 
{
	// UI related methods:
	// --------------------
	/**
	 * use this function to display standard
	 * activities or dialogs of predefined
	 * layouts
	 */
	public void showView(int viewId, String viewName);
	
	/**
	 * same as above but supplies parameters that
	 * may be used by newly created view
	 */
	public void showView(int viewId, String viewName, Bundle parameters);
	
	// "view" identifies who is requesting navigation
	public void showView(IView view, int viewId, String viewName);
	
	// "view" identifies who is requesting navigation
	public void showView(IView view,int viewId,String viewName, Bundle parameters);
	
	/**
	 * Registers a view class to be used on demand
	 */
	public void registerView(String viewName,Class<?> myClass);

	/**
	 * sourceView names the requesting view, the same role "view" has in the showView overloads;
	 * requestCode is carried along for that request.
	 */
	public void displayInstallationForm( final IView sourceView, final Uri uri, final int requestCode);
	/**
	 * Display a market page for the specified package
	 * @param packageName the package to display in the market
	 */
	public void displayPackageInMarket(String packageName);
	
	/**
	 * In case you called ShowView function with parameters,
	 * you can use this function in order to extract the parameters
	 * used in order to launch the specified view.
	 * @return The parameters that were used for this view creation
	 */
	public Bundle getLaunchData(IView sourceView);
}
