/*
 * Binds a game detail page layout to its widgets and turns taps into listener callbacks.
 * setRootLayout stores the root, looks up the image, title, description, more-games button, logo
 * and action button, and attaches click handlers. The setters then push game data into those
 * widgets, so they can run only after setRootLayout. Every handler walks mListeners while holding
 * that list's lock, the same lock that addListener and removeListener take.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IGamePageView;

public class GamePageViewImpl extends BaseView implements IGamePageView{
	
	private View mRootLayout;
		
	private ImageView mGamePageImage;

	private TextView mGameTitle;

	private TextView mGameDescription;

	private ImageView mMoreGamesButton;

	private ImageView mLogo;

	private Button mGamePageAction;
	
	/**
	 * Selects which background the action button shows; setActionButtonState maps each value to a
	 * drawable selector.
	 */
	public enum ActionButtonState {
		Play,
		Install
	}

	@Inject
	public GamePageViewImpl(Context context) {
		super(context);
	}
	
	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		mRootLayout = rootLayout;
		
		initView();
	}
	
	
	private void initView() {
		mGamePageImage = (ImageView)mRootLayout.findViewById(R.id.game_page_image);
		mGameTitle = (TextView) mRootLayout.findViewById(R.id.game_page_game_title);
		mGameDescription = (TextView) mRootLayout.findViewById(R.id.game_page_game_description);
		mMoreGamesButton = (ImageView) mRootLayout.findViewById(R.id.all_games_button);
		mLogo = (ImageView) mRootLayout.findViewById(R.id.logo);
		mGamePageAction = (Button) mRootLayout.findViewById(R.id.game_page_action);
		
		mMoreGamesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners) {
					for(Listener listener : mListeners) {
						listener.onMoreGamesClicked();
					}
				}
			}
		});
		
		mLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners) {
					for(Listener listener : mListeners) {
						listener.onLogoClicked();
					}
				}
			}
		});
		
		mGamePageAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners) {
					for(Listener listener : mListeners) {
						listener.onActionButtonClicked();
					}
				}
				
			}
		});
		
		// Tapping the game image fires onActionButtonClicked, the same callback as the action
		// button, so listeners cannot tell the two taps apart.
		mGamePageImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners) {
					for(Listener listener : mListeners) {
						listener.onActionButtonClicked();
					}
				}
				
			}
		});
	}	

	@Override
	public void setGameBitmap(Bitmap bmp) {
		mGamePageImage.setImageBitmap(bmp);
	}
	
	@Override
	public void setActionButtonState(ActionButtonState state) {
		// Only Install selects the install background; Play and null both fall through to the play
		// background.
		if (state == ActionButtonState.Install) {
			mGamePageAction.setBackgroundResource(R.drawable.game_page_install_button_selector);
		} else {
			mGamePageAction.setBackgroundResource(R.drawable.game_page_play_button_selector);
		}
		
	}
	
	@Override
	public void setGameName(String gameName) {
		mGameTitle.setText(gameName);
	}
	
	@Override
	public void setGameDescription(String desc) {
		// The description widget is null-checked, so a layout without it is tolerated; the other
		// setters use their widget directly.
		if (mGameDescription != null) {
			mGameDescription.setText(desc);
		}
	}

	/**
	 * Created at construction, before setRootLayout wires any handler, so handlers never see it
	 * null. Dispatch holds the list's lock for the whole loop, so an add or remove from another
	 * thread waits until every listener has been called.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();


	@Override
	public void addListener(Listener listener) {
		// The list itself is the lock, as where its listeners are called.
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

}
