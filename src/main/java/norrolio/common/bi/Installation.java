package norrolio.common.bi;

import android.content.Context;

import com.dalrodex.utils.FilePref;

import java.util.UUID;

import norrolio.common.DalrodexSdk;

/**
 * A random id of this installation, made on first use and kept in the installation preferences.
 */
public class Installation {
	private static final String KEY_ID = "installation.id";

	public static synchronized String id(Context context) {
		FilePref pref = new FilePref(context, DalrodexSdk.INSTALLATION_PREFS_NAME);
		String id = pref.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
