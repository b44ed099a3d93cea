package app.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.SparseIntArray;

import app.base.BaseApplication;
import app.camera.CameraState;
import app.common.util.LogUtils;
import app.common.util.MediaFileManager;
import app.imagecache.CacheManager;

import com.velvovex.common.image.cache.ImageType.PiImageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Shared GL helpers of the filters and the GL views: one full-screen quad, the pass-through
 * shaders, program building, texture upload, offscreen render targets and the read-back that saves
 * a rendered frame. Render targets hold images in bitmap row order (row 0 = top), so drawing one to
 * the screen uses the flipped texture coordinates.
 */
public class GlUtil {

	public static final String vertexShaderSource = "attribute vec4 vPosition;\n"
			+ "attribute vec2 a_TexCoordinate;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "void main() {\n"
			+ "  gl_Position = vPosition;\n"
			+ "  textureCoordinate = a_TexCoordinate;\n"
			+ "}\n";

	public static final String fragmentShaderSource = "precision mediump float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "}\n";

	/** Draws the camera's external texture: rotated by the camera transform, cropped square. */
	public static final String cameraVertexShaderSource = "attribute vec4 vPosition;\n"
			+ "attribute vec2 a_TexCoordinate;\n"
			+ "uniform mat4 uTexMatrix;\n"
			+ "uniform mat4 uTransform;\n"
			+ "uniform vec2 uScale;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "void main() {\n"
			+ "  vec4 p = uTransform * vPosition;\n"
			+ "  gl_Position = vec4(p.xy / uScale, 0.0, 1.0);\n"
			+ "  textureCoordinate = (uTexMatrix * vec4(a_TexCoordinate, 0.0, 1.0)).xy;\n"
			+ "}\n";

	public static final String cameraFragmentShaderSource = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform samplerExternalOES inputImageTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "}\n";

	public static final FloatBuffer vertexBuffer = floatBuffer(new float[] {
			-1f, 1f, 0f, -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f });
	public static final FloatBuffer textureBuffer = floatBuffer(new float[] {
			0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f });
	public static final FloatBuffer flippedTextureBuffer = floatBuffer(new float[] {
			0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f });
	public static final ShortBuffer drawOrderBuffer = ByteBuffer.allocateDirect(6 * 2)
			.order(ByteOrder.nativeOrder()).asShortBuffer().put(new short[] { 0, 1, 2, 0, 2, 3 });

	static {
		drawOrderBuffer.position(0);
	}

	public static int screenProgram;
	public static int cameraProgram;
	/** GL textures of the border drawables, by drawable id; forgotten with the GL context. */
	public static final SparseIntArray borderTextures = new SparseIntArray();
	public static ByteBuffer pixelBuffer;

	public static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * An offscreen target: a texture attached to a framebuffer.
	 */
	public static class RenderTarget {
		public int texture;
		public int framebuffer;
		public int width;
		public int height;

		/** Binds the framebuffer and its viewport; false if the framebuffer is not complete. */
		public boolean attach() {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			GLES20.glViewport(0, 0, width, height);
			return GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
		}
	}

	public static String readRawResource(int rawId) {
		try {
			InputStream in = BaseApplication.context.getResources().openRawResource(rawId);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			LogUtils.logError("GlUtil", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** Attributes are bound to locations 0, 1, ... in the order given. */
	public static int createProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(program, i, attributes[i]);
		}
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			LogUtils.logError("GlUtil", "link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	public static void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			LogUtils.logError("GlUtil", op + ": glError " + error);
		}
	}

	/** Uploads a drawable to texId on the active texture unit and leaves it bound there. */
	public static void loadTexture(int texId, int drawableResId) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.context.getResources(), drawableResId, options);
		if (bitmap == null) {
			throw new IOException("cannot decode texture " + drawableResId);
		}
		loadBitmapTexture(texId, bitmap);
		bitmap.recycle();
	}

