package com.velvovex.common.util;

import com.velvovex.common.image.cache.ImageType.PiImageType;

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

    /** Which camera took a picture: PIB the back one, PIF the front one. */
    public enum CameraPositionType {
        PIB, PIF
    }

    /**
     * Longest side, in pixels, of a picture the camera and the editor save or load; the same
     * 1224 cap as BitmapUtils.decodeSquareRotated.
     */
    public static int getMaxImageSize(PiImageType type) {
        return 1224;
    }
}
