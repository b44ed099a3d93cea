/*
 * Renders a full-screen quad through a multi-texture fragment shader along two draw paths.
 * onRender clears the default framebuffer and draws the camera frame with its input on unit 0 and
 * flipped texture coordinates. onApply calls initLocations, attaches an optional render target and
 * draws with the input sampler pointing at unit 1. Both paths create the five lookup textures on
 * first use and cache their handles in textureId2-6, so whichever path runs first loads them and
 * the other only rebinds them. release() zeroes every cached handle, so the next draw on either
 * path rebuilds its program and reloads the textures.
 */
package app.filter2;

import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;
import app.res.ids.GlShaderRes;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the input through a shader with five extra textures on units 2-6, where uniform
 * inputImageTextureN reads unit N. onRender builds its program from fragmentSource and keeps it
 * in cameraProgramId; initLocations builds it from shaderRes and keeps it in programId, so each
 * path keeps its own shader until release().
 */
public class DesireFilter3 extends Filter {
	public static final int shaderRes =
			GlShaderRes.desireFragmentShader;
	
	public static final int textureRes2 =
			GlShaderRes.desireTexture2;
	
	public static final int textureRes3 =
			CameraResources.desireTexture3;
	
	public static final int textureRes4 =
			CameraResources.desireTexture4;
	
	public static final int textureRes5 =
			CameraResources.desireTexture5;
	
	public static final int textureRes6 =
			CameraResources.desireTexture6;
	
	/**
	 * Read once when the class is initialised rather than per instance; only onRender compiles it.
	 */
	public static final String fragmentSource =
			GlUtil.readRawResource(GlShaderRes.desireCameraFragmentShader);
	
	public final String vertexShaderSource = GlUtil.vertexShaderSource;
	/**
	 * Read per instance at construction; only initLocations compiles it.
	 */
	public final String fragmentShaderSource = 
			GlUtil.readRawResource(shaderRes);

	/**
	 * These fields hold references to GlUtil's buffers, so vertexBuffer and indexBuffer are the
	 * same objects that onRender rewinds and draws from.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

	/**
	 * 0 means not built yet; initLocations builds it on first use and after release().
	 */
	public int programId;
	/**
	 * Program compiled from fragmentSource by onRender; it stays 0 until the first camera draw and
	 * again after release().
	 */
	private int cameraProgramId;
	public int vertexPosLoc;
	public int texCoordLoc;
	public int inputImageLoc;
	
	/**
	 * Both initLocations and onRender fill these, each from its own program, so onApply relies on
	 * initLocations refreshing them before it sets the sampler units.
	 */
	public int inputTexture2Loc;
	public int inputTexture3Loc;
	public int inputTexture4Loc;
	public int inputTexture5Loc;
	public int inputTexture6Loc;

	/**
	 * GL texture handles for units 2-6, where 0 means not generated yet; both draw paths read and
	 * fill them.
	 */
	public int textureId2;
	public int textureId3;
	public int textureId4;
	public int textureId5;
	public int textureId6;
	
	public DesireFilter3() {
		// thumbResId and textureId are inherited fields set to CameraResources constants;
		// textureId is unrelated to the GL handles textureId2-6.
		this.thumbResId = CameraResources.desireThumb;
		this.textureId = CameraResources.desireFilterTexture;
	}
	
