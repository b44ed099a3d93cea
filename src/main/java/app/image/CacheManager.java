/*
 * Keeps two process-wide singletons: a CacheManager built on first use through double-checked
 * locking, and a SecureVaultManager on the application context built on first getCache, while
 * release closes the vault and drops both so the next calls build fresh ones.
 */
package app.image;

import android.content.Context;

import app.safebox.storage.SecureVaultManager;
import app.vault.VaultManager;

import com.galtevex.android.ThisApplication;

public class CacheManager {

     /**
      * Volatile so the unlocked first null check in getInstance sees a fully constructed object.
      */
     public static volatile CacheManager instance;

     public static CacheManager getInstance() {
          if (instance == null) {
               synchronized (CacheManager.class) {
                    if (instance == null) {
                         instance = new CacheManager();
                    }
               }
          }
          return instance;
     }

     public static VaultManager cache;

     /**
      * Static synchronized, so it locks CacheManager.class, the same lock getInstance takes.
      */
     public static synchronized VaultManager getCache() {
          if (cache == null) {
               cache = new SecureVaultManager(ThisApplication.getInstance());
          }

          return cache;
     }


     public Context context;

     public Context getContext() {
          return context;
     }

     public void setContext(Context context) {
          this.context = context;
     }

     public void release() {
          if (cache != null) {
               cache.closeAll();
               cache = null;
          }
          if (instance != null) {
               instance = null;
          }

     }
}
