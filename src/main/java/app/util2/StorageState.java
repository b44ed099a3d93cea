/*
 * Reports external storage as a Pair of (readable, writable): mounted gives (true, true), mounted
 * read-only gives (true, false), and any other state gives (false, false).
 */
package app.util2;

import android.os.Environment;
import android.util.Pair;

public class StorageState {
  public static Pair<Boolean, Boolean> getStorageAvailability() {
    final String state = Environment.getExternalStorageState();
    final boolean canReadWrite = Environment.MEDIA_MOUNTED.equals(state);
    final boolean canReadOnly = canReadWrite ||
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

    return new Pair<>(canReadOnly, canReadWrite);
  }
}
