/*
 * Finds related preference providers from a cached list of installed packages and hands each one
 * to a Visitor. internalPut sends the same ContentValues to every provider found, while
 * internalGet queries each one, keeps the best-stamped row and then writes that value back to the
 * providers it passed over. The typed get and put methods only choose the path segment and the
 * strategies that move values between cursors and ContentValues. Every public method is
 * synchronized and the private helpers are reached only through them, so the shared mValuesToPut
 * and the package cache are used only under the instance lock.
 */
package norrolio.common.services.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.services.SocialService.CursorGetStrategy;

/**
 * Reads and writes one key across every installed package whose name contains "norrolio", that is
 * signed like this app, and that exposes the matching provider. A read returns the
 * newest-timestamped value and copies it to providers that were empty or older.
 */
public class SynchronizedPreferences {

	// the installed package list is cached so that multiple requests within this window reuse it
	private static final long PACKAGE_INFO_CACHE_LIFETIME_MS = 15 * 1000;
	/**
	 * visitContentProviders refills this once it is older than the window; starting
	 * mPackageInfoCacheLifeStart at 0 forces a fill on the first call.
	 */
	private List<PackageInfo> mPackageInfoCache = new ArrayList<PackageInfo>();
	private long mPackageInfoCacheLifeStart = 0;
	private Context mContext;
	/**
	 * Reused by every put and every sync write; each use clears it first, so it holds only the one
	 * key being written.
	 */
	private ContentValues mValuesToPut = new ContentValues();

	@Inject
	public SynchronizedPreferences(Context context) {
		mContext = context;
	}

	private interface Visitor {
		public void visit(Uri contentProviderUri);

	}

	/**
	 * Mutable holder so the anonymous Visitor can replace the result; null in it means no provider
	 * has answered yet.
	 */
	private static class GenericValueHolder<T> {
		private T mVal;

		public GenericValueHolder(T val) {
			mVal = val;
		}

		public T get() {
			return mVal;
		}

		public void set(T val) {
			mVal = val;
		}

	}
	/**
	 * Returns defaultValue only when no provider returned a row; otherwise it returns the newest
	 * stored value.
	 */
	public synchronized int getInt(final String key, int defaultValue) {
		return internalGet(key, PreferencesContentProvider.INTEGER_COLUMN, defaultValue, mIntegerGetStrategy, mIntegerPutStrategy);
	}


	public synchronized long getLong(final String key, long defaultValue) {
		return internalGet(key, PreferencesContentProvider.LONG_COLUMN, defaultValue, mLongGetStrategy, mLongPutStrategy);
	}

	public synchronized float getFloat(final String key, float defaultValue) {
		return internalGet(key, PreferencesContentProvider.FLOAT_COLUMN, defaultValue, mFloatGetStrategy, mFloatPutStrategy);
	}


	public synchronized String getString(final String key, String defaultValue) {
		return internalGet(key, PreferencesContentProvider.STRING_COLUMN, defaultValue, mStringGetStrategy, mStringPutStrategy);

	}






	/**
	 * Returns how many providers accepted the write, since each successful provider update reports
	 * 1; 0 means none stored it.
	 */
	public synchronized int put(String key, int value) {
		return internalPut(mIntegerPutStrategy, key, value, PreferencesContentProvider.INTEGER_COLUMN);
	}

	public synchronized int put(String key, long value) {
		return internalPut(mLongPutStrategy, key, value, PreferencesContentProvider.LONG_COLUMN);
	}


	public synchronized int put(String key, float value) {
		return internalPut(mFloatPutStrategy, key, value, PreferencesContentProvider.FLOAT_COLUMN);
	}

	public synchronized int put(String key, String value) {
		return internalPut(mStringPutStrategy, key, value, PreferencesContentProvider.STRING_COLUMN);
	}
	
	/**
	 * Puts a typed value into ContentValues so that the provider's typed getter, such as
	 * getAsInteger, reads it back.
	 */
	private interface ValuePutStrategy<T> {
		public void put(ContentValues contentValues, String key, T value);
	}

	private final ValuePutStrategy<Integer> mIntegerPutStrategy = new ValuePutStrategy<Integer>() {
		public void put(ContentValues contentValues, String key, Integer value) {
			contentValues.put(key, value);
		}
	};

