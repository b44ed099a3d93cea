/*
 * Gives string resource ids constant names. Five ids appear under two names each, for example
 * CAMERA_OPEN_FAILED and cameraOpenFailed, and both names hold the same int, so either can be
 * passed.
 */
package app.res.ids;

import com.galtevex.android.R;

public final class StringIds {
    public static final int appName = R.string.app_name;
    public static final int CAMERA_OPEN_FAILED = R.string.camera_open_failed;
    public static final int MSG_SAVING = R.string.camera_saving;
    public static final int MSG_PROCESSING = R.string.camera_processing;
    public static final int NO_STORAGE = R.string.camera_no_storage;
    public static final int MSG_PICK_FAILED = R.string.camera_pick_failed;
    public static final int msgSaveInCaiError = R.string.camera_save_original_failed;
    public static final int cameraOpenFailed = R.string.camera_open_failed;
    public static final int savingMessage = R.string.camera_saving;
    /**
     * Points at the loading string, not camera_processing, so it is not a second name for
     * MSG_PROCESSING.
     */
    public static final int loadingMessage = R.string.loading;
    public static final int storageUnavailable = R.string.camera_no_storage;
    public static final int pickImageFailed = R.string.camera_pick_failed;
    public static final int saveOriginalFailed = R.string.camera_save_original_failed;
}
