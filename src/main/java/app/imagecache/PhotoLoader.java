package app.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.velvovex.common.image.cache.ImageCache;

/**
 * A loader of square pictures of one size; gives access to its cache's memory part and disk store.
 */
public class PhotoLoader extends SizedView {

	public PhotoLoader(Context context, int size) {
		super(context, size);
	}

	public LruCache<String, Bitmap> getCache() {
		return imageCache.cache;
	}

	public ImageCache.Store getStore() {
		return imageCache.store;
	}
}
