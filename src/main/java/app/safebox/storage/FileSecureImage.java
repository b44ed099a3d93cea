/*
 * Wraps one image file as a SecureImage and decodes its encrypted full image or thumbnail through
 * BitmapCrypt, using the key and file locations from the FileKeyProvider. Decryption failures are
 * rethrown as SecureFileException with a path in the message.
 */
package app.safebox.storage;

import android.graphics.Bitmap;

import app.crypto.bitmap.BitmapCrypt;
import app.vault.SecureImage;

import com.galtevex.media.crypto.CryptoMediaException;
import com.galtevex.media.storage.SecureFileException;

import java.io.File;

public class FileSecureImage implements SecureImage {
  public File file;
  public boolean checked = false;
  public FileKeyProvider keyProvider;

  public FileSecureImage(File img, FileKeyProvider keyProvider) {
    this.file = img;
    this.keyProvider = keyProvider;
  }
  
  public static FileSecureImage create(File file, FileKeyProvider keyProvider) {
    return new FileSecureImage(file, keyProvider);
  }

  @Override
  public String getPath() {
    return file.getAbsolutePath();
  }
  
  @Override
  public Bitmap getBitmap(int bound) throws SecureFileException {
    // The request is capped at 612 and used for both width and height: getBitmap(1024) decodes
    // toward 612x612, getBitmap(300) toward 300x300.
    bound = Math.min(612, bound);
    try {
      return BitmapCrypt.decodeEncrypted(
          keyProvider.getKey(),
          keyProvider.getEncryptedFile(file).getAbsolutePath(),
          bound, bound);
    } catch (CryptoMediaException e) {
      throw new SecureFileException(
          "Decode bitmap failed: " + keyProvider.getEncryptedFile(file).getAbsolutePath(), e);
    }
  }

  @Override
  public Bitmap getThumbnail(int bound) throws SecureFileException {
    // Thumbnails are capped at 150 and read from the provider's thumbnail file instead of the
    // encrypted image file.
    bound = Math.min(150, bound);
    Bitmap zoom = null;
    try {
      zoom = BitmapCrypt.decodeEncrypted(
          keyProvider.getKey(),
          keyProvider.getThumbnailFile(file).getAbsolutePath(),
          bound, bound);
    } catch (CryptoMediaException e) {
      throw new SecureFileException(
          "Decode bitmap failed: " + keyProvider.getThumbnailFile(file).getAbsolutePath(), e);
    }
    return zoom;
  }

  public File getFile() {
    return file;
  }

  /**
   * Decodes the file named by fileName rather than this image's own files, using the provider's
   * key.
   */
  public Bitmap decodeBitmap(String fileName, int width, int height)
      throws SecureFileException {
    try {
      return BitmapCrypt.decodeEncrypted(keyProvider.getKey(), fileName, width, height);
    } catch (CryptoMediaException e) {
      throw new SecureFileException(
          "Decode bitmap failed: " + keyProvider.getThumbnailFile(file).getAbsolutePath(), e);
    }
  }

  @Override
  public String toString() {
    return getPath();
  }
}
