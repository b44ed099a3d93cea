/*
 * Applies a movable blur effect to an OpenGL texture and lets touch gestures position it, keeping
 * all state in static fields that the UI thread and the GL thread share. There are two gesture
 * controllers. CircleTouch keeps a pixel-space center and radius, and TiltShiftTouch adds a band
 * radius and a slope. drawFrame reads these values, normalizes them to 0..1 and passes them as
 * uniforms to lazily compiled shader programs, rendering into outputBuffer for selectBuffer to
 * hand on. While a fade is active, a single visibility-weighted pass is drawn with blurAmount;
 * once hidden, four ping-pong passes run between tempBuffer and outputBuffer. onSurfaceChanged
 * must run before touches or frames, because it supplies both the view and the sizes that every
 * normalization divides by.
 */
package app.shutter;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.common.util.LogUtils;
import app.filter2.Filter;
import app.filter2.GlUtil;
import app.imagecache.TiltSupport;
import app.res.ids.GlShaderRes;

public class BlurEffect {
	/**
	 * Last surface size given to onSurfaceChanged, which also passes it on to both gesture
	 * controllers.
	 */
	public static int viewWidth;
	public static int viewHeight;

	/**
	 * Pinch and drag state for the round blur (mode -1), stored in view pixels and clamped to the
	 * view bounds after every gesture step.
	 */
	public static class CircleTouch {
		public static int centerX = 0;
		public static int centerY = 0;
		public static int width = 0;
		public static int height = 0;
		public static int radius = 0;
		public static ScaleGestureDetector scaleDetector = null;
		public static GestureDetector scrollDetector = null;

		public static int getHeight() {
			return CircleTouch.height;
		}

		public static int getRadius() {
			return CircleTouch.radius;
		}

		public static int setRadius(int radius) {
			CircleTouch.radius = radius;
			return CircleTouch.radius;
		}

		/**
		 * The compound assignment multiplies in float and then truncates to int, so 270 scaled by
		 * 1.05 gives 283.5, stored as 283.
		 */
		public static int scaleRadius(float scale) {
			radius *= scale;
			return CircleTouch.radius;
		}

		public static int getCenterX() {
			return CircleTouch.centerX;
		}

		public static int setCenterX(int x) {
			CircleTouch.centerX = x;
			return CircleTouch.centerX;
		}

		/**
		 * The int += float conversion truncates toward zero, so a center of 100 moved by 0.6 stays
		 * at 100 and sub-pixel movements are lost.
		 */
		public static int moveCenterX(float dX) {
			CircleTouch.centerX += dX;
			return CircleTouch.centerX;
		}

		/**
		 * Used by scrolling, whose distances are reported as previous position minus current
		 * position, so subtracting them makes the center follow the finger.
		 */
		public static int moveCenterXBack(float dX) {
			CircleTouch.centerX -= dX;
			return CircleTouch.centerX;
		}

		public static int getCenterY() {
			return CircleTouch.centerY;
		}

		public static int setCenterY(int y) {
			CircleTouch.centerY = y;
			return CircleTouch.centerY;
		}

		public static int moveCenterY(float dY) {
			CircleTouch.centerY += dY;
			return CircleTouch.centerY;
		}

		public static int moveCenterYBack(float dY) {
			CircleTouch.centerY -= dY;
			return CircleTouch.centerY;
		}

		public static int getWidth() {
			return CircleTouch.width;
		}

		/**
		 * The radius is scaled by the shorter side, so with a 1080x1920 view and the default
		 * radius of 270 this gives 270/1080 = 0.25. While width and height are still 0, the float
		 * division gives NaN.
		 */
		public static float getNormalizedRadius() {
			return ((float) radius) / Math.min(height, width);
		}

		/**
		 * The center is divided by its own axis, so the default 540 of 1080 gives 0.5.
		 */
		public static float getNormalizedCenterX() {
			return ((float) centerX) / width;
		}

		public static float getNormalizedCenterY() {
			return ((float) centerY) / height;
		}

