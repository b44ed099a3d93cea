package app.image.loader;

import android.graphics.Bitmap;

/**
 * The kinds of source an ImageLoader can draw from. Each loader is registered on an ImageLoader
 * under its type and is picked by that type in displayImage.
 */
public class Loaders {

    public interface Loader {
        int getType();

        /**
         * Runs on a worker thread; null means no bitmap.
         */
        Bitmap loadBitmap(Object resource);

        /**
         * The memory-cache key for the resource; loaders sharing a cache use distinct prefixes.
         */
        String getKey(Object resource);
    }
}
