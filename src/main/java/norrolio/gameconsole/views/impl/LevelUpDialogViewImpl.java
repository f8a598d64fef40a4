/*
 * Fills a level-up award dialog. The superclass receives the dialog title string, and
 * initSpecificViews finds the title, description, icon and coin-bonus widgets in the root layout.
 * The setters then write formatted level data into those widgets. Each text is a string resource
 * template filled by AndroidUtils.usFormat, so the setters work only once initSpecificViews has
 * run.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.LevelUpDialogView;

public class LevelUpDialogViewImpl extends AbstractAwardDialogView implements LevelUpDialogView {
	
	@Inject
	public LevelUpDialogViewImpl(Context context) {
		super(context, R.string.level_up_title);
	}
	
	private TextView mTitleWidget;
	private TextView mDescWidget;
	private ImageView mIconWidget;
	private TextView mCoinsBonusWidget;

	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView)rootLayout.findViewById(R.id.level_up_title_text);
		mDescWidget = (TextView)rootLayout.findViewById(R.id.level_up_desc_text);
		mIconWidget = (ImageView)rootLayout.findViewById(R.id.level_up_icon);
		mCoinsBonusWidget = (TextView)rootLayout.findViewById(R.id.level_up_coins_bonus_text);
	
	}
		
	@Override
	public void setLevelIcon(Bitmap icon) {
		// A null icon leaves whatever image the layout or an earlier call already set.
		if(icon != null) {
			mIconWidget.setImageBitmap(icon);
		}

	}

	@Override
	public void setBonusCoins(int coinsBonus) {
		// The coin bonus count is the only argument passed to the bonus template.
		String bonusText = mContext.getString(R.string.levelup_coins_bonus_text);
		mCoinsBonusWidget.setText(AndroidUtils.usFormat(bonusText, coinsBonus));

	}

	@Override
	public void setLevelName(String name) {
		// The level name is placed into the level_up_description template, and the result replaces
		// the description text.
		String description = AndroidUtils.usFormat(mContext.getString(R.string.level_up_description), name);
		mDescWidget.setText(description);
	}

	@Override
	public void setLevel(int level) {
		String title = AndroidUtils.usFormat(mContext.getString(R.string.level_up_sub_title), level);
		mTitleWidget.setText(title);

	}
	
	@Override
	public void notifyBackKey() {
		// Back key handling is passed to the superclass's back-click path.
		super.notifyBackClicked();
	}

}
