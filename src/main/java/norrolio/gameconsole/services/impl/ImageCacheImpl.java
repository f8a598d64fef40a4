/*
 * Decodes image bytes into bitmaps and keeps bitmaps in an in-memory map keyed by type and key.
 * decodeSync first reads only the image bounds to estimate the memory a decode needs, releases
 * SQLite memory and then the whole cache if native heap is short, and then decodes; decodeAsync
 * runs the same decode on an AsyncTask started from the main thread and delivers the bitmap there.
 * put, get and clear share one fair read-write lock, so lookups can run together while writes are
 * exclusive.
 */
package norrolio.gameconsole.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import norrolio.gameconsole.services.ImageCache;

public class ImageCacheImpl implements ImageCache {
	
	/**
	 * Entries are never evicted one at a time; memory pressure in decodeSync empties the whole
	 * map.
	 */
	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	
	/**
	 * Fair mode hands out the lock roughly in arrival order, so a waiting writer is not starved by
	 * a stream of readers.
	 */
	private final ReadWriteLock mLock = new ReentrantReadWriteLock(true);
	
	public ImageCacheImpl() {
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Image Decoding
	//
	////////////////////////////////////////////////////////////////////////////
	
	private final ThreadLocal<Options> mDecodeOptions = new ThreadLocal<Options>() 
	{
		// Per-thread options let concurrent decodes proceed without sharing a mutable Options or
		// its 16 KB temp buffer. RGB_565 stores 2 bytes per pixel instead of 4, and the purgeable
		// and input-shareable flags let the system reclaim pixel memory.
		@Override
		protected synchronized Options initialValue() {
			final Options options = new Options();
 
			options.inPurgeable = true; 
			options.inInputShareable = true; 
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inTempStorage = new byte[16 * 1024]; 
			return options;
		}	
	};
	
	/**
	 * Decoding with these options only fills outWidth and outHeight and allocates no pixels.
	 */
	private final ThreadLocal<Options> mSizeOptions = new ThreadLocal<Options>() 
	{
		@Override
		protected synchronized Options initialValue() {
			final Options options = new Options();
			// Only get image size
			options.inJustDecodeBounds = true;
			
			return options;
		}	
	};

	/**
	 * Bound to the main looper so decodeAsync creates and executes its AsyncTask on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public Bitmap decodeSync(ImageDataProvider imageData) 
	{
		byte[] bytes;
		try {
			bytes = imageData != null ? imageData.getImageData() : null;
		} catch (IOException e) {
			Ln.e(e, "Can't get image data");
			return null;
		}
		// A null provider, a failed read and null data all end in a null bitmap.
		if (bytes == null)
			return null;
		 
		// First get image size and not decode it
		// TODO as in the future we should decode in smaller batches this can be cached
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mSizeOptions.get());
		// Needed memory is estimated at 4 bytes per pixel plus 10%: a 200x100 image gives
		// 200*100*4*1.1 = 88000 bytes.
		int targetFree = (int) (mSizeOptions.get().outWidth * mSizeOptions.get().outHeight * 4 *1.1);
		Ln.v("About to decode a %dx%d image, with %skb of native heap" , 
				mSizeOptions.get().outWidth, mSizeOptions.get().outHeight, 
				NumberFormat.getInstance().format(Debug.getNativeHeapFreeSize() / 1024));

		// The cheaper step comes first: release SQLite memory and recheck, and only if the heap is
		// still short drop every cached bitmap.
		if (Debug.getNativeHeapFreeSize() < targetFree) {
			Ln.v("Not enough free native heap - releasing SQLite caches... (native heap size: %skb)", NumberFormat.getInstance().format(Debug.getNativeHeapSize() / 1024));
			SQLiteDatabase.releaseMemory();
			if (Debug.getNativeHeapFreeSize() < targetFree) {
				Ln.v("Not enough free native heap (%skb) - clearing cache", NumberFormat.getInstance().format(Debug.getNativeHeapFreeSize() / 1024));
				clear();
			}
		}
		// then decode
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mDecodeOptions.get());
	}

	/**
	 * The callback runs in onPostExecute on the main thread and receives null when decodeSync
	 * yields nothing.
	 */
	@Override
	public void decodeAsync(final ImageDataProvider imageData, final DecodeCallback callback) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				new AsyncTask<ImageDataProvider, Void, Bitmap>() {
					
					@Override
					protected Bitmap doInBackground(ImageDataProvider... params) {
						return decodeSync(imageData);
					}
					
					protected void onPostExecute(Bitmap result) {
						callback.handleResult(result);
					};
				}.execute(imageData);
			}
		});
	}
	

	////////////////////////////////////////////////////////////////////////////
	//
	// Cache Put/Get implementation
	//
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void put(String type, String key, Bitmap bitmap)
			throws IllegalStateException 
	{
		// A null bitmap is rejected before taking the lock; an existing entry for the same type
		// and key is replaced.
		if (bitmap == null) {
			throw new IllegalArgumentException("'bitmap' cannot be null");
		}
		
		final String cacheKey = buildCacheKey(type, key);
		mLock.writeLock().lock();
		try {
			mCache.put(cacheKey, bitmap);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public Bitmap get(String type, String key) {
		final String cacheKey = buildCacheKey(type, key);
		mLock.readLock().lock();
		try {
			// Since put never stores null, a null result here always means no entry.
			if (!mCache.containsKey(cacheKey)) {
				return null;
			} else {
				return mCache.get(cacheKey);
			}
		} finally {
			mLock.readLock().unlock();
		}
	}
	
	// TODO implement HC api referencing mechanism for pooled bitmap handling
	// In GB bitmap memory is handled by SKIA
	public void release(String type, String key) {
	}

	@Override
	public void clear() throws IllegalStateException {
		mLock.writeLock().lock();
		try {
			mCache.clear();
		} finally {
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Both parts must be non-empty, so put and get throw IllegalArgumentException otherwise; they
	 * are joined as type#key, so type "icon" and key "42" give "icon#42".
	 */
	private static final String buildCacheKey(String type, String key) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("'type' argument is null or empty");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("'key' argument is null or empty");
		}
		return 	AndroidUtils.usFormat("%s#%s", type,key); 

	}
}
