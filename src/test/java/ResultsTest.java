/*
 * Checks results in two ways. Some tests drive the running app with keys, taps and choose, then
 * read the outcome from App's global values. Others pause the activity and call HeartbeatScanner,
 * ResultTitle or MIDletEntry.onViewChange directly with edge values. ResultTitle.currentResult and
 * App.VIEWHEIGHT are statics these tests set by hand, so each test sets what it relies on before
 * using it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The heartbeat test, its result, all results, the result of the day and the score. */
@RunWith(J2meTestRunner.class)
public class ResultsTest extends AppTest {
	@Test
	public void heartbeatTestShowsItsResult() {
		launchToMain();
		choose(0);
		waitForView("calc");
		int result = App.getGlobalValueInt("result.number");
		// The drawn result must be one of the seven items, since the asserts below map it to a
		// title, a text and /t<n>.png.
		assertTrue(result >= 1 && result <= 7);
		// Only the down event is sent here, and the up event only after the result view appears,
		// so the key stays held through both slides; the clock starts after the down event.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		long start = System.currentTimeMillis();
		// A vibration recorded on the Vibrator shadow must come before the result view.
		waitFor(() -> shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() > 0);
		waitForView("result");
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		// Two slides: each shows its question, then takes SLIDEFRAMES held frames.
		assertTrue(System.currentTimeMillis() - start >= 2 * HeartbeatScanner.SLIDEFRAMES * 50);
		assertEquals(result(result, "result.title"), App.getGlobalValue("result.title"));
		assertEquals(result(result, "result.text"), App.getGlobalValue("result.text"));
		assertEquals("/t" + result + ".png", App.getGlobalValue("result.img"));
	}

	@Test
	public void heartbeatPaintsItsSlidesAndThePrompt() {
		launch();
		HeartbeatScanner scanner = new HeartbeatScanner();
		scanner.initPosition(0, 0, App.DISPLAYWIDTH, App.VIEWHEIGHT);
		// The scanner is built and painted outside the app's own view flow, over the whole width
		// and the app's VIEWHEIGHT.
		scanner.init(0, 0, null, true);
		scanner.imgSlide = App.loadImage("/t1.png");
		paint(scanner);
		// No question text: the prompt blinks.
		scanner.vTxt = null;
		// Each poll paints once and passes only when App.isFlashed() is true both before and after
		// that paint, so polling goes on until the prompt is painted during its on phase.
		waitFor(() -> {
			boolean flashed = App.isFlashed();
			paint(scanner);
			return flashed && App.isFlashed();
		});
		// A slide taller than the space above the strip scrolls.
		App.VIEWHEIGHT = scanner.imgSlide.getHeight();
		assertTrue(scanner.scrollSlide());
		paint(scanner);
	}

	@Test
	public void allResultsStepAndWrap() {
		launchToMain();
		choose(3);
		waitForView("result-all");
		assertEquals(1, ResultTitle.currentResult);
		assertEquals(result(1, "result.title"), App.getGlobalValue("result.title"));
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, ResultTitle.currentResult);
		assertEquals(result(2, "result.text"), App.getGlobalValue("result.text"));
		// Taps at three quarters and at one quarter of the width step forward and back like the
		// arrow keys: the sequence is 1, 2, 3, 2, 1, and the last DPAD_LEFT wraps from 1 to 7.
		tap(App.DISPLAYWIDTH * 3 / 4, 10);
		assertEquals(3, ResultTitle.currentResult);
		tap(App.DISPLAYWIDTH / 4, 10);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(7, ResultTitle.currentResult);
		assertEquals(result(7, "result.title"), App.getGlobalValue("result.title"));
		waitForView("result-all");
	}

	@Test
	public void resultOfTheDayAdvancesDailyAndOnStarPound() {
		launchToMain();
		// A fresh launch starts the result of the day at 1.
		assertEquals(1, App.getGlobalValueInt("result.today"));
		choose(2);
		waitForView("result-today");
		press(KeyEvent.KEYCODE_STAR);
		press(KeyEvent.KEYCODE_POUND);
		// Star followed by pound moves the result of the day on by one without a new day.
		assertEquals(2, App.getGlobalValueInt("result.today"));

		// A relaunch on the same day keeps 2, so the advance was saved.
		relaunch();
		assertEquals(2, App.getGlobalValueInt("result.today"));
		// The record of a launch on another day.
		App.setGlobalValue("_save.day", "0");
		// Setting _save.day to 0 and saving before the relaunch makes it count as a new day, which
		// takes result.today from 2 to 3.
		MIDletEntry.saveSettings();
		relaunch();
		assertEquals(3, App.getGlobalValueInt("result.today"));

		// After result.items, the next day starts again at 1.
		App.setGlobalValue("result.today", "7");
		App.setGlobalValue("_save.day", "0");
		MIDletEntry.saveSettings();
		relaunch();
		assertEquals(1, App.getGlobalValueInt("result.today"));
	}

	@Test
	public void scoreChoosesTheResult() {
		launchToMain();
		App.setGlobalValue("result.score-plus", "5");
		App.setGlobalValue("result.score-min", "2");
		// A non-numeric score-min must leave the score at 5 - 2 = 3, and the calc view then takes
		// 3 as result.number.
		App.setGlobalValue("result.score-min", "two");
		assertEquals("3", App.getGlobalValue("result.score"));
		choose(0);
		waitForView("calc");
		assertEquals(3, App.getGlobalValueInt("result.number"));
	}

	@Test
	public void calcResultIsHeldToTheItems() {
		launch();
		controller.pause();
		MIDletEntry app = (MIDletEntry) App.theApp;
		App.setGlobalValue("result.score", "9");
		// With the activity paused, the change from main to calc is driven by hand, once per
		// score.
		app.onViewChange(view("calc"), view("main"));
		// A score of 9, above the last item, is held to 7; below, -2 is held to 1.
		assertEquals(7, App.getGlobalValueInt("result.number"));
		App.setGlobalValue("result.score", "-2");
		app.onViewChange(view("calc"), view("main"));
		assertEquals(1, App.getGlobalValueInt("result.number"));
		App.setGlobalValue("result.score", "");
		// With an empty score, forty fresh view changes must each still give a number from 1 to 7.
		for (int i = 0; i < 40; i++) {
			app.onViewChange(view("calc"), view("main"));
			int result = App.getGlobalValueInt("result.number");
			assertTrue(result >= 1 && result <= 7);
		}
	}

	@Test
	public void resultTitleWrapsRightAndResetsOnANewGroup() {
		launch();
		controller.pause();
		ResultTitle title = new ResultTitle();
		title.initPosition(0, 0, App.DISPLAYWIDTH, 40);
		ResultTitle.currentResult = 7;
		title.init(view("result-all"), view("main"), null, true);
		// Stepping right from the last item wraps to 1.
		title.keyPressed(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, ResultTitle.currentResult);

		ResultTitle.currentResult = 4;
		App.setGlobalValue("result.group", "b");
		title.init(view("result"), view("main"), null, true);
		// Setting result.group to b, then entering result, resets the title to 1.
		assertEquals(1, ResultTitle.currentResult);
		ResultTitle.currentResult = 4;
		// The group is still b on this second entry, so the 4 set just before survives: the reset
		// depends on a change of group, not on every entry.
		title.init(view("result"), view("main"), null, true);
		assertEquals(4, ResultTitle.currentResult);
	}
}
