/*
 * Formats millisecond timestamps as yyyyMMdd_HHmmss text in the device's default time zone, using
 * a new formatter on each call.
 */
package app.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static final String formatTimestamp(long timestamp){
        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(date);
    }
}
