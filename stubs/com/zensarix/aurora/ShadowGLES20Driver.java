package com.zensarix.aurora;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU driver, for tests on the JVM: Robolectric's GLES20 does nothing, and this adds
 * the two answers libGDX needs, a version string and shaders that compile and link.
 */
@Implements(GLES20.class)
public class ShadowGLES20Driver extends ShadowGLES20 {
	@Implementation
	protected static String glGetString(int name) {
		return "OpenGL ES 2.0";
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
	}
}
