package com.velvovex.common.util;

/**
 * Process-wide camera and build settings.
 */
public class CommonSetting {

    public enum CmType {
        PICMAERA_ANDROID, TRIIM
    }

    public static CmType cmType = CmType.PICMAERA_ANDROID;

    public static boolean isDebug = false;

    public static String fileExtension = ".jpg";
}
