/*
 * Turns a tap on the preview view into a camera focus rectangle, places a focus indicator at the
 * tap, and runs a small focus state machine. A matrix maps the camera's -1000..1000 focus space
 * onto the display size; its inverse turns view rectangles into focus areas. Nothing is enabled
 * until setViewSize gives a non-zero size and updateMatrix runs, and until then focusAt,
 * clearFocusArea and updateFocusIndicator return early. The state goes from IDLE through FOCUSING
 * to AUTO_SUCCESS or FAIL, driven by focusAt, onAutoFocusComplete and onAutoFocus. A Handler
 * message cancels a tap focus after three seconds. The FocusCallback lets the caller start real
 * autofocus and decide when a reset is allowed.
 */
package app.camera2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.camera.Recorder;
import app.common.util.LogUtils;
import app.res.ids.ResIds;

import com.velvovex.common.camera.FocusIndicatorRotateLayout;

import java.util.ArrayList;
import java.util.List;

public class FocusManager {

    /**
     * States are compared only for equality, so their number order means nothing.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUS_SUCCESS = 2;
    private static final int STATE_FOCUS_FAIL = 4;
    private static final int STATE_FOCUS_AUTO_SUCCESS = 3;

    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
    public int state = STATE_IDLE;

    public boolean autoFocusSupported;
    public String focusMode;

    /**
     * Null when there is no tap focus; otherwise it holds one Rect in camera focus coordinates,
     * reused by each tap.
     */
    public List<Rect> focusAreas;
    public Camera.Parameters cameraParameters;

    public FocusCallback callback;

    public int previewWidth;
    public int previewHeight;

    public int viewWidth; // Displayed size
    public int viewHeight;

    public float widthRatio;
    public float heightRatio;

    public int orientation;
    public boolean mirror;

    public String[] focusModes;
    public String forcedFocusMode;

    public boolean initialized;
    public boolean enabled;

    public Matrix previewToFocusMatrix;

    public View indicatorView;
    public FocusIndicatorRotateLayout focusIndicator;

    public Handler handler;

