/*
 * Shows an in-game overlay for completed missions. It supplies its layout, fills the description
 * from the inherited mission counter, and reports the Missions_Button analytics event when its
 * action button is pressed.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;

public class MissionCompletedOverlay extends BaseIngameOverlay {
	

	private TextView mDescriptionText;

	@Override
	protected int getOverlayResourceId() {
		return R.layout.overlay_mission_completed;
	}
	@Override
	protected void specificCreateView(View rootView) {
		mDescriptionText = (TextView)rootView.findViewById(R.id.lup_desc);
		// When the counter is zero or less, the layout's own description text stays. Otherwise a
		// value such as 3 is formatted into the missions_completed_overlay_desc template.
		if (mMissionsCounter > 0 ) {
			mDescriptionText.setText(AndroidUtils.usFormat(rootView.getContext().getResources()
					.getString(R.string.missions_completed_overlay_desc), mMissionsCounter));
		}

	}


	@Override
	protected void onActionButton() {
		
		reportAnalyticsEvent("Missions_Button");
	}

}
