/*
 * Serves one app's typed preference values to other processes through a content URI built from its
 * package name. Writes arrive through update or insert, which store one key with the typed editor
 * and then stamp a companion key with the current time. query answers only for keys that carry
 * such a stamp, returning a one-row cursor of the value and that time. A shared URI matcher
 * chooses the type: a bare type path means set, and a type path with one extra segment means get,
 * with that segment as the default.
 */
package norrolio.common.services.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.L;

import java.util.Locale;
import java.util.Map;

public class PreferencesContentProvider extends ContentProvider {

	/**
	 * SynchronizedPreferences appends this to a lowercased package name to rebuild the authority
	 * of each matching installed package.
	 */
	public static final String CONTENT_URI_SUFFIX = ".preferences";
	/**
	 * Format string that the first initUriMatcher call overwrites with the formatted URI; after
	 * that it holds no placeholder.
	 */
	public static String CONTENT_URI = "content://%s.preferences";
	/**
	 * Name of the FilePref store that holds both the values and their timestamp keys.
	 */
	private static final String PREFS_NAME = "prefs.content.provider";

	/**
	 * Static, so it is built once per process and shared by every instance.
	 */
	private static UriMatcher sURIMatcher;
	/**
	 * Type names used as the first path segment of a request URI.
	 */
	public static final String STRING_COLUMN = "String";
	public static final String FLOAT_COLUMN = "Float";
	public static final String INTEGER_COLUMN = "Integer";
	public static final String LONG_COLUMN = "Long";

	/**
	 * Match codes for bare type paths, used by update.
	 */
	private static final int SET_STRING_TYPE = 1;
	private static final int SET_FLOAT_TYPE = 2;
	private static final int SET_INTEGER_TYPE = 3;
	private static final int SET_LONG_TYPE = 4;
	
	/**
	 * Match codes for type paths with one more segment, used by query.
	 */
	private static final int GET_STRING_TYPE = 5;
	private static final int GET_FLOAT_TYPE = 6;
	private static final int GET_INTEGER_TYPE = 7;
	private static final int GET_LONG_TYPE = 8;

	private FilePref mSharedPrefs;

