/*
 * An actor that draws the particle effect from data/ok2.p, sized for the screen, and lets it drift
 * with the accelerometer. The constructor picks a particle size range from the screen size, loads
 * the effect and keeps its first emitter, then calls CheckParticleAttributes. That method reads
 * the preferences and, when movement is on, attaches a repeating moveTo action and schedules the
 * timer task. Each timer tick samples the accelerometer and calls ParticleMove, which retargets
 * the shared moveToAction. draw places the effect relative to the actor's own position, so moving
 * the actor moves the particles.
 */
package com.zensarix.aurora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

public class MyParticle extends Actor {

	int particleNum;
	int particleSize;
	int particleSpeed;

	public static String particleSpeedS = "particleSpeedS";
	public static String particleSizeS = "particleSizeS";
	public static String isParMoveS = "isParMoveS";
	public static String particleNumS = "particleNumS";

	int particleSize1 = -1;
	int particleNum1;
	int particleSpeed1;
	boolean isParMove;
	boolean isParMove1;
	boolean isHavePar;
	boolean isHavePar1;

	int parMaxCount = 10;

	float particleMaxSize = 20.0f;
	float particleMinSize = 10.0f;
	float particleMaxSpeed = 185.0f;

	float Sx1;
	float Sy1;
	float Sx;
	float Sy;
	float transx;
	float transy;

	Preferences preferences;
	int w;
	int h;
	int w1;

	ParticleEffect effect;
	Array<ParticleEmitter> emitters;
	ParticleEmitter emitter;
	float particleX;
	float particleY;

	private MoveToAction moveToAction;
	Timer timer;
	/**
	 * Each run keeps the previous reading in Sx1/Sy1, so transx/transy hold the change over one
	 * tick. For example, X going from 1.0 to 1.5 gives transx 0.5, which is above ParticleMove's
	 * 0.3 threshold.
	 */
	Timer.Task task = new Timer.Task() {

		@Override
		public void run() {
			Sx1 = Sx;
			Sy1 = Sy;
			Sx = Gdx.input.getAccelerometerX();
			Sy = Gdx.input.getAccelerometerY();
			transx = Math.abs(Sx - Sx1);
			transy = Math.abs(Sy - Sy1);
			ParticleMove();
		}
	};
	float MyScale;

	public MyParticle(Preferences preferences) {
		this.preferences = preferences;

		w = Gdx.graphics.getWidth();
		h = Gdx.graphics.getHeight();
		// The longer side picks the size range. Strictly between 1000 and 1920 gives 8-15, up to
		// and including 1000 gives 5-10, anything else (including exactly 1920) keeps 10-20.
		if (w < h) {
			if (h < 1920 && h > 1000) {
				particleMaxSize = 15.0f;
				particleMinSize = 8.0f;
			} else if (h <= 1000) {
				particleMaxSize = 10.0f;
				particleMinSize = 5.0f;
			}
			System.out.println("执行了");
		} else {
			if (w < 1920 && w > 1000) {
				particleMaxSize = 15.0f;
				particleMinSize = 8.0f;
			} else if (w <= 1000) {
				particleMaxSize = 10.0f;
				particleMinSize = 5.0f;
			}
		}
		effect = new ParticleEffect();
		effect.load(Gdx.files.internal("data/ok2.p"),
				Gdx.files.internal("data/"));
		effect.setPosition(Gdx.graphics.getWidth(), 0);
		// Copy of the emitter list, so emitter stays referenced after resetParticle clears the
		// effect's own list.
		emitters = new Array<ParticleEmitter>(effect.getEmitters());
		emitter = emitters.get(0);
		moveToAction = Actions.moveTo(0, 0, 2);
		timer = new Timer();
		CheckParticleAttributes();
		System.out.println("创建了");
	}

