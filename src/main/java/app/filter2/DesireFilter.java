/*
 * Renders one full-screen quad through an OpenGL ES 2.0 program that combines an input image with
 * three textures loaded from app resources. onRender draws the caller's texture to the default
 * framebuffer using passFragmentSource, while onApply runs init and draws with
 * fragmentShaderSource into an optional RenderTarget. The program and texture names are cached in
 * fields and created only while zero, and release clears them so the next call rebuilds. Because
 * one program field serves both paths, the first of them to run after construction or release
 * fixes the fragment shader in use.
 */
package app.filter2;

import android.opengl.GLES20;

import app.common.util.LogUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DesireFilter extends Filter {
    /**
     * Read once at class initialization and used only when onRender has to compile the program.
     */
    public static final String passFragmentSource = GlUtil.readRawResource(app.res.ids.GlShaderRes.f);
    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);
    /**
     * The same buffer objects GlUtil holds; rewinding them here affects every other holder too.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    /**
     * Static, so already set when the fragmentShaderSource initializer above reads it; texture0Res
     * through texture2Res feed texture0Id through texture2Id.
     */
    public static final int fragmentShaderRes = app.res.ids.GlShaderRes.g;;
    public static final int texture0Res = app.res.ids.GlShaderRes.r;
    public static final int texture1Res = app.res.ids.CameraResources.t;
    public static final int texture2Res = app.res.ids.CameraResources.r;

    /**
     * Zero until built; shared by onRender and init, each of which compiles only while it is still
     * zero.
     */
    public int program;
    /**
     * Filled by init and read by onApply; onRender refreshes texture2Location through
     * texture4Location against the current program.
     */
    public int positionLocation;
    public int texCoordLocation;
    public int inputTextureLocation;
    public int texture2Location;
    public int texture3Location;
    public int texture4Location;
    /**
     * GL texture names on units 2, 3 and 4, read by inputImageTexture2, 3 and 4; zero means not
     * created yet.
     */
    public int texture0Id;
    public int texture1Id;
    public int texture2Id;

    /**
     * Sets the inherited thumbResId and textureId to resource ids; all GL setup waits for the
     * first draw.
     */
    public DesireFilter() {
        this.thumbResId = app.res.ids.CameraResources.x;
        this.textureId = app.res.ids.CameraResources.s;
    }

    /**
     * Draws sourceTextureId to framebuffer 0, using the second and third arguments as viewport
     * width and height, so (id, 720, 1280) fills a 720 by 1280 area from the origin.
     */
    @Override
    public void onRender(int sourceTextureId, int outputTarget, int targetTextureType) {
        // Rewound because the client-side pointers and index draw below read from each buffer's
        // current position.
        GlUtil.vertexBuffer.position(0);
        GlUtil.flippedTextureBuffer.position(0);
        GlUtil.drawOrderBuffer.position(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputTarget, targetTextureType);
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The pass shader is compiled only if no program exists; after onApply has run, init's
        // program is reused instead.
        if (this.program == 0)
            this.program = GlUtil.createProgram(
                    GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource),
                    GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, passFragmentSource),
                    new String[]{"vPosition", "a_TexCoordinate"});

        int positionLoc = GLES20.glGetAttribLocation(this.program, "vPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate");

        GLES20.glUseProgram(this.program);

        this.texture2Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.texture3Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.texture4Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture4");

        // Texture errors are printed and drawing carries on regardless.
        try {
            //Bind texture0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            // A new name is loaded from texture0Res on first use; later frames only rebind it to
            // unit 2.
            if (texture0Id == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texture0Id = textures[0];
                GlUtil.loadTexture(texture0Id, texture0Res);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
            }

            //Bind texture1
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            if (texture1Id == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texture1Id = textures[0];
                GlUtil.loadTexture(texture1Id, texture1Res);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
            }

            //Bind texture2
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 4);
            if (texture2Id == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texture2Id = textures[0];
                GlUtil.loadTexture(texture2Id, texture2Res);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The caller's image goes on unit 0, kept apart from units 2 through 4 used by the
        // resource textures.
        final int inputTextureLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTextureId);
        GLES20.glUniform1i(inputTextureLoc, 0);

        // Uniforms take unit indices: texture1Id sits on unit 3, so setting inputImageTexture3 to
        // 3 samples it.
        GLES20.glUniform1i(this.texture2Location, 2);
        GLES20.glUniform1i(this.texture3Location, 3);
        GLES20.glUniform1i(this.texture4Location, 4);


        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 3 * 4, GlUtil.vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.flippedTextureBuffer);

        // Six unsigned-short indices give two triangles forming the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GlUtil.checkGlError("Desire Draw Cam End");

    }

    /**
     * Calls init, then targets sourceTarget or, if it is null, framebuffer 0, and draws with the
     * current viewport since none is set here.
     */
    @Override
    public void onApply(GlUtil.RenderTarget sourceTarget, int targetTextureType) {
        LogUtils.logInfo("Filter", "Draw Begin");
        texCoordBuffer.position(0);
        vertexBuffer.position(0);
        indexBuffer.position(0);


        try {
            init();

        } catch (IOException e) {
            e.printStackTrace();

        }
        if (sourceTarget != null) {
            // A failed attach returns before any draw state is set.
            if (!sourceTarget.attach()) {
                LogUtils.logWarn("Filter", "Desire bind failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glUseProgram(this.program);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 4 * 2, texCoordBuffer);


        // inputImageTexture is pointed at unit 1, which nothing here binds; the input image is
        // expected there already.
        GLES20.glUniform1i(this.inputTextureLocation, 1);
        GLES20.glUniform1i(this.texture2Location, 2);
        GLES20.glUniform1i(this.texture3Location, 3);
        GLES20.glUniform1i(this.texture4Location, 4);

        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);

        GlUtil.checkGlError("Desire Frame Draw End");
    }

    @Override
    public int getFilterIndex() {
        return 1;
    }

    /**
     * Clears cached fields only and makes no GL call; the next onRender or init recreates the
     * program and textures.
     */
    @Override
    public void release() {
        this.program = 0;
        this.texture0Id = 0;
        this.texture1Id = 0;
        this.texture2Id = 0;
    }

    /**
     * Creates the program from fragmentShaderSource when none exists, looks up all locations, and
     * binds the three textures to units 2 through 4, loading each the first time. Needs a current
     * GL context, as onApply provides.
     */
    public void init() throws IOException {
        if (this.program == 0)
            this.program = GlUtil.createProgram(
                    GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource),
                    GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource),
                    new String[]{"vPosition", "a_TexCoordinate"});


        this.positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        this.inputTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        this.texture2Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.texture3Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.texture4Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture4");

        //Bind texture0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
        if (texture0Id == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture0Id = textures[0];
            GlUtil.loadTexture(texture0Id, texture0Res);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0Id);
        }

        //Bind texture1
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
        if (texture1Id == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture1Id = textures[0];
            GlUtil.loadTexture(texture1Id, texture1Res);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1Id);
        }

        //Bind texture2
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 4);
        if (texture2Id == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture2Id = textures[0];
            GlUtil.loadTexture(texture2Id, texture2Res);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
        }
    }

}
