/*
 * Draws one external OES texture as a full quad into a viewport of the currently bound
 * framebuffer, applying the unsharp mask in the fragment shader. prepare must run first, on a
 * thread with a current GL context, to store the viewport and build the program; onDrawFrame then
 * reuses both for each frame, and release deletes the program.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the screen's OES texture into the bound framebuffer, sharpened by an unsharp mask of the
 * given strength (0 copies it as it is).
 */
public class ScreenFilter extends BaseFilter {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * Blur is the mean of the four samples one texel left, right, up and down; the output adds (c
     * - blur) scaled by uSharpness and clamps to 0..1, e.g. c 0.6, blur 0.5 and sharpness 1 give
     * 0.7, and alpha is always 1.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uSharpness;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "    vec4 blur = (texture2D(sTexture, vTexCoord + vec2(uTexel.x, 0.0))\n"
            + "            + texture2D(sTexture, vTexCoord - vec2(uTexel.x, 0.0))\n"
            + "            + texture2D(sTexture, vTexCoord + vec2(0.0, uTexel.y))\n"
            + "            + texture2D(sTexture, vTexCoord - vec2(0.0, uTexel.y))) * 0.25;\n"
            + "    gl_FragColor = vec4(clamp(c.rgb + (c.rgb - blur.rgb) * uSharpness, 0.0, 1.0), 1.0);\n"
            + "}\n";
    // A quad over the whole target as a triangle strip: x, y, then s, t for each corner.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Four bytes per float in a direct buffer of native byte order, as GL reads client-side
     * arrays; put leaves the position at the end, so onDrawFrame sets it before each pointer call.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int mProgram;
    private int mWidth;
    private int mHeight;
    private int mX;
    private int mY;

    /**
     * Builds the program for a width x height target drawn at (x, y).
     */
    public void prepare(int width, int height, int x, int y) {
        mWidth = width;
        mHeight = height;
        mX = x;
        mY = y;
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        checkEglError("glLinkProgram");
    }

    public void onDrawFrame(int textureId, float sharpness) {
        // The quad fills only this viewport, so (x, y) and the size set where the image lands in
        // the target.
        GLES20.glViewport(mX, mY, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // Stride 16 is four floats per vertex; position 2 then points the texture-coordinate
        // attribute at s, t of the first corner.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        // One step is one pixel of the target, e.g. 1/1080 for a 1080-wide target; it matches a
        // source texel only when the texture has the target's size.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uTexel"), 1f / mWidth, 1f / mHeight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uSharpness"), sharpness);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkEglError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        checkEglError("glCompileShader");
        return shader;
    }
}