	/**
	 * The spawn area is set to 60% of the height and 120% of the width, so a 1080x1920 screen
	 * gives 1152 by 1296. Clearing and re-adding leaves the effect with only the first emitter.
	 */
	void resetParticle() {
		/********************* 设置发射区域的高度和宽度 ****************************************************************/
		emitter.getSpawnHeight().setHigh(h * 0.6f);
		emitter.getSpawnHeight().setLow(h * 0.6f);
		emitter.getSpawnWidth().setHigh(w * 1.2f);
		emitter.getSpawnWidth().setLow(w * 1.2f);
		/********************* 设置粒子大小 *******************************************************************/
		emitter.getXScale().setHighMax(particleMaxSize);
		emitter.getXScale().setHighMin(particleMinSize);
		effect.getEmitters().clear();
		effect.getEmitters().add(emitter);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		float delta = Gdx.graphics.getDeltaTime();
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The base point is half the width and 65% (portrait) or 73% (landscape) of the height,
		// plus the actor offset that moveToAction changes. For example, 1080x1920 at actor (0,0)
		// gives (540, 1248).
		particleX = getX() + w * 0.5f;
		if (w < h) {
			particleY = getY() + h * 0.65f;
		} else {
			particleY = getY() + h * 0.73f;
		}
		effect.setPosition(particleX, particleY);
		effect.draw(batch, delta);
	}

	void setParticlePosition(float x, float y) {
		effect.setPosition(x, y);
	}

	public void setParticleSpeed(int type) {
	}

	public void setParticleSize() {
	}

	public void setParticleNum(int number) {
		// The next CheckParticleAttributes call overwrites this from the preferences.
		particleNum = number;
	}

	/**
	 * w1 starts at 0 and isParMove1 at false, so the first call always applies resetParticle and,
	 * with the default true, starts movement. The values saved at the end make later calls react
	 * only to changes.
	 */
	void CheckParticleAttributes() {
		w = Gdx.graphics.getWidth();
		h = Gdx.graphics.getHeight();
		particleNum = preferences.getInteger(particleNumS, 1);
		particleSize = preferences.getInteger(particleSizeS, 1);
		particleSpeed = preferences.getInteger(particleSpeedS, 1);
		isParMove = preferences.getBoolean(isParMoveS, true);
		// Only a width change since the last call, such as a rotation, reapplies the spawn area
		// and size.
		if (w1 != w) {
			resetParticle();
		}
		if (isParMove != isParMove1) {
			if (isParMove) {

				// The running action wraps this same moveToAction, so ParticleMove's
				// setX/setY/restart retarget the movement in place. Clearing the timer first
				// avoids a double schedule; the first run comes after 2 s, then every 0.2 s.
				RepeatAction repeatAction = Actions.forever(Actions.repeat(2,
						moveToAction));
				addAction(repeatAction);
				timer.clear();
				timer.scheduleTask(task, 2, 0.2f);
				timer.start();
			} else {
				// Stopping the timer and snapping the actor back to (0,0) returns the effect to
				// its base position in draw.
				timer.clear();
				task.cancel();
				this.clearActions();
				this.setX(0);
				this.setY(0);
			}
		}
		w1 = w;
		isParMove1 = isParMove;
		particleNum1 = particleNum;
		particleSize1 = particleSize;
		particleSpeed1 = particleSpeed;
	}

	/**
	 * Only changes from 0.3 up to just under 10 move an axis. The target is the reading times 0.15
	 * of the screen dimension over 10: portrait w=1080 and Sx=5 gives x=81. In landscape the axes
	 * swap. The 0.2 s duration matches the timer interval.
	 */
	void ParticleMove() {
		if (isParMove && (transx >= 0.3f || transy >= 0.3f)) {
			if (transx >= 0.3f && transx < 10.0f) {
				if (w < h) {
					moveToAction.setX(Sx * (0.15f * w / 10.0f));
				} else {
					moveToAction.setY(Sx * (0.15f * h / 10.0f));
				}
			}
			if (transy >= 0.3f && transy < 10.0f) {
				if (w < h) {
					moveToAction.setY(Sy * (0.15f * h / 10.0f));
				} else {
					moveToAction.setX(Sy * (0.15f * w / 10.0f));
				}
			}
			moveToAction.setDuration(0.2f);
			moveToAction.restart();
		}
	}

	/**
	 * The effect, timer and task end up null, so neither draw nor CheckParticleAttributes may run
	 * after this.
	 */
	void dispos() {
		effect.dispose();
		effect = null;
		timer.clear();
		task.cancel();
		timer = null;
		task = null;
	}
}
