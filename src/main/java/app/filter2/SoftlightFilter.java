/*
 * Draws the input through a fragment shader that samples five extra textures on units 2-6.
 * Uniforms inputImageTexture2-4 read units 2-4, smoke reads unit 5 and softlight reads unit 6.
 * onRender clears the default framebuffer and draws with the input on unit 0, compiling
 * fragmentSource, while onApply calls initLocations, which compiles fragmentShaderSource, and
 * draws into an optional target with the input sampler on unit 1. Both paths keep their program in
 * the one programId field and share the texture handles textureId2-6. release() zeroes all of
 * these, so the next draw starts over.
 */
package app.filter2;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;
import app.res.ids.GlShaderRes;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@SuppressLint("NewApi")
public class SoftlightFilter extends Filter {
	public static final int shaderRes =
			GlShaderRes.softlightFragmentShader;
	
	public static final int textureRes2 =
			GlShaderRes.softlightTexture2;
	
	public static final int textureRes3 =
			CameraResources.softlightTexture3;
	
	public static final int textureRes4 =
			CameraResources.softlightTexture4;
	
	/**
	 * textureRes5 and textureRes6 are the images behind the smoke and softlight samplers.
	 */
	public static final int textureRes5 =
			GlShaderRes.softlightSmoke;
	
	public static final int textureRes6 =
			CameraResources.softlightOverlay;
	
	/**
	 * Loaded when the class initialises; only onRender compiles it.
	 */
	public static final String fragmentSource =
			GlUtil.readRawResource(GlShaderRes.softlightCameraFragmentShader);
	
	public final String vertexShaderSource = GlUtil.vertexShaderSource;
	/**
	 * Loaded per instance; only initLocations compiles it.
	 */
	public final String fragmentShaderSource = 
			GlUtil.readRawResource(shaderRes);

	/**
	 * References to GlUtil's shared buffers; the vertex and index buffers are the same objects
	 * onRender draws from.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

	/**
	 * Whichever of onRender or initLocations first finds this 0 sets it.
	 */
	public int programId;
	public int vertexPosLoc;
	public int texCoordLoc;
	public int inputImageLoc;
	
	public int inputTexture2Loc;
	public int inputTexture3Loc;
	public int inputTexture4Loc;
	/**
	 * Sampler locations for units 5 and 6; both draw paths overwrite them with lookups on
	 * programId.
	 */
	public int smokeLoc;
	public int softlightLoc;

	/**
	 * GL handles for units 2-6, each 0 until generated and again after release().
	 */
	public int textureId2;
	public int textureId3;
	public int textureId4;
	public int textureId5;
	public int textureId6;
	
	public SoftlightFilter() {
		this.textureId = CameraResources.softlightFilterTexture;
		this.thumbResId = CameraResources.softlightThumb;
	}

