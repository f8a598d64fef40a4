/*
 * Runs a dialog activity that either steps through a queue of award messages, showing a level-up
 * or mission-completed dialog for each, or shows a go-to-menu dialog. onCreate reads the dialog
 * type and launch reason from the bundle, and initializeGameDialog then starts the chosen flow.
 * Lifecycle, back-key and orientation calls are forwarded to whichever sub-controller is active.
 * Both award controllers share next and close listeners that poll one queue. Closing the awards
 * leads to the go-to-menu dialog, with the tutorial shown first if its part 1 was never displayed,
 * and the menu's close result becomes the activity result. setView and onCreate must come before
 * initializeGameDialog, because layouts are placed through mView and the bundle values are read
 * there.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Queue;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.controllers.Controller;
import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;
import norrolio.gameconsole.views.GoToMenuDialogView;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public class GameDialogControllerImpl implements GameDialogController {

	/**
	 * Records which dialog is on screen, so the back key and orientation changes reach the
	 * matching view and layout.
	 */
	private enum CurrentDialogType {
		Mission_completed, Level_up, GoTo_menu
	};

	// injected via ctor
	private final IAwardsManager mAwardsManager;
	private final MissionCompletedDialogView mMissionCompletedDialogView;
	private final LevelUpDialogView mLevelUpDialogView;
	private final GoToMenuDialogView mGotoMenuDialogView;

	private final Context mContext;
	private final MissionCompletedDialogController mMissionCompletedDialogController;
	private final GoToMenuDialogController mGotoMenuDialogController;
	private final LevelUpDialogController mLevelUpDialogController;
	private final TutorialManager mTutorialManager;

	// derived from ctor args
	private Queue<MailslotMessage> mAwardsMessageQueue;
	/**
	 * The sub-controller that receives forwarded lifecycle calls; null before the first dialog
	 * starts and while the tutorial is shown.
	 */
	private Controller mActiveController;
	/**
	 * Null until a dialog is initialized; in that state the back key reaches no view but is still
	 * consumed.
	 */
	private CurrentDialogType mCurrentDialogType;

	// set via interface
	private GameDialogView mView;
	private ActivityControlProvider mActivityControlProvider;

	// derived from launch args
	private String mLaunchReason;
	/**
	 * Falls back to AWARD_DIALOG in onCreate when the bundle does not carry it.
	 */
	private String mDialogTypeToInitialize;
	private Bundle mCreationsArgs;
	// the first resume is skipped; later resumes are forwarded to the active controller
	private boolean mFirstTimeResuming = true;
	/**
	 * Set when the go-to-menu dialog follows the tutorial or the bundle flag asks for it; in
	 * standalone mode it selects the mini layout, and closing the menu resets it.
	 */
	private boolean mGoToMenuFromTutorial;

	/**
	 * Shared by both award controllers, so "next" from either dialog polls the same queue.
	 */
	private AwardDialogController.NextButtonClickListener mAwardDialogNextListener = new AwardDialogController.NextButtonClickListener() {

		@Override
		public void onClick() {
			nextAwardDialog();
		}
	};
	private AwardDialogController.OnCloseListener mAwardDialogCloseListener = new AwardDialogController.OnCloseListener() {

		@Override
		public void onClose(boolean stopShowingAwards) {

			// Tear down the current award dialog
			mActiveController.onPause();
			// Only when stopShowingAwards is true does another dialog follow; otherwise the
			// listener ends after this teardown.
			mActiveController.onDestroy();

			if (stopShowingAwards) {
				// One runnable serves both tutorial completion and cancellation, so the go-to-menu
				// dialog follows the tutorial either way, with the flag set so the mini layout can
				// be chosen.
				final Runnable showGoToMenuAfterTutorialAction = new Runnable() {

					@Override
					public void run() {
						Ln.d("starting goto menu after tutorial");
						mGoToMenuFromTutorial = true;
						initializeGoToMenuDialog();
					}
				};
				final TutorialState tutorialState = mTutorialManager.getState();
				// Tutorial part 1 not yet shown: the award layout is removed and the tutorial is
				// drawn over the top-most view group before the menu appears.
				if (!tutorialState.wasTutorialPart1Displayed()) {
					mView.setContainedLayout(null);
					final ViewGroup topMostViewGroup = getTopMostViewGroup();
					mTutorialManager.showTutorial(topMostViewGroup, TutorialManager.LaunchEvent.AwardDialog);
					mTutorialManager.setOnCompletedAction(showGoToMenuAfterTutorialAction);
					// The award controller was already destroyed above, so clearing it next keeps
					// resume, pause, destroy and orientation calls made during the tutorial from
					// reaching it.
					mTutorialManager.setOnCanceledAction(showGoToMenuAfterTutorialAction);
					// Make sure to clear the active controller
					mActiveController = null;
				} else {
					initializeGoToMenuDialog();
				}
			}
		}
	};

	/**
	 * Maps each menu result to an activity result code; any other result closes the activity
	 * without one.
	 */
	private GoToMenuDialogController.OnCloseListener mGoToMenuDialogCloseButtonListener = new GoToMenuDialogController.OnCloseListener() {

		@Override
		public void onClose(GoToMenuDialogController.Result result) {
			Ln.d("Closing GoTo Menu with result: %s, mGoToMenuFromTutorial=%b", result,
					mGoToMenuFromTutorial);
			mGoToMenuFromTutorial = false;
			switch (result) {
			case ReturnToGame:
				mActivityControlProvider.closeActivity(GameDialogActivity.RESULT_RETURN_TO_GAME, null);
				break;
			case MoreGames:
				mActivityControlProvider.closeActivity(GameDialogActivity.RESULT_MORE_GAMES, null);
				break;
			case MoreMissions:
				mActivityControlProvider.closeActivity(GameDialogActivity.RESULT_MORE_MISSIONS, null);
				break;
			case MoreMissionsInOtherGames:
				mActivityControlProvider.closeActivity(GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES, null);
				break;
			default:
				// just close it
				mActivityControlProvider.closeActivity();
				return;
			}

		}
	};

	/**
	 * Back is always consumed (returns true) and handed to the current dialog's view; all other
	 * keys, context menus and activity results are left unhandled.
	 */
	private ActivityControlProvider.Listener mControlProviderListener = new ActivityControlProvider.Listener() {

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mCurrentDialogType == CurrentDialogType.GoTo_menu) {
					mGotoMenuDialogView.notifyBackKey();
				} else if (mCurrentDialogType == CurrentDialogType.Mission_completed) {
					mMissionCompletedDialogView.notifyBackKey();
				} else if (mCurrentDialogType == CurrentDialogType.Level_up) {
					mLevelUpDialogView.notifyBackKey();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
				MenuInflater menuInflater) {
			return false;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// do nothing
		}


	};

	/**
	 * Only stores the dependencies; no listeners are attached to the sub-controllers until a flow
	 * is initialized.
	 */
	@Inject
	public GameDialogControllerImpl(Context context, IAwardsManager awardsManager,
			MissionCompletedDialogView missionCompletedDialogView,
			MissionCompletedDialogController missionCompletedDialogController,
			LevelUpDialogView levelUpDialogView,
			LevelUpDialogController levelUpDialogController,
			GoToMenuDialogView gotoMenuDialogView,
			GoToMenuDialogController gotoMenuDialogController, TutorialManager tutorialManager) {
		mContext = context;
		mAwardsManager = awardsManager;
		mLevelUpDialogController = levelUpDialogController;
		mLevelUpDialogView = levelUpDialogView;
		mMissionCompletedDialogController = missionCompletedDialogController;
		mMissionCompletedDialogView = missionCompletedDialogView;
		mGotoMenuDialogController = gotoMenuDialogController;
		mGotoMenuDialogView = gotoMenuDialogView;
		this.mTutorialManager = tutorialManager;

	}

	@Override
	public void setView(GameDialogView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		mDialogTypeToInitialize = creationArgs.getString(GameDialogActivity.DIALOG_TYPE_BUNDLED_EXTRA);
		mLaunchReason = creationArgs.getString(GameDialogActivity.DIALOG_LAUNCH_REASON);
		if (mDialogTypeToInitialize == null) {
			mDialogTypeToInitialize = GameDialogActivity.AWARD_DIALOG;
			Ln.i("mDialogTypeToInitialize is null. Setting to default (AWARD_DIALOG)");
		}
		mCreationsArgs = creationArgs;
		if (Ln.isDebugEnabled()) {
			Ln.d("%s onCreate selected dialog: %s", this.getClass().getSimpleName(),
					mDialogTypeToInitialize);
		}
	}

	@Override
	public void initializeGameDialog() {
		String dialogTypeToInitialize = mDialogTypeToInitialize;
		// The default set in onCreate means only a non-null unknown type reaches the exception.
		if (GameDialogActivity.AWARD_DIALOG.equals(dialogTypeToInitialize)) {
			initializeAwardDialog();
		} else if (GameDialogActivity.GOTO_MENU_DIALOG.equals(dialogTypeToInitialize)) {
			initializeGoToMenuDialog();
		} else {
			throw new IllegalStateException("Invalid dialog type given: " + dialogTypeToInitialize);
		}
	}

	private void initializeAwardDialog() {
		// The queue is fetched once per award flow; every later step polls this same instance.
		mAwardsMessageQueue = mAwardsManager.getPolledAwards();
		mMissionCompletedDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mMissionCompletedDialogController.setOnCloseListener(mAwardDialogCloseListener);
		mLevelUpDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mLevelUpDialogController.setOnCloseListener(mAwardDialogCloseListener);
		// Shows the first queued award straight away.
		nextAwardDialog();
	}

	/**
	 * Shows the next queued award, or tells the current award controller that the queue is empty.
	 * A message of any other type is skipped.
	 */
	private void nextAwardDialog() {
		// poll removes the head, so each message is shown at most once; it returns null once the
		// queue is empty.
		MailslotMessage nextMessage = mAwardsMessageQueue.poll();
		if (Ln.isDebugEnabled()) {
			Ln.d(
					"Next Award message is: %s",
					(nextMessage != null ? nextMessage.getClass().getSimpleName() : "null"));
		}
		if (nextMessage == null) {
			// Queue empty before any award was shown: the mission-completed controller gets its
			// layout so that it can take the no-more-messages notice; the launch reason is logged
			// to help trace why.
			if (mActiveController == null) {
				// fall back to the mission completed controller, with its layout
				mActiveController = mMissionCompletedDialogController;
				initMissionCompletedLayout();
				Ln.e("mActiveController is null! Launch reason for game dialog: %s", mLaunchReason);
			}
			// Only an active level-up controller is told directly; any other case, including the
			// fallback above, goes to the mission-completed controller.
			if (mActiveController == mLevelUpDialogController) {
				mLevelUpDialogController.notifyNoMoreMessages();
			} else {
				mMissionCompletedDialogController.notifyNoMoreMessages();
			}
		} else if (nextMessage instanceof LevelUpMessage) {
			initializeLevelUpDialog((LevelUpMessage) nextMessage);
		} else if (nextMessage instanceof MissionCompletedMessage) {
			initializeMissionCompletedDialog((MissionCompletedMessage) nextMessage);
		} else {
			// Unknown message types are skipped; each recursive call removes one message, so it
			// stops once the queue empties.
			nextAwardDialog();
		}
	}

	private void initializeMissionCompletedDialog(MissionCompletedMessage msg) {
		if (Ln.isDebugEnabled()) {
			Ln.d("initializeMissionCompletedDialog()");
		}
		// Order: make active, create with the launch bundle, record the type, inflate and bind the
		// layout, set the content, then resume.
		mActiveController = mMissionCompletedDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType = CurrentDialogType.Mission_completed;
		initMissionCompletedLayout();
		mMissionCompletedDialogController.setDialogContent(msg);
		mActiveController.onResume();
	}

	private void initializeLevelUpDialog(LevelUpMessage msg) {
		if (Ln.isDebugEnabled()) {
			Ln.d("initializeLevelUpDialog()");
		}
		mActiveController = mLevelUpDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType = CurrentDialogType.Level_up;
		initLevelUpLayout();
		mLevelUpDialogController.setDialogContent(msg);
		mActiveController.onResume();
	}

	private void initializeGoToMenuDialog() {

		// The bundle flag can only turn the tutorial flag on; it never clears a value set by the
		// tutorial action.
		if (mCreationsArgs.getBoolean(GameDialogActivity.AFTER_TUTORIAL_BUNDLED_EXTRA)) {
			mGoToMenuFromTutorial = true;
		}
		if (Ln.isDebugEnabled()) {
			Ln.d("initializeGoToMenuDialog() mGoToMenuFromTutorial=%b", mGoToMenuFromTutorial);
		}
		mActiveController = mGotoMenuDialogController;
		mCurrentDialogType = CurrentDialogType.GoTo_menu;
		mActiveController.onCreate(mCreationsArgs);
		initGoToMenuLayout();
		// The close listener is attached after the view is bound and before the controller is
		// resumed.
		mGotoMenuDialogController.setOnCloseListener(mGoToMenuDialogCloseButtonListener);
		mActiveController.onResume();
	}

	private void initMissionCompletedLayout() {
		// Each call inflates a fresh parentless layout and replaces the contained one;
		// onOrientationChanged relies on this to rebuild views for the new configuration.
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.award_dialog_mission_completed, null);
		mView.setContainedLayout(layout);
		mMissionCompletedDialogView.setRootLayout(layout);
		mMissionCompletedDialogController.setView(mMissionCompletedDialogView);
	}

	private void initLevelUpLayout() {
		View layout = LayoutInflater.from(mContext).inflate(R.layout.award_dialog_level_up, null);
		mView.setContainedLayout(layout);
		mLevelUpDialogView.setRootLayout(layout);
		mLevelUpDialogController.setView(mLevelUpDialogView);
	}

	private void initGoToMenuLayout() {
		final int gotoLayoutResId;
		// standalone mode after the tutorial uses the mini menu layout
		if (DalrodexSdk.isStandalone(mContext) && mGoToMenuFromTutorial) {
			gotoLayoutResId = R.layout.goto_menu_mini;
		} else {
			gotoLayoutResId = R.layout.goto_menu;
		}
		View layout = LayoutInflater.from(mContext).inflate(gotoLayoutResId, null);
		mView.setContainedLayout(layout);
		mGotoMenuDialogView.setRootLayout(layout);
		mGotoMenuDialogController.setView(mGotoMenuDialogView);
	}

	@Override
	public void onResume() {
		// Each initialize method already resumes the controller it starts, so skipping the first
		// activity resume avoids a second resume when it follows initialization.
		if (!mFirstTimeResuming) {
			if (Ln.isDebugEnabled()) {
				Ln.d("%s onResume activeController: %s",
						this.getClass().getSimpleName(),
						(mActiveController != null) ? mActiveController.getClass().getSimpleName()
								: mActiveController);
			}
			if (mActiveController != null) {
				mActiveController.onResume();
			}
		} else {
			mFirstTimeResuming = false;
		}
	}

	@Override
	public void onPause() {
		if (Ln.isDebugEnabled()) {
			Ln.d("%s onPause activeController: %s", this.getClass().getSimpleName(),
					(mActiveController != null) ? mActiveController.getClass().getSimpleName()
							: mActiveController);
		}
		// Null while no dialog has started or while the tutorial is shown, so pause is then a
		// no-op.
		if (mActiveController != null) {
			mActiveController.onPause();
		}
	}

	@Override
	public void onDestroy() {
		if (Ln.isDebugEnabled()) {
			Ln.d("%s onDestroy activeController: %s", this.getClass().getSimpleName(),
					(mActiveController != null) ? mActiveController.getClass().getSimpleName()
							: mActiveController);
		}
		if (mActiveController != null) {
			mActiveController.onDestroy();
		}
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
		// One provider is shared with all three sub-controllers; the listener registered here is
		// what routes the back key.
		provider.addListener(mControlProviderListener);
		mMissionCompletedDialogController.setActivityControlProvider(provider);
		mLevelUpDialogController.setActivityControlProvider(provider);
		mGotoMenuDialogController.setActivityControlProvider(provider);

	}

	@Override
	public void onOrientationChanged() {
		// With a dialog active, its layout is re-inflated before the controller is told; the
		// tutorial manager is notified even when no controller is active, which covers the
		// tutorial phase.
		if (mActiveController != null) {
			if (mCurrentDialogType == CurrentDialogType.Mission_completed) {
				initMissionCompletedLayout();
			} else if (mCurrentDialogType == CurrentDialogType.Level_up) {
				initLevelUpLayout();
			} else if (mCurrentDialogType == CurrentDialogType.GoTo_menu) {
				initGoToMenuLayout();
			}
			mActiveController.onOrientationChanged();
		}

		final ViewGroup topMostLayout = getTopMostViewGroup();
		mTutorialManager.onOrientationChanged(topMostLayout);
	}

	private ViewGroup getTopMostViewGroup() {
		ViewGroup topMostViewGroup = (ViewGroup) mView.getRootLayout();
		// Climbs from the dialog's root layout while the parent is a ViewGroup and returns the
		// highest one, so the tutorial is placed above everything in that hierarchy.
		while ((topMostViewGroup.getParent() != null)
				&& (topMostViewGroup.getParent() instanceof ViewGroup)) {
			topMostViewGroup = (ViewGroup) topMostViewGroup.getParent();
		}
		return topMostViewGroup;
	}

	@Override
	public void setSocialNetwork(FacebookSocialNetwork socialNetwork) {
		// Only the two award controllers get the social network; the go-to-menu controller does
		// not.
		mLevelUpDialogController.setSocialNetwork(socialNetwork);
		mMissionCompletedDialogController.setSocialNetwork(socialNetwork);
	}

}
