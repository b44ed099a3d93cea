/*
 * Singleton holding cache paths under a pi folder. Building it at class load creates the pic cache
 * folder with a .nomedia marker when missing, and getAppDir creates the app folder the same way.
 */
package app.common.util;

import java.io.File;

public class PathConfig {

    public static PathConfig instance = new PathConfig();

    public final String appDirName = "pi";

    public final String picDir;
    public final String voiceDir;

    public static PathConfig getInstance() {
        return instance;
    }

    public PathConfig() {
        picDir = "/" + appDirName + "/pic/";
        voiceDir = "/" + appDirName + "/voice/";

        MediaFileManager.getCacheSubdir(picDir, true);
    }

    public File getAppDir() {
        return MediaFileManager.getCacheSubdir(appDirName, true);
    }
}
