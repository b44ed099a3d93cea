/*
 * Supplies the key and the encrypted and thumbnail files for an image.
 */
package app.safebox.storage;

import java.io.File;

public interface FileKeyProvider {
  public byte[] getKey();

  public File getThumbnailFile(File file);

  public File getEncryptedFile(File file);
}
