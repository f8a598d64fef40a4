package norrolio.gameconsole.services;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Reference-counted bitmap cache. Each put should be balanced by a release for the same category
 * and key. put, release and clear may throw IllegalStateException.
 */
public interface ImageCache {

	interface ImageDataProvider
	{
		byte[] getImageData() throws IOException;
	}
	
	interface DecodeCallback
	{
		/**
		 * Called on the main UI thread. Null is acceptable.
		 */
		void handleResult(Bitmap result);
	}
	
	/**
	 * Generates a bitmap from the provided ImageDataProvider on the caller's thread.
	 * 
	 * @return The bitmap, null if the decode failed
	 */
	Bitmap decodeSync(ImageDataProvider dataProvider);
	
	/**
	 * Generates a bitmap from the provided ImageDataProvider on another thread and later calls handleResult on the main UI thread.
	 */
	void decodeAsync(ImageDataProvider dataProvider, DecodeCallback callback);
	
	/**
	 * Add a reference to the given image key to the image cache.
	 */
	void put(String category, String key, final Bitmap bitmap) throws IllegalStateException;

	/**
	 * Returns an image identified by the given category and key.
	 */
	Bitmap get(String category, String key);
	
	/**
	 * Decrement reference to the given image key from the image cache
	 */
	void release(String category, String key) throws IllegalStateException;

	/** 
	 * Clears the current contents of the image cache.
	 */
	void clear() throws IllegalStateException;
}
