/*
 * Draws an input texture through a GLES 2.0 shader program that also samples three extra textures,
 * loaded from resources onto texture units 2, 3 and 4. onRender draws straight to the default
 * framebuffer with flipped texture coordinates. onApply first lets initHandles compile the
 * program, look up its handles and bind the extra textures, then draws into an optional render
 * target. Both paths create the program and textures lazily, using a zero id to mean "not yet
 * created", and release only resets those ids so the next draw rebuilds them.
 */
package app.filter2;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;
import app.res.ids.GlShaderRes;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The program and texture ids are plain int fields shared by onRender, onApply and initHandles, so
 * whichever of them runs first creates the GL objects and the others reuse them.
 */
@SuppressLint("NewApi")
public class CoolFilter extends Filter {
	public final String vertexShader = GlUtil.vertexShaderSource;
	/**
	 * Read once when the class is initialized and compiled only by onRender; initHandles compiles
	 * the instance field fragmentShader instead, which is read from fragmentShaderResId.
	 */
	public static final String fragmentShaderSource = GlUtil
			.readRawResource(GlShaderRes.coolCameraFragmentShader);
	public static final int firstTextureResId = GlShaderRes.coolFirstTexture;
	public static final int fragmentShaderResId = GlShaderRes.coolFragmentShader;
	public static final int secondTextureResId = CameraResources.coolSecondTexture;
	public static final int thirdTextureResId = CameraResources.coolThirdTexture;

	/**
	 * Evaluated on every construction, before the constructor body runs.
	 */
	public final String fragmentShader = GlUtil
			.readRawResource(fragmentShaderResId);

	/**
	 * These fields hold references to GlUtil's shared buffers, so rewinding them here also moves
	 * the position that every other user of those buffers sees.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

	public int inputTexture2Uniform;
	public int inputTexture3Uniform;
	public int inputTexture4Uniform;

	public int programId;

	public int positionAttrib;
	public int inputImageTextureUniform;
	public int texCoordAttrib;
	/**
	 * Zero means the texture has not been generated yet: onRender and initHandles test it before
	 * generating and loading, and release sets it back to zero.
	 */
	public int firstTextureId;
	public int secondTextureId;
	public int thirdTextureId;

	/**
	 * Fills the inherited thumbResId and textureId with this filter's resource ids.
	 */
	public CoolFilter() {
		thumbResId = CameraResources.coolThumb;
		textureId = CameraResources.coolFilterTexture;
	}

