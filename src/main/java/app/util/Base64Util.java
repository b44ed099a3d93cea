/*
 * Converts between bytes and URL-safe Base64 text with no line breaks and no '=' padding. Both
 * directions use the same flags, so decode reverses encode.
 */
package app.util;

import android.util.Base64;

public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
}
