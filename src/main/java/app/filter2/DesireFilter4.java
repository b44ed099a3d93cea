/*
 * Draws a full quad with a fragment shader that combines an input image with five extra textures
 * taken from CameraResources. The shader program and each texture are created on first use, when
 * their handle field is 0, and release clears those handles so the next draw recreates them.
 * onApply renders into a RenderTarget or the default framebuffer with textureBuffer coordinates
 * and the input sampler on unit 1. onRender clears and renders to the screen at a given size with
 * flippedTextureBuffer and the input on unit 0. Extra textures occupy units 2 to 6 in both paths.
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
 * 使用五张附加纹理的GL滤镜
 */

public class DesireFilter4 extends Filter {

    /**
     * Fragment shader resource, loaded into fragmentShaderSource when each instance is built.
     */
    public static final int fragmentShaderResId  = GlShaderRes.E;

	/**
	 * Format resources for the extra textures; texture1Format goes to texture1Id on unit 2, up to
	 * texture5Format on unit 6.
	 */
	public static final int texture1Format= CameraResources.A0;
	public static final int texture2Format= CameraResources.x0;
	public static final int texture3Format= CameraResources.y0;
	public static final int texture4Format= CameraResources.z0;
	public static final int texture5Format= CameraResources.B0;

    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    /**
     * A field initializer, so every new DesireFilter4 reads the shader resource at construction.
     */
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderResId);

    /**
     * 0 marks the program as not yet compiled; both draw paths build it when they see 0.
     */
    public int program = 0;

    public int vPosition;
    public int a_TexCoordinate;
    public int textureLocation;

	public int texture3Location;
	public int texture3Id;

	public int texture4Location;
	public int texture4Id;

	public int texture2Location;
	public int texture5Id;

	public int texture5Location;
	/**
	 * Extra texture handles: 0 triggers generation and loading on the next draw, any other value
	 * is simply bound again.
	 */
	public int texture1Id;
    // Vertex coordinate buffer (x, y, z)
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;

    /**
     * References to GlUtil's static buffers, not copies, so their positions are shared with every
     * other user.
     */
    public ShortBuffer drawIndexBuffer = GlUtil.drawOrderBuffer;
    // Texture coordinate buffer (u, v)
    public FloatBuffer textureBuffer = GlUtil.textureBuffer;
	public int texture6Location;
	public int texture2Id;

	public DesireFilter4() {
		// Inherited resource ids, separate from the five handles used for drawing.
		textureId = CameraResources.w0;
		thumbResId = CameraResources.G;
    }

	/**
	 * Ensures a program exists, refetches both attribute and all six sampler locations, then fills
	 * units 2 to 6. Each texture is generated and loaded from its format only while its handle is
	 * 0, for instance after construction or release; otherwise it is just rebound. Ends with
	 * GL_TEXTURE6 active.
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
		texture4Location = GLES20.glGetUniformLocation(program, "inputImageTexture4");
		texture5Location = GLES20.glGetUniformLocation(program, "inputImageTexture5");
		texture6Location = GLES20.glGetUniformLocation(program, "inputImageTexture6");

		// Unit 2 holds texture1Id and is read by inputImageTexture2, so each sampler suffix equals
		// its unit number.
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

		GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		if (texture3Id == 0) {
			int[] params = new int[1];
			GLES20.glGenTextures(1, params, 0);
			texture3Id = params[0];
			GlUtil.loadTexture(texture3Id, texture3Format);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		if (texture4Id == 0) {
			int[] params = new int[1];
			GLES20.glGenTextures(1, params, 0);
			texture4Id = params[0];
			GlUtil.loadTexture(texture4Id, texture4Format);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);

		if (texture5Id == 0) {
			int[] params = new int[1];
			GLES20.glGenTextures(1, params, 0);
			texture5Id = params[0];
			GlUtil.loadTexture(texture5Id, texture5Format);
		}else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture5Id);
		}
	}

	@Override
    public void onApply(GlUtil.RenderTarget dstTarget, int texture) {
		LogUtils.logError("Filter", "Draw Begin");
        // The GLES20 pointer calls read from each buffer's current position, so the shared buffers
        // are rewound to 0 first.
        textureBuffer.position(0);
        vertexBuffer.position(0);
        drawIndexBuffer.position(0);

		try {
			// A failed resource read is printed and the frame still proceeds to draw.
			initTextures();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // With no target the default framebuffer is used; a target whose attach fails aborts the
        // frame before the program is used.
        if (dstTarget != null) {
            boolean success = dstTarget.attach();
            if (!success) {
				LogUtils.logWarn("Filter", "Desire bind failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glUseProgram(program);
        // 12 and 8 byte strides match 3 and 2 floats per vertex.
        GLES20.glVertexAttribPointer(vPosition, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glVertexAttribPointer(a_TexCoordinate, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);

        // The main sampler is set to unit 1, which this method does not bind itself; the texture
        // parameter is unused here.
        GLES20.glUniform1i(textureLocation, 1);
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glUniform1i(texture4Location, 4);
		GLES20.glUniform1i(texture5Location, 5);
		GLES20.glUniform1i(texture6Location, 6);
        GLES20.glEnableVertexAttribArray(vPosition);
        GLES20.glEnableVertexAttribArray(a_TexCoordinate);
        // Six indices form two triangles covering one quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawIndexBuffer);
        GLES20.glDisableVertexAttribArray(vPosition);
        GLES20.glDisableVertexAttribArray(a_TexCoordinate);

        GlUtil.checkGlError("Desire Frame Draw End");
    }

    @Override
    public void release() {
        // Clearing the handles forces the next draw to compile the program again and to generate
        // and load all five textures anew.
        program = 0;
		texture3Id = 0;
		texture4Id = 0;
		texture5Id = 0;
		texture1Id = 0;
		texture2Id = 0;
    }

	@Override
	public void onRender(int texture, int w, int h){

		// Rewinds the shared buffers; this path uses flippedTextureBuffer instead of
		// textureBuffer.
		GlUtil.vertexBuffer.position(0);
		GlUtil.flippedTextureBuffer.position(0);
		GlUtil.drawOrderBuffer.position(0);

		// Renders to the default framebuffer over a w by h viewport, first cleared to grey 0.5
		// with alpha 1.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, w,  h);

		GLES20.glClearColor(0.5f,0.5f,0.5f,1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		if (program == 0) {
			int vShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
			int fShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			program = GlUtil.createProgram(vShader, fShader, new String[] { "vPosition", "a_TexCoordinate" });
		}
		// Locals only; the vPosition and a_TexCoordinate fields are not refreshed by this path.
		int pointHandle = GLES20.glGetAttribLocation(program, "vPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		GLES20.glUseProgram(program);

		texture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
		texture3Location = GLES20.glGetUniformLocation(program, "inputImageTexture3");
		texture4Location = GLES20.glGetUniformLocation(program, "inputImageTexture4");
		texture5Location = GLES20.glGetUniformLocation(program, "inputImageTexture5");
		texture6Location = GLES20.glGetUniformLocation(program, "inputImageTexture6");

		// Repeats the initTextures binding, with any Exception caught and printed so the draw
		// continues.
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

			GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
			if (texture3Id == 0) {
				int[] params = new int[1];
				GLES20.glGenTextures(1, params, 0);
				texture3Id = params[0];
				GlUtil.loadTexture(texture3Id, texture3Format);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
			if (texture4Id == 0) {
				int[] params = new int[1];
				GLES20.glGenTextures(1, params, 0);
				texture4Id = params[0];
				GlUtil.loadTexture(texture4Id, texture4Format);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);

			if (texture5Id == 0) {
				int[] params = new int[1];
				GLES20.glGenTextures(1, params, 0);
				texture5Id = params[0];
				GlUtil.loadTexture(texture5Id, texture5Format);
			}else{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture5Id);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// The input texture is bound to unit 0 here and the main sampler set to 0, while the extra
		// samplers keep units 2 to 6.
		int sTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(sTextureLocation, 0);
		GLES20.glUniform1i(texture2Location, 2);
		GLES20.glUniform1i(texture3Location, 3);
		GLES20.glUniform1i(texture4Location, 4);
		GLES20.glUniform1i(texture5Location, 5);
		GLES20.glUniform1i(texture6Location, 6);
		GLES20.glEnableVertexAttribArray(pointHandle);
		GLES20.glVertexAttribPointer(pointHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, GlUtil.vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.flippedTextureBuffer);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);
		GLES20.glDisableVertexAttribArray(pointHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		GlUtil.checkGlError("Desire Draw Cam End");
	}


	@Override
	public int getFilterIndex(){
		// Fixed value 10 for this filter, beside 4 for CamFilter and 12 for VacayFilter.
		return 10;
	}
}
