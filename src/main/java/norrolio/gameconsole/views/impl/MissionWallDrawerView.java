/*
 * Drives a sliding drawer that holds the mission wall and keeps its handle images in step with the
 * drawer state. setRootLayout finds the drawer, its handle, an optional dummy handle and a
 * separator, and registers this object for the drawer's open and close events. Those events swap
 * handle images and visibility and notify listeners. The back key, sort-bar swipes and stats-bar
 * clicks close the drawer, a touch-down toggles it, and openDrawer or openDrawerDelayed open it.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class MissionWallDrawerView extends BaseView implements IMissionWallDrawerView {
	
	/**
	 * Number of milliseconds openDrawerDelayed waits before it opens the drawer.
	 */
	private static final long DRAWER_OPEN_DELAY = 400;

	@Inject
	public MissionWallDrawerView(Context context) {
		super(context);
	}

	private SlidingDrawer mDrawer;

	private ImageView mDrawerHandle;
	
	/**
	 * When present, this stands in for the real handle while the drawer is open, and a click on it
	 * closes the drawer.
	 */
	private ImageView mDrawerHandleDummy;
	
	private View mPersonalBarSeparator;

	private List<Listener> mListeners = new ArrayList<Listener>();
	private View mRootLayout;

	private void initView() {
		mDrawer = (SlidingDrawer) mRootLayout.findViewById(R.id.mission_wall_drawer);
		mDrawerHandle = (ImageView)mRootLayout.findViewById(R.id.mission_wall_drawer_handle);
		mDrawerHandleDummy = (ImageView)mRootLayout.findViewById(R.id.mission_wall_drawer_handle_dummy);
		mPersonalBarSeparator =	mRootLayout.findViewById(R.id.pb_separator_open);
		
		mDrawer.setOnDrawerCloseListener(this);
		mDrawer.setOnDrawerOpenListener(this);
		
		// The separator starts hidden, and onDrawerClosed hides it again.
		mPersonalBarSeparator.setVisibility(View.GONE);
		
		if (null != mDrawerHandleDummy) {
			mDrawerHandleDummy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDrawer.animateClose();
					
				}
			});
		}
		
	}

	@Override
	public void onDrawerOpened() {
		synchronized (mListeners) {
			for(Listener listener : mListeners) {
				// Listeners hear about the opening before the handle image and visibility change.
				// onDrawerClosed does the reverse: it updates the visuals first and notifies last.
				listener.OnDrawerOpened();
			}
		}

		mDrawerHandle.setImageResource(R.drawable.handle_up_opened);
		
		// Without a dummy handle, the real handle stays visible and only its image changes.
		if (null != mDrawerHandleDummy) {
			mDrawerHandleDummy.setVisibility(View.VISIBLE);
			mDrawerHandle.setVisibility(View.INVISIBLE);
		}
		
	
		
	}

	@Override
	public void onDrawerClosed() {
		if (null != mDrawerHandleDummy) {
			mDrawerHandleDummy.setVisibility(View.INVISIBLE);
			mDrawerHandle.setVisibility(View.VISIBLE);
		}
		
		mDrawerHandle.setImageResource(R.drawable.handle_up_closed);
		mPersonalBarSeparator.setVisibility(View.GONE);
		
		synchronized (mListeners) {
			for(Listener listener : mListeners) {
				listener.OnDrawerClosed();
			}
		}


		
	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		mRootLayout = rootLayout;
		initView();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//NOP
	}

	@Override
	public void onMissionSelected(AbstractMissionWallController.MissionWallEntry mission) {
		//NOP
	}

	

	@Override
	public synchronized void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void close() {
		// close skips the animation, unlike the back key and touch paths, and does nothing if the
		// drawer is already closed.
		if (mDrawer.isOpened()) {
			mDrawer.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the drawer is open - the back key will close it
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Returning true consumes the back key only when it closed an open drawer. Otherwise
			// false lets the key pass on to other handlers.
			if(mDrawer != null && mDrawer.isOpened()) {
				mDrawer.animateClose();
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) {
		return false;
	}

	@Override
	public boolean onMissionsSortBarSwiped() {
		mDrawer.animateClose();
		return true;
	}

	@Override
	public void onMissionsStatsBarClicked() {
		mDrawer.animateClose();
	}

	@Override
	public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder) {
	}

	@Override
	public void openDrawer() {
		// Does nothing when the drawer is already open.
		if(!mDrawer.isOpened())
			mDrawer.animateOpen();
	}
	
	public void openDrawerDelayed() {
		// The timer is used only for its 400 ms total; the ticks every 100 ms do nothing. onFinish
		// calls openDrawer, which still skips a drawer that is already open. Each call starts a
		// separate timer.
		CountDownTimer mCountDownTimer = new CountDownTimer(DRAWER_OPEN_DELAY,
				100) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				openDrawer();
			}

		};
		
		mCountDownTimer.start();
	}

	@Override
	public boolean onTouchDownAction() {
		// A touch-down toggles the drawer and always reports the event as handled.
		if(mDrawer.isOpened()) {
			mDrawer.animateClose();
		} else {
			mDrawer.animateOpen();
		}
		return true;
	}

}
