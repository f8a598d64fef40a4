/*
 * Contract the opt-in controller uses to show and dismiss its dialog.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;

public interface IOptInDialog {

	public void dismiss();

	public void show(Activity context);
}