		/**
		 * Needs getSurfaceView() to be non-null for its Context, which handleTouch checks before
		 * creating the detector lazily.
		 */
		public static void createScrollDetector() {
			CircleTouch.scrollDetector = new GestureDetector(BlurEffect
				.getSurfaceView().getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					// 平移
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						CircleTouch.moveCenterXBack(distanceX);
						CircleTouch.moveCenterYBack(distanceY);

						// Keeps the center within [0, width] x [0, height] inclusive, so the
						// center can reach the edge but never leave the image.
						CircleTouch.setCenterX(Math.min(
								Math.max(0, CircleTouch.getCenterX()),
								CircleTouch.getWidth()));
						CircleTouch.setCenterY(Math.min(
								Math.max(0, CircleTouch.getCenterY()),
								CircleTouch.getHeight()));
						return true;
					}
				});
		}

		// 缩放
		public static void createScaleDetector() {
			// One pinch both resizes the circle and pans it by the movement of the pinch midpoint.
			CircleTouch.scaleDetector = new ScaleGestureDetector(BlurEffect
				.getSurfaceView().getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					// Midpoint from the previous scale event. The listener instance keeps it
					// between events, and onScaleBegin resets it.
					public float lastFocusX;
					public float lastFocusY;

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						CircleTouch.scaleRadius(detector.getScaleFactor());
						// Limits the radius to between 60 and half the shorter side, so a
						// 1080-wide view allows 60..540. Because the outer call is min, a view
						// narrower than 120 caps the radius below 60.
						CircleTouch
							.setRadius(Math.min(Math.max(
								CircleTouch.getRadius(), 60), Math.min(
								CircleTouch.getHeight(), CircleTouch.getWidth()) / 2));

						float focusX = detector.getFocusX();
						float focusY = detector.getFocusY();
						// Movement of the pinch midpoint since the last event. Without the seeding
						// in onScaleBegin, the first event would jump by the distance from a stale
						// midpoint.
						float dx = focusX - lastFocusX;
						float dy = focusY - lastFocusY;

						lastFocusX = focusX;
						lastFocusY = focusY;

						CircleTouch.moveCenterX(dx);
						CircleTouch.moveCenterY(dy);

						CircleTouch.setCenterX(Math.min(
								Math.max(0, CircleTouch.getCenterX()),
								CircleTouch.getWidth()));
						CircleTouch.setCenterY(Math.min(
								Math.max(0, CircleTouch.getCenterY()),
								CircleTouch.getHeight()));

						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// Records the starting midpoint so that the first onScale pans only by
						// real movement.
						lastFocusX = detector.getFocusX();
						lastFocusY = detector.getFocusY();
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {

					}
				});
		}

		/**
		 * Returns false without consuming anything until a surface view is known.
		 */
		public static boolean handleTouch(MotionEvent event) {
			if (BlurEffect.getSurfaceView() == null) {
				return false;
			}

			if (CircleTouch.scaleDetector == null) {
				CircleTouch.createScaleDetector();
			}

			// Both detectors see every event so that pinch and drag can both be tracked in the
			// same stream; the scale detector runs first, so a pinch step is applied before any
			// scroll step from the same event.
			boolean scaleDeteced = CircleTouch.scaleDetector
				.onTouchEvent(event);

			if (CircleTouch.scrollDetector == null) {
				CircleTouch.createScrollDetector();
			}

			boolean scrollDeteced = CircleTouch.scrollDetector
				.onTouchEvent(event);

			// Redraws after any consumed gesture so the new center and radius show even in
			// RENDERMODE_WHEN_DIRTY.
			if (scaleDeteced || scrollDeteced) {
				BlurEffect.getSurfaceView().requestRender();
				return true;
			}
			return false;
		}

		/**
		 * Puts the circle in the middle of the view with a radius of a quarter of its width, so
		 * 1080x1920 gives center (540, 960) and radius 270.
		 */
		public static void resetCenter() {
			CircleTouch.centerX = CircleTouch.width / 2;
			CircleTouch.centerY = CircleTouch.height / 2;
			CircleTouch.radius = CircleTouch.width / 4;
		}

		/**
		 * The size must be set before the reset, because the reset derives the defaults from it.
		 */
		public static void setSize(int width, int height) {
			CircleTouch.width = width;
			CircleTouch.height = height;
			CircleTouch.resetCenter();
		}
	}

	/**
	 * Pinch, drag and rotate state for the tilt-shift band (mode -2): a center point, a band
	 * radius and the band's slope, all in view pixels.
	 */
	public static class TiltShiftTouch {
		public static int centerX = 0;
		public static int centerY = 0;
		public static int width = 0;
		public static int height = 0;
		public static int blurRadius = 0;
		/**
		 * The band direction as dy/dx, where 0 is horizontal. Rotation stores tan(angle), so a
		 * band near vertical gives a very large value.
		 */
		public static float slope = 0;
		public static ScaleGestureDetector scaleDetector = null;
		public static GestureDetector scrollDetector = null;

		public static int getCenterX() {
			return TiltShiftTouch.centerX;
		}

		public static int setCenterX(int x) {
			TiltShiftTouch.centerX = x;
			return TiltShiftTouch.centerX;
		}

		public static int moveCenterX(float dX) {
			TiltShiftTouch.centerX += dX;
			return TiltShiftTouch.centerX;
		}

		public static int moveCenterXBack(float dX) {
			TiltShiftTouch.centerX -= dX;
			return TiltShiftTouch.centerX;
		}

		public static int getCenterY() {
			return TiltShiftTouch.centerY;
		}

		public static int setCenterY(int y) {
			TiltShiftTouch.centerY = y;
			return TiltShiftTouch.centerY;
		}

		public static int moveCenterY(float dY) {
			TiltShiftTouch.centerY += dY;
			return TiltShiftTouch.centerY;
		}

		public static int moveCenterYBack(float dY) {
			TiltShiftTouch.centerY -= dY;
			return TiltShiftTouch.centerY;
		}

		public static int getWidth() {
			return TiltShiftTouch.width;
		}

		public static int getHeight() {
			return TiltShiftTouch.height;
		}

		public static float getSlope() {
			return TiltShiftTouch.slope;
		}

		public static float setSlope(float slope) {
			TiltShiftTouch.slope = slope;
			return TiltShiftTouch.slope;
		}

		public static int getBlurRadius() {
			return TiltShiftTouch.blurRadius;
		}

		public static int setBlurRadius(int radius) {
			TiltShiftTouch.blurRadius = radius;
			return TiltShiftTouch.blurRadius;
		}

		/**
		 * Truncates as in CircleTouch.scaleRadius: a radius of 180 scaled by 0.9 becomes 162.
		 */
		public static int scaleBlurRadius(float scale) {
			TiltShiftTouch.blurRadius *= scale;
			return TiltShiftTouch.blurRadius;
		}

		/**
		 * Returns the same field as getSlope; this is the one drawFrame passes to the shaders as
		 * k.
		 */
		public static float getSlopeValue() {
			return TiltShiftTouch.slope;
		}

		/**
		 * With the default of 180 on a 1080-wide view this gives 180/1080 ≈ 0.167.
		 */
		public static float getNormalizedBlurRadius() {
			return ((float) blurRadius) / Math.min(height, width);
		}

		public static float getNormalizedCenterX() {
			return ((float) centerX) / width;
		}

		public static float getNormalizedCenterY() {
			return ((float) centerY) / height;
		}

		public static void createScrollDetector() {
			TiltShiftTouch.scrollDetector = new GestureDetector(BlurEffect
				.getSurfaceView().getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					// 平移
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// distanceX and distanceY are previous minus current, so subtracting them
						// drags the band center with the finger.
						TiltShiftTouch.moveCenterXBack(distanceX);
						TiltShiftTouch.moveCenterYBack(distanceY);

						TiltShiftTouch.setCenterX(Math.min(Math.max(0,
								TiltShiftTouch.getCenterX()),
								TiltShiftTouch.getWidth()));
						TiltShiftTouch.setCenterY(Math.min(Math.max(0,
								TiltShiftTouch.getCenterY()),
								TiltShiftTouch.getHeight()));

						return true;
					}
				});
		}

		// 缩放
		public static void createScaleDetector() {
			TiltShiftTouch.scaleDetector = new ScaleGestureDetector(BlurEffect
				.getSurfaceView().getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					public float lastFocusX;
					public float lastFocusY;
					// Computed once, when the listener is built on the first touch, as 10% of the
					// shorter side (108 for 1080x1920). Later size changes do not update it.
					public int tolerance = (int) (Math.min(
						TiltShiftTouch.getWidth(), TiltShiftTouch.getHeight()) * 0.1f);
					// About one degree in radians: smaller rotations within a single event are
					// ignored.
					public double angleThreshold = 0.01745329;

					// If line defined by points (centerX, centerY) and (focusX, focusY)
					// is too close to TiltShiftTouch we whould snap to it.
					public final void snapToLine(float focusX, float focusY) {
						// Measures the vertical offset of the focus from the line y = slope*x +
						// (cy - cx*slope) through the current center, not the perpendicular
						// distance. For example, slope 0, center (540, 960) and focus (300, 1000)
						// give |1000 - 960| = 40, which is within a tolerance of 108, so the
						// center snaps.
						if (Math
							.abs(focusY
								- TiltShiftTouch.getSlope() * focusX
								- (TiltShiftTouch.getCenterY() - TiltShiftTouch
									.getCenterX()
									* TiltShiftTouch.getSlope())) <= tolerance) {
							// Shallow lines take the focus x and compute y on the line; steep
							// lines do the reverse, so the division by slope in the else branch
							// never runs when the slope is 0.
							if (TiltShiftTouch.getSlope() > -1
								&& TiltShiftTouch.getSlope() < 1) {
								// Y must be computed before x is changed, because the intercept
								// uses the current centerX. Swapping the order would collapse the
								// result to the old centerY. In the example, y stays 960 and x
								// becomes 300.
								TiltShiftTouch.setCenterY((int) (TiltShiftTouch
									.getSlope()
									* focusX
									+ TiltShiftTouch.getCenterY()
									- TiltShiftTouch.getCenterX()
									* TiltShiftTouch.getSlope()));
								TiltShiftTouch.setCenterX((int) (focusX));
							} else {
								// Solves x = (focusY - intercept) / slope using the old centerY,
								// so centerY may be overwritten only after this step.
								TiltShiftTouch
									.setCenterX((int) ((focusY - (TiltShiftTouch
										.getCenterY() - TiltShiftTouch.getCenterX()
										* TiltShiftTouch.getSlope())) / TiltShiftTouch
										.getSlope()));
								TiltShiftTouch.setCenterY((int) (focusY));
							}
						}
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Rotation applies only when TiltSupport.isTiltRotationEnabled() returns
						// true; otherwise the slope is left unchanged.
						if (TiltSupport.isTiltRotationEnabled()) {
							double oldAngle = Math.atan(TiltShiftTouch
								.getSlope());
							double oldPointerAngle = Math.atan2(
								detector.getPreviousSpanY(),
								detector.getPreviousSpanX());
							double newPointerAngle = Math.atan2(
								detector.getCurrentSpanY(),
								detector.getCurrentSpanX());

							// Angle turned by the two-finger span since the previous event, added
							// to the current band angle atan(slope). For example, slope 0 with the
							// span going from 0.5 to 0.4 rad gives tan(0.1) ≈ 0.1003.
							double deltaPointerAngle = oldPointerAngle
								- newPointerAngle;
							// The detector's previous span moves on with every event, so changes
							// below the threshold are dropped, not carried into later events.
							if (Math.abs(deltaPointerAngle) > angleThreshold) {
								TiltShiftTouch.setSlope((float) Math
									.tan(deltaPointerAngle + oldAngle));
							}
						}

						TiltShiftTouch.scaleBlurRadius(detector.getScaleFactor());
						LogUtils
							.logError(
								"TiltShift",
								"radius: " + TiltShiftTouch.getBlurRadius()
									+ " scaleFactor: "
									+ detector.getScaleFactor());
						// Limits the band radius to between 40 and half the shorter side; the
						// outer min wins on very small views.
						TiltShiftTouch.setBlurRadius(Math.min(Math.max(
							TiltShiftTouch.getBlurRadius(), 40), Math.min(
							TiltShiftTouch.getHeight(), TiltShiftTouch.getWidth()) / 2));

						float focusX = detector.getFocusX();
						float focusY = detector.getFocusY();
						float dx = focusX - lastFocusX;
						float dy = focusY - lastFocusY;

						// Stored after dx and dy are taken, so each event pans only by its own
						// midpoint movement.
						lastFocusX = detector.getFocusX();
						lastFocusY = detector.getFocusY();

						TiltShiftTouch.moveCenterX(dx);
						TiltShiftTouch.moveCenterY(dy);

						TiltShiftTouch.setCenterX(Math.min(Math.max(0,
								TiltShiftTouch.getCenterX()),
								TiltShiftTouch.getWidth()));
						TiltShiftTouch.setCenterY(Math.min(Math.max(0,
								TiltShiftTouch.getCenterY()),
								TiltShiftTouch.getHeight()));
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						lastFocusX = detector.getFocusX();
						lastFocusY = detector.getFocusY();

						// At the start of a pinch, a focus near the band's line moves the center
						// onto the line under the fingers before scaling and panning begin.
						snapToLine(lastFocusX, lastFocusY);
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {

					}
				});
		}

		/**
		 * Same flow as CircleTouch.handleTouch: detectors are created lazily from the surface
		 * view's Context, and any consumed event requests a redraw.
		 */
		public static boolean handleTouch(MotionEvent event) {
			if (BlurEffect.getSurfaceView() == null) {
				return false;
			}

			if (TiltShiftTouch.scaleDetector == null) {
				TiltShiftTouch.createScaleDetector();
			}

			boolean scaleDeteced = TiltShiftTouch.scaleDetector
				.onTouchEvent(event);

			if (TiltShiftTouch.scrollDetector == null) {
				TiltShiftTouch.createScrollDetector();
			}

			boolean scrollDeteced = TiltShiftTouch.scrollDetector
				.onTouchEvent(event);

			if (scaleDeteced || scrollDeteced) {
				BlurEffect.getSurfaceView().requestRender();
				return true;
			}
			return false;
		}

		/**
		 * Centers the band with a radius of one sixth of the width and a horizontal slope, so
		 * 1080x1920 gives (540, 960) and 180.
		 */
		public static void resetCenter() {
			TiltShiftTouch.centerX = TiltShiftTouch.width / 2;
			TiltShiftTouch.centerY = TiltShiftTouch.height / 2;
			TiltShiftTouch.blurRadius = TiltShiftTouch.width / 6;
			TiltShiftTouch.slope = 0;
		}

		public static void setSize(int width, int height) {
			TiltShiftTouch.width = width;
			TiltShiftTouch.height = height;
			TiltShiftTouch.resetCenter();
		}
	}

	/**
	 * 0 turns the effect off, -1 selects the circle and -2 selects the tilt-shift band; drawFrame
	 * and handleTouch do nothing for any other value.
	 */
	public static int mode = 0;
	/**
	 * Fade phase handled by updateFadeAnimation, starting hidden.
	 */
	public static int phase = -5;
	/**
	 * Visibility passed to the single-pass shaders, kept between 0 and 1 by updateFadeAnimation.
	 */
	public static float blurAmount;
	/**
	 * Time in milliseconds when the current fade started, set by touches and startFadeOut.
	 */
	public static long startTime;

	public static GLSurfaceView surfaceView = null;
	/**
	 * Shader sources are read once, when the class is initialized; the matching programs are
	 * compiled on first draw.
	 */
	public static final String kernelSource = GlUtil
		.readRawResource(GlShaderRes.kernelBlurFragment);
	public static final String visibilitySource = GlUtil
		.readRawResource(GlShaderRes.visibilityBlurFragment);
	/**
	 * Program handles, where 0 means not yet built, so the draw methods compile on first use and
	 * reset() forces a rebuild.
	 */
	public static int visibilityProgram = 0;
	public static int ellipticProgram = 0;

	// 这是屏幕顶点输入代码
	public static final String vertexSource = GlUtil
		.readRawResource(GlShaderRes.blurVertex);
	// 这是椭圆的模糊的核心代码
	public static final String ellipticSource = GlUtil
		.readRawResource(GlShaderRes.ellipticBlurFragment);
	public static final String circleSource = GlUtil
		.readRawResource(GlShaderRes.circleBlurFragment);

	public static int circleProgram = 0;
	public static int kernelProgram = 0;
	/**
	 * Only updateTarget and reset() use this reference.
	 */
	public static Filter lastTarget = null;
	/**
	 * Render targets that drawFrame reuses through GlUtil.prepareRenderTarget. outputBuffer always
	 * holds the finished frame, and tempBuffer is the intermediate for the four-pass path.
	 */
	public static GlUtil.RenderTarget outputBuffer = null;
	public static GlUtil.RenderTarget tempBuffer = null;
	/**
	 * Set by setMode and cleared at the start of drawFrame, so updateTarget reports false until
	 * one frame has been drawn after a mode change.
	 */
	public static boolean resetPending = false;

	public static GLSurfaceView getSurfaceView() {

		return BlurEffect.surfaceView;
	}

	/**
	 * Advances blurAmount for the current phase; drawFrame calls it once per frame while the phase
	 * is not hidden.
	 */
	public static void updateFadeAnimation() {
		// hidden
		if (BlurEffect.phase == -5) {
			BlurEffect.blurAmount = 0;
		}
		// fully shown
		if (BlurEffect.phase == -6) {
			BlurEffect.blurAmount = 1;
		}
		// fade in
		if (BlurEffect.phase == -8) {
			if (BlurEffect.blurAmount < 0) {
				BlurEffect.blurAmount = 0;
			}
			// Elapsed time since the fade began, not since the last frame. Frames at 100, 200 and
			// 300 ms give 0.2, 0.6 and 1.2, clamped to 1 with the phase set to -6.
			float delta = System.currentTimeMillis() - BlurEffect.startTime;
			BlurEffect.blurAmount += 0.002f * delta;
			// The 500 ms limit ends the fade-in even if frames are sparse.
			if (BlurEffect.blurAmount >= 1 || delta >= 500.0f) {
				BlurEffect.blurAmount = 1;
				BlurEffect.phase = -6;
			}
		}

		// fade out
		if (BlurEffect.phase == -7) {
			if (BlurEffect.blurAmount > 1) {
				BlurEffect.blurAmount = 1;
			}
			float delta = System.currentTimeMillis() - BlurEffect.startTime;
			// Also based on total elapsed time. Starting from 1, a frame at 400 ms gives 0.8 and
			// one at 800 ms gives 0.4, which ends the fade.
			BlurEffect.blurAmount -= 0.0005f * delta;
			// The fade ends at 0.4 or after 2000 ms; blurAmount then drops straight to 0 and the
			// phase becomes hidden, so the next frame takes the multi-pass branch of drawFrame.
			if (BlurEffect.blurAmount <= 0.4 || delta >= 2000.0f) {
				BlurEffect.blurAmount = 0;
				BlurEffect.phase = -5;
				LogUtils.logError("Blur", "Fade Out To 0");
			}
		}
	}

	/**
	 * Returns true only when the same Filter as the last call is passed and no mode change is
	 * waiting for a frame. A new target is recorded, but the call still returns false.
	 */
	public static boolean updateTarget(Filter target) {
		if (BlurEffect.resetPending) {
			return false;
		}
		if (BlurEffect.lastTarget == target) {
			return true;
		}
		BlurEffect.lastTarget = target;
		return false;

	}

	/**
	 * Renders the effect for inputTexture into outputBuffer at width x height. Assumes
	 * onSurfaceChanged has set surfaceView and the controller sizes.
	 */
	public static void drawFrame(int inputTexture, int width, int height,
			boolean force) {
		// Cleared first on every call, even when the mode is off, so a mode change is acknowledged
		// by the next frame.
		BlurEffect.resetPending = false;
		// With the effect off or the mode unknown, the method only stops continuous rendering and
		// leaves outputBuffer untouched.
		if (BlurEffect.mode == 0) {
			BlurEffect.surfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			return;
		} else if (BlurEffect.mode != -1 && BlurEffect.mode != -2) {
			BlurEffect.surfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			return;
		}
		// force abandons any fade and goes straight to the hidden multi-pass path in this same
		// frame.
		if (force) {
			BlurEffect.blurAmount = 0;
			BlurEffect.phase = -5;
		}

		// Fading or fully shown: one pass into outputBuffer, weighted by blurAmount.
		if (BlurEffect.phase != -5) {
			// 非隐藏模式才进入,创建blur
			BlurEffect.outputBuffer = GlUtil.prepareRenderTarget(
				BlurEffect.outputBuffer, android.opengl.GLES20.GL_TEXTURE0,
				width, height);
			// The target must be attached before the clear and the draw so that both affect
			// outputBuffer. The fade is updated next, so this frame already uses the new
			// blurAmount.
			BlurEffect.outputBuffer.attach();
			// 此方法可以将相应的buffer数据清空，由参数决定清空的buffer类型。
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);

			// 更新动画
			BlurEffect.updateFadeAnimation();

			// mode == -1时
			if (BlurEffect.mode == -1) {
				// The circle controller's pixel values are converted to fractions of the view
				// before being passed to the shader.
				BlurEffect.drawCircleBlur(
					inputTexture,
					BlurEffect.CircleTouch.getNormalizedCenterX(),
					BlurEffect.CircleTouch.getNormalizedCenterY(),
					BlurEffect.CircleTouch.getNormalizedRadius(),
					BlurEffect.blurAmount);
			} else
			// mode == -2时
			if (BlurEffect.mode == -2) {
				BlurEffect.drawVisibilityBlur(
					inputTexture,
					BlurEffect.TiltShiftTouch.getNormalizedCenterX(),
					BlurEffect.TiltShiftTouch.getNormalizedCenterY(),
					BlurEffect.TiltShiftTouch.getNormalizedBlurRadius(),
					BlurEffect.TiltShiftTouch.getSlopeValue(),
					BlurEffect.blurAmount);
			}

		} else {
			// Hidden phase: four ping-pong passes on the same circle geometry. Input goes to temp
			// with multipliers (1,0), temp to output with (0,1), output to temp with (1,1), and
			// temp to output with (1,-1).
			if (BlurEffect.mode == -1) {
				BlurEffect.tempBuffer = GlUtil.prepareRenderTarget(
					BlurEffect.tempBuffer, android.opengl.GLES20.GL_TEXTURE0,
					width, height);
				BlurEffect.tempBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				// 此处就是要传进去的参数
				BlurEffect.drawEllipticBlur(inputTexture,
					BlurEffect.CircleTouch.getNormalizedCenterX(),
					BlurEffect.CircleTouch.getNormalizedCenterY(),
					BlurEffect.CircleTouch.getNormalizedRadius(), 1, 0);

				// Prepared after tempBuffer so that the passes can alternate. Each pass reads the
				// texture that the previous pass wrote and writes the other buffer.
				BlurEffect.outputBuffer = GlUtil.prepareRenderTarget(
					BlurEffect.outputBuffer,
					android.opengl.GLES20.GL_TEXTURE0, width, height);
				BlurEffect.outputBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				// Reads the first pass's result; it must never read and write the same buffer in
				// one pass.
				BlurEffect.drawEllipticBlur(BlurEffect.tempBuffer.texture,
					BlurEffect.CircleTouch.getNormalizedCenterX(),
					BlurEffect.CircleTouch.getNormalizedCenterY(),
					BlurEffect.CircleTouch.getNormalizedRadius(), 0, 1);

				// tempBuffer is reused as a target here; its texture is no longer needed because
				// outputBuffer now holds the second pass.
				BlurEffect.tempBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				BlurEffect.drawEllipticBlur(BlurEffect.outputBuffer.texture,
					BlurEffect.CircleTouch.getNormalizedCenterX(),
					BlurEffect.CircleTouch.getNormalizedCenterY(),
					BlurEffect.CircleTouch.getNormalizedRadius(), 1, 1);

				BlurEffect.outputBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				// The last pass writes outputBuffer, the buffer that selectBuffer returns for
				// non-zero modes.
				BlurEffect.drawEllipticBlur(BlurEffect.tempBuffer.texture,
					BlurEffect.CircleTouch.getNormalizedCenterX(),
					BlurEffect.CircleTouch.getNormalizedCenterY(),
					BlurEffect.CircleTouch.getNormalizedRadius(), 1, -1);
			} else if (BlurEffect.mode == -2) {
				// Same four-pass ping-pong for the tilt-shift band, also passing the slope as k to
				// the kernel program.
				BlurEffect.tempBuffer = GlUtil.prepareRenderTarget(
					BlurEffect.tempBuffer, android.opengl.GLES20.GL_TEXTURE0,
					width, height);
				BlurEffect.tempBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				BlurEffect.drawKernelBlur(inputTexture,
					BlurEffect.TiltShiftTouch.getNormalizedCenterX(),
					BlurEffect.TiltShiftTouch.getNormalizedCenterY(),
					BlurEffect.TiltShiftTouch.getNormalizedBlurRadius(),
					BlurEffect.TiltShiftTouch.getSlopeValue(), 1, 0);

				BlurEffect.outputBuffer = GlUtil.prepareRenderTarget(
					BlurEffect.outputBuffer,
					android.opengl.GLES20.GL_TEXTURE0, width, height);
				BlurEffect.outputBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				BlurEffect.drawKernelBlur(BlurEffect.tempBuffer.texture,
					BlurEffect.TiltShiftTouch.getNormalizedCenterX(),
					BlurEffect.TiltShiftTouch.getNormalizedCenterY(),
					BlurEffect.TiltShiftTouch.getNormalizedBlurRadius(),
					BlurEffect.TiltShiftTouch.getSlopeValue(), 0, 1);

				BlurEffect.tempBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				BlurEffect.drawKernelBlur(BlurEffect.outputBuffer.texture,
					BlurEffect.TiltShiftTouch.getNormalizedCenterX(),
					BlurEffect.TiltShiftTouch.getNormalizedCenterY(),
					BlurEffect.TiltShiftTouch.getNormalizedBlurRadius(),
					BlurEffect.TiltShiftTouch.getSlopeValue(), 1, 1);

				BlurEffect.outputBuffer.attach();
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
				BlurEffect.drawKernelBlur(BlurEffect.tempBuffer.texture,
					BlurEffect.TiltShiftTouch.getNormalizedCenterX(),
					BlurEffect.TiltShiftTouch.getNormalizedCenterY(),
					BlurEffect.TiltShiftTouch.getNormalizedBlurRadius(),
					BlurEffect.TiltShiftTouch.getSlopeValue(), 1, -1);

			}
			// Stops continuous rendering after the passes. handleTouch and startFadeOut switch it
			// back on while a fade is running.
			LogUtils.logError("Blur", "state == HIDE ");
			BlurEffect.surfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

	}

	/**
	 * Draws a full-screen square with the elliptic program, sampling inputTexture on texture unit
	 * 1. The program is built on first use, and uniform locations are looked up on every call.
	 */
	public static void drawEllipticBlur(int inputTexture, float centerX,
			float centerY, float radius, int xMutiplier, int yMutiplier) {
		if (BlurEffect.ellipticProgram == 0) {
			BlurEffect.ellipticProgram = GlUtil.createProgram(
				GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					BlurEffect.vertexSource), GlUtil.compileShader(
					GLES20.GL_FRAGMENT_SHADER, BlurEffect.ellipticSource),
				new String[]{
					"aPosition"
				});
		}

		GLES20.glUseProgram(BlurEffect.ellipticProgram);
		int positionAttrib = GLES20.glGetAttribLocation(
			BlurEffect.ellipticProgram, "aPosition");
		int inputUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "inputImageTexture");
		int centerXUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "centerX");
		int centerYUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "centerY");
		int radiusUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "radius");
		int xMutiplierUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "xMutiplier");
		int yMutiplierUniform = GLES20.glGetUniformLocation(
			BlurEffect.ellipticProgram, "yMutiplier");

		// The multipliers are sent as ints with glUniform1i, matching the int parameters.
		GLES20.glUniform1i(xMutiplierUniform, xMutiplier);
		GLES20.glUniform1i(yMutiplierUniform, yMutiplier);

		GLES20.glUniform1f(centerXUniform, centerX);
		GLES20.glUniform1f(centerYUniform, centerY);
		GLES20.glUniform1f(radiusUniform, radius);

		// The input is bound to unit 1 and the sampler uniform is pointed at unit 1; these two
		// must match.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputUniform, 1 /* Texture unit 1 */);

		GlUtil.drawSquare(positionAttrib);

		// Reports any GL error raised by the setup and the draw above; the circle, kernel and
		// visibility draws use the same label.
		GlUtil.checkGlError("drawBlur Circle end");

	}

	/**
	 * Single-pass circle draw. Same setup as drawEllipticBlur, but takes a float visibility
	 * (blurAmount) instead of pass multipliers.
	 */
	public static void drawCircleBlur(int inputTexture, float centerX,
			float centerY, float radius, float visibility) {
		if (BlurEffect.circleProgram == 0) {
			BlurEffect.circleProgram = GlUtil.createProgram(
				GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					BlurEffect.vertexSource), GlUtil.compileShader(
					GLES20.GL_FRAGMENT_SHADER, BlurEffect.circleSource),
				new String[]{
					"aPosition"
				});
		}

		GLES20.glUseProgram(BlurEffect.circleProgram);
		int positionAttrib = GLES20.glGetAttribLocation(
			BlurEffect.circleProgram, "aPosition");
		int inputUniform = GLES20.glGetUniformLocation(
			BlurEffect.circleProgram, "inputImageTexture");
		int centerXUniform = GLES20.glGetUniformLocation(
			BlurEffect.circleProgram, "centerX");
		int centerYUniform = GLES20.glGetUniformLocation(
			BlurEffect.circleProgram, "centerY");
		int radiusUniform = GLES20.glGetUniformLocation(
			BlurEffect.circleProgram, "radius");
		int visibilityUniform = GLES20.glGetUniformLocation(
			BlurEffect.circleProgram, "visibility");

		GLES20.glUniform1f(centerXUniform, centerX);
		GLES20.glUniform1f(centerYUniform, centerY);
		GLES20.glUniform1f(radiusUniform, radius);
		GLES20.glUniform1f(visibilityUniform, visibility);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputUniform, 1 /* Texture unit 1 */);

		GlUtil.drawSquare(positionAttrib);

		GlUtil.checkGlError("drawBlur Circle end");

	}

	/**
	 * Multi-pass tilt-shift draw with the kernel program: slope k plus the int pass multipliers,
	 * with the input on unit 1.
	 */
	public static void drawKernelBlur(int inputTexture, float centerX,
			float centerY, float radius, float k, int xMutiplier,
			int yMutiplier) {
		if (BlurEffect.kernelProgram == 0) {
			BlurEffect.kernelProgram = GlUtil.createProgram(
				GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					BlurEffect.vertexSource), GlUtil.compileShader(
					GLES20.GL_FRAGMENT_SHADER, BlurEffect.kernelSource),
				new String[]{
					"aPosition"
				});
		}

		GLES20.glUseProgram(BlurEffect.kernelProgram);
		int positionAttrib = GLES20.glGetAttribLocation(
			BlurEffect.kernelProgram, "aPosition");
		int inputUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "inputImageTexture");
		int centerXUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "centerX");
		int centerYUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "centerY");
		int radiusUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "radius");
		int kUniform = GLES20.glGetUniformLocation(BlurEffect.kernelProgram,
			"k");
		int xMutiplierUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "xMutiplier");
		int yMutiplierUniform = GLES20.glGetUniformLocation(
			BlurEffect.kernelProgram, "yMutiplier");

		GLES20.glUniform1i(xMutiplierUniform, xMutiplier);
		GLES20.glUniform1i(yMutiplierUniform, yMutiplier);

		GLES20.glUniform1f(centerXUniform, centerX);
		GLES20.glUniform1f(centerYUniform, centerY);
		GLES20.glUniform1f(radiusUniform, radius);
		GLES20.glUniform1f(kUniform, k);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputUniform, 1 /* Texture unit 1 */);

		GlUtil.drawSquare(positionAttrib);

		GlUtil.checkGlError("drawBlur Circle end");

	}

	/**
	 * Single-pass tilt-shift draw used during fades, passing the slope k and the visibility.
	 */
	public static void drawVisibilityBlur(int inputTexture, float centerX,
			float centerY, float radius, float k, float visibility) {
		if (BlurEffect.visibilityProgram == 0) {
			BlurEffect.visibilityProgram = GlUtil.createProgram(
				GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					BlurEffect.vertexSource), GlUtil.compileShader(
					GLES20.GL_FRAGMENT_SHADER, BlurEffect.visibilitySource),
				new String[]{
					"aPosition"
				});
		}

		GLES20.glUseProgram(BlurEffect.visibilityProgram);
		int positionAttrib = GLES20.glGetAttribLocation(
			BlurEffect.visibilityProgram, "aPosition");
		int inputUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "inputImageTexture");
		int centerXUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "centerX");
		int centerYUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "centerY");
		int radiusUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "radius");
		int kUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "k");
		int visibilityUniform = GLES20.glGetUniformLocation(
			BlurEffect.visibilityProgram, "visibility");

		GLES20.glUniform1f(centerXUniform, centerX);
		GLES20.glUniform1f(centerYUniform, centerY);
		GLES20.glUniform1f(radiusUniform, radius);
		GLES20.glUniform1f(kUniform, k);
		GLES20.glUniform1f(visibilityUniform, visibility);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputUniform, 1 /* Texture unit 1 */);

		GlUtil.drawSquare(positionAttrib);

		GlUtil.checkGlError("drawBlur Circle end");
	}

	public static int getMode() {
		return BlurEffect.mode;
	}

	/**
	 * With the effect off, the caller's buffer is passed through; otherwise outputBuffer is
	 * returned, so drawFrame must already have filled it.
	 */
	public static GlUtil.RenderTarget selectBuffer(GlUtil.RenderTarget buffer) {
		return (BlurEffect.mode == 0) ? buffer : BlurEffect.outputBuffer;
	}

	/**
	 * Stores the view and its size and resets both controllers to their default center and radius
	 * for the new size.
	 */
	public static void onSurfaceChanged(GLSurfaceView surfaceView, int width,
			int height) {
		BlurEffect.viewWidth = width;
		BlurEffect.viewHeight = height;
		BlurEffect.surfaceView = surfaceView;

		CircleTouch.setSize(width, height);
		TiltShiftTouch.setSize(BlurEffect.viewWidth, BlurEffect.viewHeight);
	}

	/**
	 * Fade control for the whole gesture: the first finger down starts the fade-in and the last
	 * finger up starts the fade-out, and events are then passed to the controller for the current
	 * mode.
	 */
	public static boolean handleTouch(MotionEvent event) {
		if (BlurEffect.mode == 0) {
			return false;
		} else if (BlurEffect.mode != -1 && BlurEffect.mode != -2) {
			return false;
		}

		// getAction() includes pointer-index bits, so only the first pointer going down matches
		// ACTION_DOWN; extra fingers do not restart the fade.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			BlurEffect.startTime = System.currentTimeMillis();
			BlurEffect.phase = -8;
			BlurEffect.surfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		// Continuous rendering keeps frames coming so the fade-out can run without further
		// touches.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			BlurEffect.startTime = System.currentTimeMillis();
			BlurEffect.phase = -7;
			BlurEffect.surfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		// Returns whether the mode's controller consumed the event.
		if (BlurEffect.mode == -1) {
			return CircleTouch.handleTouch(event);
		} else if (BlurEffect.mode == -2) {
			return TiltShiftTouch.handleTouch(event);
		}

		return false;
	}

	/**
	 * Drops the buffer references and marks every program as not built, so the next draw recreates
	 * all of them. The GL objects themselves are not deleted here.
	 */
	public static void reset() {
		BlurEffect.tempBuffer = null;
		outputBuffer = null;
		ellipticProgram = 0;
		circleProgram = 0;
		visibilityProgram = 0;

		kernelProgram = 0;
		lastTarget = null;
	}

	public static void resetGestures() {
		CircleTouch.resetCenter();
		TiltShiftTouch.resetCenter();
	}

	/**
	 * A mode change recenters both controllers and holds updateTarget at false until the next
	 * drawFrame.
	 */
	public static void setMode(int newMode) {
		if (BlurEffect.mode != newMode) {
			BlurEffect.resetPending = true;
			BlurEffect.resetGestures();
			BlurEffect.mode = newMode;
		}
	}

	/**
	 * Starts a fade-out from full visibility. Needs onSurfaceChanged to have set surfaceView,
	 * because setRenderMode is called on it directly.
	 */
	public static void startFadeOut() {
		BlurEffect.startTime = System.currentTimeMillis();
		BlurEffect.blurAmount = 1;
		BlurEffect.phase = -7;
		BlurEffect.surfaceView
			.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
}
