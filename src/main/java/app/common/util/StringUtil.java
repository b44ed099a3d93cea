package app.common.util;

import android.text.TextUtils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static String format(String pattern, Object... args) {
        return String.format(pattern, args);
    }

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isNumeric(String s) {
        return !isEmpty(s) && TextUtils.isDigitsOnly(s);
    }
}
