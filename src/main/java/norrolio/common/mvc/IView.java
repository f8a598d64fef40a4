package norrolio.common.mvc;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * Represents a view controlled by
 * a controller.
 */
public interface IView extends IActivityView
{
	/**
	 * Call this function in order to close
	 * the view. Must be implemented by concrete
	 * view
	 */
	public void close();
	
	/**
	 * owner must be an Activity that can run UI-thread work; BaseView posts the dialog there.
	 */
	public void showMessage(Activity owner, String title, String text, boolean cancelable);
	public void showMessage(Activity owner, String title, String text, DialogInterface.OnClickListener onButton1, boolean cancelable);
	/**
	 * onYes and onNo are final so implementations can capture them in a Runnable posted to the UI
	 * thread.
	 */
	public void showYesNoMessage(Activity owner, String title,	String text, final DialogInterface.OnClickListener onYes, 
			final DialogInterface.OnClickListener onNo, boolean cancelable);
	/**
	 * Show custom message
	 * @param owner 		Caller activity
	 * @param title			Dialog title
	 * @param text			Dialog text
	 * @param buttons 		Button text
	 * @param onButton1		Callback to notify being pressed when clicking button 1
	 * @param onButton2		Callback to notify being pressed when clicking button 2
	 * @param cancelable	Whether the pop-up alert is cancellable
	 */
	public void showCustomMessage(Activity owner, String title,	String text, 
			final ArrayList<String> buttons, final DialogInterface.OnClickListener onButton1, 
			final DialogInterface.OnClickListener onButton2,boolean cancelable);
	
	/**
	 * Use this function to set the base layout
	 * that holds the controls of the view.
	 * @param rootView The root layout of the template. May be null
	 */
	public void setRootLayout(View rootView);
	
	/**
	 * In order to retrieve the root layout used to define
	 * this view.
	 * @return The view defined as the root layout
	 */
	public View getRootLayout();
	
	/**
	 * Removes the root layout from its current parent.
	 */
	public void removeFromParent();
	
}
