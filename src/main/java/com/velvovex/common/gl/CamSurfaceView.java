/*
 * Draws either live camera frames or a still Bitmap through a Filter, with the view acting as its
 * own GL renderer. In camera mode, onFrameAvailable sets frameAvailable and requests a render, and
 * drawCamFrame latches the frame from the external OES texture into renderTarget before the filter
 * draws it. In source mode, setters raise dirty, sourceChanged or capturePending, and
 * drawSourceFrame re-uploads and re-filters only when needed, then hands the result to BlurEffect.
 * A requested capture is saved at a capped size. GL names are zeroed in onSurfaceCreated and
 * setDrawCam so the next prepare call recreates them, and the GL-thread callbacks share the view's
 * lock with most setters.
 */
package com.velvovex.common.gl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.camera.CameraState;
import app.shutter.BlurEffect;
import app.shutter.ShutterAnimation;
import app.filter2.Filter;
import app.filter2.GlUtil;
import app.filter2.GlUtil.RenderTarget;
import app.common.util.LogUtils;

import com.velvovex.common.image.cache.ImageType;
import com.velvovex.common.image.cache.ImageType.PiImageType;
import com.velvovex.common.util.CommonSetting;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class CamSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener {

	/**
	 * Set from onSurfaceChanged and always equal to the surface size.
	 */
	public int viewWidth, viewHeight;
	/**
	 * Size of the offscreen render in source mode. It equals the view size except between
	 * requestCapture and the next drawSourceFrame.
	 */
	public int targetWidth, targetHeight;
	/**
	 * A value of 0 means no 2D texture exists yet, so prepareSource generates one.
	 */
	public int sourceTexture;
	/**
	 * A value of 0 means the external OES texture must be generated on the GL thread.
	 */
	public int camTextureId;
	/**
	 * Makes the next drawSourceFrame re-prepare the source and reapply the filter.
	 */
	public boolean dirty = false;
	public boolean drawCam = true;
	public boolean drawBorder = false;
	/**
	 * Cleared at the end of every onDrawFrame, so a capture is taken only on the next frame drawn.
	 */
	public boolean capturePending = false;
	public boolean frameAvailable = false;
	public boolean sourceChanged = false;
	public boolean cameraReady = false;
	public boolean finishing = false;

	public long timestamp;
	public List<Filter> filters;
	public Filter filter;
	public Bitmap source;
	public SurfaceTexture surfaceTexture;
	public Handler handler;
	public Context context = null;
	public FrameObserver observer;
	public RenderTarget renderTarget;
	public CameraState sharedData;
	public ImageType.PiImageType imageType;
	public boolean surfaceReady = false;
	/**
	 * Passed to ShutterAnimation once the first camera frame arrives.
	 */
	public FrameHandler frameHandler = new FrameHandler(this);

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	/**
	 * Holds the view weakly so queued messages do not keep it alive. Message 0 clears the
	 * background and notifies ShutterAnimation unless the view is finishing.
	 */
	public static class FrameHandler extends Handler {

		public final WeakReference<CamSurfaceView> viewRef;

		public FrameHandler(final CamSurfaceView view) {
			viewRef = new WeakReference<CamSurfaceView>(view);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			final CamSurfaceView view = viewRef.get();
			if (view != null && msg.what == 0 && !CamSurfaceView.isFinishing(view)) {
				LogUtils.logError("Camera", "ui recieve message : " + System.currentTimeMillis());
				view.setBackgroundDrawable(null);
				view.invalidate();
				ShutterAnimation.onUiReady();
			}
		}
	}

	public static boolean isFinishing(final CamSurfaceView view) {
		return view.finishing;
	}

	public interface FrameObserver {
		public void onTextureUpdated(final SurfaceTexture surfaceTexture);
	}

	public CamSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void getCamTextureHandle() {
		if (camTextureId == 0) {
			int[] texture = new int[1];
			GLES20.glGenTextures(1, texture, 0);
			camTextureId = texture[0];
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTextureId);
		}
	}

	/**
	 * Must run after getCamTextureHandle, because the SurfaceTexture wraps camTextureId. The
	 * observer is told each time the texture is recreated after being nulled.
	 */
	private synchronized void getSurfaceTexture() {
		if (surfaceTexture == null) {
			LogUtils.logError("Camera", "getSurfaceTexture");
			surfaceTexture = new SurfaceTexture(camTextureId);
			surfaceTexture.setOnFrameAvailableListener(this);
			if (observer != null)
				observer.onTextureUpdated(surfaceTexture);
		}
	}

	public final void drawCamFrame() {
		prepareCamera();

		if (sharedData != null) {
			// Without a new frame, the filter redraws whatever renderTarget already holds.
			if (frameAvailable) {
				// Clearing the flag before updateTexImage lets a frame arriving meanwhile set it
				// again rather than be lost.
				frameAvailable = false;
				surfaceTexture.updateTexImage();
				float[] texMatrix = new float[16];
				surfaceTexture.getTransformMatrix(texMatrix);
				renderTarget.attach();
				GlUtil.drawCameraFrame(texMatrix, sharedData);
			}

			filter.onRender(renderTarget.texture, viewWidth, viewHeight);
			if (drawBorder)
				filter.drawBorder();
			ShutterAnimation.updateAnimation();
		}
	}

	public final synchronized void drawSourceFrame() {
		// Nothing has been loaded yet, so there is nothing to draw.
		if (source == null && sourceTexture == 0)
			return;

		if (capturePending) {
			Message.obtain(handler, -1001).sendToTarget();
		}

		// A false result from updateTarget forces the same re-prepare as dirty.
		boolean sizeChanged = !BlurEffect.updateTarget(filter);

		if (dirty || sizeChanged) {
			prepareSource();
			filter.onApply(renderTarget, sourceTexture);
		}

		BlurEffect.drawFrame(renderTarget.texture, targetWidth, targetHeight, capturePending);
		// BlurEffect chooses which render target holds the finished image.
		RenderTarget result = BlurEffect.selectBuffer(renderTarget);
		boolean attached = result.attach();
		if (attached) {
			// The border is drawn only when attach succeeded and the frame was rebuilt or blur
			// mode is non-zero.
			if (sizeChanged || BlurEffect.getMode() != 0 || dirty) {
				if (drawBorder)
					filter.drawBorder();
			}
		}

		if (capturePending) {
			// The reference is dropped without recycling, and rendering returns to on-demand mode.
			source = null;
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			// Falls back to 0 when no camera state is set.
			final int sensorOrientation = sharedData != null ? sharedData.frameCount : 0;
			GlUtil.saveFrame(context, handler, targetWidth, targetHeight, timestamp, true, sensorOrientation, imageType);
		}

		GlUtil.drawToScreen(result.texture, viewWidth, viewHeight);

		dirty = false;
		// Restores the view size after a capped capture size, so later frames render at screen
		// resolution.
		targetWidth = viewWidth;
		targetHeight = viewHeight;
	}

	public final void initView() {
		LogUtils.logError("Camera", "init ui: " + System.currentTimeMillis());
		BlurEffect.setMode(0);
		ShutterAnimation.setSurfaceView(this);
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Frames are drawn only when requestRender is called.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public boolean isCameraReady() {
		return cameraReady;
	}

	public final synchronized void prepareCamera() {
		getCamTextureHandle();
		getSurfaceTexture();

		if (sharedData != null) {
			// Only with camera state present is the render target sized to the view on texture
			// unit 1.
			renderTarget = GlUtil.prepareRenderTarget(renderTarget, GLES20.GL_TEXTURE1, viewWidth, viewHeight);

			GLES20.glViewport(0, 0, viewWidth, viewHeight);
		}
		GlUtil.checkGlError("prepare");
	}

	public Filter getFilter() {
		return filter;
	}

	public final void prepareSource() {
		// The bitmap is uploaded only when sourceChanged is set; otherwise the existing texture is
		// just rebound on unit 1.
		renderTarget = GlUtil.prepareRenderTarget(renderTarget, GLES20.GL_TEXTURE0, targetWidth, targetHeight);

		if (sourceTexture == 0) {
			int[] texture = new int[1];
			GLES20.glGenTextures(1, texture, 0);
			sourceTexture = texture[0];
		}

		if (sourceChanged) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GlUtil.loadBitmapTexture(sourceTexture, source);
			sourceChanged = false;
		} else {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
		}
		GlUtil.checkGlError("prepare");
	}

	public void releaseFilters() {
		if (filters != null && filters.size() > 0) {
			for (Filter f : filters) {
				if (f != null) {
					f.release();
				}
			}
		}
	}

	public synchronized void requestCapture(Handler handler, long timestamp, ImageType.PiImageType type) {
		// Ignored when there is no usable bitmap, so no capture flag is set.
		if (source == null || source.isRecycled())
			return;

		imageType = type;
		capturePending = true;
		this.handler = handler;
		dirty = true;
		// Each side is capped on its own. Example: a 4000x3000 source with a maximum of 2048 gives
		// 2048x2048.
		targetWidth = Math.min(source.getWidth(), CommonSetting.getMaxImageSize(type));
		targetHeight = Math.min(source.getHeight(), CommonSetting.getMaxImageSize(type));
		this.timestamp = timestamp;
		requestRender();
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		// Nothing is drawn until a filter is set.
		if (filter != null) {
			if (drawCam)
				drawCamFrame();
			else
				drawSourceFrame();
		}
		// reset capture flag
		capturePending = false;
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		frameAvailable = true;
		// Only the first frame marks the camera ready and hands frameHandler to ShutterAnimation.
		if (!cameraReady && !finishing) {
			cameraReady = true;
			LogUtils.logError("Camera", "first camera frame available ui " + System.currentTimeMillis());
			ShutterAnimation.setState(-1);
			ShutterAnimation.setHandler(frameHandler);
		}
		requestRender();
	}

	// Not synchronized: super.onPause waits for the GL thread to pause, and that thread may be
	// waiting for this lock to draw a frame.
	@Override
	public void onPause() {
		// The released SurfaceTexture is rebuilt by the next prepareCamera. Pending handler
		// messages are dropped so no UI update runs after the pause.
		super.onPause();
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		surfaceReady = false;
		if (null != frameHandler) {
			frameHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		requestRender();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Resets any capture size to the new surface size.
		targetWidth = width;
		targetHeight = height;
		BlurEffect.onSurfaceChanged(this, width, height);
		GlUtil.checkGlError("Surface Changed");
		if (drawCam) {
			prepareCamera();
			ShutterAnimation.loadFrames();
		}
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The new context invalidates every GL name. Zeroing ids and nulling renderTarget makes
		// the next prepare call create them again, and sourceChanged forces the bitmap to be
		// re-uploaded.
		this.camTextureId = 0;
		this.surfaceTexture = null;
		GlUtil.reset();
		releaseFilters();
		renderTarget = null;
		BlurEffect.reset();
		ShutterAnimation.resetState();
		sourceChanged = true;
		sourceTexture = 0;
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GlUtil.logMaxTextureSize();
		surfaceReady = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ignore if in cam mode
		if (drawCam)
			return false;
		// In source mode, touches go to BlurEffect, and its result says whether they were
		// consumed.
		return BlurEffect.handleTouch(event);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		// Clears the callback on both the new and the old drawable so neither refers back to the
		// view.
		Drawable oldDrawable = getBackground();
		super.setBackgroundDrawable(d);
		if (d != null)
			d.setCallback(null);
		if (oldDrawable != null)
			oldDrawable.setCallback(null);
	}

	public void setCameraReady(boolean cameraReady) {
		this.cameraReady = cameraReady;
	}

	public void setDrawBorder(boolean draw) {
		// Acts only on a real change, marking dirty so the border state is redrawn.
		if (drawBorder != draw) {
			dirty = true;
			drawBorder = draw;
			if (!drawCam && source != null && !source.isRecycled())
				requestRender();
		}
	}

	/**
	 * Tears down GL state the same way onSurfaceCreated does. Entering camera mode recycles the
	 * source bitmap.
	 */
	public synchronized void setDrawCam(boolean drawCam) {
		this.drawCam = drawCam;
		if (drawCam && source != null)
			source.recycle();
		this.camTextureId = 0;
		if (this.surfaceTexture != null)
			this.surfaceTexture.release();
		this.surfaceTexture = null;
		GlUtil.reset();
		releaseFilters();
		renderTarget = null;
		BlurEffect.reset();
		ShutterAnimation.resetState();
		BlurEffect.setMode(0);
		sourceChanged = true;
		sourceTexture = 0;
	}

	public synchronized void setFilter(Filter filter) {
		// The previous filter is released before the new one replaces it.
		if (this.filter != null)
			this.filter.release();
		this.filter = filter;
		if (!drawCam && source != null && !source.isRecycled())
			requestRender();
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public void setFinishing(boolean finishing) {
		this.finishing = finishing;
	}

	public void setObserver(FrameObserver observer) {
		this.observer = observer;
	}

	public void setSharedData(final CameraState data) {
		this.sharedData = data;
		requestRender();
	}

	public synchronized void setSource(Bitmap source) {
		// Identity comparison: setting the same bitmap again is not a change. A replaced bitmap is
		// recycled, so callers must not use it afterwards.
		sourceChanged = (this.source != source);
		if (sourceChanged && this.source != null)
			this.source.recycle();
		this.source = source;
	}

	public void setSourceChanged(boolean sourceChanged) {
		this.sourceChanged = sourceChanged;
		// Only true also marks dirty and resets the blur mode; false just clears the flag.
		if (sourceChanged) {
			this.dirty = true;
			BlurEffect.setMode(0);
		}
	}
}