	private void initUriMatcher() {
		if(sURIMatcher == null){
			sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			CONTENT_URI = AndroidUtils.usFormat(CONTENT_URI, getContext().getPackageName().toLowerCase(Locale.US));
			if(L.isEnabled()){
				L.d("Content URI is: %s", CONTENT_URI);
			}
			sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN, SET_STRING_TYPE);
			sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN, SET_FLOAT_TYPE);
			sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN, SET_INTEGER_TYPE);
			sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN, SET_LONG_TYPE);
	  
			// the last path segment carries the default value
			sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN + "/*", GET_STRING_TYPE);
		    sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN + "/*", GET_FLOAT_TYPE);
		    sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN + "/*", GET_INTEGER_TYPE);
		    sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN + "/*", GET_LONG_TYPE);
		}
	}

	public PreferencesContentProvider() {
	}

	@Override
	public boolean onCreate() {
		initUriMatcher();
		// Created after the matcher; both must exist before update or query run.
		mSharedPrefs = new FilePref(getContext(), PREFS_NAME);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// not currently supported
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.norrolio.prefs.item";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting is the same as updating; the given URI is returned whether or not a value was
		// stored.
		update(uri, values, null, null);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if(projection == null)
		{
			if(L.isEnabled()){
				L.e("projection is null!!!");
			}
			return null;
		}

		// The first projection entry is the preference key, not a column list.
		String prefName = projection[0];
		// -1 marks a key that update has never stamped. Such keys get a null cursor rather than a
		// default, and SynchronizedPreferences reads that as an empty provider.
		long timestamp = mSharedPrefs.getLong(buildTimestampKey(prefName), -1L);
		if(timestamp == -1){
			return null;
		}

		// Column 0 holds the value and column 1 the timestamp, which the finally block adds after
		// the value.
		MatrixCursor matrixCursor = new MatrixCursor(new String[]{prefName, buildTimestampKey(prefName)});
		MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
		
		if (L.isEnabled()) {
			L.d("Requesting: " + prefName + " @ " + uri.toString());
		}

        try {
        	switch (sURIMatcher.match(uri)) {
        	case GET_STRING_TYPE:
        		String defVal = null;
        		// The text "null" in the last segment maps to a null default; String.valueOf gives
        		// that text for a null String.
        		if(!uri.getLastPathSegment().equals("null")){
        			defVal = String.valueOf(uri.getLastPathSegment());
        		}
        		rowBuilder.add(mSharedPrefs.getString(prefName, defVal));
        		return matrixCursor;
        	case GET_FLOAT_TYPE:
        		Float fltDefVal = null;
        		if(!uri.getLastPathSegment().equals("null")){
        			// A segment that is not a number, such as Float/abc, throws
        			// NumberFormatException and yields a null cursor.
        			fltDefVal = Float.valueOf(uri.getLastPathSegment());
        		}
        		rowBuilder.add(mSharedPrefs.getFloat(prefName, fltDefVal));
        		return matrixCursor;
        	case GET_INTEGER_TYPE:
        		Integer intDefVal = null;
        		if(!uri.getLastPathSegment().equals("null")){
        			intDefVal = Integer.valueOf(uri.getLastPathSegment());
        		}
        		rowBuilder.add(mSharedPrefs.getInt(prefName, intDefVal));
        		return matrixCursor;
        	case GET_LONG_TYPE:
        		Long longDefVal = null;
        		if(!uri.getLastPathSegment().equals("null")){
        			longDefVal = Long.valueOf(uri.getLastPathSegment());
        		}
        		rowBuilder.add(mSharedPrefs.getLong(prefName, longDefVal));
        		return matrixCursor;
        	default:
        		if (L.isEnabled()) {
							L.e("query failure - Unknown URI: " + uri);
						}
        		matrixCursor.close();
        		return null;
        	}
        } catch (NumberFormatException e) {
        	if(L.isEnabled()){
        		L.e("Invalid default value given: " + uri.getLastPathSegment());
        	}
        	matrixCursor.close();
			return null;
		} finally{
			// The caller reads and closes the returned cursor; one not returned is closed above.
			if(matrixCursor != null){
				rowBuilder.add(timestamp);
			}
		}
	}

	/**
	 * Companion key kept in the same store, e.g. volume gives __volume.timestamp.
	 */
	public static String buildTimestampKey(String prefName) {
		return AndroidUtils.usFormat("__%s.timestamp", prefName);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if(uri == null || values == null){
			if(L.isEnabled()){
				L.e("URI or/and values are null!");
			}
			return 0;
		}
        
		// Only the first key that valueSet yields is used; any others in values are ignored.
		String key = null;
		for (Map.Entry<String, Object> pref : values.valueSet()) {
			key = pref.getKey();
			break; // intended use is assumed to be single key updates.
		}
		if (key == null) {
			if(L.isEnabled()){
				L.e("Can't a key in given content values!");
			}
			return 0;
		}

		if (L.isEnabled()) {
			L.d("Setting: " + key + " @ " + uri.toString());
		}
        
		FilePref.Editor editor = mSharedPrefs.edit();
		
		// The matched URI chooses the typed getter. If the value is missing or cannot be converted
		// to that type, nothing is stored, the timestamp is left as it was and 0 is returned.
		switch (sURIMatcher.match(uri)) {
		case SET_STRING_TYPE: {
			String val = values.getAsString(key);
			if (val == null) {
				return 0;
			}
			editor.putString(key, val).commit();
		}
			break;
		case SET_FLOAT_TYPE: {
			Float val = values.getAsFloat(key);
			if (val == null) {
				return 0;
			}
			editor.putFloat(key, val).commit();
		}
			break;
		case SET_INTEGER_TYPE: {
			Integer val = values.getAsInteger(key);
			if (val == null) {
				return 0;
			}
			editor.putInt(key, val).commit();
		}
			break;
		case SET_LONG_TYPE: {
			Long val = values.getAsLong(key);
			if (val == null) {
				return 0;
			}
			editor.putLong(key, val).commit();
		}
			break;
		default:
			if (L.isEnabled()) {
				L.e("Set failure - Unknown URI: " + uri);
			}
			return 0;
		}
		// The stamp is written after the value commit, and query checks the stamp first, so it
		// sees a key only once the value exists. SynchronizedPreferences compares these times to
		// pick the newest copy.
		editor.putLong(buildTimestampKey(key), System.currentTimeMillis()).commit();
		
        // track only single touched keys
        return 1;
    }
}
