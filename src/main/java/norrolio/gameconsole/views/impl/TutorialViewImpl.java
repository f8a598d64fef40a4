/*
 * Drives a three-screen tutorial held in a ViewFlipper. setRootLayout binds the views, installs
 * the back-key and touch handlers, and styles the first screen. Forward and backward steps go
 * through showNext and showPrevious, which keep the index within 0..LAST_SCREEN_INDEX and then
 * call onSlideChanged to rebuild that screen's styled text and start its pointer animation. Taps
 * and the back key are not acted on here; they are forwarded to the registered Listeners as next,
 * completed or back events, so the caller decides when to flip. The launch mode chosen in the
 * constructor selects which welcome text the first screen shows.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.TutorialView;

public class TutorialViewImpl extends BaseView implements TutorialView {

	/**
	 * Holds listeners in notification order. addListener keeps each listener at most once, and
	 * every notify method walks this list.
	 */
	private List<Listener> mListeners = new ArrayList<TutorialView.Listener>();
	private ViewFlipper mViewFlipper;
	private ImageView mPointerXp;
	private ImageView mPointerCoins;
	private ImageButton mWelcomeNext;
	/**
	 * Set once in the constructor: standalone runs get the first mode, all others get Game.
	 * onSlideChanged reads it to pick the welcome string and how it is styled.
	 */
	private LaunchMode mLaunchMode = LaunchMode.Dalrodex;
	/**
	 * Shared by the root layout and each screen's TextView, so a tap on the text acts the same as
	 * a tap elsewhere. It must exist before onSlideChanged runs, because that method attaches it
	 * to the text views.
	 */
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Zero-based index of the final flipper child. With children 0, 1 and 2 the tutorial has three
	 * screens, and a tap on index 2 completes the wizard instead of advancing.
	 */
	private static final int LAST_SCREEN_INDEX = 2;
	
	@Inject
	public TutorialViewImpl(Context context) {
		super(context);
		mLaunchMode = DalrodexSdk.isStandalone(mContext) ? LaunchMode.Dalrodex : LaunchMode.Game; 
	}
	
	@Override
	public void setRootLayout(View root) {
		super.setRootLayout(root);
		// Child views can only be looked up once the root exists, so initialization happens here
		// rather than in the constructor.
		initView();
	}

	private void initView() {
		View rootLayout = getRootLayout();
		mPointerXp = (ImageView)rootLayout.findViewById(R.id.gt_arrow_pointer_xp);
		mPointerCoins = (ImageView)rootLayout.findViewById(R.id.gt_arrow_pointer_coins);
		mWelcomeNext = (ImageButton)rootLayout.findViewById(R.id.gt_close_ok_btn);
		mViewFlipper = (ViewFlipper)rootLayout.findViewById(R.id.gt_award_flipper);
		// Makes the in-animation play for the first child as well, not only on later flips.
		mViewFlipper.setAnimateFirstView(true);

		// Kept in a variable because the same animation object is reused below for the root
		// layout's own entrance.
		Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		mViewFlipper.setInAnimation(fadeInAnimation);
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
		
		// set key listener
		rootLayout.setFocusable(true);
		// The root must be able to take focus in touch mode to receive key events, which lets the
		// back key reach the listener below.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		rootLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Ln.d("click event received");
				// Only ACTION_DOWN is handled, so one back press fires one event. Returning true
				// consumes it, while other keys are passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
					onBackClicked();
			        return true;
				} 
				
				return false;
			}
		});
		
		// a touch moves to the next screen, or completes the wizard on the last one
		mOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the down action counts, so a tap fires once. For example, a tap on index 1
				// emits onNextClicked and a tap on index 2 emits onWizardCompleted. The touch is
				// always consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				    if (getCurrentViewIndex() != LAST_SCREEN_INDEX)
						onNextClicked();
					else
						onWizardCompleted();
				return true;
			}
		};
		rootLayout.setOnTouchListener(mOnTouchListener);
		
		// add small fade in animation to the root layout
		rootLayout.setAnimation(fadeInAnimation);
		
		// Styles the screen currently shown right after setup. It runs after mOnTouchListener is
		// created so the listener can be attached to that screen's text.
		onSlideChanged();
	}

	public void showPrevious() {
		Ln.d("showing previous screen");
		// Stops at the first screen: nothing flips and onSlideChanged is not run again.
		if (getCurrentViewIndex() <= 0)
			return;
		
		mViewFlipper.showPrevious();
		onSlideChanged();
	}

	public void showNext() {
		Ln.d("Showing next screen");
		// Stops at LAST_SCREEN_INDEX, so calls past the final screen are ignored.
		if (getCurrentViewIndex() >= LAST_SCREEN_INDEX)
			return;
		
		mViewFlipper.showNext();
		onSlideChanged();
	}

	public int getCurrentViewIndex() {
		return mViewFlipper.getDisplayedChild();
	}

	@Override
	public synchronized void addListener(Listener listener) {
		// Removing first means re-adding an existing listener does not duplicate it; the listener
		// just moves to the end of the notification order.
		mListeners.remove(listener);
		mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	protected synchronized void onNextClicked(){
		for (Listener listener : mListeners){
			listener.onNextClicked();
		}
	}
	
	protected synchronized void onWizardCompleted(){
		Ln.d("wizard completed");
		for (Listener listener : mListeners){
			listener.onWizardCompleted();
		}
	}
	
	private void onBackClicked() {
		Ln.d("back clicked");
		for (Listener listener : mListeners){
			listener.onBackClicked();
		}
	}
	
	/**
	 * Rebuilds the current screen's text each time it is shown. HTML from a string resource
	 * becomes a SpannableString, marked phrases get their own typeface span, and placeholders are
	 * replaced by inline images. Phrases are matched against a lowercase copy of the text, and the
	 * offsets found there are applied to the original.
	 */
	private void onSlideChanged(){
		Ln.d("slide changed - updating animations");
		int index = getCurrentViewIndex();
		
		View rootLayout = getRootLayout();
		TextView tv = null;
		SpannableString text = null;
		
		if (index == 0){
			tv = (TextView) rootLayout.findViewById(R.id.gt_welcome_text);
			tv.setOnTouchListener(mOnTouchListener);
			
			// set text size and logo
			if (mLaunchMode == LaunchMode.Dalrodex){
			    text = new SpannableString(Html.fromHtml(mContext.getResources().getString(R.string.tutorial_welcome)));
			    // Enlarges the range from the first "welcome" through the first "!". The +1 is
			    // needed because the end index is exclusive, so the "!" itself is included.
			    text.setSpan(new RelativeSizeSpan(1.5f), text.toString().toLowerCase()
			    		.indexOf("welcome"), text.toString().toLowerCase()
			    		.indexOf("!") + 1, 0);
				resetToDefaultTypeFace(text, "welcome to");
				resetToDefaultTypeFace(text, "the easiest way to");
				resetToDefaultTypeFace(text, " and ");
				resetToDefaultTypeFace(text, "the games you love.");
			    
			    final String sPlaceholder = "[logo]";
			    // The image span covers exactly the placeholder's characters: "[logo]" at position
			    // p spans p to p+6 and is drawn as the logo. If the placeholder is not found, the
			    // text is left as it is.
			    final int sPlaceholderPos = text.toString().toLowerCase().indexOf(sPlaceholder);
			    if (sPlaceholderPos != -1)
			    {
			        text.setSpan(
			                new ImageSpan(mContext, R.drawable.ps_logo_tutorial, ImageSpan.ALIGN_BASELINE), sPlaceholderPos,
			                sPlaceholderPos + sPlaceholder.length(),
			                0);
			    }
			} else if (mLaunchMode == LaunchMode.Game){
				final String sLogoPlaceholder = "[logo]"; 
			    text = new SpannableString(Html.fromHtml(mContext.getResources().getString(R.string.tutorial_welcome_from_game)));
				text.setSpan(new RelativeSizeSpan(1.2f), text.toString().toLowerCase()
			    		.indexOf("this is"), text.toString().toLowerCase()
			    		.indexOf("play") + "play".length(), 0);
			    // Enlarges the logo placeholder plus one character after it, which is the same
			    // range the image span below starts on.
			    text.setSpan(new RelativeSizeSpan(1.2f), text.toString().toLowerCase()
			    		.indexOf(sLogoPlaceholder), text.toString().toLowerCase()
			    		.indexOf(sLogoPlaceholder) + sLogoPlaceholder.length() + 1, 0);
			    resetToDefaultTypeFace(text, "you can easily");
				resetToDefaultTypeFace(text, "more of the");
				resetToDefaultTypeFace(text, "you love.");
			    
			    final int sPlaceholderPos = text.toString().toLowerCase().indexOf(sLogoPlaceholder);
			    if (sPlaceholderPos != -1)
			    {
			        text.setSpan(
			                new ImageSpan(mContext, R.drawable.ps_logo_tutorial, ImageSpan.ALIGN_BASELINE), sPlaceholderPos,
			                sPlaceholderPos + sLogoPlaceholder.length(),
			                0);
			    }
			}
			
		    // Each time screen 0 is shown, a new click listener replaces the old one. This button
		    // only signals next; it never completes the wizard.
		    mWelcomeNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onNextClicked();
				}
			});
		} else if (index == 1) {
			tv = (TextView) rootLayout.findViewById(R.id.gt_xp_text);
			tv.setOnTouchListener(mOnTouchListener);
			text = new SpannableString(Html.fromHtml(mContext.getResources().getString(R.string.tutorial_xp)));
			resetToDefaultTypeFace(text, "This is your XP, it tells you");
			resetToDefaultTypeFace(text, "how");
			resetToDefaultTypeFace(text, "you are");
			// The pointer animation starts each time this screen is entered, so returning to the
			// screen restarts it.
			mPointerXp.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		} else if (index == LAST_SCREEN_INDEX) {
			tv = (TextView) rootLayout.findViewById(R.id.gt_coins_text);
			tv.setOnTouchListener(mOnTouchListener);
			
			text = new SpannableString(Html.fromHtml(mContext.getResources().getString(R.string.tutorial_coins)));
			resetToDefaultTypeFace(text, "This is how");
			resetToDefaultTypeFace(text, "you are.");
			resetToDefaultTypeFace(text, "You can buy stuff with");
			resetToDefaultTypeFace(text, "Dalrodex coins.");
			
			// Uses the same placeholder technique as the logo, but "[s]" becomes a small image
			// aligned to the bottom of the text.
			final String sPlaceholder = "[s]";
		    final int sPlaceholderPos = text.toString().toLowerCase().indexOf(sPlaceholder);
		    if (sPlaceholderPos != -1)
		    {
		        text.setSpan(
		                new ImageSpan(mContext, R.drawable.ps_tutorial_s, ImageSpan.ALIGN_BOTTOM), sPlaceholderPos,
		                sPlaceholderPos + sPlaceholder.length(),
		                0);
		    }
			mPointerCoins.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
		}
		
		// tv stays null only for an index outside 0..LAST_SCREEN_INDEX; in that case nothing is
		// changed.
		if (tv != null)
		{
			// The asset font becomes the base typeface for the whole TextView, and the
			// TypefaceSpans set above override it on the chosen phrases. The color is opaque
			// white.
			tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Floraless.ttf"));
			tv.setTextColor(0xffffffff);   
			tv.setText(text);
		}	
	}
	/**
	 * Remove the default typeface from given substring
	 */
	private void resetToDefaultTypeFace(SpannableString text, String string) {
		// Finds the first case-insensitive match of the phrase and spans exactly its length. Only
		// the first occurrence is affected; later repeats of the same phrase are left untouched.
		text.setSpan(new TypefaceSpan(""), text.toString().toLowerCase().indexOf(string.toLowerCase()), 
				text.toString().toLowerCase().indexOf(string.toLowerCase()) + string.length(), 0);
	}

}
