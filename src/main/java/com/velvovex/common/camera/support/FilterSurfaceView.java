/*
 * Filters a source Bitmap through a Filter and draws it on a GLSurfaceView that is its own
 * renderer, and on request captures one result pass that is handed to a Handler. Callers set the
 * source, filter and flags through the setters, and beginRender arms a capture. On the GL thread,
 * onDrawFrame calls render, which re-uploads the bitmap to a texture when flagged, processes the
 * frame through GlHelper, may add a border, and draws the result to the surface. The flags
 * needsUpload, sourceChanged and rendering are shared between the setters and the draw path.
 * Surface re-creation and hiding the view both drop textures and filters, so the next draw uploads
 * the bitmap again.
 */
package com.velvovex.common.camera.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import shared.SharedData;

import com.velvovex.common.image.cache.ImageType.PiImageType;
import com.velvovex.common.util.CommonSetting;

import gl.Filter;
import gl.GlUtils;

import renderer.GlHelper;

import editor.EditorContext;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import logging.Logger;

public class FilterSurfaceView extends GLSurfaceView implements
		GLSurfaceView.Renderer {

	public boolean needsUpload = false;
	public boolean drawBorder = false;
	public boolean rendering = false;
	public boolean sourceChanged = false;
	public boolean finishing = false;
	public Bitmap source;
	public int textureId;
	public Filter filter;
	public List filters;
	public GlUtils.TextureFrame frame;
	public Handler resultHandler;
	public Handler firstDrawHandler;
	public int frameWidth;
	public int frameHeight;
	public int surfaceWidth;
	public int surfaceHeight;
	public long timestamp;

	public boolean surfaceReady = false;

	public PiImageType imageType;
	public SharedData sharedData;
	public Context context;

	public FilterSurfaceView(Context context, AttributeSet atters) {
		super(context, atters);
		this.context = context;
		initView();
	}

	/**
	 * When beginRender has armed a capture, a -1001 message is sent to resultHandler before
	 * drawing, and the result itself follows later through GlUtils.deliverResult.
	 */
	public final synchronized void render() {
		if (rendering)
			resultHandler.obtainMessage(-1001).sendToTarget();
		boolean isFilterChange = !GlHelper.isSameFilter(filter);
		// The texture is re-uploaded and the filter input reset when an upload is flagged or when
		// GlHelper reports that the current filter differs from the one it last used.
		if (needsUpload || isFilterChange) {

			uploadTexture();
			filter.setInput(frame, textureId);

		}

		// render normal image
		GlHelper.bindInput(frame.textureId, frameWidth, frameHeight, rendering);
		GlUtils.TextureFrame renderedFrame = GlHelper.processFrame(frame);
		// The border is applied only to a valid frame and only when something changed, so a redraw
		// with drawBorder set but with no filter change, no dirty state and no upload skips it.
		if (renderedFrame.isValid() && drawBorder && (isFilterChange || GlHelper.getDirtyState() != 0 || needsUpload)) {
			filter.applyBorder();
		}

		// A capture pass drops the source reference and returns to on-demand rendering, so the
		// capture happens once per beginRender call.
		if (rendering) {
			source = null;
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			// The size flag passed to deliverResult is false only when the view lives in an
			// EditorContext.
			boolean setSize = !(getContext() instanceof EditorContext);

			int render360ImageType = 0;
			if (sharedData != null)
				render360ImageType = sharedData.renderImageType;

			GlUtils.deliverResult(context, resultHandler, frameWidth, frameHeight,
					timestamp, setSize, render360ImageType, imageType);

		}

		GlUtils.drawTexture(renderedFrame.textureId, surfaceWidth, surfaceHeight);

		needsUpload = false;

		// Frame size falls back to the surface size after every draw, so the capped capture size
		// set by beginRender applies to a single pass.
		this.frameWidth = this.surfaceWidth;
		this.frameHeight = this.surfaceHeight;

	}

	public final void initView() {

		Logger.debug("Camera", "init ui: " + System.currentTimeMillis());

		GlHelper.setMode(0);

		// Version 2 is needed for the GLES20 calls, and setRenderer must come before setRenderMode
		// because GLSurfaceView has no GL thread until a renderer is set.
		this.setEGLContextClientVersion(2);
		this.setRenderer(this);
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);

	}

	public final void uploadTexture() {

		frame = GlUtils.prepareFrame(frame, GL10.GL_TEXTURE0,
				frameWidth, frameHeight);

		// A textureId of 0 means no texture name exists yet, and the surface and visibility resets
		// set it back to 0 so that a new name is generated.
		if (textureId == 0) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
		}

		// The bitmap is loaded only when it changed, and clearing sourceChanged here is what
		// onDrawFrame detects to report the first draw.
		if (sourceChanged) {

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

			GlUtils.loadTexture(textureId, source);
			sourceChanged = false;

		} else {

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		}

		GlUtils.checkGlError("prepare");
	}

	public void releaseFilters() {
		// Nothing happens for a null or empty list, null entries are skipped, and the list itself
		// is kept after its filters are released.
		if (filters == null || filters.size() <= 0)
			return;
		for (Object obj : filters) {
			Filter filter2 = (Filter) obj;
			if (filter2 != null) {
				filter2.release();
			}
		}
	}

	public synchronized void beginRender(Handler resultHandler, long timestamp,
			PiImageType imageType) {

		// The call is ignored without a usable bitmap. Each side is capped on its own: a 4000x3000
		// source with a cap of 2048 gives a 2048x2048 frame.
		if (source != null && source.isRecycled() == false) {
			this.imageType = imageType;
			rendering = true;
			needsUpload = true;
			this.resultHandler = resultHandler;
			this.frameWidth = Math.min(source.getWidth(),
					CommonSetting.getMaxSize(imageType));
			this.frameHeight = Math.min(source.getHeight(),
					CommonSetting.getMaxSize(imageType));

			this.timestamp = timestamp;

			requestRender();
		}
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		// A copy is taken before render, because uploadTexture may clear the field; if the two
		// values differ, the first upload has just happened and message 1 is sent.
		boolean sourceChanged = this.sourceChanged;
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);

		if (filter != null && source != null && source.isRecycled() == false) {
			render();
		}
		rendering = false;
		if (sourceChanged != this.sourceChanged && firstDrawHandler != null) {
			Logger.debug("Camera", "Filter first draw");
			firstDrawHandler.obtainMessage(1).sendToTarget();
		}
	}

	// Not synchronized: super.onPause waits for the GL thread to pause, and that thread may be
	// waiting for this lock to draw a frame.
	@Override
	public void onPause() {
		super.onPause();

		surfaceReady = false;
	}

	@Override
	public synchronized void onResume() {
		// In when-dirty mode nothing is drawn after resume until a render is requested.
		super.onResume();
		requestRender();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		this.frameWidth = width;
		this.frameHeight = height;
		GlHelper.setViewSize(this, width, height);

		Logger.debug("Camera", "Surface change");
		GlUtils.checkGlError("Surface Changed");

	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {

		// A new GL context invalidates the old texture names, so resources are released, textureId
		// is reset to force glGenTextures, and sourceChanged forces the bitmap to be loaded again.
		GlUtils.releaseResources();

		releaseFilters();

		if (frame != null) {
			frame = null;
		}

		GlHelper.reset();

		sourceChanged = true;
		textureId = 0;
		GLES20.glClearColor(0, 0, 0, 0);

		GlUtils.init();

		Logger.debug("Camera", "Surface create");
		surfaceReady = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach GlHelper only while the view is visible.
		if (getVisibility() != View.VISIBLE)
			return false;
		else {
			return GlHelper.handleTouch(event);
		}
	}

	public void setDrawBorder(boolean drawBorder) {
		if (this.drawBorder != drawBorder) {
			// The border change flags an upload so that the next render goes through the border
			// step again.
			needsUpload = true;
			this.drawBorder = drawBorder;
			if (source != null && source.isRecycled() == false)
				requestRender();
		}
	}

	public synchronized void setFilter(Filter filter) {
		if (this.filter != null) {
			// The previous filter is released before being replaced.
			this.filter.release();
		}
		this.filter = filter;

		if (source != null && source.isRecycled() == false)
			requestRender();
	}

	public void setSharedDate(SharedData sharedData) {
		this.sharedData = sharedData;
	}

	public void setSourceChanged(boolean sourceChanged) {
		this.sourceChanged = sourceChanged;
		if (sourceChanged) {
			needsUpload = true;

			// A new source also resets the GlHelper mode to 0, the mode initView starts with.
			GlHelper.setMode(0);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE)
			return;

		// Hiding the view performs the same teardown as surface creation, so showing it again
		// needs a new source and a fresh upload.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		if (source != null) {
			source = null;
		}

		GlUtils.releaseResources();

		releaseFilters();

		if (frame != null) {

			frame = null;
		}

		GlHelper.reset();
		GlHelper.setMode(0);

		sourceChanged = true;
		textureId = 0;
	}

	public void setFilters(List<Filter> _filters) {
		this.filters = _filters;
	}

	public void setFinishing(boolean finishing) {
		this.finishing = finishing;
	}

	public void setFirstDrawHandler(Handler _firstDrawHandler) {
		this.firstDrawHandler = _firstDrawHandler;
	}

	public void setSource(Bitmap bitmap) {
		// The comparison is by reference, so passing the bitmap already held sets sourceChanged to
		// false.
		sourceChanged = source != bitmap;
		source = bitmap;
	}

}
