/*
 * Serves as a base for in-game overlays whose layout resource comes from a subclass. The first
 * createView inflates the layout, wires its close, action and icon buttons and the Back key, and
 * shows the mission and level badges from counters in the initialization bundle. Each call logs a
 * Display analytics event and runs specificCreateView. Every button shows the catalog or logs an
 * event through closeView's follow-up, which also clears mView so the next createView inflates a
 * fresh layout.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.OverlayManager;

public abstract class BaseIngameOverlay extends AbstractOverlay{

	private View mView;
	 // define in order to pass data to the analytics event  
	protected int mMissionsCounter = 0;
	protected boolean mIsLevelUp = false;
	protected int mRoom = 0;
	private Context mContext;
		
	protected abstract int getOverlayResourceId();
	
	/**
	 * Listeners hear onShow before inflation. Repeated calls while a view exists reuse it but
	 * still log Display and call specificCreateView again. initializationData must be non-null on
	 * the first call; keys it lacks read as 0 or false.
	 */
	@Override
	public final View createView(Context context, Bundle initializationData) {
		if (mView == null) {
			mContext = context;
			notifyOnCreate(initializationData);
			
			mView = LayoutInflater.from(context).inflate(getOverlayResourceId(), null);
			initViews();
			
			// get counters from init data
			mMissionsCounter = initializationData.getInt(OverlayManager.MISSIONS_UNLOCKED_COUNTER_PREF);
			mIsLevelUp = initializationData.getBoolean(OverlayManager.LEVEL_UP_COUNTER_PREF);
			mRoom = initializationData.getInt(OverlayManager.BUNDLED_ROOM_KEY);
			
			// set counters
			mMissionBadgeIcon = (ImageView)mView.findViewById(R.id.overlay_notification_counter);
			mlevelBadgeIcon = (ImageView)mView.findViewById(R.id.overlay_level_counter);
			
			mMissionBadgeText = (TextView)mView.findViewById(R.id.overlay_notification_counterText);
			mlevelBadgeText = (TextView)mView.findViewById(R.id.overlay_level_counterText);
			
			// A positive count shows the badge with its number; zero or less hides it. INVISIBLE
			// keeps the badge's layout space.
			if (mMissionsCounter > 0) {
				mMissionBadgeIcon.setVisibility(View.VISIBLE);
				mMissionBadgeText.setVisibility(View.VISIBLE);
				mMissionBadgeText.setText("" + mMissionsCounter);
			} else {
				mMissionBadgeIcon.setVisibility(View.INVISIBLE);
				mMissionBadgeText.setVisibility(View.INVISIBLE);
			}
			
			// The level badge only toggles visibility; its text is left as the layout sets it.
			if (mIsLevelUp) {
				mlevelBadgeIcon.setVisibility(View.VISIBLE);
				mlevelBadgeText.setVisibility(View.VISIBLE);
			} else {
				mlevelBadgeIcon.setVisibility(View.INVISIBLE);
				mlevelBadgeText.setVisibility(View.INVISIBLE);
			}
			
		}
		reportAnalyticsEvent ("Display");
		
		specificCreateView (mView);
		return mView;
	}
		
	/**
	 * The overlay name is "Missions" for a MissionCompletedOverlay and "Level_up" for any other.
	 * It needs mContext, which is set on the first createView. For example, it logs
	 * overlay:Missions/event:Display/mission_notification:2/level_notification:false/xp:150/room:3.
	 */
	protected void reportAnalyticsEvent (String event) {
		String overlay = "Level_up";
		if (this instanceof MissionCompletedOverlay) overlay = "Missions";
		IAwardsManager awardsManager = MoDi.getInjector(mContext).getInstance(IAwardsManager.class);
		IAnalytics analytics = MoDi.getInjector(mContext).getInstance(IAnalytics.class); 
		analytics.logAnalytics(AndroidUtils.usFormat("overlay:%s/event:%s/mission_notification:%d/level_notification:%b/xp:%d/room:%d", overlay, event, mMissionsCounter, mIsLevelUp, awardsManager.getExperiencePoints(), mRoom));		
	}
	
	protected abstract void specificCreateView(View mView);

	private Button mActionButton;
	private ImageButton mExit;
	private ImageButton mMissionsIcon;
	private ImageButton mLevelIcon;
	private ImageView mMissionBadgeIcon;
	private ImageView mlevelBadgeIcon;
	private TextView mlevelBadgeText;
	private TextView mMissionBadgeText;
	
	/**
	 * Needs mView inflated; each handler closes the overlay and clears mView only after the close
	 * animation ends.
	 */
	private void initViews()
	{
		mExit = (ImageButton) mView.findViewById(R.id.close_btn);
		mExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView(mView, null, new Runnable() {
					
					@Override
					public void run() {
						reportAnalyticsEvent("Close");
						mView = null;
					}
				});
			}
		});

		mActionButton = (Button) mView.findViewById(R.id.lup_ok);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The catalog is shown before the close animation starts, not after.
				showCatalog();

				closeView(mView, null, new Runnable() {

					@Override
					public void run() {
						onActionButton();
						mView = null;
					}
				});
			}
		});
		// The view must be focused for its key listener to receive the Back key.
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		mView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back acts as the close button, including its Close analytics event, once:
					// on its key-up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						mExit.performClick();
					}
					// Back is consumed on both key-down and key-up so it never reaches other
					// handlers.
					return true;
				}
				return false;
			}
		});
		// set listeners for Missions and Level Icons
		mLevelIcon = (ImageButton)mView.findViewById(R.id.level_notification_icon);
		mLevelIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCatalog();
				closeView(mView, null, new Runnable() {
					
					@Override
					public void run() {
						reportAnalyticsEvent("Level_icon");
						mView = null;
					}
				});
			}
		});
		
		mMissionsIcon = (ImageButton)mView.findViewById(R.id.mission_notification_icon);
		mMissionsIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCatalog();
				closeView(mView, null, new Runnable() {
					
					@Override
					public void run() {
						reportAnalyticsEvent("Missions_icon");
						mView = null;
					}
				});
				
			}
		});
	}
	
	/**
	 * Tags the catalog launch as coming from an overlay.
	 */
	private void showCatalog() {

		Bundle arguments = new Bundle();
		arguments.putString(
				DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY,
				DalrodexSdk.LAUNCH_EVENT_OVERLAY); 
		DalrodexSdk.showCatalog(mContext, arguments); 
		
	}
	
	/**
	 * Runs after the close animation ends and the view is detached, just before mView is cleared.
	 */
	protected abstract void onActionButton();

}
