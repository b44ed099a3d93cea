/*
 * Names the resources of the camera screen's open, close and panel animations. These are the same
 * resources, in the same order, as AnimResources.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class AnimIds {
    public static final int ACTIVITY_ENTER = R.anim.slide_in_bottom;
    public static final int ACTIVITY_EXIT = R.anim.camera_hold;
    public static final int ACTIVITY_CLOSE = R.anim.slide_out_bottom;
    public static final int PANEL_SHOW = R.anim.slide_bottom_in_quick;
    public static final int PANEL_HIDE = R.anim.slide_bottom_out_quick;
}
