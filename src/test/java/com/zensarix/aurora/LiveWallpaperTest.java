/*
 * Drives the wallpaper through the same calls Android and its GL thread make, all on the test
 * thread. `start` creates the service, adds an accelerometer, runs the engine lifecycle, then
 * feeds `AndroidGraphics` the surface callbacks with a proxy `GL10`. The remaining helpers then
 * push frames, resizes, sensor readings and looper time through that stack. Every test calls
 * `start` before anything else, and the tests check the listener's state and what it printed.
 */
package com.zensarix.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;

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
	/**
	 * A dynamic proxy in which `glGetString` reports "OpenGL ES 2.0" and every other method
	 * returns null.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);
	/**
	 * The real stdout is kept so each write can still reach it and so `restoreOut` can put it
	 * back.
	 */
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	LiveWallpaper service;
	AndroidWallpaperEngine engine;
	AndroidGraphics graphics;
	SensorManager sensors;
	SharedPreferences preferences;
	MyWallpaperListener listener;

	/**
	 * Puts the real stdout back after each test, so the tee installed by `start` does not outlive
	 * the test.
	 */
	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	void start(int width, int height) throws Exception {
		// Installs a tee: each byte goes to the real stdout and into `printed`, which tests search
		// for the listener's log lines; the single-byte write forwards to the array write so both
		// sinks get every byte.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				stdout.write(b, off, len);
				printed.write(b, off, len);
			}
		}, true));
		service = Robolectric.setupService(LiveWallpaper.class);
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// Without a registered accelerometer, `getDefaultSensor` in `tilt` finds no sensor to
		// build events for.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		engine = (AndroidWallpaperEngine) service.onCreateEngine();
		// `Unsafe.allocateInstance` builds the wrapper without running its constructor, so the
		// engine's `mIWallpaperEngine` field holds an object rather than null.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine",
				((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(
						Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The order follows Android's engine lifecycle: create, surface created, surface sized,
		// then resumed.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onResume();
		// `Gdx.graphics` exists only after `initialize` has run; the test thread then plays the GL
		// thread, created before changed.
		graphics = (AndroidGraphics) Gdx.graphics;
		graphics.onSurfaceCreated(GL, null);
		graphics.onSurfaceChanged(GL, width, height);
		// Tests write settings here and expect the listener to pick them up on the next resize.
		preferences = service.getSharedPreferences("com.zensarix.aurora", Context.MODE_PRIVATE);
		listener = (MyWallpaperListener) Gdx.app.getApplicationListener();
	}

	/**
	 * Mirrors a rotation on both sides: the engine hears of the new size first, then the GL
	 * surface.
	 */
	void resize(int width, int height) {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		graphics.onSurfaceChanged(GL, width, height);
	}

	/**
	 * Sleeping before each frame lets real time pass, so libGDX's delta grows; `frames(12, 35)`
	 * covers about 420 ms.
	 */
	void frames(int count, long sleepMillis) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			Thread.sleep(sleepMillis);
			graphics.onDrawFrame(GL);
		}
	}

	/**
	 * z is always 0, and the event comes from the registered accelerometer and goes to every
	 * listener registered with the shadow manager.
	 */
	void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 0 }).build());
	}

	/** Sends a reading, then runs the Handler's next poll; answers how long that poll was due after. */
	long poll(float x, float y) {
		tilt(x, y);
		// The wait is the next main-looper task's due time minus now; idling exactly that long
		// runs that one poll.
		long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
		return wait;
	}

	/**
	 * Read by reflection because `moveToAction` is not reachable from the test.
	 */
	MoveToAction parallaxMove() {
		return ReflectionHelpers.getField(listener, "moveToAction");
	}

	Actor background() {
		return listener.stage.getRoot().getChild(0);
	}

	String backgroundFile() {
		return ((FileTextureData) listener.texture.getTextureData()).getFileHandle().path();
	}

	/**
	 * The background is centred: (1371.6 - 1080) / 2 = 145.8 and (2438.4 - 1920) / 2 = 259.2. So
	 * the ambient effect sits at x = 394.2, y = -259.2 + 1670.4 = 1411.2.
	 */
	@Test
	public void startsFromTheServiceAndRenders() throws Exception {
		start(1080, 1920);
		frames(3, 20);
		assertTrue(printed.toString().contains("LWPcreate"));
		assertEquals("data/va.jpg", backgroundFile());
		assertEquals(1371.6f, background().getWidth(), 0.01f);
		assertEquals(2438.4f, background().getHeight(), 0.01f);
		assertEquals(-145.8f, background().getX(), 0.01f);
		assertEquals(-259.2f, background().getY(), 0.01f);
		assertEquals(1296f, listener.emitter.getSpawnWidth().getHighMax(), 0.01f);
		assertEquals(1152f, listener.emitter.getSpawnHeight().getHighMax(), 0.01f);
		assertEquals(25f, listener.emitter.getXScale().getHighMax(), 0.01f);
		assertEquals(12 * 2.25f, listener.mEffect.getEmitters().first().getXScale().getHighMax(), 0.01f);
		// render() puts the ambient effect at the background's position + (0.5w, 0.87h).
		assertEquals(-145.8f + 540, listener.emitter.getX(), 0.01f);
		assertEquals(-259.2f + 0.87f * 1920, listener.emitter.getY(), 0.01f);
	}

	/**
	 * The first poll is due 1500 ms after start, and 420 ms of frames lets the move finish: 3 ×
	 * 15.12 - 145.8 = -100.44.
	 */
	@Test
	public void tiltMovesTheBackground() throws Exception {
		start(1080, 1920);
		assertEquals(1500, poll(3, 0));
		frames(12, 35);
		assertEquals(3 * 0.14f * 1080 / 10 - 145.8f, background().getX(), 0.01f);
		assertEquals(-259.2f, background().getY(), 0.01f);
	}

	@Test
	public void parallaxThresholdsAndDurations() throws Exception {
		start(1080, 1920);
		MoveToAction move = parallaxMove();
		assertEquals(1500, poll(0.2f, 0)); // a change below 0.3 leaves the target
		assertEquals(-145.8f, move.getX(), 0.01f);
		assertEquals(200, poll(1.2f, 0)); // up to 1.5: 0.2 s
		assertEquals(1.2f * 15.12f - 145.8f, move.getX(), 0.01f);
		assertEquals(0.2f, move.getDuration(), 0);
		assertEquals(200, poll(4.2f, 1.2f)); // up to 5: 0.3 s, both axes
		assertEquals(4.2f * 15.12f - 145.8f, move.getX(), 0.01f);
		assertEquals(1.2f * 24.96f - 259.2f, move.getY(), 0.01f);
		assertEquals(0.3f, move.getDuration(), 0);
		assertEquals(300, poll(-3, 1.2f)); // up to 8.5: 0.4 s
		assertEquals(-3 * 15.12f - 145.8f, move.getX(), 0.01f);
		assertEquals(0.4f, move.getDuration(), 0);
		assertEquals(400, poll(6, 1.2f)); // above 8.5 the target stays
		assertEquals(-3 * 15.12f - 145.8f, move.getX(), 0.01f);
		assertEquals(0.2f, move.getDuration(), 0);
		assertEquals(200, poll(6, 1.2f));
	}

	/**
	 * Screen y is flipped against the 1920 height: 300 becomes 1620 and 400 becomes 1520. While
	 * the finger is down, the effect stays incomplete even after 700 ms; after release, 700 ms is
	 * enough for it to complete.
	 */
	@Test
	public void touchStartsMovesAndReleasesTheEffect() throws Exception {
		start(1080, 1920);
		ParticleEmitter touch = listener.mEffect.getEmitters().first();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		frames(1, 0);
		assertEquals(100, touch.getX(), 0);
		assertEquals(1620, touch.getY(), 0);
		engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 400, 0));
		frames(1, 700);
		assertEquals(200, touch.getX(), 0);
		assertEquals(1520, touch.getY(), 0);
		assertFalse(listener.mEffect.isComplete());
		engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 400, 0));
		frames(1, 700);
		assertTrue(listener.mEffect.isComplete());
	}

	/**
	 * Rotating builds a new stage with the landscape image, its size swapped and again centred,
	 * (1371.6 - 1080) / 2 = 145.8. The ambient effect moves to 0.9 of the height instead of 0.87.
	 */
	@Test
	public void rotationSwapsInTheLandscapeBackground() throws Exception {
		start(1080, 1920);
		Stage portrait = listener.stage;
		resize(1920, 1080);
		assertEquals("data/ha.jpg", backgroundFile());
		assertNotSame(portrait, listener.stage);
		assertEquals(2438.4f, background().getWidth(), 0.01f);
		assertEquals(1371.6f, background().getHeight(), 0.01f);
		assertEquals(-145.8f, background().getY(), 0.01f);
		assertEquals(2304f, listener.emitter.getSpawnWidth().getHighMax(), 0.01f);
		assertEquals(648f, listener.emitter.getSpawnHeight().getHighMax(), 0.01f);
		frames(1, 0);
		assertEquals(-145.8f + 0.9f * 1080, listener.emitter.getY(), 0.01f);
		poll(2, 0); // in landscape x tilt moves the background vertically
		assertEquals(2 * 14.04f - 145.8f, parallaxMove().getY(), 0.01f);
	}

	/**
	 * A resize to the same size still reloads settings. Index 2 selects `vc.jpg`, and with
	 * movement off the background fills the screen at the origin. `Duration.ZERO` from
	 * `getNextScheduledTaskTime` means nothing is queued on the main looper.
	 */
	@Test
	public void settingsAreTakenOnResize() throws Exception {
		start(1080, 1920);
		preferences.edit().putInt(MyWallpaperListener.bgIndexS, 2).putBoolean(MyWallpaperListener.isBgMoveS, false)
				.commit();
		resize(1080, 1920);
		assertEquals("data/vc.jpg", backgroundFile());
		assertEquals(1080, background().getWidth(), 0);
		assertEquals(1920, background().getHeight(), 0);
		poll(5, 5);
		frames(10, 35);
		assertEquals(0, background().getX(), 0);
		assertEquals(0, background().getY(), 0);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // polling stopped
	}

	/**
	 * Each name is searched with a trailing newline, so each must be printed as a whole line.
	 * Dispose also clears the static `isBgMove`.
	 */
	@Test
	public void callbacksPrintAndDisposeReleases() throws Exception {
		start(1080, 1920);
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 100, 0);
		engine.onCommand("android.home.drop", 10, 20, 0, null, false);
		frames(1, 0);
		listener.pause();
		listener.resume();
		listener.dispose();
		for (String line : new String[] { "isPreview", "offsetChange", "iconDropped", "LWPpause", "LWPresume",
				"LWPdispose" }) {
			assertTrue(line, printed.toString().contains(line + "\n"));
		}
		assertNull(listener.stage);
		assertNull(listener.texture);
		assertFalse(MyWallpaperListener.isBgMove);
	}

	/**
	 * The particle's Timer polls first after 2 s, so 80 frames of 35 ms (2800 ms) are run. That
	 * gives x = 3 × 0.15 × 108 = 48.6 and y = 2 × 0.15 × 192 = 57.6, with `particleX` half the
	 * 1080 width ahead of x.
	 */
	@Test
	public void particleActorFollowsTiltUntilMovementIsOff() throws Exception {
		start(1080, 1920);
		MyParticle particle = new MyParticle(listener.preferences);
		listener.stage.addActor(particle);
		tilt(3, 2);
		frames(80, 35); // the Timer's first poll comes after 2 s
		assertEquals(3 * 0.15f * 1080 / 10, particle.getX(), 0.01f);
		assertEquals(2 * 0.15f * 1920 / 10, particle.getY(), 0.01f);
		assertEquals(particle.getX() + 540, particle.particleX, 0.01f);
		preferences.edit().putBoolean(MyParticle.isParMoveS, false).commit();
		particle.CheckParticleAttributes();
		assertEquals(0, particle.getActions().size);
		assertEquals(0, particle.getX(), 0);
		particle.dispos();
		assertNull(particle.effect);
	}

	/**
	 * Rows hold a long side and the expected max and min particle sizes. Each row is tried in both
	 * orientations against a short side of 540, so 1000 still counts as small and 1001 does not.
	 */
	@Test
	public void aLongSideOfUpTo1000GetsTheSmallestParticles() throws Exception {
		int[][] expected = { { 999, 10, 5 }, { 1000, 10, 5 }, { 1001, 15, 8 } };
		for (int[] size : expected) {
			for (boolean portrait : new boolean[] { true, false }) {
				start(portrait ? 540 : size[0], portrait ? size[0] : 540);
				MyParticle particle = new MyParticle(listener.preferences);
				assertEquals(size[1], listener.particleMaxSize, 0);
				assertEquals(size[2], listener.particleMinSize, 0);
				assertEquals(size[1], particle.particleMaxSize, 0);
				assertEquals(size[2], particle.particleMinSize, 0);
			}
		}
	}
}
