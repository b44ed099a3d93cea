/*
 * Draws the input through a fragment shader that samples one extra texture, the ink map, kept on
 * unit 4. onRender and onApply compile the same shader sources into the single programId field, so
 * a program built by either path is reused by the other until release(). The ink-map handle is
 * generated and loaded on the first draw and only rebound after that. onRender clears the default
 * framebuffer and puts the input on unit 0. onApply goes through initLocations and an optional
 * render target, with the input sampler on unit 1.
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
public class InkFilter extends Filter {
	public static final int fragmentShaderRes =
			GlShaderRes.inkFragmentShader;
	
	public static final int inkMapRes =
			CameraResources.inkMap;
			
	/**
	 * Holds the same string as GlUtil.vertexShaderSource, which onRender compiles directly.
	 */
	public final String vertexShaderSource = GlUtil.vertexShaderSource;
	public final String fragmentShaderSource = 
			GlUtil.readRawResource(fragmentShaderRes);

	/**
	 * References to GlUtil's shared buffers; onApply rewinds them before each draw.
	 */
	public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
	public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
	public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

	public int vertexPosLoc;
	public int texCoordLoc;
	public int inputImageLoc;
	public int inkMapLoc;

	/**
	 * 0 until the first draw on either path, and again after release().
	 */
	public int programId;
	/**
	 * GL handle of the ink map; 0 means it has not been generated yet.
	 */
	public int inkMapTexture;
	

	public InkFilter() {
		this.thumbResId = CameraResources.inkThumb;
		this.textureId = CameraResources.inkFilterTexture;
	}

	@Override
	public void onRender(int inputTexture, int width, int height) {
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Both paths compile the same two sources into programId, so whichever draws first builds
		// it.
		if (programId == 0) {
			int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			programId = GlUtil.createProgram(vertexShader, fragmentShader, 
					new String[]{"vPosition", "a_TexCoordinate"});
		}
		
		int verPosLoc = GLES20.glGetAttribLocation(programId, "vPosition");
		int texPosLoc = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		GLES20.glUseProgram(programId);
		

		// Stored in the field, where it overwrites the same lookup that initLocations makes.
		inkMapLoc = GLES20.glGetUniformLocation(programId, "inkMap");
		try {
			// Unit 4 is selected before the ink map is created or rebound; if loading throws, the
			// trace is printed and the frame still draws.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			if(inkMapTexture==0){
				int[] textures = new int[1];
				GLES20.glGenTextures(1, textures, 0);
				inkMapTexture = textures[0];
				GlUtil.loadTexture(inkMapTexture, inkMapRes);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inkMapTexture);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The input is bound after the ink map, which leaves unit 0 active.
		int inputImageLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputImageLoc, 0);
		// 4 matches GL_TEXTURE4, the unit the ink map was bound to above.
		GLES20.glUniform1i(inkMapLoc, 4);
		
		GLES20.glEnableVertexAttribArray(verPosLoc);
		GLES20.glVertexAttribPointer(verPosLoc, 3, GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);
		
		GLES20.glEnableVertexAttribArray(texPosLoc);
		GLES20.glVertexAttribPointer(texPosLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.flippedTextureBuffer);

		// Two triangles, 6 indices, taken from the shared draw-order buffer.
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
		// Errors from initLocations are only printed; the code below still runs.
		try {
			initLocations();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (target != null) {
			boolean bindSuccess = target.attach();
			// A failed attach skips the draw entirely.
			if (!bindSuccess) {
				LogUtils.logWarn("Filter", "Soft bind failed");
				return;
			}
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		GLES20.glUseProgram(programId);
		
		GLES20.glVertexAttribPointer(vertexPosLoc, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		// The input sampler reads unit 1 here, not unit 0 as in onRender.
		GLES20.glUniform1i(inputImageLoc, 1);
		GLES20.glUniform1i(inkMapLoc, 4);
		
		GLES20.glEnableVertexAttribArray(vertexPosLoc);
		GLES20.glEnableVertexAttribArray(texCoordLoc);
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,  GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES20.glDisableVertexAttribArray(vertexPosLoc);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		GlUtil.checkGlError("Soft Frame Draw End");
	}

	@Override
	public void release() {
		// Resetting both handles makes the next draw recompile the program and load the ink map
		// again.
		programId = 0;
		inkMapTexture = 0;
	}
	
	// Builds the program on first use, looks up its locations and binds the ink map to unit 4.
	public void initLocations() throws IOException {
		if (programId == 0) {
			int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
			int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			programId = GlUtil.createProgram(vertexShader, fragmentShader, 
					new String[]{"vPosition", "a_TexCoordinate"});
		}
		vertexPosLoc = GLES20.glGetAttribLocation(programId, "vPosition");
		texCoordLoc = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
		inputImageLoc = GLES20.glGetUniformLocation(programId, "inputImageTexture");
		inkMapLoc = GLES20.glGetUniformLocation(programId, "inkMap");
		// Leaves unit 4 active on return.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		if(inkMapTexture==0){
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			inkMapTexture = textures[0];
			GlUtil.loadTexture(inkMapTexture, inkMapRes);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inkMapTexture);
		}
	}


	@Override
	public int getFilterIndex() {
		return 16;
	}
	
}
