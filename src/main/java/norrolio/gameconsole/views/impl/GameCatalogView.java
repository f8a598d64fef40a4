/*
 * Draws one catalog tile: it shows a loading panel until a thumbnail bitmap arrives, then the
 * thumbnail with locked, new and play overlays chosen from the AppPresentation. A front container
 * and a flipped panel holding the title and description slide past each other through four slide
 * animations, and the flip state is kept on the AppPresentation. Touches on the inflated view go
 * through a GestureDetector; a horizontal fling on a loaded tile goes to the controller's onSwipe,
 * and any other touch-up goes to the click listener given in the constructor. setThumbnail only
 * records the state, and setApp or resetState redraws the tile by calling refreshView.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AspectRatioImageView;
import com.dalrodex.utils.Ln;

import java.lang.reflect.Field;

import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;

/**
 * A view to display game information.
 */
public class GameCatalogView extends LinearLayout {
	
	/**
	 * Loading lasts until a non-null thumbnail is set; only in Showing does the tile show its
	 * thumbnail and overlays and take flings.
	 */
	public static enum GameCatalogState {
		Loading,
		Showing
	}

	private AppPresentation mApp;
	private CatalogController mController;
	private GameCatalogState mViewState = GameCatalogState.Loading;
	private Context mContext;
	/**
	 * Decides whether refreshView fades in the thumbnail and overlays; resetState sets it to
	 * false, and only setFadeIn turns it back on.
	 */
	private boolean mFadeIn = true;
	private LifecycleListener mLifecycleListener;
	
	private Animation mNewButtonFadeInAnimation;
	private Animation mCategoryFadeInAnimation;
	private Animation mFreeButtonFadeInAnimation;
	private Animation mUnlockButtonFadeInAnimation;
	private Animation mGameThumbnailFadeInAnimation;
	private Animation mGameThumbnailFadeOutAnimation;
	private Animation mLeftToCenterAnimation;
	private Animation mCenterToRightAnimation;
    private Animation mRightToCenterAnimation;
    private Animation mCenterToLeftAnimation;
	
	private RelativeLayout mLoadingGameLayout;
	private AspectRatioImageView mGameThumbnailView;
	
	private ImageView mLockedButton;
	
	private ImageView mNewGameIcon;

	private TextView mLoadingTextView;

	private ImageView mPlayButton;
	private ImageView mFlippedPlayButton;
	private RelativeLayout mGameCatalogFlipped;
	private RelativeLayout mGameCatalogContainer;
	private TextView mFlippedGameTitle;
	private TextView mFlippedGameDescription;

    //careful, in this detector we use full screen pixels instead of dip/dp
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250; //maximum Y movement during swipe
    private View mGameView;
    private GestureDetector mGestureDetector;
    private View.OnTouchListener mGestureListener;
	/**
	 * Gets onClick with this tile for each touch-up that is not a fling.
	 */
	private View.OnClickListener mAdapter;
	/**
	 * Set at the start and cleared at the end of the centre-to-left and left-to-centre slides;
	 * each of the four branches in swipeFlipMode starts one of these two, so a new flip is refused
	 * while one is playing.
	 */
	private boolean mInFlippedModeAnimation = false;

    public GameCatalogView(Context context, CatalogController con, View.OnClickListener adapter) {
        super(context);
        mController = con;
        LayoutInflater inflater = LayoutInflater.from(context);
		mAdapter = adapter;

		mViewState = GameCatalogState.Loading;
		mContext = context;

		TableLayout layout = new TableLayout(context);
		// Because a parent is given, inflate attaches the layout to the TableLayout and returns
		// that TableLayout, so mGameView is the table and every later findViewById searches inside
		// it.
		mGameView = inflater.inflate(R.layout.catalog_game, layout);

		GameCatalogView.this.addView(layout, 0,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// initGameView must run first: restoreDefaultState resets the animations and changes the
		// views that it loads.
		initGameView(mGameView);
		restoreDefaultState();

        //initialize GestureDetector without a context, so the default gesture configuration is used
        mGestureDetector = new GestureDetector((Context) null, new MyGestureDetector());
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // The original action is kept so that a cancel rewritten as an up still ends the
                // fling check but never counts as a click.
                int savedAction = event.getAction();

                //interpret ACTION_CANCEL as ACTION_UP
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    event.setAction(MotionEvent.ACTION_UP);

                boolean retVal = mGestureDetector.onTouchEvent(event);

                // A fling is consumed here; a plain touch-up fires the click callback and returns
                // false; other events return true so the down is consumed and the moves and up
                // that follow keep coming to this listener.
                if (retVal)
                    return true;

                if (savedAction == MotionEvent.ACTION_UP)
                {
                    mAdapter.onClick(GameCatalogView.this);
                    return false;
                }

                return true;
            }
        };

