/*
 * Opens one Android camera and applies its flash, picture size, preview size and JPEG format, then
 * keeps a shared CameraState in step with the camera's rotation, mirroring and preview aspect. A
 * caller picks a lens with switchCamera or sets cameraId and calls openCamera, which releases any
 * open camera, configures the new one and starts preview only if a SurfaceHolder has already been
 * given. Every open ends in updateTransform, which fills the CameraState's matrix, preview scale
 * and picture orientation. Most methods that touch the camera are synchronized on the shared
 * instance from getInstance. Captures go through PictureCallbackAdapter, which passes the shutter
 * and JPEG callbacks to a PictureListener.
 */
package app.camera2;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.camera.CameraState;
import app.common.util.BitmapUtils;
import app.common.util.LogUtils;
import app.common.util.StringUtil;
import app.common.util.TagList;

import com.velvovex.common.util.CommonSetting;

import java.util.List;

public class CameraManager {
    /**
     * Null until openCamera succeeds and again after stopAndRelease; most methods check it before
     * use.
     */
    public Camera camera;
    public SurfaceHolder surfaceHolder;
    public int cameraId;
    /**
     * Filled by Camera.getCameraInfo in openCamera and switchCamera; the orientation and mirror
     * methods read its facing and orientation.
     */
    public final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * The wanted flash mode; openCamera applies it on every open if the new camera supports it,
     * and setFlashMode changes it only after the camera accepts the new value.
     */
    public String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    public CameraState transform; // Preview rotation, scale and picture orientation
    public static CameraManager instance;

