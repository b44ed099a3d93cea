/*
 * Draws the input image with GlUtil's default vertex and fragment shaders and no extra textures.
 * onRender hands drawing to GlUtil.drawToScreen; onApply draws into a render target, or the screen
 * when none is given, reading its input from texture unit 1.
 */
package app.filter2;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import app.common.util.LogUtils;
import app.res.ids.CameraResources;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Silences lint's check for calls above the minimum API level for this class.
 */
@SuppressLint("NewApi")
public class NormalFilter extends Filter {

    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    public final String fragmentShaderSource = GlUtil.fragmentShaderSource;

    /**
     * Shared GlUtil static buffers, rewound in onApply before use.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    /**
     * 0 until onApply first compiles the program; release sets it back.
     */
    public int program;
    public int positionHandle;
    public int texCoordHandle;
    public int inputTextureHandle;

    public NormalFilter() {
        thumbResId = CameraResources.normalThumb;
    }

    @Override
    public void onRender(int cameraTextureId, int width, int height) {
        GlUtil.drawToScreen(cameraTextureId, width, height);
        GlUtil.checkGlError("Normal Draw Cam End");
    }

    /**
     * Compiles the program inline when needed and rewinds the buffers, because GLES20 reads vertex
     * and index data from each buffer's position. A failed attach logs and returns without
     * drawing; the caller must have the input bound on unit 1.
     */
    @Override
    public void onApply(GlUtil.RenderTarget renderTarget, int cameraTextureId) {
        LogUtils.logInfo("Filter", "Draw Begin");
        if (program == 0) {
            final int vertexShader = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            final int fragmentShader = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            program = GlUtil.createProgram(vertexShader, fragmentShader, new String[]{"vPosition", "a_TexCoordinate"});
        }

        ((Buffer) vertexBuffer).position(0);
        ((Buffer) texCoordBuffer).position(0);
        ((Buffer) indexBuffer).position(0);

        // Locations are looked up again each call and stored in fields.
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        inputTextureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");

        if (renderTarget != null) {
            if (renderTarget.attach() == false) {
                LogUtils.logWarn("Filter", "Bind Frame Failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glUseProgram(program);


        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

        // Set after glUseProgram, as glUniform1i writes to the current program.
        GLES20.glUniform1i(inputTextureHandle, 1);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);

        GlUtil.checkGlError("Normal Frame Draw End");
    }

    @Override
    public void release() {
        program = 0;
    }

    @Override
    public int getFilterIndex() {
        return 0;
    }
}
