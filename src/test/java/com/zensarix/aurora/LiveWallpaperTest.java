package com.zensarix.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService.AndroidWallpaperEngine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Starts the wallpaper as Android does, with the test thread doing the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Driver.class)
public class LiveWallpaperTest {
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	LiveWallpaper service;
	AndroidWallpaperEngine engine;
	AndroidGraphics graphics;
	SensorManager sensors;
	MyWallpaperListener listener;

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	void start(int width, int height) throws Exception {
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				stdout.write(b);
				printed.write(b);
			}
		}, true));
		service = Robolectric.setupService(LiveWallpaper.class);
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		engine = (AndroidWallpaperEngine) service.onCreateEngine();
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine",
				((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(
						Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onResume();
		graphics = (AndroidGraphics) Gdx.graphics;
		graphics.onSurfaceCreated(GL, null);
		graphics.onSurfaceChanged(GL, width, height);
		listener = (MyWallpaperListener) Gdx.app.getApplicationListener();
	}

	void frames(int count, long sleepMillis) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			Thread.sleep(sleepMillis);
			graphics.onDrawFrame(GL);
		}
	}

	@Test
	public void startsFromTheServiceAndRenders() throws Exception {
		start(1080, 1920);
		frames(3, 20);
		assertTrue(printed.toString().contains("LWPcreate"));
		assertEquals(1371.6f, listener.Bgw, 0.01f);
		assertEquals(2438.4f, listener.Bgh, 0.01f);
		assertEquals(-145.8f, listener.Bgx, 0.01f);
		assertEquals(-259.2f, listener.Bgy, 0.01f);
		assertEquals(180, listener.texture.getWidth());
		assertEquals(320, listener.texture.getHeight());
	}
}
