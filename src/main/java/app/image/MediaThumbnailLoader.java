/*
 * Loads the system's micro thumbnail of a MediaStore image for the image loader, keyed by the
 * image's id.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import app.image.loader.Loaders;

public class MediaThumbnailLoader implements Loaders.Loader {

    public static final int thumbnailType = -356788434;

    public Context context;

    public MediaThumbnailLoader(Context context) {
        this.context = context;
    }

    @Override
    public int getType() {
        return thumbnailType;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Bitmap loadBitmap(Object resource) {
        // The resource must be a String holding a decimal id, e.g. "42"; anything else throws a
        // cast or number format exception.
        int id = Integer.parseInt((String) resource);
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        return bitmap;
    }

    @Override
    public String getKey(Object resource) {
        return "thumbnail://" + resource;
    }
}
