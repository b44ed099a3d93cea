/*
 * A GLSurfaceView that renders on demand with GLES 2.0. The source bitmap is uploaded to a
 * texture, the current Filter is applied into an offscreen render target, BlurEffect draws over
 * it, and the result is drawn to the screen. startPhotoProcessing marks the next frame to be saved
 * through GlUtil.saveFrame at a capped size, after which the size returns to the view size. Most
 * methods that touch render state are synchronized on the view, and hiding the view drops the
 * bitmap and GL resources.
 */
package app.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.filter2.Filter;
import app.filter2.GlUtil;
import app.filter2.GlUtil.RenderTarget;
import app.shutter.BlurEffect;
import app.camera.CameraState;
import app.common.util.LogUtils;
import photo.tiltshift.ui.TiltShiftActivity;

import com.velvovex.common.image.cache.ImageType;
import com.velvovex.common.util.CommonSetting;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterGLSurfaceView extends GLSurfaceView implements
		GLSurfaceView.Renderer {
	/**
	 * The offscreen render size; it equals the view size except for a processing frame.
	 */
	public int textureWidth;
	public int textureHeight;
	public int viewWidth;
	public int viewHeight;

	public FilterGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Frames are drawn only after requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}


	// For first draw
	public Handler firstDrawHandler;
	public boolean surfaceReady;
	/**
	 * Forces a re-upload of the source and a reapply of the filter on the next frame.
	 */
	public boolean dirty;
	public int textureId;
	public List<Filter> filters;
	public Filter filter;
	public Handler handler;
	public Bitmap sourceBitmap;
	/**
	 * When true, loadSourceTexture uploads the bitmap again and then clears this flag.
	 */
	public boolean sourceChanged;
	public Context context;
	public boolean processing;
	public long timestamp;
	public ImageType.PiImageType imageType;
	public boolean finishing;
	public RenderTarget frameBuffer;
	public boolean drawBorder;
	public CameraState sharedData;

	public void setFinishing(boolean finishing) {
		this.finishing = finishing;
	}

	public void setSharedDate(CameraState sharedData) {
		this.sharedData = sharedData;
	}

	/**
	 * Setting this to true also resets the BlurEffect mode to 0.
	 */
	public void setSourceChanged(boolean sourceChanged) {
		this.sourceChanged = sourceChanged;
		if (sourceChanged) {
			dirty = true;
			BlurEffect.setMode(0);
		}
	}

	public void setFirstDrawHandler(Handler firstDrawHandler) {
		this.firstDrawHandler = firstDrawHandler;

	}

	public synchronized void startPhotoProcessing(Handler handler,
			long timestamp, ImageType.PiImageType imageType) {
		// This is ignored without a live bitmap; each side is capped separately at the image
		// type's maximum size.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			this.imageType = imageType;
			processing = true;
			dirty = true;
			this.handler = handler;
			textureWidth = Math.min(sourceBitmap.getWidth(),
					CommonSetting.getMaxImageSize(imageType));
			textureHeight = Math.min(sourceBitmap.getHeight(),
					CommonSetting.getMaxImageSize(imageType));
			this.timestamp = timestamp;
			requestRender();
		}
	}

	public void setDrawBorder(boolean drawBorder) {
		// Redraws only when the setting actually changes.
		if (this.drawBorder != drawBorder) {
			dirty = true;
			this.drawBorder = drawBorder;
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				requestRender();
			}
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public synchronized void setFilter(Filter filter) {
		// The previous filter's resources are released before it is replaced.
		if (this.filter != null) {
			this.filter.release();
		}
		this.filter = filter;
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			requestRender();
		}
	}



	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public void destroyFilters() {
		// Releases every filter but keeps the list itself.
		if (filters != null && filters.size() > 0) {
			for (Filter filter : filters) {
				if (filter != null) {
					filter.release();
				}
			}
		}
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl10) {
		// Captured before rendering; if loadSourceTexture cleared the flag during this frame, the
		// first draw of a new source is reported as message 1.
		boolean lastSourceChanged = sourceChanged;
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (filter != null && sourceBitmap != null
				&& !sourceBitmap.isRecycled()) {
			renderFrame();
		}

		// Cleared even when nothing was rendered, so a processing request does not carry over.
		processing = false;
		if (lastSourceChanged != sourceChanged && firstDrawHandler != null) {
			LogUtils.logError("Camera", "Filter first draw");
			firstDrawHandler.obtainMessage(1).sendToTarget();
		}
	}

	// Not synchronized: super.onPause waits for the GL thread to pause, and that thread may be
	// waiting for this lock to draw a frame.
	@Override
	public void onPause() {
		super.onPause();
		// Set true again only in onSurfaceCreated.
		surfaceReady = false;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// In when-dirty mode, resume does not redraw unless a render is requested.
		requestRender();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl10, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Any pending processing size is replaced by the new view size.
		textureWidth = viewWidth;
		textureHeight = viewHeight;
		BlurEffect.onSurfaceChanged(this, width, height);
		LogUtils.logError("Camera", "Surface change");
		GlUtil.checkGlError("Surface Changed");
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		// A new EGL context makes the old GL names invalid, so the texture id, render target and
		// upload flag are reset to force recreation.
		GlUtil.reset();
		destroyFilters();
		frameBuffer = null;
		BlurEffect.reset();
		sourceChanged = true;
		textureId = 0;
		GLES20.glClearColor(0, 0, 0, 0);

		GlUtil.logMaxTextureSize();
		LogUtils.logError("Camera", "Surface create");
		surfaceReady = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A hidden view does not consume touches.
		if (this.getVisibility() != View.VISIBLE) {
			return false;
		}
		return BlurEffect.handleTouch(event);
	}

	public void setSource(Bitmap bitmap) {
		// The comparison is by reference, so passing the same bitmap again skips the re-upload.
		sourceChanged = sourceBitmap != bitmap;
		sourceBitmap = bitmap;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Any state other than visible frees the bitmap and GL state and sets up a fresh upload
		// for later.
		if (visibility == View.VISIBLE) {
			return;
		}
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		if (sourceBitmap != null) {
			sourceBitmap = null;
		}
		GlUtil.reset();
		destroyFilters();
		frameBuffer = null;
		BlurEffect.reset();
		BlurEffect.setMode(0);
		sourceChanged = true;
		textureId = 0;
	}

	public final void loadSourceTexture() {
		// The render target sits on texture unit 0 at the current texture size; the source uses
		// unit 1.
		frameBuffer = GlUtil.prepareRenderTarget(frameBuffer,
				GLES20.GL_TEXTURE0, textureWidth, textureHeight);

		// An id of 0 means no texture yet, which is the case after a surface or visibility reset.
		if (textureId == 0) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
		}
		if (sourceChanged) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GlUtil.loadBitmapTexture(textureId, sourceBitmap);
			sourceChanged = false;

		} else {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		}
		GlUtil.checkGlError("prepare");
	}

	public final synchronized void renderFrame() {
		if (processing) {
			// Notify the processing handler
			handler.obtainMessage(-1001).sendToTarget();
		}
		// The filter is reapplied when the view is dirty or when BlurEffect.updateTarget returns
		// false for this filter.
		boolean firstDraw = !BlurEffect.updateTarget(filter);
		if (dirty || firstDraw) {
			loadSourceTexture();
			filter.onApply(frameBuffer, textureId);
		}

		BlurEffect.drawFrame(frameBuffer.texture, textureWidth, textureHeight,
				processing);
		RenderTarget result = BlurEffect.selectBuffer(frameBuffer);
		// The border is drawn only when the selected target attaches, borders are on and something
		// changed.
		if (result.attach() && drawBorder
				&& (firstDraw || BlurEffect.getMode() != 0 || dirty)) {
			filter.drawBorder();
		}
		if (processing) {
			// The source is dropped after saving, so later frames draw nothing until a new bitmap
			// is set. Output is mirrored everywhere except TiltShiftActivity, and without shared
			// state the shot count is 0.
			sourceBitmap = null;
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			boolean mirror = !(getContext() instanceof TiltShiftActivity);
			CameraState state = sharedData;
			final int shotCount;
			if (state != null) {
				shotCount = state.frameCount;
			} else {
				shotCount = 0;
			}
			GlUtil.saveFrame(context, handler, textureWidth, textureHeight,
					timestamp, mirror, shotCount, imageType);
		}
		GlUtil.drawToScreen(result.texture, viewWidth, viewHeight);
		dirty = false;
		// Restores the view size after a possibly capped processing frame.
		textureWidth = viewWidth;
		textureHeight = viewHeight;
	}

}