    /**
     * Runs on the Looper given to the constructor; a delayed RESET_TOUCH_FOCUS message cancels the
     * current tap focus.
     */
    public class FocusHandler extends Handler {
        public FocusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_TOUCH_FOCUS :
                    cancelFocusFromHandler(FocusManager.this);
                    break;
            }
        }
    }

    public static void cancelFocusFromHandler(FocusManager that) {
        that.cancelFocus();
    }

    /**
     * A null list counts as nothing supported.
     */
    public static boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Builds a map from camera focus space to display space: an optional horizontal flip for
     * mirroring, then the display rotation, then scaling 2000 units to the size, then moving the
     * origin to the center. With no flip or rotation and a 1000x750 size, the focus point (1000,
     * 0) maps to (1000, 375), the middle of the right edge.
     */
    public static void buildFocusMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
        boolean flipHorizontal = mirror;
        boolean flipVertical = false;

        matrix.setScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static void toRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * The handler is made first. setMirror runs last, but its updateMatrix does nothing until a
     * view size is set.
     */
    public FocusManager(String[] focusModes, View indicator, Camera.Parameters parameters, FocusCallback callback, boolean mirror, Looper looper) {
        handler = new FocusHandler(looper);
        previewToFocusMatrix = new Matrix();
        this.focusModes = focusModes;
        bindIndicatorView(indicator);
        setCameraParameters(parameters);
        this.callback = callback;
        setMirror(mirror);
    }

    /**
     * The indicator must be a FocusIndicatorRotateLayout; any other view fails the cast.
     */
    public void bindIndicatorView(View indicator) {
        focusIndicator = (FocusIndicatorRotateLayout) indicator;
        indicatorView = indicator.findViewById(ResIds.focus_indicator);
    }

    public void setViewSize(int width, int height) {
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            updateDisplaySize();
            updateMatrix();
            // The indicator is a square a quarter of the shorter view side, e.g. 270 for a
            // 1080x1440 view.
            int focusSideSize = Math.min(viewWidth, viewHeight) / 4;
            ViewGroup.LayoutParams params =
                    focusIndicator.getLayoutParams();
            params.width = focusSideSize;
            params.height = focusSideSize;
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        updateDisplaySize();
        updateMatrix();
    }

    public void setMirror(boolean mirrorValue) {
        mirror = mirrorValue;
        updateMatrix();
    }

    /**
     * Stores the preview size as ratios to its shorter side, e.g. 1440x1080 gives widthRatio 1.333
     * and heightRatio 1, so updateDisplaySize can scale the view size by them.
     */
    public void setCameraParameters(Camera.Parameters param) {
        cameraParameters = param;

        autoFocusSupported = isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                cameraParameters.getSupportedFocusModes());

        initialized = true;

        previewWidth = cameraParameters.getPreviewSize().width;
        previewHeight = cameraParameters.getPreviewSize().height;
        widthRatio = (float) previewWidth / (float) Math.min(previewWidth, previewHeight);
        heightRatio = (float) previewHeight / (float) Math.min(previewWidth, previewHeight);
        updateDisplaySize();
    }

    /**
     * In a mode that needs autofocus, with a result not yet in: FOCUSING moves to FOCUS_SUCCESS to
     * wait for onAutoFocus, IDLE tries a reset, and any other state is left alone. Fixed modes and
     * finished results try a reset right away.
     */
    public void onAutoFocusComplete() {
        if (!enabled) return;

        if (shouldAutoFocus() && state != STATE_FOCUS_FAIL && state != STATE_FOCUS_AUTO_SUCCESS) {
            if (state == STATE_FOCUSING) {
                state = STATE_FOCUS_SUCCESS;
                return;
            }
            if (state == STATE_IDLE) {
                resetFocusIfReady();
            }
            return;
        }
        resetFocusIfReady();
    }

    /**
     * The reset happens only when the callback allows it. It cancels the pending timed reset but
     * keeps focusAreas and the indicator.
     */
    public final void resetFocusIfReady() {
        if (callback.canResetFocus()) {
            state = STATE_IDLE;
            handler.removeMessages(RESET_TOUCH_FOCUS);
        }
    }

    public void onAutoFocus(boolean success) {
        // A result after onAutoFocusComplete is shown and then reset if allowed.
        if (state == STATE_FOCUS_SUCCESS) {
            if (success) {
                state = STATE_FOCUS_AUTO_SUCCESS;
            } else {
                state = STATE_FOCUS_FAIL;
            }
            updateFocusIndicator();
            resetFocusIfReady();
        } else if (state == STATE_FOCUSING) {
            if (success) {
                state = STATE_FOCUS_AUTO_SUCCESS;
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
                }
            } else {
                state = STATE_FOCUS_FAIL;
            }

            updateFocusIndicator();

            if (focusAreas != null) {
                handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    /**
     * The order is: the forced mode, then AUTO while a tap area exists, then the first entry of
     * focusModes the camera supports. If the result is still unsupported it falls back to AUTO,
     * and then to the camera's current mode. The result is written to focusMode, which onAutoFocus
     * and updateFocusIndicator read.
     */
    public String getFocusMode() {
        if (forcedFocusMode != null) {
            return forcedFocusMode;
        }

        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        if (autoFocusSupported && focusAreas != null) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            for (int i = 0, n = focusModes.length; i < n; i++) {
                String mode = focusModes[i];
                if (isSupported(mode, supportedFocusModes)) {
                    focusMode = mode;
                    break;
                }
            }
        }

        if (!isSupported(focusMode, supportedFocusModes)) {
            if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO, cameraParameters.getSupportedFocusModes())) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                focusMode = cameraParameters.getFocusMode();
            }
        }
        return focusMode;
    }

    public boolean isFocusFinished() {
        return state == STATE_FOCUS_AUTO_SUCCESS || state == STATE_FOCUS_FAIL;
    }

    public boolean isFocusing() {
        return state == STATE_FOCUSING;
    }

    /**
     * Infinity, fixed and EDOF modes need no autofocus; a null mode counts as needing it.
     */
    public final boolean shouldAutoFocus() {
        String m = getFocusMode();
        return m == null || !(m.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
                || m.equals(Camera.Parameters.FOCUS_MODE_FIXED)
                || m.equals(Camera.Parameters.FOCUS_MODE_EDOF));
    }

    public void pauseFocus() {
        resetFocus();
    }

    /**
     * Unlike resetFocus, this leaves the focus area and indicator as they are.
     */
    public void clearState() {
        state = STATE_IDLE;
    }

    public void resetFocus() {
        state = STATE_IDLE;
        clearFocusArea();
        updateFocusIndicator();
    }

    public void focusAt(int x, int y) {
        // Taps before a view size is set are ignored, and so are taps while a result is awaited in
        // FOCUS_SUCCESS.
        if (!enabled) return;

        if (state == STATE_FOCUS_SUCCESS) return;

        // A new tap first cancels the previous tap focus if it is running or finished.
        if (focusAreas != null
                && (state == STATE_FOCUSING || state == STATE_FOCUS_AUTO_SUCCESS || state == STATE_FOCUS_FAIL)) {
            cancelFocus();
        }

        int indicatorWidth = focusIndicator.getWidth();
        int indicatorHeight = focusIndicator.getHeight();

        int halfIndicatorWidth = indicatorWidth / 2;
        int halfIndicatorHeight = indicatorHeight / 2;

        if (focusAreas == null) {
            focusAreas = new ArrayList<Rect>();
            focusAreas.add(new Rect());
        }

        LogUtils.logError("Focus", "x: " + x + " y: " + y + " mPreWidth: " + previewWidth + " mPreHeight: "
                + previewHeight + " Ori: " + orientation);
        // The tap rectangle is the indicator's current size, bounded by the view size.
        calculateTapArea(indicatorWidth, indicatorHeight, 1f, x, y, viewWidth, viewHeight, focusAreas.get(0));

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
        // Clamping keeps the indicator inside the view: a tap at x=10 with width 270 gives 10-135
        // = -125, which becomes 0. Top-left gravity is set so the margins act as an absolute
        // position.
        p.setMargins(clamp(x - halfIndicatorWidth, 0, viewWidth - indicatorWidth),
                clamp(y - halfIndicatorHeight, 0, viewHeight - indicatorHeight), 0, 0);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        focusIndicator.requestLayout();

        callback.onFocusTap();

        // Without autofocus, only the indicator is updated, and a timed reset clears it three
        // seconds later.
        if (autoFocusSupported) {
            startFocusing();
        } else {
            updateFocusIndicator();
            handler.removeMessages(RESET_TOUCH_FOCUS);
            handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
        }
    }

    /**
     * The callback runs first so the caller can start the camera's autofocus, and the pending
     * reset is dropped so it cannot cancel a focus that is running.
     */
    public final void startFocusing() {
        callback.onAutoFocusStart();
        state = STATE_FOCUSING;
        updateFocusIndicator();
        handler.removeMessages(RESET_TOUCH_FOCUS);
    }

    public final void cancelFocus() {
        // The area is cleared before updateFocusIndicator, which then sees no focus area in IDLE
        // and clears the indicator.
        clearFocusArea();
        callback.onFocusCancel();
        state = STATE_IDLE;
        updateFocusIndicator();
        handler.removeMessages(RESET_TOUCH_FOCUS);
    }

    public void clearFocusArea() {
        // Before the view is enabled, this returns early and focusAreas stays as it is.
        if (!enabled) {
            return;
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
        p.gravity = Gravity.CENTER;
        p.setMargins(0, 0, 0, 0);
        focusIndicator.clear();

        focusAreas = null;
    }

    // Scales the view size by the preview ratios, swapping them when the orientation is landscape
    public final void updateDisplaySize() {
        // Example: view 1080x1440 with widthRatio 1.333 and heightRatio 1 gives 1440x1440 at
        // orientation 0, and 1080x1920 at 90.
        if (orientation != 90 && orientation != 270) {
            previewHeight = (int) (viewHeight * heightRatio);
            previewWidth = (int) (viewWidth * widthRatio);
        } else {
            previewHeight = (int) (viewHeight * widthRatio);
            previewWidth = (int) (viewWidth * heightRatio);
        }
    }

    public void updateFocusIndicator() {
        if (!enabled) {
            return;
        }
        Recorder tracker = focusIndicator;
        // IDLE clears the indicator with no area and stops it with one. FOCUSING and FOCUS_SUCCESS
        // stop it. Finished states go through setRecording or setPaused, based on the mode and the
        // result.
        if (state == STATE_IDLE) {
            if (focusAreas == null) {
                tracker.clear();
            } else {
                tracker.stop();
            }
        } else if (state == STATE_FOCUSING || state == STATE_FOCUS_SUCCESS) {
            tracker.stop();
        } else {
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
                tracker.setRecording(false);
            } else if (this.state == STATE_FOCUS_AUTO_SUCCESS) {
                tracker.setRecording(false);
            } else if (this.state == STATE_FOCUS_FAIL) {
                tracker.setPaused(false);
            }
        }
    }

    /**
     * max is checked first, so when max is below min, as with an indicator larger than the view,
     * the result is max.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public final void updateMatrix() {

        // Without a view size the map would have zero scale, so the manager stays disabled until a
        // size is known. The inverse stored here maps view points into focus space.
        if (viewWidth != 0 && viewHeight != 0) {
            Matrix matrix = new Matrix();
            buildFocusMatrix(matrix, mirror, orientation, previewWidth,
                    previewHeight);

            matrix.invert(previewToFocusMatrix);
            enabled = true;
        }
    }

    /**
     * The bounds come from these parameters, which hide the fields of the same name; focusAt
     * passes the view size. Example: a 270 area tapped at (540,720) in a 1080x1440 view gives the
     * view rectangle (405,585,675,855) before it is mapped and rounded into rect.
     */
    public void calculateTapArea(int focusWidth, int focusHeight,
            float areaMultiple, int x, int y, int previewWidth,
            int previewHeight, Rect rect) {

        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);

        previewToFocusMatrix.mapRect(rectF);

        toRect(rectF, rect);
    }

    /**
     * canResetFocus decides whether finished or timed focus may go back to IDLE; the other methods
     * notify the caller of a start, a tap and a cancel.
     */
    public interface FocusCallback {
        public boolean canResetFocus();

        public void onAutoFocusStart();

        public void onFocusTap();

        public void onFocusCancel();
    }
}
