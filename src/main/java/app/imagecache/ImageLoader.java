package app.imagecache;

import android.content.Context;

import com.velvovex.common.image.cache.ImageCache;

/**
 * Holds the ImageCache a loader reads and writes; loaders may share one.
 */
public class ImageLoader {

	public Context context;
	public ImageCache imageCache;
	public boolean paused;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** Makes the cache from params unless one is set already; initDisk creates its folder. */
	public void initImageCache(ImageCache.CacheParams params, boolean initDisk) {
		if (imageCache == null) {
			imageCache = new ImageCache(params);
		}
		if (initDisk) {
			params.diskCacheDir.mkdirs();
		}
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.cache.evictAll();
		}
	}
}
