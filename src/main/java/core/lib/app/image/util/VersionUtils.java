/*
 * Reports whether the running Android release is Honeycomb or later.
 */
package core.lib.app.image.util;

import android.os.Build;

public class VersionUtils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
