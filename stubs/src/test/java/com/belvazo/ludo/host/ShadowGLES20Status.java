// Test stand-in for the GPU's answers that libGDX needs under Robolectric: AndroidGL20 asks for
// shader and program status through the IntBuffer forms, which Robolectric's ShadowGLES20 answers
// with 0 (every ShaderProgram would fail to compile), and glGetString must not answer null. Like
// the GPU, it keeps a copy of the last image uploaded to a texture.
package com.belvazo.ludo.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@Implements(GLES20.class)
public class ShadowGLES20Status extends ShadowGLES20 {
    /** The RGBA bytes of the last glTexImage2D, row by row. */
    public static ByteBuffer lastTexture;

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        if (pixels != null) {
            ByteBuffer source = ((ByteBuffer) pixels).duplicate();
            source.position(0);
            lastTexture = ByteBuffer.allocate(source.remaining()).put(source);
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), 1);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_ACTIVE_UNIFORMS || pname == GLES20.GL_ACTIVE_ATTRIBUTES ? 0 : 1);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