	@Override
	public void onRender(int inputTexture, int width, int height) {
		// Drawing reads from each buffer's current position, so the buffers are rewound first.
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Compiles only while programId is still 0, so if initLocations ran first, this path draws
		// with that program.
		if (programId == 0) {
			int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
			programId = GlUtil.createProgram(vertexShader, fragmentShader, 
					new String[]{"vPosition", "a_TexCoordinate"});
		}
		
		int verPosLoc = GLES20.glGetAttribLocation(programId, "vPosition");
		int texPosLoc = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		GLES20.glUseProgram(programId);
		
		// Looked up again on every frame into the same fields that initLocations writes.
		inputTexture2Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
		inputTexture3Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
		inputTexture4Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture4");
		smokeLoc = GLES20.glGetUniformLocation(programId, "smoke");
		softlightLoc = GLES20.glGetUniformLocation(programId, "softlight");
		
		// Any exception while creating or loading a texture is printed, and the frame is still
		// drawn.
		try {
			
			// Each unit is selected before its texture is created or rebound, because a bind
			// applies to the active unit.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			if(textureId2==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				textureId2 = textures[0];
				GlUtil.loadTexture(textureId2, textureRes2);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
			}
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			if(textureId3==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				textureId3 = textures[0];
				GlUtil.loadTexture(textureId3, textureRes3);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId3);
			}
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			if(textureId4==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				textureId4 = textures[0];
				GlUtil.loadTexture(textureId4, textureRes4);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId4);
			}
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
			if(textureId5==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				textureId5 = textures[0];
				GlUtil.loadTexture(textureId5, textureRes5);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId5);
			}
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
			if(textureId6==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				textureId6 = textures[0];
				GlUtil.loadTexture(textureId6, textureRes6);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId6);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The input is bound to unit 0 last, which leaves unit 0 active after this block.
		int inputImageLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputImageLoc, 0);
		
		GLES20.glUniform1i(inputTexture2Loc, 2);
		GLES20.glUniform1i(inputTexture3Loc, 3);
		GLES20.glUniform1i(inputTexture4Loc, 4);
		// 5 and 6 match GL_TEXTURE5 and GL_TEXTURE6 above, where textureRes5 and textureRes6 were
		// loaded.
		GLES20.glUniform1i(smokeLoc, 5);
		GLES20.glUniform1i(softlightLoc, 6);
		
		GLES20.glEnableVertexAttribArray(verPosLoc);
		// Stride 12 is three 4-byte floats per vertex; the coordinate stride of 8 is two floats.
		GLES20.glVertexAttribPointer(verPosLoc, 3, GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);
		
		GLES20.glEnableVertexAttribArray(texPosLoc);
		GLES20.glVertexAttribPointer(texPosLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.flippedTextureBuffer);

		// 6 indices draw two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		
		GLES20.glDisableVertexAttribArray(verPosLoc);
		GLES20.glDisableVertexAttribArray(texPosLoc);
		GlUtil.checkGlError("Soft Draw Cam End");
	}
	
	@Override
	public void onApply(GlUtil.RenderTarget target, int inputTexture) {
		LogUtils.logError("Filter", "Draw Begin");
		texCoordBuffer.position(0);
		vertexBuffer.position(0);
		indexBuffer.position(0);
		// An IOException is only printed, and drawing continues.
		try {
			initLocations();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With a null target no framebuffer is bound here, so the draw goes to whichever
		// framebuffer is currently bound.
		if (target != null) {
			boolean bindSuccess = target.attach();
			if (!bindSuccess) {
				LogUtils.logWarn("Filter", "Soft bind failed");
				return;
			}
		}
		GLES20.glUseProgram(programId);
		
		GLES20.glVertexAttribPointer(vertexPosLoc, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		// The input sampler reads unit 1 here, unlike unit 0 in onRender.
		GLES20.glUniform1i(inputImageLoc, 1);
		GLES20.glUniform1i(inputTexture2Loc, 2);
		GLES20.glUniform1i(inputTexture3Loc, 3);
		GLES20.glUniform1i(inputTexture4Loc, 4);
		GLES20.glUniform1i(smokeLoc, 5);
		GLES20.glUniform1i(softlightLoc, 6);
		
		GLES20.glEnableVertexAttribArray(vertexPosLoc);
		GLES20.glEnableVertexAttribArray(texCoordLoc);
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES20.glDisableVertexAttribArray(vertexPosLoc);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		GlUtil.checkGlError("Soft Frame Draw End");
	}

	@Override
	public void release() {
		// After this, the next draw compiles the program again and regenerates all five textures.
		programId = 0;
		textureId2 = 0;
		textureId3 = 0;
		textureId4 = 0;
		textureId5 = 0;
		textureId6 = 0;
	}
	
	// Builds the program on first use, looks up its locations and binds the lookup textures to units 2-6.
	public void initLocations() throws IOException {
		// Compiles fragmentShaderSource, but only when programId is 0.
		if (programId == 0) {
			int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
			int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			programId = GlUtil.createProgram(vertexShader, fragmentShader, 
					new String[]{"vPosition", "a_TexCoordinate"});
		}
		vertexPosLoc = GLES20.glGetAttribLocation(programId, "vPosition");
		
		texCoordLoc = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		inputImageLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		
		inputTexture2Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
		inputTexture3Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
		inputTexture4Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture4");
		smokeLoc = GLES20.glGetUniformLocation(programId, "smoke");
		softlightLoc = GLES20.glGetUniformLocation(programId, "softlight");
		
		// Same generate-or-bind sequence as onRender; unit 6 is left active on return.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		if(textureId2==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId2 = textures[0];
			GlUtil.loadTexture(textureId2, textureRes2);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		if(textureId3==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId3 = textures[0];
			GlUtil.loadTexture(textureId3, textureRes3);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId3);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		if(textureId4==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId4 = textures[0];
			GlUtil.loadTexture(textureId4, textureRes4);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId4);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		if(textureId5==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId5 = textures[0];
			GlUtil.loadTexture(textureId5, textureRes5);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId5);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		if(textureId6==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId6 = textures[0];
			GlUtil.loadTexture(textureId6, textureRes6);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId6);
		}
	}


	@Override
	public int getFilterIndex() {
		return 6;
	}
}
