/*
 * Draws a full-screen quad through a shader program that samples an input image plus five lookup
 * textures, which are loaded from resources onto texture units 2 to 6. onRender draws the camera
 * texture straight into the default framebuffer. onApply draws into a caller-supplied
 * RenderTarget, or the default framebuffer when it is null, after initHandles has linked the
 * program, cached the locations and bound the textures. Both paths share programId and the five
 * texture names, and each of these is created when it is still 0. release zeroes them, so the next
 * call builds them again.
 */
package app.filter2;

import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;
import app.res.ids.GlShaderRes;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DesireFilter5 extends Filter{
	public static final  int fragmentShaderRes = GlShaderRes.desire_fragment;
	/**
	 * Read once when the class is initialised. onRender compiles its fragment shader from this
	 * text, whereas initHandles compiles fragmentShaderSource.
	 */
	public static final String fragmentShaderText = GlUtil.readRawResource(GlShaderRes.desire_camera_fragment);
	/**
	 * Each textureNParams resource is loaded into textureNId and bound on unit N+2, which the
	 * shader samples as inputImageTexture(N+2). For example, texture4Params ends up on GL_TEXTURE6
	 * behind inputImageTexture6.
	 */
	public static final int texture0Params = CameraResources.common_filter_texture;
	public static final int texture1Params = GlShaderRes.desire_texture_3;
	public static final int texture2Params = CameraResources.desire_texture_4;
	public static final int texture3Params = GlShaderRes.desire_texture_5;
    public static final int texture4Params = CameraResources.desire_texture_6;
	public final String vertexShaderSource = GlUtil.vertexShaderSource;
	/**
	 * Read for each instance at construction; this is the fragment shader initHandles compiles.
	 */
	public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);

	/**
	 * These hold the GlUtil buffer objects referenced at construction, and onApply draws from
	 * them. texCoordBuffer is the plain texture-coordinate set, whereas onRender reads
	 * GlUtil.flippedTextureBuffer.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

	/**
	 * Filled by initHandles and read by onApply. onRender keeps its attribute locations in locals
	 * instead.
	 */
	public int positionLocation;
	public int texCoordLocation;
	public int inputImageTextureLocation;
	public int texture2Location;
	public int texture3Location;
	public int texture4Location;
	public int texture5Location;
	public int texture6Location;

	/**
	 * GL texture names, where 0 means not created yet. A non-zero name is only bound again, not
	 * reloaded.
	 */
	public int texture0Id;
	public int texture1Id;
	public int texture2Id;
	public int texture3Id;
    public int texture4Id;
	/**
	 * Stays 0 until a program is linked. onRender and initHandles both test it, so whichever runs
	 * first compiles the program from its own fragment source and the other reuses that program.
	 */
	public int programId;

	public DesireFilter5() {
		thumbResId = CameraResources.desire_thumb;
		textureId = CameraResources.desire_filter_texture;
	}

	@Override
	public int getFilterIndex() {
        return 9;
	}


	/**
	 * Filters the camera texture directly to the screen at width by height, using the same lookup
	 * textures as onApply.
	 */
	@Override
	public void onRender(int camTextureIndex, int width, int height) {
		// glVertexAttribPointer and glDrawElements read from each buffer's current position, so
		// these shared buffers are rewound before use.
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);

		// Always draws to the default framebuffer and clears it to mid grey first.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);

		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Compiled from fragmentShaderText only when no program exists yet. If initHandles already
		// linked one, that program is used here unchanged.
		if(programId == 0){
			int vertexShaderHandle = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					GlUtil.vertexShaderSource);
			int fragmentShaderHandle = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentShaderText);
			programId = GlUtil.createProgram(vertexShaderHandle, fragmentShaderHandle,
					new String[]{
							"vPosition",
							"a_TexCoordinate"
					});
		}

		// These locals shadow the fields of the same name, so onRender leaves the fields that
		// onApply reads untouched.
		int positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
		int textureLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");

		// glUniform1i acts on the program in use, so this call has to precede the sampler
		// assignments below.
		GLES20.glUseProgram(programId);

		texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
		texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
		texture4Location = GLES20.glGetUniformLocation(programId, "inputImageTexture4");
		texture5Location = GLES20.glGetUniformLocation(programId, "inputImageTexture5");
		texture6Location = GLES20.glGetUniformLocation(programId, "inputImageTexture6");
		// Any exception here is printed and drawing carries on. Each name is stored before
		// loadTexture runs, so a load that throws is not retried later; the stored name is just
		// bound.
		try {
			// glActiveTexture picks the unit that the following load or bind applies to, so it
			// comes first in each block.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			if (texture0Id == 0) {
				int[] textureHandles = new int[1];
				GLES20.glGenTextures(1, textureHandles, 0);
				texture0Id = textureHandles[0];
				GlUtil.loadTexture(texture0Id, texture0Params);
			}
			else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			if (texture1Id == 0) {
				int[] textureHandles = new int[1];
				GLES20.glGenTextures(1, textureHandles, 0);
				texture1Id = textureHandles[0];
				GlUtil.loadTexture(texture1Id, texture1Params);
			}
			else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			if (texture2Id == 0) {
				int[] textureHandles = new int[1];
				GLES20.glGenTextures(1, textureHandles, 0);
				texture2Id = textureHandles[0];
				GlUtil.loadTexture(texture2Id, texture2Params);
			}
			else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
			if (texture3Id == 0) {
				int[] textureHandles = new int[1];
				GLES20.glGenTextures(1, textureHandles, 0);
				texture3Id = textureHandles[0];
				GlUtil.loadTexture(texture3Id, texture3Params);
			}
			else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
			if (texture4Id == 0) {
				int[] textureHandles = new int[1];
				GLES20.glGenTextures(1, textureHandles, 0);
				texture4Id = textureHandles[0];
				GlUtil.loadTexture(texture4Id, texture4Params);
			}
			else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		int inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");

		// The camera frame goes on unit 0. That unit is selected only after units 2 to 6 are set
		// up, so this bind leaves the lookup textures in place.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, camTextureIndex);

		// 将编号传递给片段着色器
		GLES20.glUniform1i(inputImageTextureLocation, 0);
		// These unit numbers must match the glActiveTexture calls above, where textureNId sits on
		// unit N+2.
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glUniform1i(texture4Location, 4);
        GLES20.glUniform1i(texture5Location, 5);
        GLES20.glUniform1i(texture6Location, 6);

		// Positions are 3 floats per vertex, giving a stride of 3 × 4 = 12 bytes; texture
		// coordinates are 2 floats, or 8 bytes.
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(positionLocation, 3,
				GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);

		GLES20.glEnableVertexAttribArray(textureLocation);
		GLES20.glVertexAttribPointer(textureLocation, 2,
				GLES20.GL_FLOAT, false, 8,
				GlUtil.flippedTextureBuffer);
		// Six unsigned-short indices form two triangles that make up the quad.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
				GlUtil.drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(textureLocation);

		GlUtil.checkGlError("Desire Draw Cam End");
	}

	/**
	 * Nothing here binds unit 1 or sets a viewport. The caller must already have bound the input
	 * image on GL_TEXTURE1, which the shader reads through inputImageTexture, and chosen the
	 * viewport.
	 */
	@Override
	public void onApply(GlUtil.RenderTarget target, int textureFbo){
		LogUtils.logInfo("Filter", "Draw Begin");
		texCoordBuffer.position(0);
		vertexBuffer.position(0);
		indexBuffer.position(0);

		// Only IOException is caught. initHandles runs before the target is attached, so the
		// program and textures get prepared even when attaching fails.
		try {
			initHandles();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A target that fails to attach is logged and nothing is drawn. A null target selects the
		// default framebuffer.
		if (target != null) {
			if (!target.attach()) {
				LogUtils.logWarn("Filter", "Desire bind failed");
				return;
			}
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}

		GLES20.glUseProgram(programId);

		// Uses the plain texCoordBuffer, unlike the flipped coordinates in onRender.
		GLES20.glVertexAttribPointer(positionLocation, 3,
				GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordLocation, 2,
				GLES20.GL_FLOAT, false, 8, texCoordBuffer);

		// 给绑定图像单元 (1)，并把它作为 uniform 贴图传递给片段着色器
		GLES20.glUniform1i(inputImageTextureLocation, 1);
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glUniform1i(texture4Location, 4);
        GLES20.glUniform1i(texture5Location, 5);
        GLES20.glUniform1i(texture6Location, 6);

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);

		// 绘制矩形
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
				indexBuffer);

		//禁用矩形顶点的着色器
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(texCoordLocation);

		// Reports any GL error raised by the draw.
		GlUtil.checkGlError("Desire Frame Draw End");
	}

	/**
	 * Only zeroes the program and texture names. The next onRender or initHandles then compiles a
	 * new program and generates and loads all five textures again.
	 */
	@Override
	public void release() {
		programId = 0;
		texture1Id = 0;
		texture2Id = 0;
        texture4Id = 0;
        texture0Id = 0;
        texture3Id = 0;
	}


	/**
	 * Links the program on first use, refreshes every location field, and makes sure each lookup
	 * texture exists and is bound to its unit. It leaves GL_TEXTURE6 as the active unit, and it
	 * has no try block, so exceptions from loading reach the caller.
	 */
	public void initHandles() throws IOException {
		if(programId == 0){
			int vertexShaderHandle = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
					vertexShaderSource);
			int fragmentShaderHandle = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentShaderSource);

			programId = GlUtil.createProgram(vertexShaderHandle, fragmentShaderHandle,
					new String[] { "vPosition", "a_TexCoordinate" });
		}

		// Locations are looked up on every call. For a name the shader lacks, GL returns -1, and
		// glUniform1i calls with -1 are ignored.
		positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
		texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
		texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
		texture4Location = GLES20.glGetUniformLocation(programId, "inputImageTexture4");
        texture5Location = GLES20.glGetUniformLocation(programId, "inputImageTexture5");
        texture6Location = GLES20.glGetUniformLocation(programId, "inputImageTexture6");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		if (texture0Id == 0) {
			int[] textureHandles = new int[1];
			GLES20.glGenTextures(1, textureHandles, 0);
			texture0Id = textureHandles[0];
			GlUtil.loadTexture(texture0Id, texture0Params);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		if (texture1Id == 0) {
			int[] textureHandles = new int[1];
			GLES20.glGenTextures(1, textureHandles, 0);
			texture1Id = textureHandles[0];
			GlUtil.loadTexture(texture1Id, texture1Params);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		if (texture2Id == 0) {
			int[] textureHandles = new int[1];
			GLES20.glGenTextures(1, textureHandles, 0);
			texture2Id = textureHandles[0];
			GlUtil.loadTexture(texture2Id, texture2Params);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		if (texture3Id == 0) {
			int[] textureHandles = new int[1];
			GLES20.glGenTextures(1, textureHandles, 0);
			texture3Id = textureHandles[0];
			GlUtil.loadTexture(texture3Id, texture3Params);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		if (texture4Id == 0) {
			int[] textureHandles = new int[1];
			GLES20.glGenTextures(1, textureHandles, 0);
			texture4Id = textureHandles[0];
			GlUtil.loadTexture(texture4Id, texture4Params);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
		}
	}
}
