/*
 * A live wallpaper that draws a background image chosen in the preferences, an ambient particle
 * effect (ok2.p) over it, and a touch effect (effect.p) that follows the finger. create reads the
 * preferences, builds the stage with the background Image, sizes the particles and installs the
 * input processor. resize rereads the preferences and rebuilds only what changed against the saved
 * previous values. For parallax, setPIC enlarges the image and attaches a repeating moveTo action.
 * Handler messages then sample the accelerometer and call BgMove, which retargets that action and
 * posts the next message, so the loop keeps itself alive while isBgMove is true. render draws the
 * stage first, then both effects with their own batch.
 */
package com.zensarix.aurora;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;

@SuppressLint("HandlerLeak")
public class MyWallpaperListener extends ApplicationAdapter implements
		AndroidWallpaperListener {
	/**
	 * Static, so it outlives this instance. CheckPreference keeps the previous value in isBgMove1
	 * so that resize can detect a toggle.
	 */
	public static boolean isBgMove;
	public static boolean isBgMove1;
	boolean isHavePar;
	boolean isHavePar1;
	int bgIndex;
	int w1;
	int w;
	int bgIndex1;
	SpriteBatch batch;
	ParticleEffect mEffect;
	private InputProcessor mInputProcessor;
	private float mPositionX;
	private float mPositionY;

	private MoveToAction moveToAction;
	Stage stage;
	Preferences preferences;
	int h;
	Texture texture;
	TextureRegion region;
	public static String isHaveParS = "isHaveParS";
	public static String bgIndexS = "bgIndexS";
	public static String isBgMoveS = "isBgMoveS";

	private Image bc;

	/**
	 * Indexed by bgIndex from the preferences. There are six entries in each list, so the stored
	 * index must be 0 to 5.
	 */
	String VbgIndexName[] = { "va.jpg", "vb.jpg", "vc.jpg",
			"vd.jpg", "ve.jpg", "vf.jpg", }; // 竖屏背景图文件名

	String HbgIndexName[] = { "ha.jpg", "hb.jpg", "hc.jpg",
			"hd.jpg", "he.jpg", "hf.jpg", }; // 横屏背景图文件名
	float Bgx;
	float Bgy;
	float Bgw;
	float Bgh;

	float particleMaxSize = 25.0f;
	float particleMinSize = 12.0f;

	float Sx1;
	float Sy1;
	float Sx;
	float Sy;
	float transx;
	float transy;
	float particleX;
	float particleY;
	ParticleEffect effect;
	Array<ParticleEmitter> emitters;
	ParticleEmitter emitter;

	@Override
	public void create() {
		System.out.println("LWPcreate");
		w = Gdx.graphics.getWidth();
		h = Gdx.graphics.getHeight();
		preferences = Gdx.app.getPreferences("com.zensarix.aurora");
		// This must come before CheckBg, because CheckBg indexes by bgIndex and setPIC reads
		// isBgMove.
		CheckPreference();
		stage = new Stage();
		CheckBg();
		stage.addActor(bc);
		batch = new SpriteBatch();

		// The same size rule as MyParticle, except that a longest side of 1920 or more keeps the
		// larger 25/12 defaults.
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

		mEffect = new ParticleEffect();
		mEffect.load(Gdx.files.internal("data/effect.p"),
				Gdx.files.internal("data/"));
		// This stops the touch effect from looping, so it only plays after touchDown calls start,
		// and fades out once touchUp allows completion again.
		mEffect.allowCompletion();
		if(w != 480){
			// The scale is relative to a 480-pixel width; for example, 1080 wide gives 2.25.
			float scale = w / 480.0f; // 非常重要屏效果根据屏幕大小进行缩放
			mEffect.scaleEffect(scale);
		}
		effect = new ParticleEffect();
		effect.load(Gdx.files.internal("data/ok2.p"),
				Gdx.files.internal("data/"));
		effect.setPosition(Gdx.graphics.getWidth(), 0);
		// The copy keeps emitter referenced after the effect's own list is cleared below and in
		// resize.
		emitters = new Array<ParticleEmitter>(effect.getEmitters());
		emitter = emitters.get(0);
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
		mInputProcessor = new InputProcessor() {

			@Override
			public boolean touchUp(int x, int y, int pointer, int button) {
				mEffect.allowCompletion();
				return false;
			}

			@Override
			public boolean touchDragged(int x, int y, int pointer) {
				mPositionX = x;
				// Input y counts from the top while drawing counts from the bottom. With height
				// 1920, a touch at y=100 becomes 1820.
				mPositionY = Gdx.graphics.getHeight() - y;
				return false;
			}

			@Override
			public boolean touchDown(int x, int y, int pointer, int button) {
				mEffect.start();
				mPositionX = x;
				mPositionY = Gdx.graphics.getHeight() - y;
				return false;
			}

			@Override
			public boolean mouseMoved(int screenX, int screenY) {
				return false;
			}

			@Override
			public boolean keyUp(int keycode) {
				return false;
			}

			@Override
			public boolean keyTyped(char character) {
				return false;
			}

			@Override
			public boolean keyDown(int keycode) {
				return false;
			}

			@Override
			public boolean scrolled(float amountX, float amountY) {
				return false;
			}
		};
		// Every handler returns false, and this is the only processor set, so the stage itself
		// gets no input.
		Gdx.input.setInputProcessor(mInputProcessor);
	}

	@Override
	public void resize(int width, int height) {
		System.out.println("resize0");
		// w1 keeps the old width to detect a rotation or size change. CheckPreference snapshots the
		// old settings before rereading, so the checks below see changes made since the last call.
		w1 = w;
		w = width;
		h = height;
		CheckPreference();
		// A new background index reloads the texture and puts the new Image actor in place of the
		// old one.
		if (bgIndex != bgIndex1) {
			System.out.println("背景发生了改变");
			CheckBg();
			stage.clear();
			stage.addActor(bc);
		}
		// The spawn area follows the new size, but the size range stays as computed in create.
		// CheckBg reloads the background, because orientation picks the V or H list, and the new
		// stage gets the new actor.
		if (w != w1) {
			System.out.println("屏幕发生了改变");
			emitter.getSpawnHeight().setHigh(h * 0.6f);
			emitter.getSpawnHeight().setLow(h * 0.6f);
			emitter.getSpawnWidth().setHigh(w * 1.2f);
			emitter.getSpawnWidth().setLow(w * 1.2f);
			emitter.getXScale().setHighMax(particleMaxSize);
			emitter.getXScale().setHighMin(particleMinSize);
			effect.getEmitters().clear();
			effect.getEmitters().add(emitter);
			CheckBg();
			batch.dispose();
			batch = new SpriteBatch();
			stage.dispose();
			stage = new Stage();
			stage.addActor(bc);
		}
		// Recomputes the image size and starts or stops the parallax action.
		if (isBgMove != isBgMove1) {
			System.out.println("视差发生了改变");
			setPIC();
		}

		// Nothing beyond logging depends on this setting.
		if (isHavePar1 != isHavePar) {
			System.out.println("有没有粒子发生了改变");
		}
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		synchronized (this) { // BgMove changes moveToAction from the main thread's Handler
			stage.act();
		}
		stage.draw();
		// The ambient effect follows the background's position, so parallax carries the particles
		// too. For example, portrait 1080x1920 with bc at (0,0) gives (540, 1670.4).
		particleX = bc.getX() + w * 0.5f;
		if (w < h) {
			particleY = bc.getY() + h * 0.87f;
		} else {
			particleY = bc.getY() + h * 0.9f;
		}
		effect.setPosition(particleX, particleY);
		mEffect.setPosition(mPositionX, mPositionY);
		// Both effects draw after stage.draw, so they appear above the background.
		batch.begin();
		effect.draw(batch, Gdx.graphics.getDeltaTime());
		mEffect.draw(batch, Gdx.graphics.getDeltaTime());

		batch.end();

	}

	@Override
	public void resume() {
		System.out.println("LWPresume");
	}

	@Override
	public void dispose() {
		super.dispose();
		// The Image does not dispose its texture, so the texture is released here on its own.
		// Resetting the static isBgMove makes the next create see false as the previous value.
		stage.dispose();
		stage = null;
		if (bc != null) {
			bc.clear();
			bc = null;
			region = null;
			texture.dispose();
			texture = null;
		}
		batch.dispose();
		effect.dispose();
		mEffect.dispose();
		isBgMove = false;
		System.out.println("LWPdispose");
	}

	@Override
	public void pause() {
		super.pause();
		System.out.println("LWPpause");
	}

	@Override
	public void offsetChange(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		System.out.println("offsetChange");
	}

	@Override
	public void previewStateChange(boolean isPreview) {
		System.out.println("isPreview");
	}

	@Override
	public void iconDropped(int x, int y) {
		System.out.println("iconDropped");
	}

	void CheckPreference() {
		// Saves the old values before rereading. The defaults are parallax on, background 0 and
		// particles on.
		bgIndex1 = bgIndex;
		isBgMove1 = isBgMove;
		isHavePar1 = isHavePar;
		isBgMove = preferences.getBoolean(isBgMoveS, true);
		bgIndex = preferences.getInteger(bgIndexS, 0);
		isHavePar = preferences.getBoolean(isHaveParS, true);
	}

	void CheckBg() {
		/*************** 如果图片已经存在销毁之前的图片重新加载 *****重要内存*************************/
		if (bc != null) { // 如果图片已经存在销毁之前的图片重新加载
			bc.clear();
			bc = null;
			region = null;
			texture.dispose();
			texture = null;
		}
		// Portrait uses the V file list, landscape the H list.
		if (w < h) {
			texture = new Texture(Gdx.files.internal("data/"
					+ VbgIndexName[bgIndex]));
		} else {
			texture = new Texture(Gdx.files.internal("data/"
					+ HbgIndexName[bgIndex]));
		}
		region = new TextureRegion(texture);
		bc = new Image(region);
		setPIC();
	}

	/**
	 * With parallax, the long side is scaled to 127%, the other side follows the image's aspect
	 * ratio, and the image is centered with equal overhang. For example, h=1920 gives Bgh=2438.4
	 * and Bgy=-259.2. Without parallax the image is stretched to the screen.
	 */
	synchronized void setPIC() {
		if (w < h) {
			if (isBgMove) { // 如果需要移动根据传过来的图片的原始比例计算尺寸
				Bgh = h * 1.27f; // 此处调节的是图片高度方面的大小--
				// 重要
				Bgw = Bgh
						* (region.getRegionWidth() / (float) region
								.getRegionHeight());// 根据传过来的图片的原始比例计算尺寸--重要
				Bgx = -(Bgw - w) / 2.0f; // 移动时的初始位置
				Bgy = -(Bgh - h) / 2.0f; // 移动时的初始位置
			} else {
				Bgh = h; // 不需要移动时图片设定的长宽
				Bgw = w; // 不需要移动时图片设定的长宽
				Bgx = 0; // 图片初始位置
				Bgy = 0; // 图片初始位置
			}
		} else {
			if (isBgMove) { // 如果需要移动根据传过来的图片的原始比例计算尺寸
				Bgw = w * 1.27f; // 此处调节的是图片宽度方面的大小--
				// 重要
				Bgh = Bgw
						* (region.getRegionHeight() / (float) region
								.getRegionWidth());// 根据传过来的图片的原始比例计算尺寸--重要
				Bgx = -(Bgw - w) / 2.0f; // 移动时的初始位置
				Bgy = -(Bgh - h) / 2.0f; // 移动时的初始位置
			} else {
				Bgh = h; // 不需要移动时图片设定的长宽
				Bgw = w; // 不需要移动时图片设定的长宽
				Bgx = 0; // 图片初始位置
				Bgy = 0; // 图片初始位置
			}
		}
		bc.setPosition(Bgx, Bgy);
		bc.setSize(Bgw, Bgh);
		if (isBgMove) { // 如果需要移动，以背景图的初始位置作为移动的基准位置
			bc.clearActions(); // 清除bc上已经指定的Action
			// Removing pending messages before posting keeps a repeated setPIC from starting a
			// second sampling loop. The first sample comes after 1.5 s.
			handler.removeMessages(0);
			// The target starts at the centered position, and BgMove offsets it from Bgx/Bgy.
			moveToAction = Actions.moveTo(Bgx, Bgy, 1.2f); // 初始化moveActon并设定移动的时间属性为1.2秒
			RepeatAction repeatAction = Actions.forever(Actions.repeat(1,
					moveToAction)); // 重复移动动作
			bc.addAction(repeatAction); // 将重复动作添加到演员bc上
			handler.sendEmptyMessageDelayed(0, 1500);
		} else {
			// Any pending message reaches BgMove, which does nothing when parallax is off. Nothing
			// posts again after that, so the loop ends.
			bc.clearActions();
		}
		System.out.println("宽" + Bgw + "高" + Bgh);
	}

	void CheckIsHavePar() {

	}

	/**
	 * The offset is the reading times 0.14 (portrait x) or 0.13 of the screen dimension over 10,
	 * added to the centered base. Portrait w=1080 with Sx=5 gives 75.6 past Bgx. Only changes up
	 * to 8.5 retarget an axis.
	 */
	synchronized void BgMove() {
		if (isBgMove) {
			if (transx >= 0.3f || transy >= 0.3f) {
				if (transx >= 0.3f && Sx < 10.0f) {
					if (transx <= 8.5) {
						if (w < h) {
							moveToAction.setX(Sx * (0.14f * w / 10.0f) + Bgx);
						} else {
							moveToAction.setY(Sx * (0.13f * h / 10.0f) + Bgy);
						}
					}
				}
				if (transy >= 0.3f && Sy < 10.0f) {
					if (transy <= 8.5) {
						if (w < h) {
							moveToAction.setY(Sy * (0.13f * h / 10.0f) + Bgy);
						} else {
							moveToAction.setX(Sy * (0.13f * w / 10.0f) + Bgx);
						}
					}
				}
				// The duration and the next message delay match, so the next sample waits for the
				// move to finish. For example, transx 1.0 and transy 0.2 give 0.2 s, and transx 3
				// gives 0.3 s.
				if (transx <= 1.5f && transy <= 1.5f) {
					moveToAction.setDuration(0.2f);
					moveToAction.restart();
					handler.sendEmptyMessageDelayed(0, 200);
				} else if (transx > 1.5f && transx <= 5.0f
						|| transy > 1.5f && transy <= 5.0f) {
					moveToAction.setDuration(0.3f);
					moveToAction.restart();
					handler.sendEmptyMessageDelayed(0, 300);
				} else if (transx > 5.0f && transx <= 8.5f
						|| transy > 1.5f && transy <= 8.5f) {
					moveToAction.setDuration(0.4f);
					moveToAction.restart();
					handler.sendEmptyMessageDelayed(0, 400);
				} else {
					moveToAction.setDuration(0.2f);
					moveToAction.restart();
					handler.sendEmptyMessageDelayed(0, 200);
				}
			} else {
				// A change below 0.3 on both axes leaves the target as it is and only polls again
				// after 200 ms.
				handler.sendEmptyMessageDelayed(0, 200);
			}
		}
	}

	/**
	 * Every message is number 0. Each one reads the accelerometer and compares it with the
	 * previous sample, and BgMove posts the next one, so one message drives each step of the
	 * parallax loop.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Sx1 = Sx;
			Sy1 = Sy;
			Sx = Gdx.input.getAccelerometerX();
			Sy = Gdx.input.getAccelerometerY();

			transx = Math.abs(Sx - Sx1);
			transy = Math.abs(Sy - Sy1);
			/*********************** 此处调用了BgMove()用于获得视差 *************************************************************/
			BgMove();
		}
	};

}
