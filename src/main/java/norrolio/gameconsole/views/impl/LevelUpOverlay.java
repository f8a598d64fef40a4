/*
 * Shows an in-game level-up overlay: it supplies its layout, adds no extra views, and reports the
 * Level_Button analytics event when its action button is pressed.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;

import com.dalrodex.publishingkit.R;

public class LevelUpOverlay extends BaseIngameOverlay {

	@Override
	protected int getOverlayResourceId() {
		return R.layout.overlay_level_up;
	}

	@Override
	protected void specificCreateView(View rootView) {
	}

	@Override
	protected void onActionButton() {

		reportAnalyticsEvent("Level_Button");
	}

}
