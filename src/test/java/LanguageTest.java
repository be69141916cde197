/*
 * Follows the language choice across launches: the first launch opens lang, and moving down once
 * and confirming gives German strings. A relaunch starts at splash with sys.lang kept as de.
 * choose(5) from main reopens lang, where confirming at once gives English, which also outlasts a
 * relaunch.
 */
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(J2meTestRunner.class)
public class LanguageTest extends AppTest {
	@Test
	public void languageIsPickedOnceAndChangedFromTheMenu() {
		launch();
		assertEquals(view("lang"), App.getCurrentView());
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForView("splash");
		assertEquals("Lügendetektor", App.getGlobalValue("str.main"));
		waitForView("ad");
		waitForView("main");

		// This time no language view comes first: the saved choice takes the app straight to
		// splash.
		relaunch();
		assertEquals(view("splash"), App.getCurrentView());
		assertEquals("de", App.getGlobalValue("sys.lang"));
		waitForView("main");
		choose(5);
		waitForView("lang");
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForView("splash");
		assertEquals("Lie Detector", App.getGlobalValue("str.main"));

		relaunch();
		assertEquals("en", App.getGlobalValue("sys.lang"));
	}
}
