/*
 * Tracks tap-to-focus for an android.hardware.Camera preview. A tap in view pixels goes through an
 * inverted matrix into the driver's -1000..1000 area space and is stored as one focus area and one
 * metering area. Auto focus is then started through FocusCallback, or, without area focus, a
 * delayed reset is scheduled. Results from onAutoFocus and onAutoFocusMove move state among idle,
 * focusing, snap-on-finish, success and fail, and updateIndicator redraws the indicator to match.
 * A RESET_TOUCH_FOCUS handler message clears the areas 3000 ms later. Taps, indicator updates and
 * area clearing do nothing until setSurfaceSize gives a nonzero size and updateMatrix sets ready.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.common.util.LogUtils;

import com.velvovex.common.camera.FocusIndicatorRotateLayout;

import app.res.ids.ResIds;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class FocusManager {

	// Focus Statuses
	private static final int STATE_IDLE = 0;
	private static final int STATE_FOCUSING = 1;
	private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
	private static final int STATE_SUCCESS = 3;
	private static final int STATE_FAIL = 4;

	/**
	 * Holds one of the STATE_ values; it is public, so outside code can also write it directly.
	 */
	public int state = STATE_IDLE;

	public FocusIndicatorRotateLayout mFocusIndicatorRotate;

	public View mIndicatorObj;

	// Callback for focus start, auto focus and cancel
	public FocusCallback callback;

	private static final int RESET_TOUCH_FOCUS = 0;
	/**
	 * Delay in milliseconds before a finished or unsupported touch focus is cleared by the
	 * handler.
	 */
	private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
	public Parameters parameters;

	public Matrix matrix;
	public List<Area> focusAreas;
	public List<Area> meteringAreas;
	public String focusMode;
	public String requestedFocusMode;

	// Preview size
	public int previewWidth;
	public int previewHeight;
	/**
	 * Each preview side divided by the shorter side, so the shorter axis has scale 1; for a
	 * 1920x1080 preview, scaleX is about 1.778 and scaleY is 1.
	 */
	public float scaleX;
	public float scaleY;
	// Real view size, width, height
	public int viewWidth;
	public int viewHeight;

	// Handler message and ready
	public Handler handler;
	/**
	 * Set only by updateMatrix once the view has a nonzero size; it gates focusAtPoint,
	 * updateIndicator, clearFocusAreas and onAutoFocusMove.
	 */
	public boolean ready;

	public boolean mirror;
	public boolean autoFocusSupported;
	public boolean exposureLockSupported;

	public int orientation;
	public String[] focusModes;

	/**
	 * The view passed in must be a FocusIndicatorRotateLayout. setMirror calls updateMatrix, which
	 * returns early here because the view size is still 0.
	 */
	public FocusManager(String[] focusModes, View focusSurfaceObj,
			Parameters parameter, FocusCallback focusCallback, boolean tntialMirror,
			Looper loop) {
		handler = new MainHandler(loop);
		matrix = new Matrix();
		this.focusModes = focusModes;

		// Bind focus view
		bindIndicator(focusSurfaceObj);

		setParameters(parameter);
		callback = focusCallback;

		setMirror(tntialMirror);
	}

	/**
	 * Runs on the given looper and handles only RESET_TOUCH_FOCUS, which leads to resetFocus.
	 */
	public class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_TOUCH_FOCUS:
				onAutoFocusTimeout(FocusManager.this);
				break;
			}
		}
	}

	public static void onAutoFocusTimeout(FocusManager focusManager) {
		focusManager.resetFocus();
	}

	// Clean all the focus area and reset focus state
	public final void resetFocus() {
		// Before ready this clears nothing, but the cancel callback still fires; removing pending
		// messages keeps a stale reset from firing later.
		clearFocusAreas();
		callback.onFocusCancelled();

		// Reset focus statues
		state = STATE_IDLE;
		updateIndicator();
		handler.removeMessages(RESET_TOUCH_FOCUS);
	}

	public void cancelFocus() {
		cancelFocusAndReset();
	}

	public void resetState() {
		state = STATE_IDLE;
	}

	/**
	 * Only success or fail count as finished; idle and both focusing states return false.
	 */
	public boolean isFocusFinished() {
		if (state == STATE_SUCCESS || state == STATE_FAIL) {
			return true;
		} else {
			return false;
		}
	}

	// Recover focus mode from the parameters.
	public String getFocusMode() {
		// A requested mode is returned as is, without a support check; otherwise auto is chosen
		// when a touch area exists and area focus works, or else the first entry of focusModes the
		// camera supports. For example, with focusModes {continuous-picture, auto} and only auto
		// supported, the loop picks auto.
		if (requestedFocusMode != null)
			return requestedFocusMode;
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if (autoFocusSupported && focusAreas != null) {
			focusMode = Parameters.FOCUS_MODE_AUTO;
		} else {
			for (String mode : focusModes) {
				if (isSupported(mode, supportedFocusModes)) {
					focusMode = mode;
					break;
				}
			}
		}

		// If no candidate matched, focusMode still holds its previous value (possibly null); it
		// then falls to auto, or to whatever mode the parameters currently report.
		if (!isSupported(focusMode, supportedFocusModes)) {
			// Fall back to auto focus, or keep the mode the camera reports
			if (isSupported(Parameters.FOCUS_MODE_AUTO,
					parameters.getSupportedFocusModes()))
				focusMode = Parameters.FOCUS_MODE_AUTO;
			else
				focusMode = parameters.getFocusMode();
		}
		return focusMode;
	}

	public final boolean needsFocusArea() {
		// A null mode counts as needing an area; only infinity, fixed and EDOF report false.
		String focusMode = getFocusMode();
		if (focusMode == null) {
			return true;
		} else {
			return !(focusMode.equals(Parameters.FOCUS_MODE_INFINITY)
					|| focusMode.equals(Parameters.FOCUS_MODE_FIXED) || focusMode
						.equals(Parameters.FOCUS_MODE_EDOF));
		}
	}

	// Update UI Focus when catch the auto focus success or fail
	public void onAutoFocus(boolean focused) {
		// After a focus move during focusing, the result is recorded and the state returns to idle
		// at once if capture is ready.
		if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
			if (focused) {
				state = STATE_SUCCESS;
			} else {
				state = STATE_FAIL;
			}
			updateIndicator();
			resetIfIndle();
		} else if (state == STATE_FOCUSING) {
			if (focused) {
				state = STATE_SUCCESS;
			} else {
				state = STATE_FAIL;
			}
			updateIndicator();
			if (focusAreas != null)
				handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
						RESET_TOUCH_FOCUS_DELAY);
		}
	}

	public void onAutoFocusMove() {
		if (!ready)
			return;

		// While focusing in a mode that uses areas, switching to snap-on-finish sends the coming
		// onAutoFocus result down its resetting branch; success, fail or area-less modes reset
		// directly.
		if (needsFocusArea() && state != STATE_SUCCESS && state != STATE_FAIL) {
			if (state == STATE_FOCUSING) {
				state = STATE_FOCUSING_SNAP_ON_FINISH;
			} else if (state == STATE_IDLE) {
				resetIfIndle();
			}
			return;
		}
		resetIfIndle();
	}

	public final void resetIfIndle() {
		// Returns to idle only when the callback reports capture ready; otherwise the state and
		// any pending reset are kept.
		if (callback.isCaptureReady()) {
			state = STATE_IDLE;
			handler.removeMessages(RESET_TOUCH_FOCUS);
		}
	}


	// Match view size to preview size.
	public final void computeOrientedSize() {
		// At 90 or 270 degrees the view axes run across the sensor, so the scales swap. With
		// scaleX 1.778, scaleY 1 and a 1080x1920 view at 90, previewHeight is 3413 and
		// previewWidth is 1080.
		if (orientation == 90 || orientation == 270) {
			previewHeight = (int) (viewHeight * scaleX);
			previewWidth = (int) (viewWidth * scaleY);
		} else {
			previewHeight = (int) (viewHeight * scaleY);
			previewWidth = (int) (viewWidth * scaleX);
		}
	}

	public void setParameters(Parameters lastSetting) {
		parameters = lastSetting;
		// Focus areas and the exposure/white-balance locks need API 14; older builds report
		// neither.
		if (Build.VERSION.SDK_INT >= 14) {
			autoFocusSupported = parameters.getMaxNumFocusAreas() > 0
					&& isSupported("auto", parameters.getSupportedFocusModes());
			exposureLockSupported = parameters.isAutoExposureLockSupported()
					|| parameters.isAutoWhiteBalanceLockSupported();
		} else {
			autoFocusSupported = false;
			exposureLockSupported = false;
		}

		// The raw preview size is read here and then replaced by computeOrientedSize, which gives
		// 0 while the view size is still 0.
		previewWidth = parameters.getPreviewSize().width;
		previewHeight = parameters.getPreviewSize().height;

		scaleX = (float) previewWidth / Math.min(previewWidth, previewHeight);
		scaleY = (float) previewHeight / Math.min(previewWidth, previewHeight);
		computeOrientedSize();
	}

	public void setSurfaceSize(int width, int height) {
		// Runs only on a real change, so a repeated callback with the same size does not rebuild
		// the matrix.
		if (viewWidth != width || viewHeight != height) {
			viewWidth = width;
			viewHeight = height;
			computeOrientedSize();
			updateMatrix();

			// resize touch focus view
			int indicatorSize = (Math.min(viewWidth, viewHeight)) / 4;
			ViewGroup.LayoutParams layout = mFocusIndicatorRotate.getLayoutParams();
			layout.width = indicatorSize;
			layout.height = indicatorSize;
		}
	}


	// Recover indicator to original location
	public void cancelFocusAndReset() {
		// Unlike resetFocus, this fires no callback and leaves any pending reset message in place.
		state = STATE_IDLE;
		clearFocusAreas();
		updateIndicator();
	}

	public void updateIndicator() {
		if (!ready)
			return;

		FocusIndicatorRotateLayout focusIndicator = mFocusIndicatorRotate;

		if (state == STATE_IDLE) {
			if (focusAreas == null) {
				focusIndicator.clear();
			} else {
				focusIndicator.showStart();
			}
		} else if (state == STATE_FOCUSING || state == STATE_FOCUSING_SNAP_ON_FINISH) {
			focusIndicator.showStart();
		} else {
			// In continuous-picture mode, a finished focus shows success even when it failed.
			if (Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
				focusIndicator.showSuccess(false);
			} else if (state == STATE_SUCCESS) {
				focusIndicator.showSuccess(false);
			} else if (state == STATE_FAIL) {
				focusIndicator.showFail(false);
			}
		}
	}

	// Request to focus to a certain point of the tap surface
	public void focusAtPoint(int tapX, int tapY) {
		if (!ready)
			return;

		// Taps are ignored while a snap-on-finish focus is in progress; a running or finished
		// touch focus is cleared first so the new tap starts fresh.
		if (state != STATE_FOCUSING_SNAP_ON_FINISH) {
			// Reset touched focus
			if (focusAreas != null
					&& (state == STATE_FOCUSING || state == STATE_SUCCESS || state == STATE_FAIL))
				resetFocus();

			// The measured indicator size; it is 0 before the indicator has been laid out.
			int focusWidth = mFocusIndicatorRotate.getWidth();
			int focusHeight = mFocusIndicatorRotate.getHeight();

			// Create focus and metering areas on first tap
			if (focusAreas == null) {
				// The lists are built once per touch session, and later taps rewrite their rects
				// in place.
				focusAreas = new ArrayList<Area>();
				focusAreas.add(new Area(new Rect(), 1));
				meteringAreas = new ArrayList<Area>();
				meteringAreas.add(new Area(new Rect(), 1));
			}

			LogUtils.logError("Focus", "x: " + tapX + " y: " + tapY
					+ " mPreWidth: " + previewWidth + " mPreHeight: "
					+ previewHeight + " Ori: " + orientation);

			// The focus area matches the indicator size and the metering area is 1.5 times larger;
			// both are clamped inside the view before mapping.
			calculateTapArea(focusWidth, focusHeight, 1f, tapX, tapY,
					viewWidth, viewHeight, focusAreas.get(0).rect);
			calculateTapArea(focusWidth, focusHeight, 1.5f, tapX, tapY,
					viewWidth, viewHeight, meteringAreas.get(0).rect);

			LogUtils.logError("Focus",
					"mFocusArea: " + focusAreas.get(0).rect.toShortString());

			// Display indicator at touch location
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mFocusIndicatorRotate
					.getLayoutParams();

			// Centres the indicator on the tap but keeps it inside the view; a tap at x 10 with a
			// 270 px indicator in a 1080 px view gives left 0.
			int left = clamp(tapX - (focusWidth / 2), 0, viewWidth
					- focusWidth);
			int top = clamp(tapY - (focusHeight / 2), 0, viewHeight
					- focusHeight);

			layout.setMargins(left, top, 0, 0);
			layout.gravity = Gravity.TOP | Gravity.LEFT;
			mFocusIndicatorRotate.requestLayout();
			// Call focus started callback
			callback.onFocusStarted();
			// Without area focus, the indicator shows start and the areas are cleared 3 s later.
			if (autoFocusSupported) {
				beginAutoFocus();
			} else {
				updateIndicator();
				handler.removeMessages(RESET_TOUCH_FOCUS);
				handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS,
						RESET_TOUCH_FOCUS_DELAY);
			}
		}
	}

	public final void beginAutoFocus() {
		// Call auto focus start callback
		callback.startAutoFocus();
		// Dropping the pending reset keeps it from clearing the areas while this focus runs.
		state = STATE_FOCUSING;
		updateIndicator();
		handler.removeMessages(RESET_TOUCH_FOCUS);
	}

	// Map the area around the tap point to camera driver coordinates
	public void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple,
			int x, int y, int previewWidth, int previewHeight, Rect rect) {
		// For example, focusWidth 270 with multiple 1.5 gives 405, and a tap at x 540 gives left
		// 337 before mapping.
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		int left = clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
		int top = clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);

		RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
		// this.matrix is the inverse of the driver-to-view transform, so this turns view pixels
		// into driver coordinates.
		matrix.mapRect(rectF);
		rectFToRect(rectF, rect);
	}


	/**
	 * Max is tested first, so when max is below min, a value above max returns max.
	 */
	public static int clamp(int x, int min, int max) {
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}

	// Clear the focus area and recenter the indicator
	public void clearFocusAreas() {
		if (!ready)
			return;
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mFocusIndicatorRotate
				.getLayoutParams();
		layout.gravity = Gravity.CENTER;
		layout.setMargins(0, 0, 0, 0);
		mFocusIndicatorRotate.clear();
		// Reset focus/metering area matrix
		focusAreas = null;
		meteringAreas = null;
	}

	public static boolean isSupported(String value, List<String> supported) {
		// A null list counts as unsupported.
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		computeOrientedSize();
		updateMatrix();
	}

	// Bind the indicator to target variable
	public void bindIndicator(View focusSurface) {
		// Throws if the view is not a FocusIndicatorRotateLayout; the indicator child is looked up
		// inside it by id.
		mFocusIndicatorRotate = (FocusIndicatorRotateLayout) focusSurface;
		mIndicatorObj = focusSurface.findViewById(ResIds.focus_indicator);
	}

	public List<Area> getFocusAreas() {
		return focusAreas;
	}

	public boolean isAutoFocusSupported() {
		return autoFocusSupported;
	}

	public boolean isFocusing() {
		return state == FocusManager.STATE_FOCUSING;
	}

	// Set the preview to be mirror or not
	public void setMirror(boolean value) {
		mirror = value;
		updateMatrix();
	}

	// Build the matrix that maps view coordinates to camera driver coordinates
	public final void updateMatrix() {
		// Without a view size this returns before ready is set, so the manager stays inert.
		if (viewHeight == 0 || viewWidth == 0)
			return;
		Matrix matrix = new Matrix();
		// The transform is sized from the oriented preview dimensions, then inverted into the
		// shared matrix.
		prepareMatrix(matrix, mirror, orientation, previewWidth, previewHeight);
		matrix.invert(this.matrix);
		ready = true;
	}

	// prepare the transform matrix
	public static void prepareMatrix(Matrix matrix, boolean mirrorIn,
			int displayOrientation, int viewWidol, int viewHeight) {
		// The steps run in this order: mirror, rotate, scale 2000 units to size, then shift to the
		// centre. With width 1080, driver x 1000 maps to 1000*1080/2000+540 = 1080, and -1000 maps
		// to 0.
		matrix.setScale(mirrorIn ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, -1000) to (1000,
		// 1000).UI coordinates range from (0, 0) to (width, height).
		matrix.postScale(viewWidol / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidol / 2f, viewHeight / 2f);
	}

	public static void rectFToRect(RectF rectF, Rect rect) {
		// Each edge is rounded to the nearest pixel.
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}

	// callback for auto focus / tap
	public interface FocusCallback {
		/**
		 * Gates resetIfIndle: state returns to idle only when this returns true.
		 */
		boolean isCaptureReady();

		void onFocusCancelled();

		void startAutoFocus();

		void onFocusStarted();
	}
}
