/*
 * Builds two image loaders, one for gallery thumbnails and one for full previews, and makes them
 * share a single bitmap cache held in memory only. Each getter creates its loader on the first
 * call, attaches the cache through loadInto and registers the sources it can decode. Later calls
 * return the same loader and ignore the activity passed in.
 */
package app.image;

import android.app.Activity;

import app.image.loader.ImageLoader;

import com.galtevex.android.service.fetcher.ImageCache;
import com.galtevex.android.widget.WidgetSpec;

public class ImageLoaders {

    public static ImageLoader galleryLoader;

    public static ImageLoader previewLoader;

    public static ImageCache imageCache;

    /**
     * Attaches the shared image cache to the loader, creating it on first use.
     */
    public static void loadInto(Activity activity, ImageLoader imageLoader) {
        // These params matter only on the first call, when the cache is created: a 0.25 memory
        // share and no disk cache.
        ImageCache.CacheParams cache = new ImageCache.CacheParams(activity, "media");
        cache.setMemCacheSizePercent(0.25f);
        cache.diskCacheEnabled = false;
        // The first loader creates the cache through the activity's fragment manager and the
        // static field keeps it, so every later loader gets that same cache.
        if (imageCache == null ) {
            imageLoader.addImageCache(activity.getFragmentManager(), cache);
            imageCache = imageLoader.getImageCache();
        } else {
            imageLoader.setImageCache(imageCache);
        }
    }

    public static void clearCache() {
        if (imageCache != null) imageCache.clearCache();
    }

    public static ImageLoader getGalleryLoader(Activity activity) {
        if (galleryLoader == null) {
            galleryLoader = new ImageLoader(activity, WidgetSpec.thumbWidth);
            loadInto(activity, galleryLoader);
            // Two sources, media-store thumbnails and vault thumbnails, each with its own type and
            // key prefix.
            MediaThumbnailLoader mediaLoader = new MediaThumbnailLoader(activity);
            galleryLoader.addLoader(mediaLoader);
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
            galleryLoader.addLoader(thumbnailLoader);
        }

        return galleryLoader;
    }

    public static ImageLoader getPreviewLoader(Activity activity) {
        if (previewLoader == null) {
            previewLoader = new ImageLoader(activity, WidgetSpec.maxDimension);
            loadInto(activity, previewLoader);
            PreviewLoader mediaLoader = new PreviewLoader();
            previewLoader.addLoader(mediaLoader);
        }

        return previewLoader;
    }

}
