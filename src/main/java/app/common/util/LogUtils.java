package app.common.util;

import com.velvovex.common.util.CommonSetting;

/**
 * Log output is disabled; each method only reads the debug switch.
 */
public class LogUtils {

    /**
     * Tag and message are ignored by every method here.
     */
    public static void logInfo(String tag, String message) {
        boolean debug = CommonSetting.isDebug;
    }

    public static void logWarn(String tag, String message) {
        boolean debug = CommonSetting.isDebug;
    }

    public static void logError(String tag, String message) {
        boolean debug = CommonSetting.isDebug;
    }
}
