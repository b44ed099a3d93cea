package app.imagecache;

/**
 * Keys are compared as strings and must stay distinct.
 */
public class CacheKeys {

    public static String avatarKey = "avatar";

    public static String picameraKey = "PICAMERA_PIC";
    public static String getcaiKey = "GETCAI_PIC";
    public static String triimKey = "TRIIM_PIC";
}
