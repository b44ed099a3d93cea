/*
 * Exposes an image's path and its full or thumbnail bitmap decoded within a size bound.
 */
package app.vault;

import android.graphics.Bitmap;

import com.galtevex.media.storage.SecureFileException;

public interface SecureImage {
  public String getPath();
  public Bitmap getBitmap(int maxWidth) throws SecureFileException;
  public Bitmap getThumbnail(int maxWidth) throws SecureFileException;
}
