package javax.microedition.khronos.egl;

/**
 * Stand-in for the device's EGL 1.0 interface, for tests on the JVM: only the members that libGDX
 * and GLSurfaceView call before the test thread takes over the GL thread's part.
 */
public interface EGL10 extends EGL {
	int EGL_SUCCESS = 0x3000;
	int EGL_ALPHA_SIZE = 0x3021;
	int EGL_BLUE_SIZE = 0x3022;
	int EGL_GREEN_SIZE = 0x3023;
	int EGL_RED_SIZE = 0x3024;
	int EGL_DEPTH_SIZE = 0x3025;

	Object EGL_DEFAULT_DISPLAY = null;
	EGLDisplay EGL_NO_DISPLAY = null;
	EGLContext EGL_NO_CONTEXT = null;
	EGLSurface EGL_NO_SURFACE = null;

	EGLDisplay eglGetDisplay(Object displayId);

	boolean eglInitialize(EGLDisplay display, int[] version);

	boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);

	boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

	EGLContext eglGetCurrentContext();

	int eglGetError();

	boolean eglTerminate(EGLDisplay display);
}
