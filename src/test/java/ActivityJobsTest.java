/*
 * Drives the whole app through a Robolectric activity. It checks the main menu's jobs, settings
 * kept across launches, the activity's lifecycle while the App is being created, pausing of the
 * frame loop, the art chosen for each screen size, and the activity's public helpers. Menu items
 * are reached by index through choose, and views by the names published as view.<name> globals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.norbetor.Cheat.R;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.LunastreamsAd;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;

/** The jobs of the main menu, the activity's lifecycle and its public calls. */
@RunWith(J2meTestRunner.class)
public class ActivityJobsTest extends AppTest {
	@Test
	public void soundSettingIsKeptAndPreselected() {
		launchToMain();
		choose(4);
		waitForView("sound");
		// Down then centre chooses the item below the preselected one, which stores off.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("off", App.getGlobalValue("sys.sound"));

		// A relaunch reads sys.sound back from the saved record.
		relaunch();
		assertEquals("off", App.getGlobalValue("sys.sound"));
		waitForView("main");
		choose(4);
		waitForView("sound");
		// The menu opens on Off, so choosing at once keeps it.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("off", App.getGlobalValue("sys.sound"));
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("on", App.getGlobalValue("sys.sound"));
	}

	@Test
	public void moreOpensTheJadUrl() {
		launchToMain();
		choose(6);
		// Item 6 asks the platform to open the More-URL property, which arrives as a view intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(App.getProperty("More-URL"), intent.getDataString());
	}

	@Test
	public void exitAndBackOnMainFinish() {
		launchToMain();
		// Item 7 exits; after a relaunch, the back key on main finishes the activity too.
		choose(7);
		waitFor(activity::isFinishing);

		relaunch();
		waitForView("main");
		press(KeyEvent.KEYCODE_BACK);
		waitFor(activity::isFinishing);
	}

	/** The threads that create an App for an activity. */
	static long creators() {
		// Creator threads are counted by their class, which is nested in the activity class.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(J2ABMIDletActivity.class.getName() + "$")).count();
	}

	@Test
	public void backAndResumeWhileTheAppIsCreatedThenDestroy() {
		long creators = creators();
		// The splash has no size until it is shown, so the App is not created before visible().
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).create().start().resume();
		activity = controller.get();
		controller.pause().resume();
		// Pausing and resuming before the App exists starts no second creator thread.
		assertEquals(creators + 1, creators());
		// Back before the App exists is left to Android.
		press(KeyEvent.KEYCODE_BACK);

		controller.visible();
		// The wait ends when the new App is the activity's MIDlet and shows a view.
		waitFor(() -> activity.getMIDlet() == App.theApp && App.getCurrentView() != App.SYSTEMVIEW_NONE);
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// onDestroy interrupts the event thread, which is this one.
		assertTrue(Thread.interrupted());
	}

	@Test
	public void failedAdActivationExitsInsteadOfMain() {
		launch();
		LunastreamsAd.activated = false;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitForView("ad");
		waitFor(activity::isFinishing);
	}

	@Test
	public void pauseStopsTheFrameLoopAndResumeGoesOn() {
		launchToMain();
		choose(1);
		waitForView("scanner");
		controller.pause();
		// With the frame loop stopped, the scan position holds for 300 ms, six frames' time.
		int scan = SpermScanner.getScanPosition();
		sleep(300);
		assertEquals(scan, SpermScanner.getScanPosition());
		controller.resume();
		waitFor(() -> SpermScanner.getScanPosition() != scan);
	}

	@Test
	public void defaultScreenTakesTheLargerArt() {
		launchAndAssertResolution(320, 480);
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void smallScreenTakesItsOwnArt() {
		launchAndAssertResolution(240, 320);
	}

	/** The app runs at that resolution, with the art of its folder. */
	private void launchAndAssertResolution(int width, int height) {
		launch();
		assertEquals(width, App.DISPLAYWIDTH);
		assertEquals(height, App.DISPLAYHEIGHT);
		// The header art is as wide as the display, so it came from the folder of that resolution.
		assertEquals(width, App.getImage("/top_header.png").getWidth());
	}

	@Test
	public void publicCallsOfTheActivity() {
		launch();
		// A media provider that takes the ringtone's file path, as one of the app's target SDK did.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return uri;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		// The asset is copied whole to the ringtone folder under the given name, and the insert
		// names that path and marks it as a ringtone; a missing asset gives false.
		assertTrue(J2ABMIDletActivity.saveRingtone("/320x480/t1.png", "ring"));
		File saved = new File("/sdcard/media/audio/ringtones/ring.ogg");
		assertEquals(new File("src/main/assets/320x480/t1.png").length(), saved.length());
		assertTrue(saved.delete());
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(saved.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertFalse(J2ABMIDletActivity.saveRingtone("/320x480/none.png", "ring"));

		// getResourceId maps "type.name" to its R id and throws for an unknown name.
		assertEquals(R.layout.splash, activity.getResourceId("layout.splash"));
		assertEquals(R.id.entry, activity.getResourceId("id.entry"));
		assertThrows(RuntimeException.class, () -> activity.getResourceId("layout.none"));
		assertNotNull(activity.inflate(R.layout.editbox).findViewById(R.id.entry));

		Thread[] ranOn = new Thread[1];
		// invokeAndWait, called from another thread, runs its task on the main looper thread;
		// waitFor idles the looper so the task can run.
		Thread caller = new Thread(() -> activity.invokeAndWait(() -> ranOn[0] = Thread.currentThread()));
		caller.start();
		waitFor(() -> !caller.isAlive());
		assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
		assertNotEquals(caller, ranOn[0]);
	}
}
