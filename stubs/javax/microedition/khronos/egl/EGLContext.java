package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL entry point, for tests on the JVM: android-all's own EGL calls native
 * code that the JVM does not have. getEGL() answers a plain-Java EGL that offers one RGBA8888 config
 * with depth 16 and owns no context.
 */
public abstract class EGLContext {
	private static final EGL10 EGL = new EGL10() {
		@Override
		public EGLDisplay eglGetDisplay(Object displayId) {
			return new EGLDisplay() {
			};
		}

		@Override
		public boolean eglInitialize(EGLDisplay display, int[] version) {
			// GLSurfaceView's own GL thread ends here; the test thread does its part.
			return !Thread.currentThread().getName().startsWith("GLThread");
		}

		@Override
		public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
			if (configs != null && size > 0) {
				configs[0] = new EGLConfig() {
				};
			}
			count[0] = 1;
			return true;
		}

		@Override
		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			switch (attribute) {
			case EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE -> value[0] = 8;
			case EGL_DEPTH_SIZE -> value[0] = 16;
			default -> value[0] = 0;
			}
			return true;
		}

		@Override
		public EGLContext eglGetCurrentContext() {
			return EGL_NO_CONTEXT;
		}

		@Override
		public int eglGetError() {
			return EGL_SUCCESS;
		}

		@Override
		public boolean eglTerminate(EGLDisplay display) {
			return true;
		}
	};

	public static EGL getEGL() {
		return EGL;
	}

	public abstract GL getGL();
}