	private final ValuePutStrategy<Long> mLongPutStrategy = new ValuePutStrategy<Long>() {
		public void put(ContentValues contentValues, String key, Long value) {
			contentValues.put(key, value);
		}
	};


	private final ValuePutStrategy<Float> mFloatPutStrategy = new ValuePutStrategy<Float>() {
		public void put(ContentValues contentValues, String key, Float value) {
			contentValues.put(key, value);
		}
	};

	private final ValuePutStrategy<String> mStringPutStrategy = new ValuePutStrategy<String>() {
		public void put(ContentValues contentValues, String key, String value) {
			contentValues.put(key, value);
		}
	};

	private <T> int internalPut(final ValuePutStrategy<T> putStrategy, final String key, final T value, final String columnName) {

		// One-element array so the anonymous Visitor can add to the count.
		final int[] numUpdated = new int[1];
		
		mValuesToPut.clear();
		putStrategy.put(mValuesToPut, key, value);
		visitContentProviders(new Visitor() {
			@Override
			public void visit(Uri contentProviderUri) {
				// A bare type path such as .../Long matches the provider's set codes.
				final Uri finalUri = Uri.withAppendedPath(contentProviderUri, columnName);
				try {
					numUpdated[0] += mContext.getContentResolver().update(finalUri, mValuesToPut, null, null);
					if(L.isEnabled()){
						L.d("FOUND content provider: " + contentProviderUri.toString());
					}
				}
				catch(IllegalArgumentException e) {
					if(L.isEnabled()){
						L.d("Cannot find content provider: " + e.getMessage());
					}
				}

			}

		});
		return numUpdated[0];
	}

