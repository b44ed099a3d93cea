/*
 * Decodes a vault image's thumbnail at gallery width for the image loader and keys it by the
 * image's path.
 */
package app.image;

import android.graphics.Bitmap;

import app.image.loader.Loaders;
import app.vault.SecureImage;

import com.galtevex.android.widget.WidgetSpec;
import com.galtevex.media.storage.SecureFileException;

public class ThumbnailLoader implements Loaders.Loader {

    public static final int thumbnailType = 661084945;


    @Override
    public int getType() {
        return thumbnailType;
    }

    @Override
    public Bitmap loadBitmap(Object resource) {
        // Non-SecureImage resources yield null, as does a file that throws while being read.
        if (!(resource instanceof SecureImage)) return null;
        SecureImage image = (SecureImage) resource;
        Bitmap bitmap = null;
        try {
            bitmap = image.getThumbnail(WidgetSpec.thumbWidth);
        } catch (SecureFileException e) {
            // unreadable file: no bitmap
        }
        return bitmap;
    }

    @Override
    public String getKey(Object resource) {
        // Assumes a SecureImage; the cthumbnail prefix keeps these cache entries apart from
        // previews of the same path.
        return "cthumbnail://" + ((SecureImage) resource).getPath();
    }
}
