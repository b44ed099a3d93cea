/*
 * Plays the shutter animation as GL textures drawn over a camera surface view, forward from the
 * first frame when state is -1 and backward from the last frame for any other nonzero state. Each
 * updateAnimation call loads the frame textures once, picks a frame from the time elapsed at 15 ms
 * per frame, and draws it with a lazily compiled shader. Progress is reported through the handler:
 * message 0 when opening waits for the UI or when closing starts, and message 1 when the sequence
 * ends. setState, setHandler, setSurfaceView and onUiReady drive the shared static state that
 * these calls read.
 */
package app.shutter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import app.base.BaseApplication;
import app.common.util.LogUtils;
import app.filter2.GlUtil;
import app.res.ids.CameraResources;

import com.velvovex.common.gl.CamSurfaceView;

public class ShutterAnimation {
	
	public static CamSurfaceView surfaceView;
	
	public static int glProgram;
	
	/**
	 * frameTextures holds one GL texture name per resource in this order, plus one spare slot that
	 * loadFrames leaves at zero.
	 */
	public static final int[] shutterFrames = new int[] {
			CameraResources.shutterFrame0,
			CameraResources.shutterFrame1,
			CameraResources.shutterFrame2,
			CameraResources.shutterFrame3,
			CameraResources.shutterFrame4,
			CameraResources.shutterFrame5,
			CameraResources.shutterFrame6,
			CameraResources.shutterFrame7,
			CameraResources.shutterFrame8,
			CameraResources.shutterFrame9,
			CameraResources.shutterFrame10,
			CameraResources.shutterFrame11,
			CameraResources.shutterFrame12};
	/**
	 * 0 means idle. -1 plays the frames forward, and any other value, checked as -2 below, plays
	 * them backward.
	 */
	public static int state = 0;
	/**
	 * A value of zero or below means not started yet; the next updateAnimation call stamps the
	 * current time.
	 */
	public static long startTime = -1;
	
	public static int[] frameTextures = new int[shutterFrames.length + 1];
	/**
	 * These map the elapsed frame to a texture index. Backward uses offset 12 and step -1, so
	 * elapsed frame 3 draws texture 9.
	 */
	public static int frameOffset = 0;
	public static int frameStep = 1;
	
	public static boolean uiReady = false;
	public static final String cacheDir = BaseApplication.context.getCacheDir().getAbsolutePath() + "/Iris_640_1/";
	/**
	 * Counts passes made while waiting for the UI. It stops at 3, so the check for 2 fires only
	 * once per wait.
	 */
	public static int readyCount = 0;
	
	public static void updateAnimation() {
		if (state != 0 && surfaceView != null) {
			loadFrames();
			if (startTime <= 0) {
				startTime = System.currentTimeMillis();
				// Continuous rendering keeps updateAnimation running so the frames advance without
				// outside redraw requests.
				surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				if (handler != null && state == -2) {
					handler.obtainMessage(0).sendToTarget();
				}
			}
			
			// Integer division already floors, so 47 ms elapsed gives 47 / 15 = frame 3.
			int frame = (int)Math.floor((System.currentTimeMillis() - startTime) / 15L); // 66.7fps
			
			if (state == -1 && !uiReady) {
				//camera just started and waiting for ui to be ready
				if (readyCount < 3) {
					readyCount++;
				}
				if (readyCount == 2) {
					// notify the ui once, on the second pass
					if (handler != null) {
						LogUtils.logError("Camera", "gl send message to ui: " + System.currentTimeMillis());
						handler.obtainMessage(0).sendToTarget();
					}
				}
				// The first frame is held until onUiReady sets uiReady and backdates startTime.
				frame = 0;
			}
			
			if (state == -2 && frame > shutterFrames.length - 1) {
				//camera stopping
				if (handler != null) {
					handler.obtainMessage(1).sendToTarget();
					handler = null;
				}
				// The frame is clamped to the last one, which draws texture 0, so a closing run
				// never reaches the finishing branch. It keeps drawing until setState changes the
				// state.
				frame = shutterFrames.length - 1;
			}
			
			if (frame >= 0 && frame < shutterFrames.length) {
				int drawFrame = frameOffset + frameStep * frame;
				LogUtils.logError("Camera", "Shutter Anim Draw Frame : " + drawFrame);
				int frameTexture = frameTextures[drawFrame];
				// A zero name marks a frame whose bitmap failed to decode, and that frame is
				// skipped.
				if (frameTexture != 0) {
					drawFrame(frameTexture);
				}
			} else {
				// The sequence has run past its last frame. Opening sends message 1 once, then
				// rendering returns to on-demand and the state goes back to idle.
				readyCount = 0;
				//frame finished
				if (handler != null) {
					if (state == -1) {
						handler.obtainMessage(1).sendToTarget();
						handler = null;
					}
				}
				surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				startTime = -1;
				state = 0;
				uiReady = false;
			}
		}
	}
	
