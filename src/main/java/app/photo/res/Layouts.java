/*
 * Names the layout resource inflated for the tilt-shift screen.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class Layouts {
    public static final int activity_tilt_shift = R.layout.activity_tilt_shift;
}
