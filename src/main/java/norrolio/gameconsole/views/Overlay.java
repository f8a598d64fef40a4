package norrolio.gameconsole.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A view created on demand from a context and an optional bundle. Listeners learn when it is shown
 * or closed, and receive a bundle and the overlay itself.
 */
public interface Overlay {
	/**
	 * @param context the context to create the view with
	 * @param bundle optional bundle object (can be null)
	 * @return new android View Object.
	 */
	View createView(Context context, Bundle bundle);
	
	/**
	 * add a listener for the overlay's events
	 * @param listener listener
	 */
	void addListener(Listener listener);
	
	/**
	 * remove a listener for the overlay's events
	 * @param listener listener
	 */
	void removeListener(Listener listener);
	
	/**
	 * listener interface for overlay's events
	 *
	 */
	interface Listener{
		/**
		 * function to call the listeners for the closing of the overlay
		 * @param returnParams custom return params from the overlay execution
		 * @param overlay the overlay that called the method
		 */
		void onClose(Bundle returnParams, Overlay overlay);
		/**
		 * function to call the listeners for the show of the overlay
		 * @param returnParams custom return params from the overlay execution
		 * @param overlay the overlay that called the method
		 */
		void onShow(Bundle returnParams, Overlay overlay);
	}
}
