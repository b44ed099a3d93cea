package app.imagecache;

import android.content.Context;

import com.velvovex.common.image.cache.ImageCache;

/**
 * Holds the ImageCache a loader reads and writes; loaders may share one.
 */
public class ImageLoader {

	public ImageCache imageCache;

	/** Nothing is loaded here, so the context is not kept. */
	public ImageLoader(Context context) {
	}

	/** Makes the cache from params unless one is set already; the store makes its folder on a put. */
	public void initImageCache(ImageCache.CacheParams params, boolean initDisk) {
		if (imageCache == null) {
			imageCache = new ImageCache(params);
		}
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	/** Nothing loads in the background here, so there is nothing to pause. */
	public void setPaused(boolean paused) {
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.cache.evictAll();
		}
	}
}
