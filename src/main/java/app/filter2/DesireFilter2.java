/*
 * Draws a frame through a shader that mixes the input image with two lookup images held in texture
 * units 2 and 3. onRender draws the camera texture to the screen with its own viewport and grey
 * clear; onApply draws into a render target, or the screen when it is null, reading its input from
 * unit 1. Both build the program and lookup textures on first use and keep their GL names in
 * fields, which release sets back to 0.
 */
package app.filter2;

import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;
import app.res.ids.GlShaderRes;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DesireFilter2 extends Filter{
	public final static int fragmentShaderRes=GlShaderRes.desireFragmentShader;
	
	public int program;
	/**
	 * Filled by initProgram and read by onApply; onRender writes back only the two extra sampler
	 * handles.
	 */
	public int positionHandle;
	public int texCoordHandle;
	public int inputTextureHandle;
	public int inputTexture2Handle;
	public int inputTexture3Handle;

	public final String vertexShaderSource = GlUtil.vertexShaderSource;
	public final String fragmentShaderSource =GlUtil.readRawResource(fragmentShaderRes);

	/**
	 * GlUtil's static buffers, shared with other filters, so each draw rewinds them first.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;
	
	/**
	 * 0 means not yet generated; glGenTextures never returns 0.
	 */
	public int texture2Id;
	public int texture3Id;
	
	/**
	 * A is loaded into texture2Id on unit 2, B into texture3Id on unit 3.
	 */
	public final static int textureConfigA=CameraResources.desireTexture2;
	public final static int textureConfigB=CameraResources.desireTexture3;
	
	public DesireFilter2() {
		thumbResId=CameraResources.desireThumb;
		textureId=CameraResources.desireTexture;
	}

	/**
	 * Rewinds the buffers because the GLES Java binding reads from each buffer's current position.
	 * Uses the flipped texture coordinates, unlike onApply.
	 */
	@Override
	public void onRender(int cameraTextureId, int width, int height) {
		((Buffer) GlUtil.vertexBuffer).position(0);
		((Buffer) GlUtil.flippedTextureBuffer).position(0);
		((Buffer) GlUtil.drawOrderBuffer).position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (program == 0) {
			final int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,GlUtil.vertexShaderSource);
			final int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderSource);
			program = GlUtil.createProgram(vertexShader, fragmentShader,new String[]{"vPosition", "a_TexCoordinate"});
		}
		int positionHandle= GLES20.glGetAttribLocation(program, "vPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		// Must precede the glUniform1i calls below, which set uniforms on the program in use.
		GLES20.glUseProgram(program);

		inputTexture2Handle = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		inputTexture3Handle = GLES20.glGetUniformLocation(program, "inputImageTexture3");
		
		// A failure creating or loading a lookup texture is printed and the frame is drawn anyway.
		try {
			// glActiveTexture chooses the unit that texture binds affect; the camera bind comes
			// after switching to unit 0, leaving units 2 and 3 intact.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			if (texture2Id == 0) {
				int[] temp = new int[1];
				GLES20.glGenTextures(1, temp, 0);
				texture2Id = temp[0];
				GlUtil.loadTexture(texture2Id,textureConfigA );
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
			}
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);;
			if (texture3Id == 0) {
				int[] temp = new int[1];
				GLES20.glGenTextures(1, temp, 0);
				texture3Id = temp[0];
				GlUtil.loadTexture(texture3Id,textureConfigB);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int inputTextureHandle=GLES20.glGetUniformLocation(program, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTextureId);
		// Samplers take unit numbers, not texture names.
		GLES20.glUniform1i(inputTextureHandle, 0);
		GLES20.glUniform1i(inputTexture2Handle, 2);
		GLES20.glUniform1i(inputTexture3Handle, 3);
		
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3,
				GLES20.GL_FLOAT, false,
				3 * 4, GlUtil.vertexBuffer);

		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2,
				GLES20.GL_FLOAT, false,
				2 * 4, GlUtil.flippedTextureBuffer);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES,6,
				GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);

		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);

		GlUtil.checkGlError("Desire Draw Cam End");
	}
	
	
	/**
	 * The caller must bind the base image on unit 1; no viewport is set and nothing is cleared. If
	 * attach returns false a warning is logged and nothing is drawn.
	 */
	@Override
	public void onApply(GlUtil.RenderTarget renderTarget,int cameraTextureId) {
		LogUtils.logInfo("Filter", "Draw Begin");
		((Buffer) texCoordBuffer).position(0);
		((Buffer) vertexBuffer).position(0);
		((Buffer) indexBuffer).position(0);
		try {
			// An IOException is only printed; drawing continues with the current field values.
			initProgram();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (renderTarget != null) {
			if (renderTarget.attach() == false) {
				LogUtils.logWarn("Filter","Desire bind failed");
				return;
			}
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		
		GLES20.glUseProgram(program);
		GLES20.glVertexAttribPointer(positionHandle, 3,GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordHandle, 2,GLES20.GL_FLOAT, false, 2*4, texCoordBuffer);

		GLES20.glUniform1i(inputTextureHandle, 1);
		GLES20.glUniform1i(inputTexture2Handle, 2);
		GLES20.glUniform1i(inputTexture3Handle, 3);

		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES,6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		GlUtil.checkGlError("Desire Frame Draw End");
	}

	/**
	 * The next onRender or onApply then compiles a new program and reloads both textures.
	 */
	@Override
	public void release() {
		program=0;
		texture2Id=0;
		texture3Id=0;
	}
	
	@Override
	public int getFilterIndex() {
		return 7;
	}
	
	/**
	 * Re-queries every handle on each call, then binds or loads both lookup textures, leaving unit
	 * 3 active; it catches nothing, so an unchecked exception from loadTexture passes through
	 * onApply.
	 */
	public void initProgram() throws IOException{
		if (program == 0) {
			final int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,vertexShaderSource);
			final int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderSource);
			program = GlUtil.createProgram(vertexShader, fragmentShader,new String[]{"vPosition", "a_TexCoordinate"});
		}
		positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		inputTextureHandle=GLES20.glGetUniformLocation(program, "inputImageTexture");
		inputTexture2Handle = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		inputTexture3Handle = GLES20.glGetUniformLocation(program, "inputImageTexture3");
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		if (texture2Id == 0) {
			int[] temp = new int[1];
			GLES20.glGenTextures(1, temp, 0);
			texture2Id = temp[0];
			GlUtil.loadTexture(texture2Id,textureConfigA);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);;
		if (texture3Id == 0) {
			int[] temp = new int[1];
			GLES20.glGenTextures(1, temp, 0);
			texture3Id = temp[0];
			GlUtil.loadTexture(texture3Id,textureConfigB);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
		}
	}
}
