/*
 * Draws a full-screen quad through a shader program that samples an input image plus three lookup
 * textures held on texture units 2 to 4. onRender draws the camera texture into the default
 * framebuffer. onApply draws into a RenderTarget, or into whatever framebuffer is currently bound
 * when the target is null, after initHandles has prepared the program, locations and textures. The
 * two paths compile different fragment shaders but share one programId. Whichever runs first
 * therefore decides the program both use until release zeroes the names.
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
public class WarmFilter extends Filter {
    public static final int fragmentShaderRes = GlShaderRes.warm_fragment;
    /**
     * Read at class initialisation; only onRender compiles this text.
     */
    public static final String fragmentShaderText = GlUtil.readRawResource(GlShaderRes.warm_camera_fragment);
    /**
     * textureNParams is loaded into textureNId on unit N+2 and sampled as inputImageTexture(N+2).
     * For example, texture2Params sits on GL_TEXTURE4 behind inputImageTexture4.
     */
    public static final int texture0Params = GlShaderRes.warm_texture_2;
    public static final int texture1Params = CameraResources.warm_texture_3;
    public static final int texture2Params = CameraResources.warm_texture_4;

    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    /**
     * Read for each instance; this is the fragment shader initHandles compiles.
     */
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);

    /**
     * These hold the GlUtil buffers referenced at construction and feed onApply. onRender uses
     * GlUtil.flippedTextureBuffer instead of texCoordBuffer.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    /**
     * Set by initHandles; onRender reads attribute locations into locals instead.
     */
    public int positionLocation;
    public int texCoordLocation;
    public int inputImageTextureLocation;
    public int texture2Location;
    public int texture3Location;
    public int texture4Location;

    /**
     * GL texture names, where 0 means not yet generated and loaded.
     */
    public int texture0Id;
    public int texture1Id;
    public int texture2Id;
    /**
     * Stays 0 until linked. If initHandles links first, onRender reuses that program rather than
     * compiling fragmentShaderText.
     */
    public int programId;

    /**
     * Sets the inherited texture and thumbnail resource ids.
     */
    public WarmFilter() {
        textureId = CameraResources.warm_filter_texture;
        thumbResId = CameraResources.warm_thumb;
    }

    @Override
    public int getFilterIndex() {
        return 2;
    }

    /**
     * Filters the camera texture straight to the screen at width by height, after clearing it to
     * mid grey.
     */
    @Override
    public void onRender(int camTextureIndex, int width, int height) {
        // The draw calls read from each buffer's current position, so the shared buffers are
        // rewound first.
        GlUtil.vertexBuffer.position(0);
        GlUtil.flippedTextureBuffer.position(0);
        GlUtil.drawOrderBuffer.position(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);

        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Compiled from fragmentShaderText only when no program exists yet.
        if (programId == 0) {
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

        // These locals shadow the location fields of the same name.
        int positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
        int textureLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");

        // Must precede the glUniform1i calls, which set uniforms on the program in use.
        GLES20.glUseProgram(programId);

        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        texture4Location = GLES20.glGetUniformLocation(programId, "inputImageTexture4");

        // Exceptions are printed and drawing continues. Because each name is stored before
        // loadTexture, a failed load is not retried; later frames just bind the name.
        try {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            if (texture0Id == 0) {
                int[] textureHandles = new int[1];
                GLES20.glGenTextures(1, textureHandles, 0);
                texture0Id = textureHandles[0];
                GlUtil.loadTexture(texture0Id, texture0Params);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            if (texture1Id == 0) {
                int[] textureHandles = new int[1];
                GLES20.glGenTextures(1, textureHandles, 0);
                texture1Id = textureHandles[0];
                GlUtil.loadTexture(texture1Id, texture1Params);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            if (texture2Id == 0) {
                int[] textureHandles = new int[1];
                GLES20.glGenTextures(1, textureHandles, 0);
                texture2Id = textureHandles[0];
                GlUtil.loadTexture(texture2Id, texture2Params);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        int inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");

        // The camera frame goes on unit 0, which is selected last so the lookup binds on units 2
        // to 4 are untouched.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, camTextureIndex);

        // 将编号传递给片段着色器
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        // These unit numbers must match the glActiveTexture calls above.
        GLES20.glUniform1i(texture2Location, 2);
        GLES20.glUniform1i(texture3Location, 3);
        GLES20.glUniform1i(texture4Location, 4);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride 12 = 3 floats × 4 bytes for positions; texture coordinates use 2 floats, 8 bytes.
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);

        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(textureLocation, 2,
                GLES20.GL_FLOAT, false, 8,
                GlUtil.flippedTextureBuffer);
        // Six unsigned-short indices draw the quad as two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                GlUtil.drawOrderBuffer);
        // Both attribute arrays are switched off again once the quad is drawn.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureLocation);

        GlUtil.checkGlError("Desire Draw Cam End");
    }

    /**
     * Neither binds unit 1 nor sets a viewport. The caller must already have placed the input
     * image on GL_TEXTURE1 and chosen the viewport.
     */
    @Override
    public void onApply(GlUtil.RenderTarget target, int textureFbo){
        LogUtils.logInfo("Filter", "Draw Begin");
        texCoordBuffer.position(0);
        vertexBuffer.position(0);
        indexBuffer.position(0);

        try {
            // Only IOException is caught. The textures are prepared even if attaching the target
            // then fails.
            initHandles();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null target keeps the current framebuffer binding. A failed attach is logged and
        // nothing is drawn.
        if(target != null){
            if(!target.attach()){
                LogUtils.logWarn("Filter", "Warm bind failed");
                return;
            }
        }

        GLES20.glUseProgram(programId);

        // Set the vertex positions
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 12, vertexBuffer);
        // Uses the unflipped texCoordBuffer, unlike onRender.
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        // 给绑定图像单元 (1)，并把它作为 uniform 贴图传递给片段着色器
        GLES20.glUniform1i(inputImageTextureLocation, 1);
        // These units follow initHandles: textureNId sits on unit N+2.
        GLES20.glUniform1i(texture2Location, 2);
        GLES20.glUniform1i(texture3Location, 3);
        GLES20.glUniform1i(texture4Location, 4);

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
     * Only zeroes the names, so the next onRender or initHandles compiles a new program and loads
     * all three textures again.
     */
    @Override
    public void release() {
        programId = 0;
        texture0Id = 0;
        texture1Id = 0;
        texture2Id = 0;
    }

    /**
     * Links the program if needed, refreshes every location field, and ensures each lookup texture
     * exists and is bound to its unit. It ends with GL_TEXTURE4 active and lets loading exceptions
     * reach the caller.
     */
    public void initHandles() throws IOException {
        if (programId == 0) {
            int vertexShaderHandle = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShaderSource);
            int fragmentShaderHandle = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShaderSource);

            programId = GlUtil.createProgram(vertexShaderHandle, fragmentShaderHandle,
                    new String[]{"vPosition", "a_TexCoordinate"});
        }

        positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");

        // A uniform name the shader lacks yields -1, and glUniform1i calls with -1 are ignored.
        inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        texture4Location = GLES20.glGetUniformLocation(programId, "inputImageTexture4");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        if (texture0Id == 0) {
            int[] textureHandles = new int[1];
            GLES20.glGenTextures(1, textureHandles, 0);
            texture0Id = textureHandles[0];
            GlUtil.loadTexture(texture0Id, texture0Params);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        if (texture1Id == 0) {
            int[] textureHandles = new int[1];
            GLES20.glGenTextures(1, textureHandles, 0);
            texture1Id = textureHandles[0];
            GlUtil.loadTexture(texture1Id, texture1Params);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
        }

        // The unit is selected before generating or binding, so this texture lands on unit 4
        // rather than on the previous unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        if (texture2Id == 0) {
            int[] textureHandles = new int[1];
            GLES20.glGenTextures(1, textureHandles, 0);
            texture2Id = textureHandles[0];
            GlUtil.loadTexture(texture2Id, texture2Params);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
        }
    }

}
