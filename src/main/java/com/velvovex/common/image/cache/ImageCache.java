/*
 * CacheParams fixes the folder, format, quality and memory budget. The constructor turns them into
 * an LruCache weighed in kilobytes and a Store that writes one compressed file per key. Store
 * names each file by the key's hashCode, so keys with equal hashes share one file and a later put
 * overwrites it.
 */
package com.velvovex.common.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import app.common.util.MediaFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A memory cache of bitmaps (cache) and a folder of compressed pictures (store), both by key.
 */
public class ImageCache {

	public static class CacheParams {
		public File diskCacheDir;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		public int compressQuality = 70;
		public int diskCacheSize;
		/** In kilobytes. */
		public int memCacheSize;

		public CacheParams(Context context, String uniqueName) {
			diskCacheDir = MediaFileManager.getCacheDirectory(context, uniqueName);
		}

		public void setMemCacheSizePercent(Context context, float percent) {
			// Example: 0.25 with a 256 MB maximum heap gives 268435456 × 0.25 / 1024 = 65536 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/** The pictures on disk, one file per key. */
	public static class Store {
		public final CacheParams params;

		public Store(CacheParams params) {
			this.params = params;
		}

		public File getFile(String key) {
			return new File(params.diskCacheDir, String.valueOf(key.hashCode()));
		}

		public void put(String key, Bitmap bitmap) throws IOException {
			// Creates the folder if it is absent. The false result when the folder already exists
			// is ignored.
			params.diskCacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(getFile(key));
			try {
				bitmap.compress(params.compressFormat, params.compressQuality, out);
			} finally {
				out.close();
			}
		}

		public void clear() {
			MediaFileManager.cleanDirectory(params.diskCacheDir, true);
		}
	}

	public final LruCache<String, Bitmap> cache;
	public final Store store;

	public ImageCache(CacheParams params) {
		// The budget and sizeOf are both in KB, so least recently used bitmaps are evicted once
		// the total passes memCacheSize. memCacheSize must be set first, because LruCache rejects
		// a maximum of 0 with IllegalArgumentException.
		cache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		store = new Store(params);
	}
}
