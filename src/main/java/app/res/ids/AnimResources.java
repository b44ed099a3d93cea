package app.res.ids;

import com.galtevex.android.R;

/**
 * Animations of the GL camera screen: its opening and closing, and the filter strip.
 */
public final class AnimResources {
    public static final int openEnter = R.anim.slide_in_bottom;
    public static final int openExit = R.anim.camera_hold;
    public static final int closeExit = R.anim.slide_out_bottom;
    public static final int filterShow = R.anim.slide_bottom_in_quick;
    public static final int filterHide = R.anim.slide_bottom_out_quick;
}
