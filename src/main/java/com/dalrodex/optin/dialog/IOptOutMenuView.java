/*
 * Adds a settings menu entry and reports the user's checked opt-in choice.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.view.Menu;

public interface IOptOutMenuView {

	public boolean getOptInStatus();

	public void addMenuItem(Menu menu, Activity context);
}
