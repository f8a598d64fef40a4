/*
 * Backs a mission list. setMissions copies entries into the adapter's own list, while
 * setCoinsBonus and setMissionIconProviderFactory store values used for every row. refresh tells
 * the attached list view to redraw. getView reuses row views through a view holder kept in each
 * row's tag, and hands it the entry, the bonus and an icon provider for that mission.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

public class MissionWallAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<AbstractMissionWallController.MissionWallEntry> mMissionsList = new ArrayList<AbstractMissionWallController.MissionWallEntry>();
	private MissionIconProviderFactory mMissionIconProviderFactory;
	private int mBonus;

	/**
	 * Supplies, for each mission, the data source from which the image cache loads that mission's
	 * icon.
	 */
	public interface MissionIconProviderFactory {
		ImageCache.ImageDataProvider getMissionIconProvider(Mission mission);
	}

	public MissionWallAdapter(Context context) {

		mContext = context;
		mInflater = LayoutInflater.from(mContext);

	}

	/**
	 * Setting the list redraws nothing; call refresh afterwards so the list view picks up the new
	 * entries.
	 */
	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missionsList) {
		Ln.d("adapter: got #%d missions", missionsList.size());
		// Clearing first makes this a full replacement, so any entry left out of the new
		// collection disappears.
		mMissionsList.clear();
		mMissionsList.addAll(missionsList);
	}

	public void setCoinsBonus(int bonus) {
		mBonus = bonus;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	public void setMissionIconProviderFactory(
			MissionIconProviderFactory missionIconProviderFactory) {

		mMissionIconProviderFactory = missionIconProviderFactory;
	}

	@Override
	public int getCount() {
		return (mMissionsList == null) ? 0 : mMissionsList.size();
	}

	@Override
	public Object getItem(int position) {
		// On an empty list this returns null for any position. On a non-empty list, an
		// out-of-range position throws from List.get.
		if (mMissionsList == null || mMissionsList.size() == 0) {
			return null;
		}

		return mMissionsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (mMissionsList == null || mMissionsList.size() == 0) {
			return 0;
		}
		// The mission's ID doubles as the row id. Because hasStableIds returns true, the list view
		// treats that id as staying with the same mission across refreshes.
		return mMissionsList.get(position).getMission().getID();
	}

	public boolean hasStableIds(){
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mMissionsList == null) {
			return convertView;
		}

		MissionWallItemViewHolder viewHolder = null;
		if (convertView == null) {
			// The row is inflated with no parent, and the new holder is stored in the tag so a
			// recycled row skips the widget lookups.
			convertView = mInflater.inflate(R.layout.mw_custom_row_view, null);
			viewHolder = new MissionWallItemViewHolder(mContext, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MissionWallItemViewHolder) convertView.getTag();
		}

		AbstractMissionWallController.MissionWallEntry mission = mMissionsList.get(position);

		// The bonus is the same for every row; without a factory the icon provider passed is null.
		viewHolder
				.setMissionWallEntry(
						mission,
						mBonus,
						(mMissionIconProviderFactory != null) ? mMissionIconProviderFactory
								.getMissionIconProvider(mission.getMission())
								: null);

		return convertView;

	}



}
