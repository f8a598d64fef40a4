/*
 * showTutorial loads TutorialState from the injected repository and refuses if part 1 was already
 * displayed. Otherwise it saves the state as displayed before inflating and attaching the view.
 * The manager listens to TutorialView for next, back and completion. It logs start, abort and end
 * analytics tagged with the launch event, then runs the caller's completion or cancel Runnable. A
 * main-looper Handler re-sends a flip message after each advance, so the view auto-advances while
 * showing.
 */
package norrolio.gameconsole.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.views.TutorialView;

public class TutorialManagerImpl implements TutorialManager, TutorialView.Listener {
	private static final int FLIP_MSG = 1;
	/**
	 * Auto-advance delay in milliseconds, i.e. ten seconds per screen.
	 */
	private static final int DEFAULT_SCREEN_INTERVAL = 10000;
	
	private final Context mContext;
	private final TutorialView mTutorialView;
	/**
	 * Bound to the main looper so that timed flips run on the UI thread; a flip that arrives after
	 * the tutorial stopped showing is ignored.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG && mIsTutorialShowing) {
				onNextClicked();
			}
		}
	};

	private int mFlipInterval = DEFAULT_SCREEN_INTERVAL;
	IAnalyticsManager mAnalyticsManager;
	private TutorialState mState;
	private boolean mIsTutorialShowing;
	private LaunchEvent mAnalyticsLauncheEvent;
	private Runnable mOnCompletedAction;
	private Runnable mOnCanceledAction;

	private ActivityControlProvider mProvider;
	private IAnalytics mAnalytics;
	
	@Inject
	public TutorialManagerImpl(Context context, TutorialView tutorialView, IAnalytics analytics) {
		mContext = context;
		mTutorialView = tutorialView;
		mAnalytics = analytics;
	}

	//================================
	// TutorialManager
	//================================
	@Override
	public boolean showTutorial(ViewGroup container, LaunchEvent analyticsLaunchEvent) {
		mState = getState();
		
		if (mState.wasTutorialPart1Displayed()){
			// we don't want to show the tutorial if the user has seen it before!
			return false;
		}
		
		// Marked as displayed before the view is attached, so a later call returns false even if
		// the user cancels partway.
		persistState();
	
		mIsTutorialShowing = true;
		// Reuses the attach logic, which only runs while mIsTutorialShowing is true, so the flag
		// must be set first.
		onOrientationChanged(container);
		
		// A null event skips the start log and leaves any earlier event in place for the abort and
		// end logs.
		if (analyticsLaunchEvent != null) {
			mAnalyticsLauncheEvent = analyticsLaunchEvent;
			mAnalytics.logAnalytics("tutorial/1/"+ analyticsLaunchEvent +"/start");
		}
		return true;
	}
	
	@Override
	public boolean isShowing() {
		return mIsTutorialShowing;
	}
	
	public void onTutorialCanceled() {
		mIsTutorialShowing = false;
		mAnalytics.logAnalytics("tutorial/1/" + mAnalyticsLauncheEvent + "/abort");
		
		if (mOnCanceledAction != null)
			mOnCanceledAction.run();
	}

	private void persistState() {
		mState.setTutorialPart1Displayed(true);
		MoDi.getInjector(mContext).getInstance(TutorialStateRepo.class).save(mState);
	}
	
	@Override
	public void setOnCompletedAction(Runnable r) {
		mOnCompletedAction = r;
	}
	
	@Override
	public void setOnCanceledAction(Runnable r) {
		mOnCanceledAction = r;
	}

	@Override
	public void onOrientationChanged(ViewGroup container) {
		// Does nothing unless showing; detaching and re-registering first avoids a duplicate
		// listener and moves the view cleanly into the new container.
		if (mIsTutorialShowing) {
			mTutorialView.removeFromParent();
			mTutorialView.removeListener(this);
			mTutorialView.addListener(this);
	
			// Inflated only once and kept on the view, so later orientation changes move the same
			// instance.
			if (mTutorialView.getRootLayout() == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View rootView = inflater.inflate(R.layout.guided_tour_award_dialog_wizard, null);
				mTutorialView.setRootLayout(rootView);
			}
	
			container.addView(mTutorialView.getRootLayout());
		}
	}

	@Override
	public void onWizardCompleted() {
		Ln.v("wizard completed - closing guided tour", new Object[]{});
		// Clearing the flag first makes any pending flip message a no-op.
		mIsTutorialShowing = false;
		mAnalytics.logAnalytics("tutorial/1/" + mAnalyticsLauncheEvent + "/end");
		closeView();
		if (mOnCompletedAction != null)
			mOnCompletedAction.run();
	}
	
	@Override
	public void onNextClicked() {
		// Removing any pending flip keeps only one queued; each advance, manual or timed,
		// schedules the next one mFlipInterval later, so the timer starts only after the first
		// next.
		if (mTutorialView != null) {
			mTutorialView.showNext();
			mHandler.removeMessages(FLIP_MSG);
			Message msg = mHandler.obtainMessage(FLIP_MSG);
			mHandler.sendMessageDelayed(msg, mFlipInterval);
		}
	}
	
	@Override
	public void onBackClicked() {
		// The view is removed before the cancel Runnable runs.
		closeView();
		onTutorialCanceled();
	}
	
	private void closeView() {
		mTutorialView.removeFromParent();
	}

	@Override
	public TutorialState getState() {
		return MoDi.getInjector(mContext).getInstance(TutorialStateRepo.class).load();
	}
	
}