	/**
	 * Example: provider A reports stamp 100, B reports stamp 200 and C returns no cursor. A
	 * becomes the record, then B beats it and A is queued, and C is queued for having none. B's
	 * value is returned and written to A and C. On equal stamps the later provider wins and the
	 * earlier one is queued.
	 */
	private <T> T internalGet(final String key, final String columnToGet, final T defaultValue, final CursorGetStrategy<T> cursorGetStrategy, final ValuePutStrategy<T> valuePutStrategy) {
		final ArrayList<Uri> providesToSync = new ArrayList<Uri>();
		final GenericValueHolder<T> result = new GenericValueHolder<T>(null); //null means uninitialized
		final long[] record = new long[1];
		// The provider that gave the current result; it is queued for sync when a newer one wins.
		final Uri[] recordHolder = new Uri[1];

		visitContentProviders(new Visitor() {
			@Override
			public void visit(Uri contentProviderUri) {
				Cursor cursor = null;
				try {
					// The default travels as the last path segment, e.g. .../Integer/5, or
					// .../String/null for a null String; the provider passes it to its typed
					// getter.
					final Uri finalUri = Uri.withAppendedPath(Uri.withAppendedPath(contentProviderUri, columnToGet), String.valueOf(defaultValue));
					cursor = mContext.getContentResolver()
							.query(finalUri, new String[]{key}, null, null, null);
					// The provider returns null for a key it has never stamped, so this provider
					// is queued to receive the winning value.
					if(cursor == null){
						providesToSync.add(contentProviderUri);
						if(L.isEnabled()){
							L.d("Empty result returned from uri: " + contentProviderUri.toString());
						}
					}
					else if(cursor.moveToFirst()){

						// Column 1 is the timestamp the provider adds after the value.
						long timestamp = cursor.getLong(1);
						//when given timestamp is newer than any other we've seen thus far, record it.

						if(timestamp >= record[0]){
							// The previous record holder is now outdated, so it joins the sync
							// list.
							if(recordHolder[0] != null){
								providesToSync.add(recordHolder[0]);
							}
							recordHolder[0] = contentProviderUri;
							record[0] = timestamp;
							// Column 0 is the value, read by the typed strategy.
							result.set(cursorGetStrategy.get(cursor, 0));
						}
						else{ // Or if it has older timestamp, record for sync
							providesToSync.add(contentProviderUri);
							if(L.isEnabled()){
								L.d("This provider uri has an outdated data for key: " + key + ", uri: " + contentProviderUri.toString());
							}
						}
					}else{
						providesToSync.add(contentProviderUri);
						if(L.isEnabled()){
							L.d("Empty result returned from uri: " + contentProviderUri.toString());
						}
					}
				}
				catch(IllegalArgumentException e) {
					if(L.isEnabled()){
						L.d("Cannot find content provider: " + e.getMessage());
					}
				}
				finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		});
		// Sync runs only when some provider had the value; with none anywhere nothing is written,
		// so the default is never copied out.
		if(result.get() != null){
			mValuesToPut.clear();
			valuePutStrategy.put(mValuesToPut, key, result.get());
			for(Uri uriToSync : providesToSync) {
				try {
					final Uri finalUri = Uri.withAppendedPath(uriToSync, columnToGet);
					mContext.getContentResolver().update(finalUri, mValuesToPut, null, null);
				}catch (IllegalArgumentException e) {
					if(L.isEnabled()){
						L.d("Cannot find content provider: " + e.getMessage());
					}
				}
			}
		}else{
			result.set(defaultValue);
		}
		return result.get();
	}

	private final CursorGetStrategy<Integer> mIntegerGetStrategy = new CursorGetStrategy<Integer>(){
		@Override
		public Integer get(Cursor cursor, int rowNumber) {
			return cursor.getInt(rowNumber);
		}
	};
	
	private final CursorGetStrategy<Long> mLongGetStrategy = new CursorGetStrategy<Long>(){
		@Override
		public Long get(Cursor cursor, int rowNumber) {
			return cursor.getLong(rowNumber);
		}
	};
	
	private final CursorGetStrategy<Float> mFloatGetStrategy = new CursorGetStrategy<Float>(){
		@Override
		public Float get(Cursor cursor, int rowNumber) {
			return cursor.getFloat(rowNumber);
		}
	};
	
	private final CursorGetStrategy<String> mStringGetStrategy= new CursorGetStrategy<String>(){
		@Override
		public String get(Cursor cursor, int rowNumber) {
			return cursor.getString(rowNumber);
		}
	};
	



	/**
	 * The own package always passes; any other must give SIGNATURE_MATCH from
	 * PackageManager.checkSignatures against this app.
	 */
	private boolean isSignedLikeThisPackage(String packageName) {
		if (packageName.equals(mContext.getPackageName())) {
			return true;
		}
		return mContext.getPackageManager().checkSignatures(mContext.getPackageName(), packageName)
				== PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * A SecurityException from one provider is logged, and the loop goes on to the next.
	 */
	private void visitContentProviders(Visitor visitor) {
		if(System.currentTimeMillis() - mPackageInfoCacheLifeStart >= PACKAGE_INFO_CACHE_LIFETIME_MS) {
			PackageManager pm = mContext.getPackageManager();
			mPackageInfoCache.clear();
			final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
			if(packages != null) {
				mPackageInfoCache.addAll(packages);
			}
			mPackageInfoCacheLifeStart = System.currentTimeMillis();
		}
		for(PackageInfo pkgInfo : mPackageInfoCache) {
			// A package qualifies when its name contains norrolio, it lists providers and it is
			// signed like this app; within it, only the provider with the expected authority is
			// visited.
			if((pkgInfo.packageName != null) && pkgInfo.packageName.contains("norrolio") && (pkgInfo.providers != null)
					&& isSignedLikeThisPackage(pkgInfo.packageName))
			{
				// Mirrors the authority PreferencesContentProvider builds for its own package,
				// e.g. norrolio.demo gives norrolio.demo.preferences.
				final String expectedAuthority = pkgInfo.packageName.toLowerCase() + PreferencesContentProvider.CONTENT_URI_SUFFIX;
				for(ProviderInfo pInfo : pkgInfo.providers) {
					if(pInfo.authority.equals(expectedAuthority)) {
						String uriStr = "content://" + expectedAuthority;
						if(L.isEnabled()){
							L.d("Visiting provider: " + uriStr);
						}
						try{
							visitor.visit(Uri.parse(uriStr));
						}
						catch(java.lang.SecurityException e)
						{
							if(L.isEnabled()){
							    L.v("FAILED attempt to query content provider: " + uriStr + ", skipping. UNINSTALL ALL GAMES AND RETRY, if you dont do so notifications MAY NOT WORK!!! That content provider owner apk was most likely signed with a different certificate than curernt apk, exception returned: " + e.getMessage()
							    );
							}
						}
					}
				}
			}
		}
	}
}
