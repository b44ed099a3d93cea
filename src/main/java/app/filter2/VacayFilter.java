/*
 * Draws a quad through a fragment shader that samples an input image together with two extra
 * textures loaded from CameraResources. The program and both textures are created on demand while
 * their handle fields are 0, and release zeroes them so they are rebuilt on the next draw. onApply
 * targets a RenderTarget or the default framebuffer with textureBuffer and the input sampler on
 * unit 1. onRender draws to the screen at a given size with flippedTextureBuffer and the input on
 * unit 0. texture1Id sits on unit 2 and texture2Id on unit 3.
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
 * 使用两张附加纹理的GL滤镜
 */

public class VacayFilter extends Filter {

	/**
	 * Fragment shader resource id, read when an instance is constructed.
	 */
	public static final int fragmentShaderResId  = GlShaderRes.F;

	/**
	 * texture1Format loads into texture1Id on unit 2 and texture2Format into texture2Id on unit 3.
	 */
	public static final int texture1Format= CameraResources.C0;
	public static final int texture2Format= CameraResources.Z;

    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    /**
     * Field initializer, so GlUtil.readRawResource runs once per new VacayFilter.
     */
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderResId);

    /**
     * 0 means no program yet; both draw paths compile and link one when they see 0.
     */
    public int program = 0;

    public int vPosition;
    public int a_TexCoordinate;
    public int textureLocation;

	public int texture3Location;
	/**
	 * 0 means the texture must be generated and loaded on the next draw; otherwise it is only
	 * rebound.
	 */
	public int texture2Id;

	public int texture1Id;
    // Vertex coordinate buffer (x, y, z)
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;

    /**
     * Shared references to GlUtil's static buffers, so position changes here affect all their
     * users.
     */
    public ShortBuffer drawIndexBuffer = GlUtil.drawOrderBuffer;
    // Texture coordinate buffer (u, v)
    public FloatBuffer textureBuffer = GlUtil.textureBuffer;
	public int texture2Location;

	public VacayFilter() {
    	// Inherited resource ids, distinct from the two handles used when drawing.
    	thumbResId = CameraResources.H;
		textureId = CameraResources.X;
    }

	/**
	 * Builds the program if needed, refetches locations and fills units 2 and 3, generating and
	 * loading a texture only while its handle is 0. GL_TEXTURE3 is left active afterwards.
	 */
	public void initTextures() throws IOException {
        if (program == 0) {
            int vShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            int fShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            program = GlUtil.createProgram(vShader, fShader, new String[] { "vPosition", "a_TexCoordinate" });
        }

        vPosition = GLES20.glGetAttribLocation(program, "vPosition");
        a_TexCoordinate = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		texture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		texture3Location = GLES20.glGetUniformLocation(program, "inputImageTexture3");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		if (texture1Id == 0) {
			int[] params = new int[1];
			GLES20.glGenTextures(1, params, 0);
			texture1Id = params[0];
			GlUtil.loadTexture(texture1Id, texture1Format);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		if (texture2Id == 0) {
			int[] params = new int[1];
			GLES20.glGenTextures(1, params, 0);
			texture2Id = params[0];
			GlUtil.loadTexture(texture2Id, texture2Format);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
		}
	}

	@Override
    public void onApply(GlUtil.RenderTarget dstTarget, int texture) {
		LogUtils.logError("Filter", "Draw Begin");
        // Pointer calls read from each buffer's current position, so the shared buffers are
        // rewound first.
        textureBuffer.position(0);
        vertexBuffer.position(0);
        drawIndexBuffer.position(0);

		try {
			// An IOException is printed and the frame continues.
			initTextures();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Null target means the default framebuffer; a failed attach ends the frame before
        // drawing.
        if (dstTarget != null) {
            boolean success = dstTarget.attach();
            if (!success) {
				LogUtils.logWarn("Filter", "Vacay bind failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(vPosition, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glVertexAttribPointer(a_TexCoordinate, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);

        // Main sampler on unit 1, which this method does not bind; samplers 2 and 3 match the
        // units filled by initTextures.
        GLES20.glUniform1i(textureLocation, 1);
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glEnableVertexAttribArray(vPosition);
        GLES20.glEnableVertexAttribArray(a_TexCoordinate);
        // Six unsigned-short indices, two triangles forming one quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawIndexBuffer);
        GLES20.glDisableVertexAttribArray(vPosition);
        GLES20.glDisableVertexAttribArray(a_TexCoordinate);

        GlUtil.checkGlError("Vacay Frame Draw End");
    }

    @Override
    public void release() {
        // Zeroing forces the program and both textures to be created again on the next draw.
        program = 0;
		texture1Id = 0;
		texture2Id = 0;
    }

	@Override
	public void onRender(int texture, int w, int h){

		// This path reads flippedTextureBuffer rather than textureBuffer.
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);

		// Draws to the default framebuffer at w by h after a grey clear.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, w,  h);

		GLES20.glClearColor(0.5f,0.5f,0.5f,1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		if (program == 0) {
			int vShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			program = GlUtil.createProgram(vShader, fShader, new String[] { "vPosition", "a_TexCoordinate" });
		}
		int pointHandle = GLES20.glGetAttribLocation(program, "vPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		GLES20.glUseProgram(program);

		texture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		texture3Location = GLES20.glGetUniformLocation(program, "inputImageTexture3");

		// Same generate-or-bind logic as initTextures, with any Exception printed so drawing goes
		// on.
		try {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			if (texture1Id == 0) {
				int[] params = new int[1];
				GLES20.glGenTextures(1, params, 0);
				texture1Id = params[0];
				GlUtil.loadTexture(texture1Id, texture1Format);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			if (texture2Id == 0) {
				int[] params = new int[1];
				GLES20.glGenTextures(1, params, 0);
				texture2Id = params[0];
				GlUtil.loadTexture(texture2Id, texture2Format);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
			}

		}catch (Exception e){
			e.printStackTrace();
		}

		// The input texture goes on unit 0 here, and the textureLocation field is not updated.
		int sTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(sTextureLocation, 0);
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glEnableVertexAttribArray(pointHandle);
		GLES20.glVertexAttribPointer(pointHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, GlUtil.vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.flippedTextureBuffer);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(pointHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		GlUtil.checkGlError("Vacay Draw Cam End");
	}

	@Override
	public int getFilterIndex(){
		// Returns 12, distinct from the 4 and 10 of the other two filters.
		return 12;
	}
}
