/*
 * Names the editor's exit animation and the quick bottom panel slides. edit_exit is the same
 * slide-out as AnimIds.ACTIVITY_CLOSE.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class Anims {
    public static final int edit_exit = R.anim.slide_out_bottom;
    public static final int slide_bottom_in_quick = R.anim.slide_bottom_in_quick;
    public static final int slide_bottom_out_quick = R.anim.slide_bottom_out_quick;
}