    /**
     * Returns true only when the value equals an entry of the list; a null or empty list gives
     * false.
     */
    public static boolean hasFlashMode(final String value, final List<String> all) {
        if (all == null || all.size() == 0) {
            return false;
        }
        for (final String ele : all) {
            LogUtils.logError("CameraFlashMode", ele);
            if (StringUtil.equals(value, ele)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the Surface rotation constant into degrees; an unknown value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
        case Surface.ROTATION_0:
            return 0;
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        }
        return 0;
    }

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /*
     * Returns the largest 4:3 picture size, or the largest size if there is no 4:3 one
     */
    public static Size chooseBestPictureSize(List<Size> picSizes) {
        float targetRatio = 4.0f / 3.0f;

        if (CommonSetting.isDebug) {
            LogUtils.logError("Camera", "-----Picture Size Support List-----");
            for (Size size : picSizes) {
                LogUtils.logError("Camera", "----- " + size.width + " x " + size.height + " -----");
            }
            LogUtils.logError("Camera", "-----------------------------------");
        }

        Size bestSize = null;

        for (Size size : picSizes) {
            if (Math.abs(getAspectRatio(size) - targetRatio) < 0.1f) { // Match 4:3 ratio
                if (bestSize == null || Math.min(size.width, size.height) > Math.min(bestSize.width, bestSize.height)) {
                    bestSize = size;
                }
            }
        }

        if (bestSize == null) { // No 4:3 ratio, so choose maxSize
            for (Size size : picSizes) {
                if (bestSize == null
                        || Math.min(size.width, size.height) > Math.min(bestSize.width, bestSize.height)) {
                    bestSize = size;
                }
            }
        }

        if (bestSize != null) {
            LogUtils.logError("Camera", "-----Picture Size: " + bestSize.width + " x " + bestSize.height + "-----");
        }
        return bestSize;
    }

    /**
     * Picks the preview size whose ratio is closest to that of maxSize (the chosen picture size),
     * so the preview shows the same framing as the photo. On a tie the shorter side closest to the
     * screen width wins. For target 4:3 and screen width 1080, the list 1920x1080, 1440x1080,
     * 640x480 first takes 1920x1080, then 1440x1080 (difference 0 against 0.444), and keeps it
     * over 640x480 because |480-1080| = 600 is more than 0.
     */
    public static Size chooseBestPreviewSize(List<Size> prevSizes, Size maxSize) {
        if (CommonSetting.isDebug) {
            LogUtils.logError("Camera", "-----Preview Size Support List-----");
            for (Size size : prevSizes) {
                LogUtils.logError("Camera", "----- " + size.width + " x " + size.height + " -----");
            }
            LogUtils.logError("Camera", "-----------------------------------");
        }

        final int winWidth = BitmapUtils.getScreenWidth();
        float targetRatio = getAspectRatio(maxSize);
        Size bestSize = null;
        for (Size size : prevSizes) {
            if (bestSize == null) {
                bestSize = size;
            } else {
                final float aspectRatio = getAspectRatio(size);
                final float posRatioDiff = aspectRatio - targetRatio;
                final float bestRatio = getAspectRatio(bestSize);
                final float negRatioDiff = bestRatio - targetRatio;

                // negRatioDiff was worked out before this replacement, so when this branch runs,
                // the tie check below cannot also pass.
                if (Math.abs(posRatioDiff) < Math.abs(negRatioDiff)) {
                    bestSize = size;
                }

                // Prefer the size closest to the screen width if both are the same distance to the target ratio
                if (Math.abs(posRatioDiff) == Math.abs(negRatioDiff)) {
                    int posWidthDiff = Math.abs(Math.min(size.width, size.height) - winWidth);
                    int negWidthDiff = Math.abs(Math.min(bestSize.width, bestSize.height) - winWidth);
                    if (posWidthDiff < negWidthDiff) {
                        bestSize = size;
                    }
                }
            }
        }

        if (bestSize != null) {
            LogUtils.logError("Camera", "Preview size: " + bestSize.width + " x " + bestSize.height);
        }
        return bestSize;
    }

    /**
     * Long side over short side, so the result is at least 1 and does not change with orientation;
     * 1080x1920 and 1920x1080 both give 1.778.
     */
    public static float getAspectRatio(Size size) {
        return (float) Math.max(size.height, size.width) / Math.min(size.height, size.width);
    }

    /**
     * Sets JPEG only if the camera lists it as supported; otherwise the current picture format
     * stays.
     */
    public static void forceJpegFormat(final Camera.Parameters parameters) {
        final List<Integer> fmts = parameters.getSupportedPictureFormats();
        for (final Integer fmt : fmts) {
            if (fmt == ImageFormat.JPEG) {
                parameters.setPictureFormat(ImageFormat.JPEG);
            }
        }
    }

    // //////////////////////////////////////////////////////
    // Public methods
    // //////////////////////////////////////////////////////

    public synchronized void takePicture(final PictureListener pictureListener) {
        // The same adapter is passed as the shutter callback and as the JPEG callback; the raw
        // callback is null. If takePicture throws, the error is only printed and the listener gets
        // no call.
        final PictureCallbackAdapter pca = new PictureCallbackAdapter(pictureListener);
        try {
            camera.takePicture(pca, null, pca);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateTransform() {
        // Without an open camera or a CameraState there is nothing to update.
        if (camera != null && transform != null) { // Updating preview rotation, scale and picture orientation
            final int rotation = cameraInfo.orientation;
            // On a front camera the rotation axis is (0,0,-1), which turns the rotation the other
            // way.
            final float scale = isMirrored() ? -1 : 1;

            Matrix.setRotateM(transform.transformMatrix, 0,
                    rotation, 0.0f, 0.0f, scale);

            try {
                Size size;
                size = camera.getParameters().getPreviewSize();
                // At 90 or 270 degrees, width and height are swapped so they match the rotated
                // display.
                if (rotation % 180 != 0) {
                    final int temp = size.width;
                    size.width = size.height;
                    size.height = temp;
                }
                // Each axis is scaled by the shorter side over its own length. A 1440x1080 preview
                // at rotation 90 becomes 1080x1440 and gives scales 1.0 and 0.75.
                transform.previewScale[0] = (float) Math.min(size.width, size.height) / size.width;
                transform.previewScale[1] = (float) Math.min(size.width, size.height) / size.height;
            } catch (Exception e) {
            }
            // Stores the picture orientation, which is needed because openCamera sets the JPEG
            // rotation to 0.
            transform.frameCount = getPictureOrientation();
        }
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * For a front camera the sensor angle is subtracted, because the mirrored preview turns the
     * other way. Example: front camera with orientation 270 and rotationDegrees 90 gives
     * (90-270+360)%360 = 180; back camera with orientation 90 and rotation 0 gives 90.
     */
    public int getDisplayOrientation() {
        if (cameraInfo != null && transform != null) {
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return (transform.rotationDegrees - cameraInfo.orientation + 360) % 360;
            } else {
                return (cameraInfo.orientation + transform.rotationDegrees) % 360;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns null if no camera is open or if reading the parameters throws.
     */
    public Camera.Parameters getCameraParameters() {
        if (camera != null) {
            try {
                return camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The same as getDisplayOrientation for back cameras, but with the sign reversed for front
     * cameras: front orientation 270 and rotationDegrees 90 give (270-90+360)%360 = 180.
     */
    public int getPictureOrientation() {
        if (cameraInfo != null && transform != null) {
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return (cameraInfo.orientation - transform.rotationDegrees + 360) % 360;
            } else {
                return (cameraInfo.orientation + transform.rotationDegrees) % 360;
            }
        } else {
            return 0;
        }
    }

    public boolean isFrontFacing() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isMirrored() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Unlike stopAndRelease, this also forgets the surface, so the next openCamera will not start
     * preview until setPreviewDisplay is called again.
     */
    public synchronized void release() {
        stopAndRelease();
        surfaceHolder = null;
    }

    public synchronized void stopAndRelease() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void restartCamera() {
        openCamera();
    }

    public final synchronized void openCamera() {
        // Any open camera is stopped and released before another one is opened.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // A negative cameraId, as switchCamera leaves when no lens faces the wanted way, leaves
        // the camera closed.
        if (cameraId >= 0) {
            // cameraInfo is filled before the orientation methods below read its facing and
            // orientation.
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();

            if (hasFlashMode(flashMode, parameters.getSupportedFlashModes()))
                parameters.setFlashMode(flashMode);
            // Rotation 0 keeps the driver from rotating the JPEG; the needed rotation is kept in
            // CameraState through updateTransform.
            parameters.setRotation(0);

            // The picture size is chosen first because the preview size is matched to its aspect
            // ratio.
            Size picSize = chooseBestPictureSize(parameters.getSupportedPictureSizes());

            TagList.addTag("pic_size" + cameraInfo.facing + ":" + picSize.width + "x" + picSize.height);
            parameters.setPictureSize(picSize.width, picSize.height);

            Size preSize = chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), picSize);

            TagList.addTag("pre_size" + cameraInfo.facing + ":" + preSize.width + "x" + preSize.height);
            parameters.setPreviewSize(preSize.width, preSize.height);

            forceJpegFormat(parameters);

            // All changes are applied in one setParameters call, before preview starts.
            camera.setParameters(parameters); // Save the above parameters
            try {
                // With no surface yet, the camera is configured but not previewing;
                // setPreviewDisplay and startPreview can start it later.
                if (surfaceHolder != null) {
                    camera.setDisplayOrientation(getDisplayOrientation());
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // This also runs when no camera was opened; updateTransform then does nothing because
        // camera is null.
        updateTransform();
    }

    public synchronized void switchCamera(boolean frontCamera) {
        int cameraFront;
        if (frontCamera) {
            cameraFront = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraFront = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // Picks the first camera whose facing matches. Each probe overwrites cameraInfo, and
        // openCamera fills it again for the chosen id.
        cameraId = -1;
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFront) {
                cameraId = i;
                break;
            }
        }

        openCamera();
    }

    /**
     * Returns false for a null value, no open camera, an unsupported mode, or a failed
     * setParameters call.
     */
    public synchronized boolean setFlashMode(final String value) {
        if (value == null)
            return false;

        final Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) { // Not available, drop
            return false;
        } else if (hasFlashMode(value, parameters.getSupportedFlashModes()) == false) {
            return false;
        } else {
            parameters.setFlashMode(value);
            try {
                camera.setParameters(parameters);
                flashMode = value;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void applyParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    /**
     * The holder is kept even when no camera is open, so a later openCamera can start preview on
     * it. This method does not start preview.
     */
    public synchronized void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;

        if (camera != null && surfaceHolder != null) {
            try {
                camera.setDisplayOrientation(getDisplayOrientation());
                camera.setPreviewDisplay(this.surfaceHolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPreviewTransform(CameraState transform) {
        this.transform = transform;
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    // //////////////////////////////////////////////////////
    // Inner classes
    // //////////////////////////////////////////////////////

    public final class PictureCallbackAdapter
            implements
                Camera.ShutterCallback,
                Camera.PictureCallback {
        public PictureListener listener;

        public PictureCallbackAdapter(final PictureListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            listener.onPictureData(data);
        }

        @Override
        public void onShutter() {
            listener.onShutter();
        }
    }

    public interface PictureListener {
        public void onPictureData(final byte[] data);

        public void onShutter();
    }
}
