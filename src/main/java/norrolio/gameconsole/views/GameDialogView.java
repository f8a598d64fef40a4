/*
 * View contract for a dialog that hosts a caller-supplied layout.
 */
package norrolio.gameconsole.views;

import android.view.View;

import norrolio.common.mvc.IView;

public interface GameDialogView extends IView {
	void setContainedLayout(View containedLayout);
}
