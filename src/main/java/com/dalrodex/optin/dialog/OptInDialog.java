/*
 * Presents a one-button opt-in dialog and forwards the user's response to OptInDialogController,
 * which dismisses it and records the opt-in. The constructor registers this object as the
 * controller's view, so the controller can call back into dismiss. show builds the inner dialog
 * lazily, and only once until dismiss clears it. Pressing the button and cancelling the dialog
 * both reach onApprovalClick.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

public class OptInDialog implements View.OnClickListener, IOptInDialog {

	private OptInDialogController mController;
	/**
	 * Null while no dialog is showing; while it is non-null, show does nothing, so a second dialog
	 * is never stacked.
	 */
	private InnerDialog mDialog;

	@Inject
	public OptInDialog(OptInDialogController controller) {
		mController = controller;
		mController.setView(this);
	}

	@Override
	public void onClick(View view) {
		// Only the approval button has this object as its click listener, set in initContent.
		if (view.getId() == R.id.opt_alright_button) {
			mController.onApprovalClick();
		}
	}

	@Override
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void show(Activity context) {
		if (mDialog == null) {
			mDialog = new InnerDialog(context);
			// Cancelling is handled like the button, so it also records an opt-in.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mController.onApprovalClick();
				}
			});
			mDialog.show();
		}
	}

	private class InnerDialog extends Dialog {

		public InnerDialog(Context context) {
			super(context, R.style.optin_dialog_style);
			this.initContent();
		}

		/**
		 * Must run before setContentView, since a window feature cannot be requested once content
		 * has been added.
		 */
		private void initContent() {
			// remove title
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			Typeface segoeuiLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/segoe/segoeuil.ttf");
			Typeface segoeuiRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/segoe/segoeui.ttf");

			View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_opt_dialog, null);

			Button ok = (Button) rootView.findViewById(R.id.opt_alright_button);
			ok.setTypeface(segoeuiRegular);
			ok.setOnClickListener(OptInDialog.this);

			TextView title = (TextView) rootView.findViewById(R.id.opt_title_text_view);
			title.setTypeface(segoeuiLight);

			TextView message = (TextView) rootView.findViewById(R.id.opt_detail_text_view);
			message.setTypeface(segoeuiLight);

			setContentView(rootView);
		}
	}

}
