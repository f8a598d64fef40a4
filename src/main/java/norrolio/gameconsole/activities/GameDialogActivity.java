/*
 * Dialog screen whose behaviour lives in an injected GameDialogController. The activity builds the
 * view and layout, gives the controller the launch extras, and forwards lifecycle events and
 * activity results to it and to an injected Facebook social network object. The launch reason
 * extra selects what the dialog does, and the result codes tell the caller what to open next.
 */
package norrolio.gameconsole.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;

import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;

public class GameDialogActivity extends BaseActivity 
{
	// -----------------------------------------------------------------------
	// Statics
	// -----------------------------------------------------------------------
	public static final String DIALOG_TYPE_BUNDLED_EXTRA = "DialogType";
	public static final String AFTER_TUTORIAL_BUNDLED_EXTRA = "AfterTutorial";
	
	public static final String AWARD_DIALOG = "AwardDialog";
	public static final String GOTO_MENU_DIALOG = "GoToMenu";
	
	public static final String DIALOG_LAUNCH_REASON = "LaunchReason";
	public static final String SHOW_AWARD_DIALOG = "ShowAwardDialog";
	/**
	 * Values for DIALOG_LAUNCH_REASON. GamePageActivity sends POLL_AWARDS from its award poll
	 * callback.
	 */
	public static final String POLL_AWARDS = "PollAwards";
	
	// -----------------------------------------------------------------------
	// Members
	// -----------------------------------------------------------------------
	private GameDialogView mView;	
	private GameDialogController mController;
	
	private ViewGroup mRootLayout;
	private FacebookSocialNetwork mSocialNetwork;
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		MoDi injector = MoDi.getInjector(this);
		
		mSocialNetwork = injector.getInstance(FacebookSocialNetwork.class);
		// Created first so the social network receives every later lifecycle call, including
		// onStart, onStop and onSaveInstanceState, which the controller does not get.
		mSocialNetwork.onCreate(savedInstanceState,this);
	
		instansiateControllers(injector);
		// The view must exist before initLayout, which attaches the inflated layout to it.
		instansiateViews(injector);
		
		initLayout();
		
		// Copies every intent extra into a new bundle, so the controller gets an empty bundle
		// rather than null when the intent carries no extras.
		Bundle creationArgs = buildCreationArgs();
		configureControllers(creationArgs);
	}

	@Override
	public void onStart() {
		super.onStart();
		mSocialNetwork.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mSocialNetwork.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mSocialNetwork.onSaveInstanceState(outState);
	}
	
	private Bundle buildCreationArgs() 
	{
		Intent creationIntent = getIntent();
		Bundle creationArgs = new Bundle();
		if (creationIntent.getExtras() != null)
		{
			creationArgs.putAll(creationIntent.getExtras());
		}
		
		return creationArgs;
	}

	private void instansiateViews(MoDi injector) 
	{
		mView = injector.getInstance(GameDialogView.class);		
	}
	
	private void instansiateControllers(MoDi injector) 
	{
		mController = injector.getInstance(GameDialogController.class);
	}
	
	private void configureControllers(Bundle creationArgs) 
	{
		// The controller reads its arguments before it has a view, then initializes the dialog
		// with the view attached. The control provider and social network are set only after that.
		mController.onCreate(creationArgs);
		
		mController.setView(mView);
		mController.initializeGameDialog();
		
		mController.setActivityControlProvider(this);
		mController.setSocialNetwork(mSocialNetwork);
	}

	private void initLayout() 
	{
		setContentView(R.layout.game_dialog);
		
		mRootLayout = (ViewGroup)findViewById(android.R.id.content);
		// The first child of the content frame is the root of the inflated game_dialog layout.
		mView.setRootLayout(mRootLayout.getChildAt(0));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Re-inflates the layout for the new configuration and rebinds it to the view before the
		// controller is told.
		initLayout();
		mController.onOrientationChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// super routes results for requests this activity started with a callback. The social
		// network then sees every result as well.
		super.onActivityResult(requestCode, resultCode, data);
		mSocialNetwork.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		mSocialNetwork.onPause();
		mController.onPause();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		mSocialNetwork.onResume();
		mController.onResume();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		mSocialNetwork.onDestroy();
		mController.onDestroy();
	}
	
	// -----------------------------------------------------------------------
	// Result codes
	// -----------------------------------------------------------------------
	public static final int RESULT_MORE_MISSIONS = 0xE100;
	/**
	 * Result codes this dialog returns. GamePageActivity acts on RESULT_RETURN_TO_GAME,
	 * RESULT_MORE_GAMES and RESULT_MORE_MISSIONS_IN_OTHER_GAMES and ignores the rest.
	 */
	public static final int RESULT_MORE_MISSIONS_IN_OTHER_GAMES = 0xE101;
	public static final int RESULT_RETURN_TO_GAME = 0xE002;
	public static final int RESULT_MORE_GAMES = 0xE003;
}
