/*
 * Holds the layout ids of the camera screens and the zoom, base and confirm dialogs as int
 * constants.
 */
package app.res.ids;

import com.galtevex.android.R;

public final class LayoutIds2 {
    public static final int zoomImageDialog = R.layout.zoom_image_dialog;
    public static final int cameraLayout = R.layout.activity_support_camera;
    public static final int cameraActivity = R.layout.camera_activity;
    public static final int baseDialog = R.layout.base_dialog;
    public static final int confirmDialog = R.layout.confirm_dialog;
}
