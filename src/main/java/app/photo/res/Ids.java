/*
 * Maps the tilt-shift screen's view names onto generated resource ids, so code looks its views up
 * through these constants. Where a constant's name differs from its resource id, the resource id
 * is what counts.
 */
package app.photo.res;

import com.galtevex.android.R;

public final class Ids {
    public static final int photo_view = R.id.photo_view;
    public static final int filter_view = R.id.filter_view;
    public static final int root_layout = R.id.root_layout;
    public static final int overlay_layout = R.id.overlay_layout;
    public static final int filter_panel_layout = R.id.filter_panel_layout;
    public static final int mode_panel_layout = R.id.mode_panel_layout;
    public static final int filter_toggle_layout = R.id.filter_toggle_layout;
    /**
     * The border toggle's container and the toggle itself have separate ids.
     */
    public static final int border_toggle_layout = R.id.border_toggle_layout;
    public static final int border_toggle = R.id.border_toggle;
    /**
     * Resolves to the view id tbtn_filter, not an id named filter_toggle.
     */
    public static final int filter_toggle = R.id.tbtn_filter;
    public static final int tilt_shift_toggle = R.id.tilt_shift_toggle;
    public static final int rotate_button = R.id.rotate_button;
    public static final int cancel_filter_button = R.id.cancel_filter_button;
    public static final int tilt_shift_mode_view = R.id.tilt_shift_mode_view;
    /**
     * Resolves to the view id sv_filters.
     */
    public static final int filter_selector = R.id.sv_filters;
    public static final int back_button = R.id.back_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int save_button = R.id.save_button;
}
