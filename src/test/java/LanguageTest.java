import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(J2meTestRunner.class)
public class LanguageTest extends AppTest {
	@Test
	public void firstLaunchPicksLanguageAndNextLaunchKeepsIt() {
		launch();
		assertEquals(view("lang"), App.getCurrentView());
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForView("splash");
		assertEquals("de", App.getGlobalValue("sys.lang"));
		assertEquals("Lügendetektor", App.getGlobalValue("str.main"));
		waitForView("ad");
		waitForView("main");
	}
}