	/**
	 * Builds the program only while glProgram is 0, so clearState or resetState force a rebuild on
	 * the next draw. The frame's texture is bound to unit 2.
	 */
	public static void drawFrame(int texture) {
		if (glProgram == 0) {
			int vshader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fshader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, GlUtil.fragmentShaderSource);
			glProgram = GlUtil.createProgram(vshader, fshader, new String[]{"vPosition", "a_TexCoordinate"});
		}
		int posHandle = GLES20.glGetAttribLocation(glProgram, "vPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(glProgram, "a_TexCoordinate");
		GLES20.glUseProgram(glProgram);
		int inputTextureHandle = GLES20.glGetUniformLocation(glProgram, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(inputTextureHandle, 2);
		
		// The attribute pointer and draw calls read from each buffer's current position, so each
		// buffer is rewound first.
		GlUtil.vertexBuffer.position(0);
		GlUtil.textureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);
		
		GLES20.glEnableVertexAttribArray(posHandle);
	    GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);
	    GLES20.glEnableVertexAttribArray(texCoordHandle);
	    GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureBuffer);
	
	    // Blending with ONE and ONE_MINUS_SRC_ALPHA treats the frame colours as already multiplied
	    // by alpha.
	    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		GLES20.glDisable(GLES20.GL_BLEND);
		
	    GLES20.glDisableVertexAttribArray(posHandle);
	    GLES20.glDisableVertexAttribArray(texCoordHandle);
	    
	    GlUtil.checkGlError("Draw Shutter End");
	}
	
	public static boolean framesPending = true;
	
	public static void loadFrames() {
		if (framesPending) {
			long time = System.currentTimeMillis();
			GLES20.glGenTextures(shutterFrames.length, frameTextures, 0);
			
			//load from resources
			for (int i = 0; i < shutterFrames.length; i++) {
				Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.context.getResources(), shutterFrames[i]);
				if (bitmap != null) {
					LogUtils.logError("Camera", "Shutter Anim load " + i + " width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());
					GlUtil.loadBitmapTexture(frameTextures[i], bitmap);
					// The bitmap is recycled right after upload.
					bitmap.recycle();
				} else {
					frameTextures[i] = 0;
				}
			}
			
			LogUtils.logError("Camera", "Shutter Anim load time: " + (System.currentTimeMillis() - time));
		}
		framesPending = false;
	}
	
	/**
	 * Drops the surface view and handler and forces a reload, but keeps state and the texture
	 * array, unlike resetState.
	 */
	public static void clearState() {
		surfaceView = null;
		framesPending = true;
		glProgram = 0;
		handler = null;
		startTime = -1;
		uiReady = false;
		readyCount = 0;
	}
	
	public static void resetState() {
		state = 0;
		for (int i = 0; i < shutterFrames.length; i++) {
			frameTextures[i] = 0;
		}
		glProgram = 0;
		framesPending = true;
		handler = null;
		startTime = -1;
		uiReady = false;
		readyCount = 0;
	}
	
	public static void setHandler(Handler handler) {
		ShutterAnimation.handler = handler;
	}
	
	public static void setSurfaceView(CamSurfaceView surfaceView) {
		ShutterAnimation.surfaceView = surfaceView;
	}
	
	/**
	 * Setting 0 clears the handler and start time but leaves the render mode unchanged. Every call
	 * restarts the UI-ready count.
	 */
	public static void setState(int newState) {
		state = newState;
		readyCount = 0;
		if (state == 0) {
			handler = null;
			startTime = -1;
			return;
		} else if (state == -1) {
			frameOffset = 0;
			frameStep = 1;
		} else {
			frameOffset = shutterFrames.length - 1;
			frameStep = -1;
		}
		uiReady = false;
	}
	
	public static void onUiReady() {
		uiReady = true;
		LogUtils.logError("Camera", "ui ready  time: " + System.currentTimeMillis());
		if (state == -1) {
			// Backdating by one frame interval makes the next pass compute frame 1, since frame 0
			// was already shown while waiting.
			startTime = System.currentTimeMillis() - 15;
		}
	}
	
	/**
	 * Receives messages 0 and 1. It is cleared after message 1, so that message goes out at most
	 * once per run.
	 */
	public static Handler handler;
}
