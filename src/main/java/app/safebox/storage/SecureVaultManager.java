/*
 * Keeps the list of SafeBoxStore vaults found under a hidden .secured directory on external
 * storage and tracks which one is currently unlocked. The constructor scans that directory once;
 * later calls find, create, unlock or delete stores by password and update currentVault, which
 * getCurrentVault hides once that vault reports closed. Most failures after construction are
 * printed and turned into null, false or 0 rather than thrown.
 */
package app.safebox.storage;

import android.content.Context;
import android.util.Pair;

import app.res.styleable.AppPrefs;
import app.util2.StorageState;
import app.util.FileUtils;
import app.vault.SecureVault;
import app.vault.VaultCallback;
import app.vault.VaultManager;
import app.common.util.MediaFileManager;

import com.galtevex.android.ThisApplication;
import com.galtevex.crypto.CryptoApiException;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class SecureVaultManager implements VaultManager, Named {
  public List<SafeBoxStore> vaults;
  public String rootPath;

  public SecureVault currentVault = null;

  /**
   * Find all SecureBox while construct SecureBoxManager
   * @param context for sdcard operations
   */
  public SecureVaultManager(Context context) {
    try {
      // Both flags of the pair must be true, otherwise construction fails with
      // SecureSpaceException.
      Pair<Boolean, Boolean> esState = StorageState.getStorageAvailability();
      if (esState.first == false || esState.second == false)
        throw new SecureSpaceException("External storage not available", null);

      File parent = FileUtils.getExternalDir(context);

      rootPath = new File(parent.getAbsolutePath(), ".secured").getAbsolutePath();
      final File rootDir = new File(rootPath);
      // A plain file holding the root name is deleted so the directory can be created.
      if (rootDir.isFile()) {
        if (!rootDir.delete())
          throw new SecureSpaceException("Remove same named root directory file failed", null);
      }

      if (!rootDir.exists() && !rootDir.mkdirs())
        throw new SecureSpaceException("Make root storage directory failed", null);

      vaults = new ArrayList<SafeBoxStore>();

      // listFiles gives null on an I/O error, leaving the manager with an empty list.
      final File[] dirs = rootDir.listFiles();
      if (dirs == null)
        return;

      final File confDir = new File(rootPath, ".Config");

      for (final File dir : dirs) {
        // Every subdirectory except .Config becomes a store; one that fails to open is logged and
        // skipped, so the scan continues.
        if (dir.isDirectory() && dir.compareTo(confDir) != 0) {
          try {
            vaults.add(new SafeBoxStore(dir));
          } catch (IOException e) {
            e.printStackTrace();
          } catch (SecureSpaceException e) {
            e.printStackTrace();
          }
        }
      }
      // With no vaults found, the stored count preference is reset to 0.
      if (vaults.size() == 0) {
        AppPrefs prefs = AppPrefs.getInstance(ThisApplication.getInstance());
        prefs.setCount(0L);
      }
    } catch (Throwable t) {
      // Any throwable, checked ones included, leaves the constructor unwrapped.
      throw sneakyThrow(t);
    }
  }

  @Override
  public SecureVault createVault(String password, VaultCallback callback) {
    // Returns the first store whose verifyOrUnlock accepts the password; currentVault is left
    // unchanged.
    for (final SafeBoxStore dir : vaults) {
      try {
        if (dir.verifyOrUnlock(password))
          return dir;
      } catch (CryptoApiException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public int removeVault(SecureVault box) {
    // Deletes the directory of every store except box, compared by identity, and drops each
    // through the iterator so the loop stays valid; only box remains. Always returns 0.
    if (!isEmpty()) {
      try {
        for (Iterator<SafeBoxStore> it = vaults.iterator(); it.hasNext(); ) {
          SafeBoxStore store = it.next();
          if (box == store)
            continue;

          String path = store.getPathKey();
          final File dirFile = new File(path);
          MediaFileManager.cleanDirectory(dirFile, false);
          if (dirFile.exists())
            dirFile.delete();

          it.remove();
        }
      } catch (ConcurrentModificationException e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  @Override
  public boolean renameVault(String srcName, String indName) {
    SecureVault cur = getCurrentVault();
    if (cur == null)
      return false;

    if (vaults == null)
      return true;

    // The current vault is closed and replaced by a store opened at srcName; indName is then
    // passed as the password to findVault, which resets currentVault, and its result does not
    // change the returned true.
    cur.close();
    vaults.remove(cur);
    try {
      SafeBoxStore safeBox = new SafeBoxStore(new File(srcName));
      vaults.add(safeBox);

      findVault(indName, true);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (SecureSpaceException e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  @Override
  public void closeAll() {
    // Only clears each store's listing; the stores are not closed.
    for (SafeBoxStore box : vaults) {
      box.clearListing();
    }
  }

  @Override
  public String getName() {
    return rootPath;
  }

  @Override
  public SecureVault getCurrentVault() {
    return (currentVault != null && currentVault.isClosed()) ? null : currentVault;
  }

  @Override
  public int getVaultCount() {
    // Cleans every store's directory and returns 0 whatever the number of vaults.
    if (!isEmpty()) {
      for (SafeBoxStore store : vaults) {
        String path = store.getPathKey();
        final File dirFile = new File(path);
        MediaFileManager.cleanDirectory(dirFile, true);
      }
    }
    return 0;
  }

  @Override
  public SecureVault openVault(String password, boolean newDir) {
    // With newDir set, the lookup still creates a store when the list is empty; otherwise a new
    // entry is created without trying to unlock.
    if (newDir)
      return (SafeBoxStore) findVault(password, newDir);

    return createVaultEntry(password, newDir);
  }

  @Override
  public SecureVault findVault(String password, boolean newDir) {
    // Clearing first means a failed lookup leaves no current vault. An empty list creates a store
    // instead; an exception from one store is logged and the next one is tried.
    currentVault = null;
    if (vaults == null || vaults.size() == 0) {
      return createVaultEntry(password, newDir);
    }

    for (SafeBoxStore dir : vaults) {
      boolean exist = false;
      try {
        exist = dir.unlock(password);
        if (exist) {
          currentVault = dir;
          return dir;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  public boolean isEmpty() {
    return vaults == null || vaults.size() == 0;
  }

  public final SecureVault createVaultEntry(String password, boolean newDir) {
    try {
      // Both branches add the new store to vaults, but only the newDir branch makes it current;
      // any of the three exceptions yields null.
      if (newDir) {
        SafeBoxStore safeBox = new SafeBoxStore(this, password);
        vaults.add(safeBox);
        currentVault = safeBox;
        return safeBox;
      } else {
        SafeBoxStore safeBox = new SafeBoxStore(this, password, newDir);
        vaults.add(safeBox);
        return safeBox;
      }
    } catch (CryptoApiException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SecureSpaceException e) {
      e.printStackTrace();
    }
    return null;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the original
    // throwable propagates; the return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
