/*
 * Draws one full-screen quad through an OpenGL ES 2.0 program that samples an input image plus
 * five extra textures loaded from app resources. onRender draws the caller's texture straight to
 * the default framebuffer with a viewport it is given, while onApply calls init and then draws
 * into an optional RenderTarget or the default framebuffer. Both paths cache the program and the
 * five texture names in fields, create them only while they are zero and afterwards just rebind
 * them; release clears those fields so the next call rebuilds them. The program field is shared,
 * so whichever of onRender or init runs first after construction or release decides which fragment
 * shader it is compiled from.
 */
package app.filter2;

import android.opengl.GLES20;

import app.common.util.LogUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CozyFilter extends Filter {

    /**
     * The vertex source comes from GlUtil, and the fragment source is read from fragmentShaderRes,
     * which is static and so already set when this instance initializer runs.
     */
    public final String vertexShaderSource = GlUtil.vertexShaderSource;
    public final String fragmentShaderSource = GlUtil.readRawResource(fragmentShaderRes);
    /**
     * These fields hold the same buffer objects as GlUtil, not copies, so rewinding them here also
     * moves them for every other user of GlUtil's buffers.
     */
    public FloatBuffer vertexBuffer = GlUtil.vertexBuffer;
    public ShortBuffer indexBuffer = GlUtil.drawOrderBuffer;
    public FloatBuffer texCoordBuffer = GlUtil.textureBuffer;

    /**
     * Resource ids handed to GlUtil.loadTexture; sourceTexture here is a resource that feeds
     * texture2Id, not the runtime input texture passed to onRender.
     */
    public static final int fragmentShaderRes = app.res.ids.GlShaderRes.d;;
    public static final int texture1Res = app.res.ids.CameraResources.p;
    public static final int texture4Res = app.res.ids.GlShaderRes.e;
    public static final int texture3Res = app.res.ids.CameraResources.q;
    public static final int texture0Res = app.res.ids.GlShaderRes.t;
    public static final int sourceTexture = app.res.ids.CameraResources.o;

    /**
     * Read once when the class is initialized and used only when onRender has to compile the
     * program.
     */
    public static final String passFragmentSource = GlUtil.readRawResource(app.res.ids.GlShaderRes.c);

    /**
     * Zero means not yet built; onRender and init each compile only while it is zero, so it keeps
     * whichever fragment shader was compiled first.
     */
    public int program;

    /**
     * Filled by init and read by onApply; onRender also overwrites texture2Location through
     * texture6Location with lookups against the current program.
     */
    public int positionLocation;
    public int texCoordLocation;
    public int inputTextureLocation;
    public int texture2Location;
    public int texture3Location;
    public int texture4Location;
    public int texture5Location;
    public int texture6Location;
    /**
     * Cached GL texture names, zero until created; texture0Id through texture4Id sit on units 2
     * through 6 and are read by inputImageTexture2 through inputImageTexture6 in that order.
     */
    public int texture0Id;
    public int texture1Id;
    public int texture2Id;
    public int texture3Id;
    public int texture4Id;

    /**
     * Points the inherited thumbResId and textureId fields at resource ids; all GL setup waits for
     * the first draw.
     */
    public CozyFilter() {
        this.thumbResId = app.res.ids.CameraResources.w;
        this.textureId = app.res.ids.CameraResources.X;
    }

    /**
     * Draws sourceTextureId to framebuffer 0, using the second and third arguments as viewport
     * width and height, so (id, 1080, 1920) renders into a 1080 by 1920 area at the origin. Needs
     * a current GL context.
     */
    @Override
    public void onRender(int sourceTextureId, int outputTarget, int targetTextureType) {
        // The client-side attribute pointers and glDrawElements read from each buffer's current
        // position, so each is rewound first; this path uses the flipped texture coordinates
        // rather than textureBuffer.
        GlUtil.vertexBuffer.position(0);
        GlUtil.flippedTextureBuffer.position(0);
        GlUtil.drawOrderBuffer.position(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputTarget, targetTextureType);
        // Clears to mid grey before drawing so the target starts from a known colour.
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Compiles with passFragmentSource only when nothing is cached; if init ran first, its
        // program is reused here instead.
        if (this.program == 0)
            this.program = GlUtil.createProgram(
                    GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, GlUtil.vertexShaderSource),
                    GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, passFragmentSource),
                    new String[] { "vPosition", "a_TexCoordinate" });


        // Looked up on every call rather than cached, so they follow whichever program is stored.
        int positionLoc = GLES20.glGetAttribLocation(this.program, "vPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(this.program, "a_TexCoordinate");

        GLES20.glUseProgram(this.program);

        this.texture2Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.texture3Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.texture4Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture4");
        this.texture5Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture5");
        this.texture6Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture6");

        // A failure while creating or loading any texture is printed and skipped; the draw below
        // still runs with whatever is bound.
        try {
            //Bind texture0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            // First use generates a name and passes it with the resource id to GlUtil.loadTexture;
            // later calls only rebind the cached name to the unit just made active, which the draw
            // needs before sampling.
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
                GlUtil.loadTexture(texture2Id, sourceTexture);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            }

            //Bind texture3
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 5);
            if (texture3Id == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texture3Id = textures[0];
                GlUtil.loadTexture(texture3Id, texture3Res);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
            }

            //Bind texture4
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
            if (texture4Id == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texture4Id = textures[0];
                GlUtil.loadTexture(texture4Id, texture4Res);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The caller's image goes on unit 0 for inputImageTexture, apart from units 2 through 6
        // that hold the resource textures.
        final int inputTextureLoc = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTextureId);
        GLES20.glUniform1i(inputTextureLoc, 0);

        // Each sampler gets a unit number, not a texture name: inputImageTexture2 reads unit 2
        // where texture0Id was bound, up to inputImageTexture6 on unit 6 with texture4Id.
        GLES20.glUniform1i(this.texture2Location, 2);
        GLES20.glUniform1i(this.texture3Location, 3);
        GLES20.glUniform1i(this.texture4Location, 4);
        GLES20.glUniform1i(this.texture5Location, 5);
        GLES20.glUniform1i(this.texture6Location, 6);

        GLES20.glEnableVertexAttribArray(positionLoc);
        // Stride 3 * 4 = 12 bytes, three floats per position; the texture coordinate stride below
        // is 2 * 4 = 8 bytes for two floats.
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 3 * 4, GlUtil.vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.flippedTextureBuffer);

        // Six unsigned-short indices make two triangles, which together cover the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, GlUtil.drawOrderBuffer);

        // Disabling the arrays leaves attribute state off for whatever draws next.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GlUtil.checkGlError("Cozy Draw Cam End");

    }

    /**
     * Runs init, then draws into sourceTarget when given or into framebuffer 0 when null; no
     * viewport is set here, so the caller's current viewport applies.
     */
    @Override
    public void onApply(GlUtil.RenderTarget sourceTarget, int targetTextureType) {
        LogUtils.logInfo("Filter","Draw Begin");
        texCoordBuffer.position(0);
        vertexBuffer.position(0);
        indexBuffer.position(0);


        // An IOException from init is printed and drawing continues with the program and locations
        // already stored.
        try {
            init();

        } catch (IOException e) {
            e.printStackTrace();

        }
        if (sourceTarget != null) {
            // If attaching the target fails, nothing is drawn and the method returns early.
            if (!sourceTarget.attach()) {
                LogUtils.logWarn("Filter","Cozy bind failed");
                return;
            }
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glUseProgram(this.program);
        // Uses the unflipped textureBuffer, unlike onRender.
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);


        // inputImageTexture reads unit 1, which this method does not bind; the input image must
        // already be there.
        GLES20.glUniform1i(this.inputTextureLocation, 1);
        GLES20.glUniform1i(this.texture2Location, 2);
        GLES20.glUniform1i(this.texture3Location, 3);
        GLES20.glUniform1i(this.texture4Location, 4);
        GLES20.glUniform1i(this.texture5Location, 5);
        GLES20.glUniform1i(this.texture6Location, 6);

        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);

        GlUtil.checkGlError("Cozy Frame Draw End");
    }

    @Override
    public int getFilterIndex() {
        return 13;
    }

    /**
     * Only zeroes the cached program and texture fields and makes no GL call; the next onRender or
     * init builds and loads them again.
     */
    @Override
    public void release() {
        this.program = 0;

        this.texture4Id = 0;
        this.texture3Id = 0;
        this.texture2Id = 0;
        this.texture1Id = 0;
        this.texture0Id = 0;
    }

    /**
     * Builds the program from fragmentShaderSource if none is cached, refreshes every location
     * field, then binds texture0Id through texture4Id to units 2 through 6, creating and loading
     * each on first use.
     */
    public void init() throws IOException {
        if (this.program == 0)
            this.program = GlUtil.createProgram(
                    GlUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource),
                    GlUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource),
                    new String[] { "vPosition", "a_TexCoordinate" });


        // Refreshed on every call; a uniform name the program lacks yields -1, and glUniform1i
        // ignores that location.
        this.positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        this.inputTextureLocation = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        this.texture2Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture2");
        this.texture3Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture3");
        this.texture4Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture4");
        this.texture5Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture5");
        this.texture6Location = GLES20.glGetUniformLocation(this.program, "inputImageTexture6");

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
            GlUtil.loadTexture(texture2Id, sourceTexture);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
        }

        //Bind texture3
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 5);
        if (texture3Id == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture3Id = textures[0];
            GlUtil.loadTexture(texture3Id, texture3Res);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
        }

        //Bind texture4
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        if (texture4Id == 0) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture4Id = textures[0];
            GlUtil.loadTexture(texture4Id, texture4Res);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture4Id);
        }

    }
}
