/*
 * Names the string array resource that lists the camera focus modes.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class ArrayIds {
    public static final int FOCUS_MODES = R.array.camera_focus_modes;
}