        mGameView.setOnTouchListener(mGestureListener);
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLifecycleListener != null) {
			mLifecycleListener.onDetachedFromWindow(GameCatalogView.this);
		}
	}

	public void setLifecycleListener(LifecycleListener lifecycleListener) {
		mLifecycleListener = lifecycleListener;
	}

	public void setThumbnail(Bitmap thumbnail){
		mGameThumbnailView.setImageBitmap(thumbnail);
		mGameThumbnailView.setVisibility(View.VISIBLE);
		mGameThumbnailView.invalidate();
		// Only the state changes here; the overlays and fade-in follow it on the next refreshView.
		mViewState = thumbnail == null ? GameCatalogState.Loading : GameCatalogState.Showing;
	}
    
    public void setFadeIn(boolean fadeIn){
    	mFadeIn = fadeIn;
    }
	
    /**
     * Swaps the front container and the flipped panel with a pair of slide animations and toggles
     * the app's flip flag; nothing happens while a flip is running.
     */
    public void swipeFlipMode(boolean leftToRight){
    	if(mInFlippedModeAnimation){
    		return;
    	}
    	
    	//this is TV, landscape or tablet
    	if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
    			Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation){
    		return;
    	}
    	
    	// For example, a left-to-right swipe while the front shows slides the flipped panel in
    	// from the left and pushes the container out to the right.
    	if(leftToRight){
    		if(!mApp.isInFlippedMode()){
    			mGameCatalogFlipped.startAnimation(mLeftToCenterAnimation);
    			mGameCatalogContainer.startAnimation(mCenterToRightAnimation);
    		}else{
    			mGameCatalogFlipped.startAnimation(mCenterToRightAnimation);
    			mGameCatalogContainer.startAnimation(mLeftToCenterAnimation);
    		}
    	}else{ //center to left
    		if(!mApp.isInFlippedMode()){
    			mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);
    			mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);
    		}else{
    			mGameCatalogFlipped.startAnimation(mCenterToLeftAnimation);
    			mGameCatalogContainer.startAnimation(mRightToCenterAnimation);
    		}
    	}
    	
    	// The flag changes at once, not when the animation ends; mInFlippedModeAnimation keeps
    	// repeated swipes out meanwhile.
    	mApp.setFlippedMode(!mApp.isInFlippedMode());
    }
    
    /**
     * Reads the screenLayout field by reflection, falls back to the small size if that fails, and
     * masks away every bit except the size bits.
     */
    private int getScreenSize(){
    	Configuration conf = getResources().getConfiguration();

		int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
		try{
			Field field  = conf.getClass().getDeclaredField("screenLayout");
			screenLayout = field.getInt(conf);
		} catch (Exception x){
		}						

		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                //noinspection SuspiciousNameCombination
                if (AndroidUtils.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                Ln.v("onFling: X: %f->%f; Y: %f->%f",
                        e1 == null ? -1 : e1.getX(), e2 == null ? -1 : e2.getX(),
                        e1 == null ? -1 : e1.getY(), e2 == null ? -1 : e2.getY());

                // No swipes while the thumbnail has not loaded.
                if (mViewState == GameCatalogState.Loading) {
                    return false;
                }

				// On a swipe both panels are made visible first, because restoreDefaultState may
				// have hidden the flipped one that is about to slide in.
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mGameCatalogContainer.setVisibility(View.VISIBLE);
                    mGameCatalogFlipped.setVisibility(View.VISIBLE);
                    mController.onSwipe(GameCatalogView.this, false /* right to left*/);
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mGameCatalogContainer.setVisibility(View.VISIBLE);
                    mGameCatalogFlipped.setVisibility(View.VISIBLE);
                    mController.onSwipe(GameCatalogView.this, true /* left to right */);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Ln.v("onFling: return false");
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // The down is reported as not consumed; the touch listener still returns true for it
            // itself.
            return false;
        }
    }

    private void initGameView(View gameView) {
    	// Each widget gets its own Animation instance from the same resource, so resetting or
    	// starting one does not change the timing of the others.
    	mNewButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
    	mCategoryFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
    	mFreeButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
    	mUnlockButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
    	mGameThumbnailFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
    	mGameThumbnailFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_animation);
    	// This listener only logs when the thumbnail fade-in starts and ends.
    	mGameThumbnailFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(mApp != null) {
                    Ln.d("mGameThumbnailFadeInAnimation: Ended for %s (this = %X)", mApp.getName(), this.hashCode());
                } else {
                    Ln.d("mGameThumbnailFadeInAnimation: Ended for NULL (this = %X)", this.hashCode());
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if(mApp != null) {
                    Ln.d("mGameThumbnailFadeInAnimation: Starting for %s (this = %X)", mApp.getName(), this.hashCode());
                } else {
                    Ln.d("mGameThumbnailFadeInAnimation: Starting for NULL (this = %X)", this.hashCode());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

    	mLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.left_exit_to_right_animation);
    	mCenterToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right_exit_animation);
    	mRightToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.right_exit_to_left_animation);
    	mCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left_exit_animation);
    	// Only these two slides carry listeners that set and clear mInFlippedModeAnimation.
    	mCenterToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mInFlippedModeAnimation = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mInFlippedModeAnimation = false;
			}
		});
		mLeftToCenterAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mInFlippedModeAnimation = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mInFlippedModeAnimation = false;
			}
		});
    	
    	
    	mGameThumbnailView = (AspectRatioImageView) gameView.findViewById(R.id.ThumbnailView);
		mLoadingGameLayout = (RelativeLayout) gameView.findViewById(R.id.loading_game_layout);
		
		mNewGameIcon = (ImageView) gameView.findViewById(R.id.btnNew);
		mLoadingTextView = (TextView) gameView.findViewById(R.id.txtLoading);
		mPlayButton = (ImageView) gameView.findViewById(R.id.PlayBtn);
		mLockedButton = (ImageView) gameView.findViewById(R.id.btnLocked);
		mGameCatalogContainer = (RelativeLayout) gameView.findViewById(R.id.game_catalog_container);
		mGameCatalogFlipped = (RelativeLayout) gameView.findViewById(R.id.game_catalog_flipped);
		mFlippedGameTitle = (TextView) gameView.findViewById(R.id.txtGameTitle);
		mFlippedGameDescription = (TextView) gameView.findViewById(R.id.txtGameDescription);
		mFlippedPlayButton = (ImageView) gameView.findViewById(R.id.flipped_play_button);
		
		// Raises the thumbnail and then each overlay, so the new icon is raised last and ends on
		// top of the views it shares a parent with.
		mGameThumbnailView.bringToFront();
		if(mPlayButton!=null){
			mPlayButton.bringToFront();
		}
		if(mLockedButton!=null){
			mLockedButton.bringToFront();
		}
		mNewGameIcon.bringToFront();
	}
	
	/**
	 * Returns the tile to its loading look: animations are reset and cleared, the loading panel
	 * and text are shown, the thumbnail and overlays are hidden, and the app's flip mode is turned
	 * off.
	 */
	private void restoreDefaultState() {
		Ln.v("reset view of game %s", mApp!=null ? mApp.getName() : "<empty>");
		
		mFreeButtonFadeInAnimation.reset();
		mNewButtonFadeInAnimation.reset();
		mCategoryFadeInAnimation.reset();
		mGameThumbnailFadeInAnimation.reset();
		mGameThumbnailFadeOutAnimation.reset();

		mLoadingGameLayout.clearAnimation();

		mGameThumbnailView.clearAnimation();
		
		if(mPlayButton!=null){
			mPlayButton.clearAnimation();
		}
		
		mNewGameIcon.clearAnimation();
		
		if(mLockedButton!=null){
			mLockedButton.clearAnimation();
		}

		mGameCatalogContainer.clearAnimation();
		
		mGameCatalogFlipped.clearAnimation();
		
		// The flipped panel is hidden only in portrait on screens that are neither xlarge nor
		// small; elsewhere it stays as it is.
		if(Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation &&
				getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE &&
				getScreenSize() != Configuration.SCREENLAYOUT_SIZE_SMALL){
			mGameCatalogFlipped.setVisibility(View.INVISIBLE);
		}
		mGameCatalogContainer.setVisibility(View.VISIBLE);
		
		mLoadingGameLayout.setVisibility(View.VISIBLE);

		mGameThumbnailView.setVisibility(View.INVISIBLE);
		
		if(mPlayButton!=null){
			mPlayButton.setVisibility(View.INVISIBLE);
		}

		mLoadingTextView.setVisibility(View.VISIBLE); 
		
		if(mLockedButton!=null){
			mLockedButton.setVisibility(View.INVISIBLE);
		}
		
		mNewGameIcon.setVisibility(View.INVISIBLE);
		
		if(mFlippedPlayButton!=null){
			mFlippedPlayButton.setVisibility(View.VISIBLE);
		}
		
		// Flip mode is cleared on every reset, so each refresh starts with the front container
		// showing.
		if(mApp != null){
			mApp.setFlippedMode(false);
		}
	}
	
	/**
	 * Redraws the current app without fade-in; does nothing if no app is set.
	 */
	public void resetState() {
		if(mApp != null) {
			mFadeIn = false;
			refreshView();
		}
	}
	
	public AppPresentation getApp() {
		return mApp;
	}
	
	public void setApp(AppPresentation app) {
		this.mApp = app;
		
		refreshView();
	}
	
	public GameCatalogState getViewState() {
		return mViewState;
	}
	
	/**
	 * First resets the tile, then reapplies the app's text, flip state, thumbnail and overlays
	 * from mViewState; with no app the tile stays in its loading look.
	 */
	private void refreshView() {
		Ln.v("refreshView: %X - %b - %s (%b)", this.hashCode(), true,
                mApp!=null ? mApp.getPackageName() : "<empty>", mApp!=null ? mApp.getShowSwipeOnInit() : false);

		restoreDefaultState();
		
		if(mApp == null) {
			return;
		}
		
		//update values
		mFlippedGameTitle.setText(mApp.getName());
		mFlippedGameDescription.setText(mApp.getDescription());
		if(mFlippedPlayButton!=null){
			mFlippedPlayButton.setVisibility(View.VISIBLE);
		}
		
		if(mApp.isInFlippedMode()){
			mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);
			mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);
		}
		
		// The thumbnail is shown only once a bitmap has arrived, and fades in only when mFadeIn is
		// set.
		if(mViewState == GameCatalogState.Showing) {
			mGameThumbnailView.setVisibility(View.VISIBLE);
			
			if (mFadeIn) {
				mGameThumbnailView.startAnimation(mGameThumbnailFadeInAnimation);
				mGameThumbnailView.setAnimation(mGameThumbnailFadeInAnimation);
				mGameThumbnailFadeInAnimation.startNow();
			}
			
			mGameThumbnailView.invalidate();
		} else {
			mGameThumbnailView.setVisibility(View.INVISIBLE);
		}

		// For example, a Locked app in Showing shows the lock and hides play, since play needs
		// Available; the new icon depends only on isNew and Showing.
		showUnlockLayout(mGameView, mApp.getAvailability() == AppPresentation.Availability.Locked && (mViewState == GameCatalogState.Showing),
				mFadeIn);
		
		showNewLayout(mGameView, mApp.isNew() && (mViewState == GameCatalogState.Showing),
				mFadeIn);

		showPlayLayout(mGameView, (mViewState == GameCatalogState.Showing) && (mApp.getAvailability() == AppPresentation.Availability.Available),
				mFadeIn);
	}

	/**
	 * Layouts without a play button skip this; showUnlockLayout does the same for the lock.
	 */
	private void showPlayLayout(View gameView, boolean show, boolean fadeIn ) {
		Ln.v("showPlayLayout: show: %b; fadeIn: %b", show, fadeIn);
		if (mPlayButton == null){
			return;
		}
		
		mPlayButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		
		if (fadeIn && show) {
			mPlayButton.startAnimation(mCategoryFadeInAnimation);
		}
	}
	
	private void showNewLayout(View gameView, boolean show, boolean fadeIn) {
		Ln.v("showNewLayout: show: %b; fadeIn: %b", show, fadeIn);
		mNewGameIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		if (fadeIn && show) {
			mNewGameIcon.startAnimation(mNewButtonFadeInAnimation);
		}
	}

	private void showUnlockLayout(View gameView, boolean show, boolean fadeIn) {
		Ln.v("showUnlockLayout: show: %b; fadeIn: %b", show, fadeIn);
		if(mLockedButton == null){
			return;
		}

		mLockedButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (fadeIn && show) {
			mLockedButton.startAnimation(mUnlockButtonFadeInAnimation);
			// When the fade-in ends, this listener shows the lock again.
			mUnlockButtonFadeInAnimation.setAnimationListener(new ShowLockItemsWhenEnd());
		}
	}

	/**
	 * Called from onDetachedFromWindow, after the superclass has handled the detach.
	 */
	public interface LifecycleListener {
		public void onDetachedFromWindow(GameCatalogView catalogView);
	}
	
	/**
	 * Sets the locked button to visible when the unlock fade-in animation ends.
	 */
	private class ShowLockItemsWhenEnd implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mLockedButton != null)
				mLockedButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	}

}
