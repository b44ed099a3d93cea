/*
 * Groups public static string constants used as keys: one for an avatar and three for pictures.
 */
package app.imagecache;

import android.graphics.Bitmap;

import app.base.BaseApplication;
import app.common.util.BitmapUtils;

import com.velvovex.common.image.cache.ImageCache;

public class CacheManager {

	public static PhotoLoader primaryCache;
	public static PhotoLoader secondaryCache;
	public static ImageCache imageCache;
	public static boolean needsInit = true;

	/**
	 * Sets up a PhotoLoader against the shared ImageCache with JPEG at quality 100, a 100 MB disk
	 * limit and a quarter-size memory cache, then unpauses it.
	 */
	public static void initCache(PhotoLoader loader) {
		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(
				BaseApplication.context, "picache");
		cacheParams.compressFormat = Bitmap.CompressFormat.JPEG;
		cacheParams.compressQuality = 100;
		cacheParams.diskCacheSize = 100 * 1024 * 1024; // 100MB
		cacheParams.setMemCacheSizePercent(BaseApplication.context, 0.25f);
		// The first loader initialised creates the ImageCache, which is captured here; any later
		// loader is handed that same instance before its own init, so both loaders share one
		// cache.
		if (imageCache == null) {
			loader.initImageCache(cacheParams, needsInit);
			imageCache = loader.getImageCache();
		} else {
			loader.setImageCache(imageCache);
			loader.initImageCache(cacheParams, needsInit);
		}
		loader.setPaused(false);
		// Later initCache calls pass false into initImageCache until releaseCaches sets this back
		// to true.
		needsInit = false;
	}

	/**
	 * Closes both loaders and clears the shared cache and flag, so the next getter call builds a
	 * fresh loader and cache from scratch.
	 */
	public static void releaseCaches() {
		if (primaryCache != null) {
			primaryCache.closeCache();
			primaryCache = null;
		}
		if (secondaryCache != null) {
			secondaryCache.closeCache();
			secondaryCache = null;
		}
		imageCache = null;
		needsInit = true;
	}

	public static PhotoLoader getPrimaryCache() {
		if (primaryCache == null) {
			int screenWidth = BitmapUtils.getScreenWidth();
			// Caps the loader width at 612 pixels: a 1080-wide screen gives 612, and a 480-wide
			// screen gives 480.
			int realWidth = Math.min(screenWidth, 612);
			primaryCache = new PhotoLoader(BaseApplication.context,
					realWidth);
			initCache(primaryCache);
		}
		return primaryCache;
	}

	public static PhotoLoader getSecondaryCache() {
		if (secondaryCache == null) {

			secondaryCache = new PhotoLoader(BaseApplication.context,
					BitmapUtils.getGridColumnWidth());
			initCache(secondaryCache);
		}
		return secondaryCache;
	}
}
