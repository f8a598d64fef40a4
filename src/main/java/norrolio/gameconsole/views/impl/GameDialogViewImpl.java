/*
 * Dialog view that shows exactly one supplied layout inside the root layout from BaseView.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.utils.Inject;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.GameDialogView;

public class GameDialogViewImpl extends BaseView implements GameDialogView {

	@Inject
	public GameDialogViewImpl(Context context) {
		super(context);
	}
	
	@Override
	public void setContainedLayout(View containedLayout) {
		// Old content is always removed first; a null layout leaves the root empty.
		ViewGroup rootLayout = (ViewGroup)getRootLayout();
		rootLayout.removeAllViews();
		if (containedLayout != null) {
			rootLayout.addView(containedLayout);
		}
		
	}

}
