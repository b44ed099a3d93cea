package app.imagecache;

/**
 * Platform features the image cache and tilt-shift code check for; every supported API level
 * has them.
 */
public class TiltSupport {

    public static boolean hasExternalCacheDirApi() {
        return true;
    }

    public static boolean hasRemovableStorageApi() {
        return true;
    }

    /** Two-finger rotation of the tilt-shift band needs ScaleGestureDetector's span X/Y. */
    public static boolean isTiltRotationEnabled() {
        return true;
    }
}
