/*
 * Holds two string resource ids as fixed integers set at class load.
 */
package app.res.ids;

public final class StringIds2 {

    public final static int stringFirst;
    public final static int stringSecond;

    static {
        stringFirst = 2131952375;
        stringSecond = 2131952381;
    }
}
