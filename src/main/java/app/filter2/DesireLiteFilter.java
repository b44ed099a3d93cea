/*
 * Draws a frame through a shader that combines the input image with one lookup image loaded into
 * texture unit 2. onRender sends the camera texture to the screen after setting the viewport and
 * clearing to grey; onApply renders into a target, or the screen when none is given, reading its
 * input from unit 1. The program and lookup texture are built on first use; release zeroes their
 * stored names so the next call rebuilds them.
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

public class DesireLiteFilter extends Filter {

    public final static int fragmentShaderRes = GlShaderRes.desireLiteFragmentShader;

    public int program;
    /**
     * initProgram stores all four locations here for onApply; onRender keeps attribute and base
     * sampler locations in locals.
     */
    public int positionHandle;
    public int texCoordHandle;
    public int inputTextureHandle;
    public int inputTexture2Handle;


    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);

    /**
     * References to GlUtil's static buffers; other filters move their positions too.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    /**
     * GL name of the lookup texture on unit 2; 0 means it has not been generated.
     */
    public int textureId7;

    public final static int textureConfig = CameraResources.desireLiteTexture2;

    public DesireLiteFilter() {
        thumbResId = CameraResources.desireLiteThumb;
        textureId = CameraResources.sharedTexture;
    }

    /**
     * Buffers are rewound before drawing because GLES20 reads attribute and index data starting at
     * each buffer's position; the texture coordinates come from the flipped buffer here, not from
     * texCoordBuffer.
     */
    @Override
    public void onRender(int cameraTextureId, int width, int height) {
        ((Buffer) GlUtil.vertexBuffer).position(0);
        ((Buffer) GlUtil.flippedTextureBuffer).position(0);
        ((Buffer) GlUtil.drawOrderBuffer).position(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (program == 0) {
            final int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource);
            final int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            program = GlUtil.createProgram(vertexShader, fragmentShader, new String[]{"vPosition", "a_TexCoordinate"});
        }
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        // Activating the program first is needed for the glUniform1i calls further down.
        GLES20.glUseProgram(program);

        inputTexture2Handle = GLES20.glGetUniformLocation(program, "inputImageTexture2");

        // Texture errors are printed and the draw still happens, sampling whatever unit 2 holds.
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            // First frame: generate a name and load textureConfig into it; later frames only
            // rebind it.
            if (textureId7 == 0) {
                int[] temp = new int[1];
                GLES20.glGenTextures(1, temp, 0);
                textureId7 = temp[0];
                GlUtil.loadTexture(textureId7, textureConfig);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int inputTextureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        // Switching back to unit 0 before the camera bind keeps the lookup texture on unit 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTextureId);
        GLES20.glUniform1i(inputTextureHandle, 0);
        GLES20.glUniform1i(inputTexture2Handle, 2);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                3 * 4, GlUtil.vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, GlUtil.flippedTextureBuffer);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        GlUtil.checkGlError("Desire Draw Cam End");
    }


    /**
     * Needs the base image already bound on texture unit 1, as inputImageTexture is pointed there;
     * viewport and framebuffer contents are left as they are. A failed attach logs a warning and
     * skips the draw.
     */
    @Override
    public void onApply(GlUtil.RenderTarget renderTarget, int cameraTextureId) {
        LogUtils.logInfo("Filter", "Draw Begin");
        ((Buffer) texCoordBuffer).position(0);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) indexBuffer).position(0);
        try {
            // Compiles if needed, refreshes the handle fields and binds the lookup texture; only
            // IOException is caught.
            initProgram();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (renderTarget != null) {
            if (renderTarget.attach() == false) {
                LogUtils.logWarn("Filter", "Desire bind failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

        GLES20.glUniform1i(inputTextureHandle, 1);
        GLES20.glUniform1i(inputTexture2Handle, 2);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GlUtil.checkGlError("Desire Frame Draw End");
    }

    @Override
    public int getFilterIndex() {
        // Fixed index, unlike the values 0, 7 and 14 of the other filters shown.
        return 15;
    }

    /**
     * After this, the next render or apply compiles a new program and reloads the lookup texture.
     */
    @Override
    public void release() {
        program = 0;
        textureId7 = 0;
    }

    /**
     * Every call re-reads the four locations into fields and leaves texture unit 2 active;
     * exceptions other than the declared one are not caught here.
     */
    public void initProgram() throws IOException {
        if (program == 0) {
            final int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            final int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            program = GlUtil.createProgram(vertexShader, fragmentShader, new String[]{"vPosition", "a_TexCoordinate"});
        }
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        inputTextureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        inputTexture2Handle = GLES20.glGetUniformLocation(program, "inputImageTexture2");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        if (textureId7 == 0) {
            int[] temp = new int[1];
            GLES20.glGenTextures(1, temp, 0);
            textureId7 = temp[0];
            GlUtil.loadTexture(textureId7, textureConfig);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId7);
        }
    }
}
