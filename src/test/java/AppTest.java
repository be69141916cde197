import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import j2ab.android.app.J2ABMIDletActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as Android would and drives it through the activity. */
abstract class AppTest {
	ActivityController<J2ABMIDletActivity> controller;
	J2ABMIDletActivity activity;

	/** Launches the activity and idles the main looper until the MIDlet shows its first view. */
	void launch() {
		// A new process starts the views' static state afresh too.
		ResultTitle.currentResult = 1;
		ResultTitle.lastGroup = "";
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getMIDlet() != null && activity.getMIDlet() == App.theApp
				&& App.getCurrentView() != App.SYSTEMVIEW_NONE);
	}

	@After
	public void pause() {
		if (controller != null) {
			controller.pause();
		}
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static int view(String name) {
		return App.getGlobalValueInt("view." + name);
	}

	void waitForView(String name) {
		waitFor(() -> App.getCurrentView() == view(name));
	}

	void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
