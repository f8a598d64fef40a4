/*
 * Confirmation view contract whose listeners receive OK or cancel; the owner can also supply a
 * special typeface.
 */
package norrolio.gameconsole.views;

import android.graphics.Typeface;

import norrolio.common.mvc.IView;

public interface IRedirectToMarketView extends IView {

	public static interface Listener {
		void onOk();
		void onCancel();
	}
	
	void addListener(Listener listener);

	void removeListener(Listener listener);

	void setSpecialTypeface(Typeface typeface);

}
