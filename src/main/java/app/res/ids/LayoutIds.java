/*
 * Holds layout resource ids: one from the generated resource class and two fixed integers set in a
 * static block.
 */
package app.res.ids;

import com.galtevex.android.R;

public final class LayoutIds {

    /** Camera focus modes, most wanted first. */
    public static final int focusModes = R.array.camera_focus_modes;

    public final static int layoutFirst;
    public final static int layoutSecond;

    static {
        layoutFirst = 2130903042;
        layoutSecond = 2130903047;
    }
}
