/*
 * Adds an advanced-settings menu item whose click opens an alert dialog with a single checkbox for
 * the opt-in state. The checkbox starts from the stored status, read through OptOutMenuController.
 * Each toggle saves the new value in mOptinStatus and then notifies the controller, which reads it
 * back through getOptInStatus and sends it to the subscription service. The constructor registers
 * this object as the controller's view.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

public class OptOutMenu implements IOptOutMenuView, MenuItem.OnMenuItemClickListener,
		DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Replaced by the activity in addMenuItem, so the dialog and its views are later built on that
	 * activity.
	 */
	private Context mContext;

	private OptOutMenuController mController;

	/**
	 * Holds only the last checkbox value; it starts false and is not loaded from storage, so it
	 * matches the stored state only after a toggle.
	 */
	private boolean mOptinStatus;

	@Inject
	public OptOutMenu(Context c, OptOutMenuController controller) {
		mContext = c;
		mController = controller;
		mController.setView(this);
	}

	@Override
	public void addMenuItem(Menu menu, Activity context) {
		mContext = context;
		Spannable menuItemSpan = new SpannableString(
				mContext.getString(R.string.dalrodex_advanced_settings));
		// Applies one absolute pixel size, from the dimension resource, to the whole label; the
		// float dimension is truncated to an int.
		menuItemSpan
				.setSpan(
						new AbsoluteSizeSpan(
								(int) mContext
										.getResources()
										.getDimension(
												R.dimen.opt_out_context_menu_item_text_size)),
						0, menuItemSpan.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		MenuItem advancedSettingMenuItem = menu.add(menuItemSpan);
		advancedSettingMenuItem.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// create custom title view
		Resources res = mContext.getResources();
		TextView tvCustomTitle = new TextView(mContext);
		tvCustomTitle.setText(mContext
				.getString(R.string.dalrodex_advanced_settings));
		tvCustomTitle.setTypeface(Typeface.DEFAULT);
		tvCustomTitle.setTextColor(res
				.getColor(android.R.color.white));
		tvCustomTitle
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.opt_out_dialog_title_text_size));
		tvCustomTitle
				.setPadding(
						(int) res
								.getDimension(R.dimen.opt_out_dialog_title_padding_left),
						(int) res
								.getDimension(R.dimen.opt_out_dialog_title_padding_top),
						(int) res
								.getDimension(R.dimen.opt_out_dialog_title_padding_right),
						(int) res
								.getDimension(R.dimen.opt_out_dialog_title_padding_bottom));

		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCustomTitle(tvCustomTitle);

		// The single checkbox label reuses the menu item's text size.
		Spannable dialogMessageSpan = new SpannableString(
				mContext.getString(R.string.dalrodex_opt_enabled));
		dialogMessageSpan
				.setSpan(
						new AbsoluteSizeSpan(
								(int) mContext
										.getResources()
										.getDimension(
												R.dimen.opt_out_context_menu_item_text_size)),
						0, dialogMessageSpan.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		CharSequence[] items = new CharSequence[] { dialogMessageSpan };
		// The initial check state comes from the stored status, not from mOptinStatus.
		boolean[] checked = new boolean[] { mController.getOptInStatus() };
		builder.setMultiChoiceItems(items, checked, this);
		// With a null listener, OK just closes the dialog; changes are already saved on each
		// toggle.
		builder.setPositiveButton(R.string.dalrodex_dialog_ok, null);
		AlertDialog ad = builder.show();

		// The button exists only once the dialog is shown, so its text size is set afterwards;
		// getButton may return null.
		Button okBtn = ad.getButton(DialogInterface.BUTTON_POSITIVE);
		if (okBtn != null) {
			okBtn.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources()
							.getDimension(
									R.dimen.opt_out_dialog_negative_button_text_size));
		}
		// Returning true marks the menu click as handled.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		mOptinStatus = isChecked;
		mController.OnStateChanged();
	}

	@Override
	public boolean getOptInStatus() {
		return mOptinStatus;
	}

}
