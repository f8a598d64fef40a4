/*
 * Wires the four buttons of a go-to-menu dialog to listener callbacks: more games, more missions,
 * back to game, and more missions in other games. setRootLayout looks up the buttons and attaches
 * their handlers. notifyBackKey lets the host forward the back key to the same listeners as
 * onBackPressed. Listeners live in a plain list that each handler reads at click time, and nothing
 * locks it.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.GoToMenuDialogView;

public class GoToMenuDialogViewImpl extends BaseView implements GoToMenuDialogView {
	
	@Inject
	public GoToMenuDialogViewImpl(Context context) {
		super(context);
	}

	private List<Listener> mListeners = new ArrayList<Listener>();

	private ImageButton mMoreGamesWidget;

	private ImageButton mMoreMissionsWidget;

	private ImageButton mBackToGameWidget;

	private ImageButton mMoreMissionsInOtherGamesWidget;

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);		
		initViews(rootLayout);
	}

	private void initViews(View rootLayout) {
		mMoreGamesWidget = (ImageButton)rootLayout.findViewById(R.id.goto_menu_button_more_games);
		mMoreMissionsWidget = (ImageButton)rootLayout.findViewById(R.id.goto_menu_button_more_missions);
		mBackToGameWidget = (ImageButton)rootLayout.findViewById(R.id.goto_menu_button_back_to_game);
		mMoreMissionsInOtherGamesWidget = (ImageButton)rootLayout.findViewById(R.id.goto_menu_button_more_missions_other_games);
		
		// The more-missions and back-to-game buttons may be absent from the layout; each is wired
		// only when it is found.
		if(mMoreMissionsWidget != null) {
			View.OnClickListener onOkClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener l : mListeners) {
						l.onMoreMissions();
					}
					
				}
			};
			
			mMoreMissionsWidget.setOnClickListener(onOkClickListener);
		}
		
		if(mBackToGameWidget != null) {
			View.OnClickListener onBackToGameListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener l : mListeners) {
						l.onBackToGame();
					}
					
				}
			};
			
			mBackToGameWidget.setOnClickListener(onBackToGameListener);
		}
		
		{
			View.OnClickListener onOkClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener l : mListeners) {
						l.onMoreGames();
					}
					
				}
			};
			
			mMoreGamesWidget.setOnClickListener(onOkClickListener);
		}
		
		{
			View.OnClickListener onOkClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener l : mListeners) {
						l.onMoreMissionsInOtherGames();
					}
					
				}
			};
			
			mMoreMissionsInOtherGamesWidget.setOnClickListener(onOkClickListener);
		}
		
		
		
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void notifyBackKey() {
		for (Listener l : mListeners) {
			l.onBackPressed();
		}
	}
}
