/*
 * Fills a mission-completed award dialog. The superclass receives the title string, and
 * initSpecificViews looks up the sub-title, description, icon, XP and coins widgets. The setters
 * write mission data into those widgets. The coins line is built as HTML so that the base amount
 * renders in bold.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import java.text.NumberFormat;

import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public class MissionCompletedDialogViewImpl extends AbstractAwardDialogView
		implements MissionCompletedDialogView {
	
	@Inject
	public MissionCompletedDialogViewImpl(Context context) {
		super(context, R.string.mission_completed_title);
	}
	
	private TextView mTitleWidget;

	private TextView mDescWidget;

	private ImageView mIconWidget;

	private TextView mXpWidget;

	private TextView mCoinsWidget;

	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView)rootLayout.findViewById(R.id.mission_title_text);
		mDescWidget = (TextView)rootLayout.findViewById(R.id.mission_desc_text);
		mIconWidget = (ImageView)rootLayout.findViewById(R.id.mission_icon);
		mXpWidget = (TextView)rootLayout.findViewById(R.id.mission_xp_text);
		mCoinsWidget = (TextView)rootLayout.findViewById(R.id.mission_coins_text);
	}
	
	

	@Override
	public void setSubTitle(String title) {
		mTitleWidget.setText(title);
	}

	@Override
	public void setDescription(String desc) {
		mDescWidget.setText(desc);
	}

	@Override
	public void setIcon(Bitmap icon) {
		// A null icon keeps the current image.
		if(icon != null) {
			mIconWidget.setImageBitmap(icon);
		}
	}

	@Override
	public void setXp(int xp) {
		// XP is shown as a bare number, with no grouping separators, unlike the coins.
		mXpWidget.setText(String.valueOf(xp));
	}

	@Override
	public void setCoins(int baseCoins, int coinBonus, int levelBonus) {
		// Worked case: baseCoins 1500 under an English default locale becomes 1,500 from
		// NumberFormat and is wrapped as <b>1,500</b>; with coinBonus 0 that is the whole line.
		StringBuilder message = new StringBuilder(AndroidUtils.usFormat("<b>%s</b>",			
				NumberFormat.getInstance().format(baseCoins)));

		// Any nonzero bonus, negative included, appends a space and the award_dialog_coins_bonus
		// template. The template is filled with the locale-formatted bonus and with levelBonus as
		// given.
		if (coinBonus != 0) {
			message.append(" ");
			message.append(AndroidUtils.usFormat(mContext.
					getString(R.string.award_dialog_coins_bonus),
					NumberFormat.getInstance().format(coinBonus),
					levelBonus));
		}

		// Html.fromHtml turns the b tags into bold styling instead of showing them as literal
		// text.
		mCoinsWidget.setText(Html.fromHtml(message.toString()));
	}

	@Override
	public void notifyBackKey() {
		super.notifyBackClicked();
	}
	
}
