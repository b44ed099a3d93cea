/*
 * Wraps the legacy android.hardware.Camera as one shared instance. selectCamera picks the first
 * camera with the wanted facing and calls openCamera. openCamera releases any previous camera,
 * opens the chosen one, re-applies the stored flash mode, sizes picture and preview from the
 * requested size, attaches the stored texture and starts preview. updateTransform then writes a
 * rotation matrix, preview scale and orientation into the shared CameraState, and the synchronized
 * methods serialize access to the camera and texture fields.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;

import java.util.List;

@SuppressLint("NewApi")
public class CameraManager {

    public static CameraManager instance = null;
    /**
     * These are static and overwritten by every getInstance call, so configureSizes uses the most
     * recent request even on the existing instance.
     */
    public static int requestedWidth;
    public static int requestedHeight;

    public Camera camera;
    /**
     * This is the index passed to Camera.open and defaults to 0. selectCamera sets -1 when no
     * camera has the wanted facing, and openCamera then opens nothing.
     */
    public int cameraId;
    public final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Kept across opens so that each openCamera re-applies it when the new camera supports it.
     */
    public String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Kept even while no camera is open, so openCamera can attach it later.
     */
    public SurfaceTexture surfaceTexture;
    public CameraState cameraState;

    /**
     * The width and height are stored before the null check, so they change even when the instance
     * already exists.
     */
    public static CameraManager getInstance(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;

        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Returns null when no camera is open or when getParameters throws.
     */
    public Camera.Parameters getCameraParameters() {
        if (this.camera != null) {
            try {
                return this.camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isFrontFacing() {
        return this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setCameraState(CameraState cameraState) {
        this.cameraState = cameraState;
    }

    /**
     * The texture is stored first, so a texture set before opening is attached by openCamera.
     * Failures while attaching are ignored.
     */
    public synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        if (this.camera != null && this.surfaceTexture != null) {
            try {
                this.camera.setPreviewTexture(this.surfaceTexture);
            } catch (Exception ignored) { }
        }
    }

    public synchronized void release() {
        // Clearing the texture means a later openCamera opens the camera without starting preview
        // until a new texture is set.
        surfaceTexture = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void reopen() {
        openCamera();
    }

    public final synchronized void openCamera() {
        // Any open camera is stopped and released first, so only one Camera is held at a time.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (cameraId >= 0) {
            // cameraInfo is refreshed for the chosen id before isFrontFacing reads it below.
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            if (app.camera2.CameraManager.hasFlashMode(flashMode, params.getSupportedFlashModes())) {
                params.setFlashMode(flashMode);
            }
            // Only front cameras get display orientation 0; back cameras keep their default.
            if (this.isFrontFacing()) {
                camera.setDisplayOrientation(0);
            }
            params.setRotation(0);
            camera.setParameters(params);
            // configureSizes reads the parameters back from the camera, so it sees the flash mode
            // and rotation just applied.
            configureSizes();

            try {
                if (surfaceTexture != null) {
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();
                }
            } catch (Exception ignored) { }
        }
        // This runs even when cameraId is negative; camera is then null and updateTransform
        // changes nothing.
        updateTransform();
    }

    public boolean isFrontCamera() {
        return this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public synchronized void selectCamera(boolean front) {
        int i = 0;
        int cameraType = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int found = -1;

        // Each probe overwrites cameraInfo, so with no match it keeps the last probed camera's
        // info.
        int count = Camera.getNumberOfCameras();
        while (i < count) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == cameraType) {
                found = i;
                break;
            }
            i++;
        }
        cameraId = found;
        openCamera();
    }

    /**
     * Returns true only when a camera is open, the mode is non-null and supported, and
     * setParameters succeeds. Only then is the stored mode updated for later reopens.
     */
    public synchronized boolean setFlashMode(String flashMode) {
        if (flashMode == null) {
            return false;
        } else {
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return false;
            } else if (!app.camera2.CameraManager.hasFlashMode(flashMode, params.getSupportedFlashModes())) {
                return false;
            } else {
                params.setFlashMode(flashMode);
                try {
                    camera.setParameters(params);
                    this.flashMode = flashMode;
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Requires an open camera, since camera is dereferenced without a check.
     */
    public void applyParameters(Camera.Parameters params) {
        camera.setParameters(params);
    }

    /**
     * Requires an open camera. For picture sizes and then preview sizes, it takes the first
     * supported size in list order whose longer side is at least the larger requested dimension.
     * For example, a 1280x720 request gives 1280, so from [640x480, 1920x1080] it picks 1920x1080.
     * If no size qualifies, or nothing was requested, the current size stays.
     */
    public final void configureSizes() {
        Camera.Parameters params = camera.getParameters();
        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(100);

        // Set Image size
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        int maxSize = Math.max(requestedWidth, requestedHeight);
        int sz = sizes.size();

        if (maxSize > 0) {
            for (int i=0; i <sz; i++) {
                if (maxSize <= Math.max(sizes.get(i).width, sizes.get(i).height)) {
                    params.setPictureSize(sizes.get(i).width, sizes.get(i).height);
                    break;
                }
            }
        }

        sizes = params.getSupportedPreviewSizes();
        sz = sizes.size();

        if (maxSize > 0) {
            for (int i=0; i<sz; i++) {
                if (maxSize <= Math.max(sizes.get(i).width, sizes.get(i).height)) {
                    params.setPreviewSize(sizes.get(i).width, sizes.get(i).height);
                    break;
                }
            }
        }

        camera.setParameters(params);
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

    public void autoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }

    public interface TakePictureCallback {
        void onShutter();
        void onPictureData(byte[] data);
    }

    /**
     * One adapter object serves as both the shutter callback and the JPEG callback, and forwards
     * each event to the TakePictureCallback.
     */
    public final class CallbackAdapter implements Camera.ShutterCallback, Camera.PictureCallback {
        public TakePictureCallback callback;

        public CallbackAdapter(TakePictureCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            callback.onPictureData(data);
        }

        @Override
        public void onShutter() {
            callback.onShutter();
        }
    }

    public synchronized void takePicture(TakePictureCallback callback) {
        CallbackAdapter wrapped = new CallbackAdapter(callback);

        try {
            // The raw callback is null and the adapter is passed again as the third argument, the
            // JPEG callback, so onPictureData receives JPEG bytes. Exceptions, including those
            // when no camera is open, are only printed.
            camera.takePicture(wrapped, null, wrapped);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void updateTransform() {
        // Both an open camera and a CameraState are needed; without either, nothing changes.
        if (camera != null && cameraState != null) {
            // Front cameras use -1, which flips the sign of the sensor offset and of the rotation
            // axis, so the rotation direction is mirrored.
            int xflip = isFrontCamera() ? -1 : +1;
            // Example: a back camera with orientation 90 and sensorOffset 0 gives 90. A front
            // camera with orientation 270 and sensorOffset 90 gives 270 + 90 = 360.
            int degrees = cameraInfo.orientation - cameraState.sensorOffset * xflip;
            Matrix.setRotateM(cameraState.transformMatrix, 0, degrees, 0, 0, xflip);
            try {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPreviewSize();
                // At 90 or 270 degrees the preview is shown sideways, so width and height are
                // swapped before the scale is computed.
                if (degrees % 180 != 0) {
                    int temp = size.width;
                    size.width = size.height;
                    size.height = temp;
                }
                // Each scale is the shorter side over that side. A 1920x1080 preview at 90 degrees
                // becomes 1080x1920, giving 1.0 for x and 0.5625 for y.
                cameraState.previewScale[0] = (float) Math.min(size.width, size.height) / size.width;
                cameraState.previewScale[1] = (float) Math.min(size.width, size.height) / size.height;
                // frameCount receives the display orientation. On any exception the matrix is
                // already written, but the scale and frameCount keep their old values.
                cameraState.frameCount = this.getDisplayOrientation();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Returns 0 when no CameraState is set. For a front camera it computes (orientation -
     * rotationDegrees + 360) % 360, so 270 and 90 give 180. For a back camera it computes
     * (orientation + rotationDegrees) % 360, so 90 and 90 give 180.
     */
    public int getDisplayOrientation() {
        int degrees = 0;
        if (this.cameraInfo != null && this.cameraState != null) {
            if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degrees = (this.cameraInfo.orientation - this.cameraState.rotationDegrees + 360) % 360;
            } else {
                degrees = (this.cameraInfo.orientation + this.cameraState.rotationDegrees) % 360;
            }
        }
        return degrees;
    }
}
