/*
 * Decodes a vault image at preview size for the image loader and keys it by the image's path under
 * its own prefix.
 */
package app.image;

import android.graphics.Bitmap;

import app.image.loader.Loaders;
import app.vault.SecureImage;

import com.galtevex.android.widget.WidgetSpec;
import com.galtevex.media.storage.SecureFileException;

public class PreviewLoader implements Loaders.Loader {

    public static final int previewType = -1846204555;


    @Override
    public int getType() {
        return previewType;
    }

    @Override
    public Bitmap loadBitmap(Object resource) {
        // Any other resource type yields null, as does a read failure below.
        if (!(resource instanceof SecureImage)) return null;
        SecureImage image = (SecureImage) resource;
        Bitmap bitmap = null;
        try {
            bitmap = image.getBitmap(WidgetSpec.maxDimension);
        } catch (SecureFileException e) {
            // unreadable file: no bitmap
        }
        return bitmap;
    }

    @Override
    public String getKey(Object resource) {
        // Assumes a SecureImage; the prefix keeps preview keys apart from thumbnail keys of the
        // same path.
        return "cpreview://" + ((SecureImage) resource).getPath();
    }
}
