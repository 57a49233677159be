package com.galravo.jewelsquest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.games.Games;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the host's part for PikachuActivity under Robolectric: the GL thread (a frame every 33 ms
 * of the looper's clock) and the touches and keys that reach the game view.
 */
public class GameHost {
	public final ActivityController<PikachuActivity> controller;
	public final PikachuActivity activity;
	public final PikachuApp app;
	private final AndroidGraphics graphics;
	private final GL10 gl10 = FakeGl.gl10();

	public GameHost() {
		// No run reaches outside this machine: servers not set by a test point at a closed local port.
		for (String server : new String[] { "jewelsquest.scoreoid", "jewelsquest.graph", "jewelsquest.levels" })
			if (System.getProperty(server) == null)
				System.setProperty(server, "http://127.0.0.1:9/");
		// The stand-ins keep static state; each game starts from none.
		Session.setActiveSession(null);
		Games.Achievements.getUnlocked().clear();
		Games.Achievements.getSteps().clear();
		FacebookDialog.lastShared = null;
		// Songs long enough never to loop within a run (each loop adds player events).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000000, 0));
		controller = Robolectric.buildActivity(PikachuActivity.class).setup();
		activity = controller.get();
		graphics = (AndroidGraphics) activity.getGraphics();
		graphics.onSurfaceCreated(gl10, null);
		Gdx.gl = Gdx.gl20 = FakeGl.gl20();
		graphics.onSurfaceChanged(gl10, 640, 960);
		app = (PikachuApp) activity.getApplicationListener();
	}

	/**
	 * One frame of 33 ms: the looper's clock moves on, the backend measures a 33 ms delta, and the
	 * asset loader's thread gets a moment as it would between real frames.
	 */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		try {
			Thread.sleep(1);
			Field last = AndroidGraphics.class.getDeclaredField("lastFrameTime");
			last.setAccessible(true);
			last.setLong(graphics, System.nanoTime() - 33000000L);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
		graphics.onDrawFrame(gl10);
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** Runs frames until the condition holds; fails after maxFrames. */
	public void until(BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++)
			frame();
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not reached in " + maxFrames + " frames");
	}

	public State state() {
		return field(app, "_currentState");
	}

	public boolean in(String stateName) {
		State s = state();
		return s != null && s.getClass().getSimpleName().equals(stateName);
	}

	/** The inner state of the current screen (Loading, Active, Wait, ...). */
	public String phase() {
		return String.valueOf((Object) field(state(), "_state"));
	}

	/** Waits for the screen, then for its assets to be bound (it leaves its Loading state). */
	public void enter(String stateName) {
		until(() -> in(stateName) && !phase().equals("Loading"), 3000);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** Taps the button held in the named field of owner. */
	public void tapButton(Object owner, String buttonField) {
		Button b = field(owner, buttonField);
		tap(b.getX() + 10, b.getY() + b.getHeight() / 2);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame();
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		frame();
		touch(MotionEvent.ACTION_UP, x2, y2);
		frame();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	public void back() {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	private View view() {
		return graphics.getView();
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(owner);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}
}
