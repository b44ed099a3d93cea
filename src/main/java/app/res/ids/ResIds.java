/*
 * Names the view ids that the camera screen and the dialogs look up. An R.id value is fixed by its
 * id name, so a constant here equals any other constant built from the same name. For example,
 * CLOSE_BUTTON and ViewIds.closeButton are the same int, and a view found through one is found
 * through the other.
 */
package app.res.ids;

import com.galtevex.android.R;

public final class ResIds {
    public static final int zoomRootLayout = R.id.zoom_root_layout;
    public static final int zoomImageView = R.id.zoom_image_view;
    /**
     * The inner ring view whose background and visibility FocusIndicatorRotateLayout changes.
     * FOCUS_INDICATOR below is a different id, the layout that holds this view.
     */
    public static final int focus_indicator = R.id.focus_indicator;
    public static final int CLOSE_BUTTON = R.id.close_button;
    public static final int PREVIEW_FRAME = R.id.preview_frame;
    public static final int TOP_OVERLAY = R.id.top_overlay;
    public static final int CAMERA_PREVIEW = R.id.camera_preview;
    public static final int FILTER_PREVIEW = R.id.filter_preview;
    public static final int FILTER_SELECTOR = R.id.sv_filters;
    public static final int BOTTOM_PANEL = R.id.bottom_panel;
    public static final int SHUTTER_PANEL = R.id.shutter_panel;
    public static final int SHUTTER_BUTTON = R.id.shutter_button;
    public static final int SAVE_BUTTON = R.id.save_button;
    public static final int CANCEL_BUTTON = R.id.cancel_button;
    public static final int BURST_BUTTON = R.id.burst_button;
    public static final int TILT_SHIFT_TOGGLE = R.id.tilt_shift_toggle;
    public static final int ROTATE_BUTTON = R.id.rotate_button;
    public static final int FLASH_BUTTON = R.id.flash_button;
    public static final int FILTER_TOGGLE_AREA = R.id.filter_toggle_area;
    public static final int GRID_TOGGLE_AREA = R.id.grid_toggle_area;
    public static final int MORE_TOGGLE_AREA = R.id.more_toggle_area;
    /**
     * The constant's name and the id name (tbtn_filter) differ. Lookups go by the id name, so the
     * layout must keep that name.
     */
    public static final int FILTER_TOGGLE = R.id.tbtn_filter;
    public static final int GRID_TOGGLE = R.id.grid_toggle;
    public static final int MORE_TOGGLE = R.id.more_toggle;
    public static final int OVERLAY = R.id.overlay;
    public static final int TILT_SHIFT_VIEW = R.id.tilt_shift_view;
    public static final int FOCUS_INDICATOR = R.id.focus_indicator_layout;
    public static final int dialogContent = R.id.dialog_content;
    public static final int confirmMessage = R.id.confirm_message;
    public static final int confirmLeftButton = R.id.confirm_left_button;
    public static final int confirmRightButton = R.id.confirm_right_button;
}
