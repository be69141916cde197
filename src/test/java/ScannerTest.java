/*
 * Exercises SpermScanner in two ways. Through the app, the active scanner is polled until its
 * phases contain one full cycle, then a capture of the screen checks the smell meter. Directly, a
 * paused app's scanner is set to edge values to check how phases end, which smell image is chosen
 * and what closing clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.norbetor.pharo.core.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(J2meTestRunner.class)
public class ScannerTest extends AppTest {
	@Test
	public void scannerSweepsThroughItsPhasesAndBackGoesToMain() {
		launchToMain();
		choose(1);
		waitForView("scanner");
		List<Integer> phases = new ArrayList<Integer>();
		// Arrays hold the flags and the last scan position because the lambda below cannot assign
		// to local variables.
		boolean[] seen = new boolean[4];
		int[] lastScan = { SpermScanner.getScanPosition() };
		// A phase is recorded only when it differs from the last one, so the cycle must appear as
		// a contiguous run. PHASE_INIT - 1 is where BUILDDOWN ends, and PHASE_WAIT at both ends
		// means one full loop back.
		List<Integer> cycle = Arrays.asList(SpermScanner.PHASE_WAIT, SpermScanner.PHASE_HINT, SpermScanner.PHASE_BUILDUP,
				SpermScanner.PHASE_SMELLALERT, SpermScanner.PHASE_BUILDDOWN, SpermScanner.PHASE_INIT - 1,
				SpermScanner.PHASE_WAIT);
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		waitFor(() -> {
			SpermScanner scanner = SpermScanner.s_activeScanner;
			int phase = scanner.phase;
			if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
				phases.add(phase);
			}
			// A scan position lower than the previous poll's means the sweep wrapped back to its
			// start.
			seen[0] |= SpermScanner.getScanPosition() < lastScan[0];
			lastScan[0] = SpermScanner.getScanPosition();
			// The hint must come with a vibration of 100 milliseconds recorded on the shadow.
			seen[1] |= phase == SpermScanner.PHASE_HINT && shadowOf(vibrator).getMilliseconds() == 100;
			seen[2] |= phase == SpermScanner.PHASE_SMELLALERT && scanner.imgAlert != null;
			seen[3] |= scanner.imgSmell != null;
			return Collections.indexOfSubList(phases, cycle) >= 0;
		});
		assertTrue("wrapped, vibrated, alert and smell shown", seen[0] && seen[1] && seen[2] && seen[3]);

		// The meter, in the middle of the top, is as wide as the smell level, doubled at 320 wide.
		controller.pause();
		SpermScanner.s_activeScanner.smell = 50;
		App.theApp.getCanvas().repaint();
		View view = activity.findViewById(android.R.id.content);
		Bitmap shown = Bitmap.createBitmap(App.DISPLAYWIDTH, view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(shown));
		// At smell 50 the meter is 100 pixels wide, centred on 160, so it spans 110 to 210: x 205
		// is inside in the meter colour and x 215 is outside.
		assertEquals(0xfff0c020, shown.getPixel(160 + 45, 4));
		assertEquals(0xff404050, shown.getPixel(160 + 55, 4));
		controller.resume();

		// Back from the scanner goes through ad to main.
		press(KeyEvent.KEYCODE_BACK);
		waitForView("ad");
		waitForView("main");
	}

	@Test
	public void phasesEndAtTheirLimitsAndCloseForgetsTheScanner() {
		launch();
		controller.pause();
		SpermScanner scanner = new SpermScanner();
		scanner.init(0, 0, null, true);
		scanner.phase = SpermScanner.PHASE_BUILDUP;
		// countDown is left at 50, so only smell above MAX_SMELL can end BUILDUP in this single
		// frame.
		scanner.countDown = 50;
		scanner.smell = SpermScanner.MAX_SMELL + 3;
		scanner.frame();
		assertEquals(SpermScanner.PHASE_SMELLALERT, scanner.phase);
		paint(scanner);

		scanner.phase = SpermScanner.PHASE_BUILDDOWN;
		scanner.countDown = 50;
		// Likewise, smell below zero ends BUILDDOWN at once, into PHASE_INIT - 1.
		scanner.smell = -6;
		scanner.frame();
		assertEquals(SpermScanner.PHASE_INIT - 1, scanner.phase);

		scanner.smell = 47;
		scanner.screenScanDone();
		// Smell 47 picks the image compared here by width, while smell 9 picks none.
		assertEquals(App.loadImage("/smell_4a.png").getWidth(), scanner.imgSmell.getWidth());
		paint(scanner);
		scanner.smell = 9;
		scanner.screenScanDone();
		assertNull(scanner.imgSmell);

		// Closing clears the static reference to the active scanner.
		scanner.close(true);
		assertNull(SpermScanner.s_activeScanner);
	}
}
