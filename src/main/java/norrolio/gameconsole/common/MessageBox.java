/*
 * Builds and shows an AlertDialog in one call. The three shorter `Show` overloads all end in the
 * eight-argument one, passing null for the labels and for any listener they do not take. The
 * button kind picks which builder buttons are set. onButton1 always goes to the positive button
 * and onButton2 to the negative one.
 */
package norrolio.gameconsole.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A message dialog with OK, Yes/No or two custom buttons.
 */
public class MessageBox {

	public enum MessageBoxButtons {
		OK, YES_NO, CUSTOM
	}

	/**
	 * Passes no listeners, so a button only closes the dialog.
	 */
	public static AlertDialog Show(Activity owner, String title, String text, MessageBoxButtons buttons,
			boolean cancelable) {
		return Show(owner, title, text, buttons, null, null, null, cancelable);
	}

	/**
	 * Only the positive button gets a listener. With YES_NO, the No button just closes the dialog.
	 */
	public static AlertDialog Show(Activity owner, String title, String text, MessageBoxButtons buttons,
			DialogInterface.OnClickListener onButton1, boolean cancelable) {
		return Show(owner, title, text, buttons, null, onButton1, null, cancelable);
	}

	public static AlertDialog Show(Activity owner, String title, String text, MessageBoxButtons buttons,
			DialogInterface.OnClickListener onButton1, DialogInterface.OnClickListener onButton2, boolean cancelable) {
		return Show(owner, title, text, buttons, null, onButton1, onButton2, cancelable);
	}

	/**
	 * @param labels the two button labels of {@link MessageBoxButtons#CUSTOM}
	 */
	public static AlertDialog Show(Activity owner, String title, String text, MessageBoxButtons buttons,
			ArrayList<String> labels, DialogInterface.OnClickListener onButton1,
			DialogInterface.OnClickListener onButton2, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner)
				.setTitle(title)
				.setMessage(text)
				.setCancelable(cancelable);
		// Every enum value has a case, so each dialog gets at least one button.
		switch (buttons) {
		case OK:
			builder.setPositiveButton(android.R.string.ok, onButton1);
			break;
		case YES_NO:
			builder.setPositiveButton(android.R.string.yes, onButton1);
			builder.setNegativeButton(android.R.string.no, onButton2);
			break;
		case CUSTOM:
			// CUSTOM needs at least one label. A second label adds the negative button; with just
			// one label, onButton2 is never attached.
			builder.setPositiveButton(labels.get(0), onButton1);
			if (labels.size() > 1) {
				builder.setNegativeButton(labels.get(1), onButton2);
			}
			break;
		}
		// Returns the dialog already showing, so the caller can dismiss it or keep a reference.
		return builder.show();
	}
}