	/**
	 * Renders renderTextureId over the whole window: it binds framebuffer 0, sets a width by
	 * height viewport, clears to mid grey and draws two triangles. The three buffers are rewound
	 * first because GL reads client-side arrays from each buffer's current position. The cast to
	 * Buffer keeps the call on Buffer.position(int).
	 */
	@Override
	public void onRender(int renderTextureId, int width, int height) {
		((Buffer) GlUtil.vertexBuffer).position(0);
		((Buffer) GlUtil.flippedTextureBuffer).position(0);
		((Buffer) GlUtil.drawOrderBuffer).position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		// Built on the first call or after release; the attribute names are passed to
		// createProgram along with the two shaders.
		if (programId == 0) {
			programId = GlUtil.createProgram(
					GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
							GlUtil.vertexShaderSource),
					GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
							fragmentShaderSource), new String[] { "vPosition",
							"a_TexCoordinate" });
		}
		// Attribute locations are looked up again on every frame and kept in locals, not in the
		// fields that onApply uses.
		int aPositionHandle = GLES20.glGetAttribLocation(programId,
				"vPosition");
		int vTextureHandle = GLES20.glGetAttribLocation(programId,
				"a_TexCoordinate");

		// The program must be in use before the glUniform1i calls below, since those calls write
		// to the current program.
		GLES20.glUseProgram(programId);
		inputTexture2Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture2");
		inputTexture3Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture3");
		inputTexture4Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture4");

		// Each block selects a texture unit before generating or binding, so the three textures
		// land on units 2, 3 and 4 in turn. Any exception is only printed, and the draw still goes
		// ahead with whatever was bound.
		try {
			// second
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			if (firstTextureId == 0) {
				int[] textures2 = new int[1];
				GLES20.glGenTextures(1, textures2, 0);
				firstTextureId = textures2[0];
				GlUtil.loadTexture(firstTextureId, firstTextureResId);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstTextureId);
			}
			// third
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			if (secondTextureId == 0) {
				int[] textures2 = new int[1];
				GLES20.glGenTextures(1, textures2, 0);
				secondTextureId = textures2[0];
				GlUtil.loadTexture(secondTextureId, secondTextureResId);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
			}

			// fourth
			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			if (thirdTextureId == 0) {
				int[] textures2 = new int[1];
				GLES20.glGenTextures(1, textures2, 0);
				thirdTextureId = textures2[0];
				GlUtil.loadTexture(thirdTextureId, thirdTextureResId);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thirdTextureId);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// The input goes on unit 0 and the four samplers are pointed at units 0, 2, 3 and 4; unit
		// 1 is not used on this path.
		int texture = GLES20.glGetUniformLocation(programId,
				"inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextureId);
		GLES20.glUniform1i(texture, 0);
		GLES20.glUniform1i(inputTexture2Uniform, 2);
		GLES20.glUniform1i(inputTexture3Uniform, 3);
		GLES20.glUniform1i(inputTexture4Uniform, 4);
		GLES20.glEnableVertexAttribArray(aPositionHandle);
		// Stride 12 is three four-byte floats per vertex position, and stride 8 is two floats per
		// coordinate taken from the flipped texture set.
		GLES20.glVertexAttribPointer(aPositionHandle, 3,
				GLES20.GL_FLOAT, false, 12,
				GlUtil.vertexBuffer);
		GLES20.glEnableVertexAttribArray(vTextureHandle);
		GLES20.glVertexAttribPointer(vTextureHandle,
				2, GLES20.GL_FLOAT, false,
				8, GlUtil.flippedTextureBuffer);
		// Six unsigned short indices from the shared draw order form two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
				GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(aPositionHandle);
		GLES20.glDisableVertexAttribArray(vTextureHandle);
		GlUtil.checkGlError("Cool Draw Cam End");
	}

	@Override
	public int getFilterIndex() {
		return 5;
	}

	/**
	 * Draws into inputTarget when one is given, otherwise into framebuffer 0, without setting a
	 * viewport or clearing. The inputImageTexture sampler is pointed at unit 1, which this method
	 * does not bind itself, so it samples whatever texture is already bound there.
	 */
	@Override
	public void onApply(GlUtil.RenderTarget inputTarget, int textureId) {
		LogUtils.logError("Filter", "Draw Begin");
		((Buffer) texCoordBuffer).position(0);
		((Buffer) vertexBuffer).position(0);
		((Buffer) indexBuffer).position(0);

		// An IOException from initHandles is only printed, and drawing continues with whatever
		// handles were set before the failure.
		try {
			initHandles();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If attach reports failure, the method returns before drawing, although initHandles has
		// already run and bound the extra textures.
		if (inputTarget != null) {
			boolean status = inputTarget.attach();
			if (!status) {
				LogUtils.logWarn("Filter", "Cool bind failed");
				return;
			}
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}

		GLES20.glUseProgram(programId);
		// Here the pointers are set before the arrays are enabled, and the texture coordinates
		// come from the unflipped texCoordBuffer; either order works as long as both happen before
		// glDrawElements.
		GLES20.glVertexAttribPointer(positionAttrib,
				3, GLES20.GL_FLOAT, false,
				12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordAttrib,
				2, GLES20.GL_FLOAT, false,
				8, texCoordBuffer);
		GLES20.glUniform1i(inputImageTextureUniform, 1);
		GLES20.glUniform1i(inputTexture2Uniform, 2);
		GLES20.glUniform1i(inputTexture3Uniform, 3);
		GLES20.glUniform1i(inputTexture4Uniform, 4);
		GLES20.glEnableVertexAttribArray(positionAttrib);
		GLES20.glEnableVertexAttribArray(texCoordAttrib);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
				GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES20.glDisableVertexAttribArray(positionAttrib);
		GLES20.glDisableVertexAttribArray(texCoordAttrib);
		GlUtil.checkGlError("Desire Frame Draw End");
	}

	/**
	 * Zeroing the ids makes the next onRender or initHandles compile a new program and generate
	 * and load new textures.
	 */
	@Override
	public void release() {
		programId = 0;
		firstTextureId = 0;
		secondTextureId = 0;
		thirdTextureId = 0;
	}

	/**
	 * Compiles the program if needed and stores every attribute and uniform location in fields for
	 * onApply. It then binds the three extra textures to units 2, 3 and 4, generating and loading
	 * each one on first use, and returns with unit 4 active.
	 */
	public void initHandles() throws IOException {
		if (programId == 0) {
			programId = GlUtil.createProgram(
					GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
					GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
							fragmentShader), new String[] { "vPosition",
							"a_TexCoordinate" });
		}
		positionAttrib = GLES20.glGetAttribLocation(programId, "vPosition");
		texCoordAttrib = GLES20.glGetAttribLocation(programId,
				"a_TexCoordinate");
		inputImageTextureUniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture");
		inputTexture2Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture2");
		inputTexture3Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture3");
		inputTexture4Uniform = GLES20.glGetUniformLocation(programId,
				"inputImageTexture4");

		// second
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		if (firstTextureId == 0) {
			int[] textures2 = new int[1];
			GLES20.glGenTextures(1, textures2, 0);
			firstTextureId = textures2[0];
			GlUtil.loadTexture(firstTextureId, firstTextureResId);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstTextureId);
		}
		// third
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		if (secondTextureId == 0) {
			int[] textures2 = new int[1];
			GLES20.glGenTextures(1, textures2, 0);
			secondTextureId = textures2[0];
			GlUtil.loadTexture(secondTextureId, secondTextureResId);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
		}

		// fourth
		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		if (thirdTextureId == 0) {
			int[] textures2 = new int[1];
			GLES20.glGenTextures(1, textures2, 0);
			thirdTextureId = textures2[0];
			GlUtil.loadTexture(thirdTextureId, thirdTextureResId);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thirdTextureId);
		}

	}

}
