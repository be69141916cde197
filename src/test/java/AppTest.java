/*
 * Gives the tests a fresh launch of the activity and helpers that act as a user would. Keys and
 * taps go through the activity's dispatch calls. Waits poll a condition while idling the main
 * looper, so work posted to the UI thread runs while the App's frame thread goes on by itself.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.core.LunastreamsAd;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as Android does and drives it through the activity, as a user would. */
abstract class AppTest {
	ActivityController<J2ABMIDletActivity> controller;
	J2ABMIDletActivity activity;

	/** Launches the activity and idles the main looper until the MIDlet shows its first view. */
	void launch() {
		// A new process starts the views' static state and the ad service afresh too.
		ResultTitle.currentResult = 1;
		ResultTitle.lastGroup = "";
		LunastreamsAd.activated = true;
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).setup();
		activity = controller.get();
		// Requiring the MIDlet to be App.theApp makes the wait pass only for the App of this
		// launch.
		waitFor(() -> activity.getMIDlet() != null && activity.getMIDlet() == App.theApp
				&& currentView() != App.SYSTEMVIEW_NONE);
	}

	void relaunch() {
		// The old activity is paused first, so its frame loop stops before a new App starts.
		controller.pause();
		launch();
	}

	/** A first launch: English in the language picker, then the splash and the ad to main. */
	void launchToMain() {
		launch();
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForView("ad");
		waitForView("main");
	}

	@After
	public void pause() {
		// Tests that never made an App have nothing to pause.
		if (controller != null && activity.getMIDlet() != null) {
			controller.pause();
		}
	}

	void waitFor(BooleanSupplier condition) {
		// Fails after 60 seconds. Each round idles the main looper so that work posted to it runs,
		// then sleeps 5 ms to let the frame thread go on.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static int view(String name) {
		// The id App published for that view name at start, or 0 when there is none.
		return App.getGlobalValueInt("view." + name);
	}

	void waitForView(String name) {
		waitFor(() -> currentView() == view(name));
	}

	/** The shown view, read under the App's lock, which a view change holds until its components are made. */
	static int currentView() {
		synchronized (App.theApp) {
			return App.getCurrentView();
		}
	}

	void key(int action, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	void press(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
	}

	/** Chooses the main menu's item at index. */
	void choose(int index) {
		// Moves down index times from the item the menu opens on, then chooses.
		for (int i = 0; i < index; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** A tap at a point of the canvas, which the activity's view shows scaled. */
	void tap(int x, int y) {
		android.view.View view = activity.findViewById(android.R.id.content);
		// Scales canvas pixels to the view's: with a 320-wide display in a 640-wide view, x=10
		// becomes 20.
		float vx = x * view.getWidth() / (float) App.DISPLAYWIDTH;
		float vy = y * view.getHeight() / (float) App.DISPLAYHEIGHT;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, vx, vy, 0));
	}

	/** Paints a view on a canvas of the app's resolution, as the app's own canvas does. */
	static void paint(IView view) {
		new Canvas() {
			protected void paint(Graphics g) {
				view.paint(g);
			}
		}.repaint();
	}

	/** A value of the English file of result n. */
	static String result(int n, String name) {
		Properties p = new Properties();
		// A missing file, like an unreadable one, ends in an AssertionError.
		try (InputStreamReader in = new InputStreamReader(AppTest.class.getResourceAsStream("/assets/result" + n + "_en.prop"),
				StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return p.getProperty(name);
	}
}
