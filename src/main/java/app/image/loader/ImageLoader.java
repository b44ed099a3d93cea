package app.image.loader;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;

import com.galtevex.android.service.fetcher.AsyncTask;
import com.galtevex.android.service.fetcher.ImageCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows bitmaps in ImageViews: from the memory cache when present, otherwise loaded off the UI
 * thread by the loader registered for the requested type. Call it from the UI thread only.
 */
public class ImageLoader {

    public ImageCache imageCache;
    public SparseArray<Loaders.Loader> loaders = new SparseArray<>();
    /**
     * The load running for each view; a view rebound to another image drops its earlier load.
     * Each entry leaves the map when its load ends or is dropped.
     */
    public Map<ImageView, LoadTask> tasks = new HashMap<>();

    /**
     * The loaders size their bitmaps themselves, so imageSize is not used here.
     */
    public ImageLoader(Activity activity, int imageSize) {
    }

    /**
     * The cache is kept by ImageLoaders for the whole process, so no fragment has to retain it.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void addLoader(Loaders.Loader loader) {
        loaders.put(loader.getType(), loader);
    }

    /**
     * A null resource (a vault slot removed while a delete runs) leaves the view empty.
     */
    public void displayImage(int type, Object resource, ImageView imageView) {
        LoadTask running = tasks.remove(imageView);
        if (running != null) running.cancel(false);
        if (resource == null) {
            imageView.setImageDrawable(null);
            return;
        }
        Loaders.Loader loader = loaders.get(type);
        String key = loader.getKey(resource);
        Bitmap bitmap = imageCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageDrawable(null);
        LoadTask task = new LoadTask(loader, resource, key, imageView);
        tasks.put(imageView, task);
        task.executeOnExecutor(AsyncTask.parallelExecutor);
    }

    public class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        public final Loaders.Loader loader;
        public final Object resource;
        public final String key;
        public final ImageView imageView;

        public LoadTask(Loaders.Loader loader, Object resource, String key, ImageView imageView) {
            this.loader = loader;
            this.resource = resource;
            this.key = key;
            this.imageView = imageView;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            if (isCancelled()) return null;
            Bitmap bitmap = loader.loadBitmap(resource);
            if (bitmap != null) imageCache.addBitmapToCache(key, bitmap);
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Only the view's latest request may set its image.
            if (tasks.get(imageView) != this) return;
            tasks.remove(imageView);
            if (bitmap != null) imageView.setImageBitmap(bitmap);
        }
    }
}