	public static void loadBitmapTexture(int texId, Bitmap bitmap) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		setTextureParameters(GLES20.GL_TEXTURE_2D);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public static void setTextureParameters(int target) {
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Returns target when it already has this size (its texture bound again on textureUnit);
	 * otherwise frees it and makes a new one, with its texture bound on textureUnit.
	 */
	public static RenderTarget prepareRenderTarget(RenderTarget target, int textureUnit, int width, int height) {
		GLES20.glActiveTexture(textureUnit);
		if (target != null && target.width == width && target.height == height) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target.texture);
			return target;
		}
		if (target != null) {
			GLES20.glDeleteTextures(1, new int[] { target.texture }, 0);
			GLES20.glDeleteFramebuffers(1, new int[] { target.framebuffer }, 0);
		}
		RenderTarget result = new RenderTarget();
		result.width = width;
		result.height = height;
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		result.texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result.texture);
		setTextureParameters(GLES20.GL_TEXTURE_2D);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glGenFramebuffers(1, ids, 0);
		result.framebuffer = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, result.framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				result.texture, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		checkGlError("prepareRenderTarget");
		return result;
	}

	/** Draws the quad with the given position attribute (the blur programs' aPosition). */
	public static void drawSquare(int positionAttrib) {
		vertexBuffer.position(0);
		drawOrderBuffer.position(0);
		GLES20.glEnableVertexAttribArray(positionAttrib);
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(positionAttrib);
	}

	/** Draws texture on unit 0 with the pass-through program over the current viewport. */
	public static void drawTexture(int texture, FloatBuffer texCoords) {
		if (screenProgram == 0) {
			screenProgram = createProgram(compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource),
					compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource),
					new String[] { "vPosition", "a_TexCoordinate" });
		}
		GLES20.glUseProgram(screenProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(screenProgram, "inputImageTexture"), 0);
		drawQuad(screenProgram, texCoords);
	}

	public static void drawQuad(int program, FloatBuffer texCoords) {
		int position = GLES20.glGetAttribLocation(program, "vPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		vertexBuffer.position(0);
		texCoords.position(0);
		drawOrderBuffer.position(0);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	public static void drawToScreen(int texture, int width, int height) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		drawTexture(texture, flippedTextureBuffer);
		checkGlError("drawToScreen");
	}

	/**
	 * Blends a drawable (a frame with a transparent middle) over whatever framebuffer is bound:
	 * upright on the screen and in bitmap row order in a render target.
	 */
	public static void drawBorder(int drawableResId) {
		int texture = borderTextures.get(drawableResId);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if (texture == 0) {
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			texture = ids[0];
			try {
				loadTexture(texture, drawableResId);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			borderTextures.put(drawableResId, texture);
		}
		int[] framebuffer = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		drawTexture(texture, framebuffer[0] == 0 ? flippedTextureBuffer : textureBuffer);
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("drawBorder");
	}

	/**
	 * Draws the camera's external texture (bound on unit 0) into the attached target, rotated by
	 * state.transformMatrix and scaled by 1 / state.previewScale so the longer side is cropped.
	 */
	public static void drawCameraFrame(float[] texMatrix, CameraState state) {
		if (cameraProgram == 0) {
			cameraProgram = createProgram(compileShader(GLES20.GL_VERTEX_SHADER, cameraVertexShaderSource),
					compileShader(GLES20.GL_FRAGMENT_SHADER, cameraFragmentShaderSource),
					new String[] { "vPosition", "a_TexCoordinate" });
		}
		GLES20.glUseProgram(cameraProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(cameraProgram, "inputImageTexture"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cameraProgram, "uTexMatrix"), 1, false, texMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cameraProgram, "uTransform"), 1, false,
				state.transformMatrix, 0);
		GLES20.glUniform2f(GLES20.glGetUniformLocation(cameraProgram, "uScale"), state.previewScale[0],
				state.previewScale[1]);
		drawQuad(cameraProgram, flippedTextureBuffer);
		checkGlError("drawCameraFrame");
	}

	/**
	 * Reads the attached target (width x height) back, saves it as saveBitmap does and sends -1002
	 * to handler, or -1003 on failure.
	 */
	public static void saveFrame(Context context, Handler handler, int width, int height, long timestamp,
			boolean saveOriginal, int rotation, PiImageType type) {
		try {
			if (pixelBuffer == null || pixelBuffer.capacity() < width * height * 4) {
				pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
			}
			pixelBuffer.position(0);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
			pixelBuffer.position(0);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(pixelBuffer);
			saveBitmap(context, bitmap, timestamp, rotation, saveOriginal, type);
			handler.sendEmptyMessage(-1002);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1003);
		}
	}

	/**
	 * Writes the bitmap as a JPEG through MediaFileManager.savePicameraImage (which sets
	 * lastSavedPath) and keeps it in the primary image cache under the type's key: in memory for
	 * the cameras, and in the disk store, whose file the editor's result dialog shows.
	 */
	public static void saveBitmap(Context context, Bitmap bitmap, long timestamp, int rotation,
			boolean saveOriginal, PiImageType type) throws IOException {
		MediaFileManager.savePicameraImage(context, timestamp, bitmap, rotation, false, saveOriginal);
		String key = type.format(MediaFileManager.buildNameByType(type, 111L, timestamp));
		CacheManager.getPrimaryCache().getCache().put(key, bitmap);
		CacheManager.getPrimaryCache().getStore().put(key, bitmap);
	}

	public static void releasePixelBuffer() {
		pixelBuffer = null;
	}

	/** Forgets every GL handle held here; called when a new GL context starts. */
	public static void reset() {
		screenProgram = 0;
		cameraProgram = 0;
		borderTextures.clear();
	}

	public static void logMaxTextureSize() {
		int[] size = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
		LogUtils.logInfo("GlUtil", "max texture size " + size[0]);
	}
}
