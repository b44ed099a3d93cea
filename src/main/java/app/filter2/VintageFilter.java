/*
 * Draws a full-screen quad through one shader program that samples an input image plus two lookup
 * textures held on texture units 2 and 3. onRender draws the camera texture into the default
 * framebuffer. onApply draws into a RenderTarget, or into whatever framebuffer is currently bound
 * when the target is null, after initHandles has prepared the program, locations and textures.
 * Both paths compile fragmentShaderSource, so the program is the same whichever path creates it
 * first. release zeroes the shared names so the next call recreates them.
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
public class VintageFilter extends Filter {
    public static final  int fragmentShaderRes = GlShaderRes.vintage_fragment;
    /**
     * Note the declaration order: texture0Params is loaded onto unit 2 as inputImageTexture2, and
     * texture1Params onto unit 3 as inputImageTexture3.
     */
    public static final int texture1Params = CameraResources.common_filter_texture;
    public static final int texture0Params = CameraResources.vintage_texture_2;

    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);

    /**
     * These hold the GlUtil buffers referenced at construction and feed onApply. onRender reads
     * GlUtil.flippedTextureBuffer instead of texCoordBuffer.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    public int positionLocation;
    public int texCoordLocation;
    public int inputImageTextureLocation;
    public int texture2Location;
    public int texture3Location;
    /**
     * GL texture names, where 0 means the texture still has to be generated and loaded.
     */
    public int texture1Id;
    public int texture0Id;

    /**
     * Stays 0 until linked. It is shared by onRender and initHandles, and both compile the same
     * sources.
     */
    public int programId;

    /**
     * Sets the inherited thumbnail and texture resource ids.
     */
    public VintageFilter() {
        textureId = CameraResources.vintage_filter_texture;
        thumbResId = CameraResources.vintage_thumb;
    }

    @Override
    public int getFilterIndex() {
        return 3;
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

        if(programId == 0){
            int vertexShaderHandle = GlUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                    GlUtil.vertexShaderSource);
            int fragmentShaderHandle = GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShaderSource);
            programId = GlUtil.createProgram(vertexShaderHandle, fragmentShaderHandle,
                    new String[]{
                            "vPosition",
                            "a_TexCoordinate"
                    });
        }

        // These locals shadow the location fields, which only initHandles updates.
        int positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
        int textureLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");

        // glUseProgram has to precede the glUniform1i calls, which act on the current program.
        GLES20.glUseProgram(programId);

        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        // Exceptions are printed and drawing continues. Each name is stored before loadTexture
        // runs, so a load that throws is not repeated on later frames.
        try {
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
        } catch (Exception e) {
            e.printStackTrace();
        }


        int inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");

        // The camera frame is bound on unit 0 after the lookup units, so the earlier binds stay in
        // place.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, camTextureIndex);

        // 将编号传递给片段着色器
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        GLES20.glUniform1i(texture2Location, 2);
        GLES20.glUniform1i(texture3Location, 3);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Positions are 3 floats with a stride of 12 bytes, and texture coordinates are 2 floats
        // with a stride of 8 bytes.
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 12, GlUtil.vertexBuffer);

        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(textureLocation, 2,
                GLES20.GL_FLOAT, false, 8,
                GlUtil.flippedTextureBuffer);
        // Six unsigned-short indices draw the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                GlUtil.drawOrderBuffer);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureLocation);

        GlUtil.checkGlError("Desire Draw Cam End");
    }

    /**
     * The input image must already be bound on GL_TEXTURE1 and a viewport set, since this method
     * does neither.
     */
    @Override
    public void onApply(GlUtil.RenderTarget target, int textureFbo){
        LogUtils.logInfo("Filter", "Draw Begin");
        texCoordBuffer.position(0);
        vertexBuffer.position(0);
        indexBuffer.position(0);

        try {
            // Only IOException is caught here.
            initHandles();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null target leaves the current framebuffer binding as it is. A target that fails to
        // attach is logged and skips the draw, although initHandles has already run.
        if(target != null && !target.attach()){
            LogUtils.logWarn("Filter", "Vintage bind failed");
            return;
        }

        GLES20.glUseProgram(programId);

        // Uses the unflipped texCoordBuffer, unlike onRender.
        GLES20.glVertexAttribPointer(positionLocation, 3,
                GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        // 给绑定图像单元 (1)，并把它作为 uniform 贴图传递给片段着色器
        GLES20.glUniform1i(inputImageTextureLocation, 1);
        // These must match the units chosen in initHandles: texture0Id is on unit 2 and texture1Id
        // on unit 3.
        GLES20.glUniform1i(texture2Location, 2);
        GLES20.glUniform1i(texture3Location, 3);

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
     * Only zeroes the names, so the next call compiles a new program and loads both textures
     * again.
     */
    @Override
    public void release() {
        programId = 0;
        texture1Id = 0;
        texture0Id = 0;
    }

    /**
     * Links the program if needed, refreshes all location fields, and ensures both lookup textures
     * exist and are bound. It leaves GL_TEXTURE3 active and lets loading exceptions reach the
     * caller.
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

        positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");


        // A name missing from the shader yields -1, and glUniform1i ignores that location.
        inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        texture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(programId, "inputImageTexture3");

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

        // The unit must be selected before generating or binding, otherwise the texture would land
        // on unit 2.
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
    }

}
