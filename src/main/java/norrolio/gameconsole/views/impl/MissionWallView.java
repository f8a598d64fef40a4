/*
 * Mission wall screen view that forwards user actions to registered listeners. setRootLayout finds
 * the grid, sort bar, player stats bar and loading text, creates the grid adapter and wires the
 * click and touch handlers. The controller then pushes data in through setters. Item clicks, stats
 * bar clicks, vertical flings on the sort bar and sort menu choices are passed to every registered
 * listener while holding the listener list's lock. setRootLayout has to come first:
 * setIconProviderFactory and setCoinsBonus use the adapter it creates, and
 * setSortBarContextMenuProvider throws without it. The menu provider must be set before
 * registerSortBarContextMenuProvider or a sort bar click.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

public class MissionWallView extends BaseView implements IMissionWallView {

	/**
	 * Also serves as the lock around every add, remove and notification loop.
	 */
	protected List<Listener> mListeners = new ArrayList<IMissionWallView.Listener>();
	private boolean mSetRootLayoutCalled;
	private Context mContext;
	private MissionWallAdapter mAdapter;
	private View mRootLayout;
	private GridView mGridView;
	private View mSortBar;
	private TextView mNextExperienceRankTextView;
	private View mPlayerStatsBar;
	private TextView mRemainingExperienceValueTextView;
	private TextView mLoadingMissionsText;
	private TextView mSortOptionTextView;
	private String mNextRankText;
	/**
	 * Menu item of the current sort order, featured at first; it is checked again each time the
	 * sort menu is built.
	 */
	private int mSelectedSortContextMenuItemResId = R.id.mission_sort_menu_featured;
	private ActivityControlProvider mSortContextMenuProvider;
	private GestureDetector mGestureDetector;
	/**
	 * Whether the sort bar may be shown; setShowMissionsLoading respects it when hiding the
	 * loading text.
	 */
	private boolean mSortBarVisible = true;
	private IAnalyticsManager mAnalyticsManager;

    /**
     * Only stores dependencies; no views exist until setRootLayout.
     */
    @Inject
    public MissionWallView(Context applicationContext, IAnalyticsManager analyticsManager) {
        super(applicationContext);
        this.mAnalyticsManager = analyticsManager;
    }

	/**
	 * Must follow setRootLayout, because mAdapter is created in initView.
	 */
	@Override
	public void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory iconProviderFactory) {
        mAdapter.setMissionIconProviderFactory(iconProviderFactory);
	}
	
	private void initView() {
		mGridView = (GridView) mRootLayout.findViewById(R.id.MissionWallListView);
		mSortBar = mRootLayout.findViewById(R.id.mission_wall_sort_bar);
		mRemainingExperienceValueTextView = (TextView) mRootLayout.findViewById(R.id.mw_remaingXpTextView);
		mNextExperienceRankTextView = (TextView) mRootLayout.findViewById(R.id.mw_nextXpLevelRankTextView);
		mPlayerStatsBar = mRootLayout.findViewById(R.id.player_stats_bar);
		mLoadingMissionsText = (TextView) mRootLayout.findViewById(R.id.loadingMissionsText);
		mSortOptionTextView = (TextView) mRootLayout.findViewById(R.id.SortOptionTextView);

		mNextRankText = mRootLayout.getResources().getString(R.string.mw_needed_to_reach_level);

		// Tapping the sort bar opens its context menu through the provider, which must already be
		// set.
		mSortBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSortContextMenuProvider.openContextMenuForView(v);
			}
		});

		mAdapter = new MissionWallAdapter(mContext);
		mGridView.setAdapter(mAdapter);

		// onItemClick below turns the tapped position into a listener call.
		mGridView.setOnItemClickListener(this);
		
		mPlayerStatsBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (mListeners) {
					for (Listener listener : mListeners) {
						listener.onMissionsStatsBarClicked();
					}
				}
			}
		});
		
		
		// Touches on the sort bar go through the gesture detector so a fling can be reported.
		listenForGestuersOnSortBar();
	}

	private void listenForGestuersOnSortBar() {
		mSortBar.setOnTouchListener(this);
		final WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				// A vertical fling faster than 7% of the screen height counts as a swipe
				float height = windowManager.getDefaultDisplay().getHeight();
				// Compares velocity in pixels per second with 7% of the display height; on a
				// 1920-pixel display the threshold is 134.4, in either direction.
				float gestureTrashhold = height*7.0f/100.0f;
				
				boolean consumed = false;
				
				if (velocityY >= gestureTrashhold || velocityY <= -gestureTrashhold) {

					synchronized (mListeners) {
						for (Listener listener : mListeners) {
							// Every listener is called even after one consumes; the fling counts
							// as consumed if any listener returned true.
							boolean currentConsumed = listener.onMissionsSortBarSwiped();
							if(currentConsumed)
								consumed = true;
						}
					}
				}
				
				return consumed;
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes the adapter's items are MissionWallEntry objects.
		AbstractMissionWallController.MissionWallEntry missionWallEntry = (AbstractMissionWallController.MissionWallEntry) mGridView.getItemAtPosition(position);

		synchronized (mListeners) {
			for (Listener listener : mListeners) {
				listener.onMissionSelected(missionWallEntry);
			}
		}
	}
	
	
	// //////////////////////////////////////////////////////////////////////
	// public properties
	// //////////////////////////////////////////////////////////////////////
	
	@Override
	public void setNextExperienceLevelRank(int rank) {
		// mNextRankText is a format string that takes the rank number.
		mNextExperienceRankTextView.setText(AndroidUtils.usFormat(mNextRankText, rank));
	}

	@Override
	public void setRemainingExperienceValue(int xp) {
		mRemainingExperienceValueTextView.setText(NumberFormat.getInstance().format(xp));
	}

	@Override
	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions) {
		// Null or empty input shows the loading text and hides the grid, but leaves the adapter's
		// previous data in place.
		if (missions == null || missions.size() == 0) {
			this.setShowMissionsLoading(true);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			this.setShowMissionsLoading(false);
			mAdapter.setMissions(missions);
			mAdapter.refresh();
		}
	}

	@Override
	public void setCoinsBonus(int bonusValue) {
		mAdapter.setCoinsBonus(bonusValue);
	}

	@Override
	public void setShowStats(boolean show) {
		// Only the children are hidden, so the stats bar itself and its click listener stay in
		// place.
		ViewGroup progressionStatsContainer = (ViewGroup) mPlayerStatsBar;
		int childsCount = progressionStatsContainer.getChildCount();
		int visiblity = show ? View.VISIBLE : View.GONE;
		for (int i = 0; i < childsCount; ++i) {
			progressionStatsContainer.getChildAt(i).setVisibility(visiblity);
		}
	}

	@Override
	public void setShowMissionsLoading(boolean show) {
		mGridView.setVisibility(show ? View.GONE : View.VISIBLE);
		// The sort bar appears only when loading is over and sorting is allowed.
		mSortBar.setVisibility((!show && mSortBarVisible) ? View.VISIBLE : View.GONE );
		mLoadingMissionsText.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setShowMissionsSort(boolean show) {
		// Stored so later loading toggles keep the bar hidden or shown as chosen here.
		mSortBarVisible = show;
		mSortBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void scrollToTop() {
		// Selecting position 0 is skipped when there are no items.
		if (mGridView != null && mGridView.getAdapter() != null && mGridView.getAdapter().getCount() > 0) {
			mGridView.setSelection(0);
		}
	}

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

	// //////////////////////////////////////////////////////////////////////
	// Overrides
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		
		// Only sort bar touches reach the detector, and its result decides whether the touch is
		// consumed.
		if(v.equals(mSortBar)){
			handled = mGestureDetector.onTouchEvent(event);
		}else{
			handled = false;
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);

		// Checked by setSortBarContextMenuProvider to enforce call order.
		mSetRootLayoutCalled = true;

		mRootLayout = rootLayout;
		// The context comes from the root layout, not from the application context given to the
		// constructor.
		mContext = rootLayout.getContext();

		this.initView();
	}
	
	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) {
		boolean itemHandled = false;
		// Reference comparison: only the sort bar gets this menu.
		if (view == mSortBar) {
			inflater.inflate(R.menu.missions_sort_options, menu);
			
			// Re-add the inflated items into a single checkable group
			List<MenuItem> items = new ArrayList<MenuItem>();
			for (int i=0; i<menu.size();i++) {
				items.add(menu.getItem(i));	
			}
			for (MenuItem menuItem : items) {
				menu.removeItem(menuItem.getItemId());	
			}
			
			// Every item is re-added to group 1, which is then made checkable with exclusive
			// checks, so exactly one sort option shows as selected.
			int groupId = 1;
			for (MenuItem menuItem : items) {
				int newOrder =0;
				menu.add(groupId, menuItem.getItemId(), newOrder, menuItem.getTitle());
			}
			menu.setGroupCheckable(groupId, true, true);


			menu.setHeaderTitle(mContext.getResources().getText(R.string.mw_sorting_dialog_header_text));
			// Re-checks the last chosen option; if it is missing, nothing is checked and a debug
			// line is logged.
			MenuItem selected = menu.findItem(mSelectedSortContextMenuItemResId);
			if (selected != null) {
				selected.setChecked(true);
			}else{
				Ln.d("wtf cannot find prev selected sort item");
			}
			itemHandled = true;
		}
		return itemHandled;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other menu item returns false, leaving it to other handlers.
		if (item.getItemId() == R.id.mission_sort_menu_completed
				|| item.getItemId() == R.id.mission_sort_menu_most_rewarding
				|| item.getItemId() == R.id.mission_sort_menu_newest
				|| item.getItemId() == R.id.mission_sort_menu_featured) {

			mSelectedSortContextMenuItemResId = item.getItemId();
			
			IAwardsManager.MissionsSortOrder sortOrder = null;
			if (mSelectedSortContextMenuItemResId == R.id.mission_sort_menu_completed) {
				mSortOptionTextView.setText(R.string.completed);
				sortOrder = IAwardsManager.MissionsSortOrder.CompletedFirst;
			} else if (mSelectedSortContextMenuItemResId == R.id.mission_sort_menu_most_rewarding) {
				mSortOptionTextView.setText(R.string.most_rewarding);
				sortOrder = IAwardsManager.MissionsSortOrder.MostRewarding;
			} else if (mSelectedSortContextMenuItemResId == R.id.mission_sort_menu_newest) {
				mSortOptionTextView.setText(R.string.newest);
				sortOrder = IAwardsManager.MissionsSortOrder.Newest;
			} else if (mSelectedSortContextMenuItemResId == R.id.mission_sort_menu_featured) {
				mSortOptionTextView.setText(R.string.featured);
				sortOrder = IAwardsManager.MissionsSortOrder.Featured;
			}else{
				return false;
			}

			if (sortOrder != null) {
				synchronized (mListeners) {
					for (Listener listener : mListeners) {
						listener.onSortOrderSelect(sortOrder);
					}
				}
				
				
				// Analytics receives the label shown on the sort bar, which depends on the current
				// language.
				mAnalyticsManager.MissionsSorted(mSortOptionTextView.getText().toString());
			}else{
				return false;
			}


			return true;
		}
		return false;
	}

	@Override
	public void setSortBarContextMenuProvider(ActivityControlProvider provider) {
		// Throws unless setRootLayout has already run.
		if (!mSetRootLayoutCalled) {
			throw new RuntimeException("Called setSortBarContextMenuProvider() before setRootLayout!");
		}

		mSortContextMenuProvider = provider;
	}

	@Override
	public void registerSortBarContextMenuProvider() {
		// Requires setSortBarContextMenuProvider to have been called first.
		mSortContextMenuProvider.registerViewForContextMenu(mSortBar);
	}
	
	@Override
	public void showNoMissionsStatusText(String appName) {
		mLoadingMissionsText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Turning spaces into non-breaking spaces stops the subject from wrapping inside the HTML.
		// LinkMovementMethod lets links in the parsed text respond to taps.
		String contactUsText = AndroidUtils.usFormat(
				mContext.getString(R.string.mission_suggestion_subject), appName).replace(" ", "&nbsp;");
		
		String statusText = AndroidUtils.usFormat(mContext.getString(R.string.game_has_no_missions), contactUsText);
		mLoadingMissionsText.setText(Html.fromHtml(statusText));
	}
}