	@Override
	public void onRender(int inputTexture, int width, int height) {
		// The attribute pointers and glDrawElements read from each buffer's current position, so
		// all three buffers are rewound before use.
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		// Clears colour and depth, with colour set to opaque mid-grey, before the quad is drawn.
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// This local shadows the programId field, which holds the program built by initLocations.
		int programId = cameraProgramId;
		if (programId == 0) {
			int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
			programId = GlUtil.createProgram(vertexShader, fragmentShader, 
					new String[]{"vPosition", "a_TexCoordinate"});
			cameraProgramId = programId;
		}
		
		// Locations are looked up again on every frame instead of being cached for
		// cameraProgramId.
		int verPosLoc = GLES20.glGetAttribLocation(programId, "vPosition");
		int texPosLoc = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		GLES20.glUseProgram(programId);
		
		inputTexture2Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
		inputTexture3Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
		inputTexture4Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture4");
		inputTexture5Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture5");
		inputTexture6Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture6");
		
		// If loading any lookup texture throws, the stack trace is printed and the frame is still
		// drawn with whatever units were already set up.
		try {
			
			// glActiveTexture picks the unit that a bind affects, so unit 2 is selected first; on
			// first use a handle is generated and the loading is left to GlUtil.loadTexture.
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
		// The input is bound last, after the lookup units, so unit 0 is the active unit once this
		// block ends.
		int inputImageLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputImageLoc, 0);
		
		// Sampler values are texture unit numbers, matching the units selected above: GL_TEXTURE2
		// gives 2, through GL_TEXTURE6 giving 6.
		GLES20.glUniform1i(inputTexture2Loc, 2);
		GLES20.glUniform1i(inputTexture3Loc, 3);
		GLES20.glUniform1i(inputTexture4Loc, 4);
		GLES20.glUniform1i(inputTexture5Loc, 5);
		GLES20.glUniform1i(inputTexture6Loc, 6);
		
		GLES20.glEnableVertexAttribArray(verPosLoc);
		// Stride 12 bytes is 3 floats of 4 bytes per position; the texture coordinates below use 2
		// × 4 = 8.
		GLES20.glVertexAttribPointer(verPosLoc, 3, GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);
		
		GLES20.glEnableVertexAttribArray(texPosLoc);
		GLES20.glVertexAttribPointer(texPosLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.flippedTextureBuffer);

		// 6 unsigned-short indices draw two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		
		// Disabling the arrays leaves both attributes switched off for whatever draws next.
		GLES20.glDisableVertexAttribArray(verPosLoc);
		GLES20.glDisableVertexAttribArray(texPosLoc);
		GlUtil.checkGlError("Desire Draw Cam End");
	}
	
	@Override
	public void onApply(GlUtil.RenderTarget target, int inputTexture) {
		LogUtils.logError("Filter", "Draw Begin");
		// Rewound on every call, since each draw reads from the buffers' current positions.
		texCoordBuffer.position(0);
		vertexBuffer.position(0);
		indexBuffer.position(0);
		// An IOException from initLocations is only printed; the draw goes on with whatever
		// programId and locations then hold.
		try {
			initLocations();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (target != null) {
			boolean bindSuccess = target.attach();
			// If attach() fails nothing is drawn, though initLocations has already loaded or bound
			// the textures.
			if (!bindSuccess) {
				LogUtils.logWarn("Filter", "Desire bind failed");
				return;
			}
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		// Unlike onRender, this path sets no viewport and does no clear, so the current viewport
		// and contents are kept.
		GLES20.glUseProgram(programId);
		
		GLES20.glVertexAttribPointer(vertexPosLoc, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		// The input sampler reads unit 1 here, whereas onRender binds its input to unit 0.
		GLES20.glUniform1i(inputImageLoc, 1);
		GLES20.glUniform1i(inputTexture2Loc, 2);
		GLES20.glUniform1i(inputTexture3Loc, 3);
		GLES20.glUniform1i(inputTexture4Loc, 4);
		GLES20.glUniform1i(inputTexture5Loc, 5);
		GLES20.glUniform1i(inputTexture6Loc, 6);
		
		GLES20.glEnableVertexAttribArray(vertexPosLoc);
		GLES20.glEnableVertexAttribArray(texCoordLoc);
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		
		GLES20.glDisableVertexAttribArray(vertexPosLoc);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		
		GlUtil.checkGlError("Desire Frame Draw End");
	}

	@Override
	public void release() {
		// Only the cached handles are reset, so the next onRender or onApply rebuilds its program
		// and generates the five textures again.
		programId = 0;
		cameraProgramId = 0;
		textureId2 = 0;
		textureId3 = 0;
		textureId4 = 0;
		textureId5 = 0;
		textureId6 = 0;
	}
	
	// Builds the program on first use, looks up its locations and binds the lookup textures to units 2-6.
	public void initLocations() throws IOException {
		// Compiles fragmentShaderSource, not the camera fragmentSource, so this program is
		// separate from cameraProgramId.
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
		inputTexture5Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture5");
		inputTexture6Loc = GLES20.glGetUniformLocation(programId, "inputImageTexture6");
		
		// Same generate-or-bind sequence as onRender: calls after the first only rebind units 2-6,
		// and unit 6 is left active on return.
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
		// A fixed value for each class: 8 here, 16 in InkFilter and 6 in SoftlightFilter.
		return 8;
	}
	
}
