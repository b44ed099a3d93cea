/*
 * Describes one password-protected vault: its key and paths, the images it holds, how data is
 * encrypted into it, and whether it is closed.
 */
package app.vault;

import android.content.Context;
import android.net.Uri;

import com.galtevex.media.storage.SecureSpaceException;

public interface SecureVault {

  /**
   *
   * @return key as byte array
   */
  public byte[] getKeyBytes();

  /**
   * SecureVaultManager treats this value as a directory path and deletes that directory when it
   * removes a store.
   */
  public String getPathKey();

  /**
   *
   * @return SecureBox files root path name
   */
  public String getRootName() throws SecureSpaceException;

  /**
   * A vault reporting closed is hidden by the manager's getCurrentVault.
   */
  public boolean isClosed();

  /**
   *
   * @return SecureImage count in the SecureBox
   */
  public int getCount();

  public boolean isEmpty();

  /**
   *
   * @return SecureBox files root directory
   */
  public String getRootPath();

  /**
   *
   * @return SecureBox files parent directory
   */
  public String getBasePath() throws SecureSpaceException;

  public byte[] cryptData(boolean toEncrypt, byte[] bytes);

  public String createRoot(Context context, String password, boolean savePass);

  public boolean isValidName(String name);

  public String encryptFile(Context context, byte[] data, String key, String ex, boolean deleteFile);

  public String encryptWithKey(Context context, byte[] key, String path, boolean deleteFile);

  public String createFromResource(Context context, int resId, boolean deleteFile);

  public SecureImage get(int position);

  public SecureImage getImageByPath(String path);

  public SecureImage getImageByName(String name);

  public SecureImage createImage(Context context, String crypted, byte[] data, String path);

  public SecureImage importImage(
      Context context, Uri sourceUri, String sourcePath, boolean moveToTrash);

  public void clearAll();

  public void remove(int i);

  public boolean renameImage(String srcName, String indName);

  /**
   * The manager calls this before dropping the current vault from its list during a rename.
   */
  public void close();

  public boolean hasImage(String imageName);

  public void reset();

  public String addListener(VaultListener listener);
}
