package com.galtevex.android.service.fetcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache shared by the image loaders, sized as a share of the app's memory.
 */
public class ImageCache {

    public LruCache<String, Bitmap> memoryCache;

    public ImageCache(CacheParams params) {
        // Sizes are counted in kilobytes.
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    public static class CacheParams {
        public int memCacheSize;
        /**
         * This cache keeps bitmaps in memory only, so the flag is only recorded.
         */
        public boolean diskCacheEnabled;

        public CacheParams(Context context, String uniqueName) {
        }

        /**
         * Example: 0.25f with 256 MB available to the app gives a 64 MB cache.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
