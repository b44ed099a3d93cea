/*
 * Names the string resource whose key is loading.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class Strings {
    public static final int loading = R.string.loading;
}
