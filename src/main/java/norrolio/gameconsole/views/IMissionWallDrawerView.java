/*
 * Drawer that holds the mission wall. It receives sliding drawer open and close events, activity
 * control events, personal bar touches and mission wall callbacks, and reports opening and closing
 * to its own listeners.
 */
package norrolio.gameconsole.views;

import android.widget.SlidingDrawer;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.ActivityControlProvider;

public interface IMissionWallDrawerView extends IView, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, ActivityControlProvider.Listener, IPersonalBarView.Listener, IMissionWallView.Listener{

	public interface Listener {
		void OnDrawerOpened();
		void OnDrawerClosed();
	}
	
	void addListener(Listener listener);
	void removeListener(Listener listener);
	
	void openDrawer();
	void openDrawerDelayed();
}
