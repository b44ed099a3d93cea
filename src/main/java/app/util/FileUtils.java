package app.util;

import android.content.Context;

import java.io.File;

/**
 * The type File utils.
 */
public class FileUtils {
    public static Long lastTimestamp = System.currentTimeMillis();

    /**
     * Gets external dir.
     *
     * @param context the context
     * @return the external dir
     */
    public static File getExternalDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Gets extension.
     *
     * @param path the path
     * @return the extension
     */
    public static String getExtension(String path) {
        // Returns the suffix with its dot, so "a/b.tar.gz" gives ".gz". A path with no dot gives
        // null.
        int index = path.lastIndexOf(".");
        if (index < 0) {
            return null;
        }

        return path.substring(index);
    }

    /**
     * Next unique id string.
     *
     * @return the string
     */
    public static String nextUniqueId() {
        String id = null;
        Long timestamp = System.currentTimeMillis();
        synchronized (FileUtils.class) {
            // Ids strictly increase even within one millisecond or if the clock moves back,
            // because the stored time is bumped by one.
            if (timestamp <= lastTimestamp) {
                timestamp = ++lastTimestamp;
            } else {
                lastTimestamp = timestamp;
            }
            // Base 36 shortens the text; for example, 35 becomes "z" and 36 becomes "10".
            id = Long.toString(timestamp, 36);
        }
        return id;
    }
}
