/*
 * Holds the camera layout's view ids as constants. Nine of them use the same id names as ResIds:
 * close_button, sv_filters, shutter_panel, shutter_button, filter_toggle_area, tbtn_filter,
 * tilt_shift_view, flash_button and focus_indicator_layout. Those constants are equal across the
 * two classes, so code written against either finds the same view.
 */
package app.res.ids;

import com.galtevex.android.R;

/**
 * View ids of the GL camera screen (LayoutIds2.cameraActivity).
 */
public final class ViewIds {
    public static final int closeButton = R.id.close_button;
    public static final int previewContainer = R.id.preview_container;
    public static final int topBar = R.id.top_bar;
    public static final int cameraView = R.id.camera_view;
    public static final int filterSelector = R.id.sv_filters;
    public static final int controlsPanel = R.id.controls_panel;
    public static final int shutterPanel = R.id.shutter_panel;
    public static final int shutterButton = R.id.shutter_button;
    public static final int confirmButton = R.id.confirm_button;
    public static final int retakeButton = R.id.retake_button;
    public static final int filterToggleArea = R.id.filter_toggle_area;
    public static final int filterToggle = R.id.tbtn_filter;
    public static final int pipButton = R.id.pip_button;
    public static final int borderToggleArea = R.id.border_toggle_area;
    public static final int borderToggle = R.id.border_toggle;
    public static final int modeFrame = R.id.mode_frame;
    public static final int modeToggle = R.id.mode_toggle;
    public static final int overlayView = R.id.overlay_view;
    public static final int modeButton = R.id.mode_button;
    public static final int tiltShiftView = R.id.tilt_shift_view;
    public static final int backButton = R.id.back_button;
    public static final int flashButton = R.id.flash_button;
    /**
     * The layout that wraps the focus ring, not the inner ResIds.focus_indicator view.
     */
    public static final int focusIndicator = R.id.focus_indicator_layout;
}
