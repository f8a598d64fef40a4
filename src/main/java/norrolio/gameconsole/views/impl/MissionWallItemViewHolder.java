/*
 * Fills one mission wall row from a MissionWallEntry, styling it as completed or open. The
 * constructor finds the row's child views once. setMissionWallEntry can then be called again and
 * again on the same row. Each call sets the text, colours, icons, coin visibility and image,
 * choosing a gray completed style or a normal style from the mission's completed flag. The mission
 * icon comes from the shared ImageCache under a per-process namespace keyed by mission ID. On a
 * cache miss it is decoded synchronously through the supplied provider.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;

import java.text.NumberFormat;
import java.util.UUID;

import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

public class MissionWallItemViewHolder {

	private TextView mMissionTitleTextView;
	private TextView mMissionDescriptionTextView;
	private TextView mMissionWallXpValueTextView;
	private ImageView mMissionXpImageView;

	private TextView mMissionWallCoinValueTextView;
	private ImageView mMissionWallImageView;
	private ImageView mMissionCoinImageView;
	
	private View mItemView;
	private Resources mResources;

	private ImageView mCompletedMissionWallImageView;
	
	private final ImageCache mImageCache;
	/**
	 * Random value created once when the class loads and shared by every holder. Mission icons are
	 * cached under this namespace, keyed by mission ID, and a new process gets a new namespace.
	 */
	private static final String MISSIONS_TYPE = UUID.randomUUID().toString();

	/**
	 * The context supplies resources, and its application context is used to get the ImageCache
	 * from the injector.
	 */
	public MissionWallItemViewHolder(Context context, View itemView) {
		if (itemView == null) {
			throw new IllegalArgumentException("itemView cannot be null!");
		}

		mItemView = itemView;
		mResources = context.getResources();

		mImageCache = MoDi.getInjector(context.getApplicationContext()).getInstance(ImageCache.class);
		
		// Must run after mItemView is assigned, since every lookup searches inside it.
		this.initView();
	}

	private void initView() {
		mMissionTitleTextView = (TextView) mItemView.findViewById(R.id.MissionTitleTextView);
		mMissionDescriptionTextView = (TextView) mItemView.findViewById(R.id.MissionDescriptionTextView);
		mMissionWallXpValueTextView = (TextView) mItemView.findViewById(R.id.MissionWallXpValue);
		mMissionXpImageView = (ImageView)mItemView.findViewById(R.id.mission_entity_xp_icon);

		mMissionWallCoinValueTextView = (TextView) mItemView.findViewById(R.id.MissionWallCoinValue);
		mMissionCoinImageView = (ImageView) mItemView.findViewById(R.id.mission_entity_coin_icon);
		
		mCompletedMissionWallImageView = (ImageView) mItemView.findViewById(R.id.mw_completed_imageView);
		mMissionWallImageView = (ImageView) mItemView.findViewById(R.id.MissionWallImageView);
	}

	/**
	 * Both branches set every style property they touch, so a reused row never keeps the previous
	 * mission's look. coinsBonus is a percentage shown only for open missions that have coins, and
	 * iconProvider is used only when the icon is not cached.
	 */
	public void setMissionWallEntry(AbstractMissionWallController.MissionWallEntry missionWallEntry, int coinsBonus,
			final ImageCache.ImageDataProvider iconProvider) {
		if (missionWallEntry == null) {
			throw new IllegalArgumentException("missionWallEntry cannot be null!");
		}

		final Mission mission = missionWallEntry.getMission();

		// Format string that takes the app name and then the mission description.
		final String playOrInstall = missionWallEntry.isAppInstalled() ? mResources
				.getString(R.string.play_game_and_mission_desc) : mResources
				.getString(R.string.install_game_and_mission_desc);

		// Set strings for table entry according to completed status
		if (mission.isCompleted()) {
			mCompletedMissionWallImageView.setVisibility(View.VISIBLE);
			
			mMissionXpImageView.setImageResource(R.drawable.xp_icon_gray);
			
			mMissionWallXpValueTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_description_text_color_completed));
			
			mMissionCoinImageView.setImageResource(R.drawable.coin_icon_gray);
			
			mMissionWallCoinValueTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_description_text_color_completed));
			
			// Completed missions show the after-description, open ones the before-description.
			mMissionDescriptionTextView.setText(AndroidUtils.usFormat(playOrInstall,
					missionWallEntry.getAppName(), mission.getAfterDesc()));
			
			mMissionTitleTextView.setTextColor(mResources.getColorStateList(R.drawable.mw_item_text_color_completed));
			mMissionDescriptionTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_description_text_color_completed));
		} else {
			mCompletedMissionWallImageView.setVisibility(View.GONE);
			
			mMissionXpImageView.setImageResource(R.drawable.xp_icon);
			
			mMissionWallXpValueTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_xp_text_color));
			
			mMissionCoinImageView.setImageResource(R.drawable.coin_icon);
			
			mMissionWallCoinValueTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_coin_text_color));
			
			mMissionDescriptionTextView.setText(AndroidUtils.usFormat(playOrInstall,
					missionWallEntry.getAppName(), mission.getBeforeDesc()));
			
			mMissionTitleTextView.setTextColor(mResources.getColorStateList(R.drawable.mw_item_text_color));
			mMissionDescriptionTextView.setTextColor(mResources
					.getColorStateList(R.drawable.mw_item_description_text_color));
		}

		mMissionTitleTextView.setText(mission.getTitle());
		mMissionWallXpValueTextView.setText(NumberFormat.getInstance().format(mission.getXp()));

		// Set coins related data if entry has any coins
		if (mission.getCoins() == 0) {
			mMissionCoinImageView.setVisibility(View.GONE);
			mMissionWallCoinValueTextView.setVisibility(View.GONE);
		} else {
			mMissionCoinImageView.setVisibility(View.VISIBLE);
			mMissionWallCoinValueTextView.setVisibility(View.VISIBLE);
			// For example, 1500 coins with bonus 20 gives "1,500 (+20%)" where the default locale
			// groups with commas; "%%" prints a literal percent sign. Completed missions show the
			// plain count.
			if (coinsBonus != 0 && !mission.isCompleted()) {
				mMissionWallCoinValueTextView.setText(AndroidUtils.usFormat("%s (+%d%%)",
						NumberFormat.getInstance().format(mission.getCoins()), coinsBonus));
			} else {
				mMissionWallCoinValueTextView.setText(NumberFormat.getInstance().format(mission.getCoins()));
			}
		}
		
		
		// The key is the mission ID written as a decimal string.
		Bitmap icon = mImageCache.get(MISSIONS_TYPE, Long.toString(mission.getID()));
		if (icon == null) {
			// Decodes on the calling thread; a null result is not cached, so the next bind tries
			// again.
			icon = mImageCache.decodeSync(iconProvider);
			if (icon != null) {
				mImageCache.put(MISSIONS_TYPE, Long.toString(mission.getID()), icon);
			}
		}
		
		// A null icon clears any image left from the previous entry.
		mMissionWallImageView.setImageBitmap(icon);
	}
}
