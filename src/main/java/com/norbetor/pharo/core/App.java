/*
 * Runs a view-based app on the MIDlet lifecycle. startApp reads the views from /design.xml, loads
 * the saved settings and starts a frame thread. Every FRAMETIME ms, under the App's lock, that
 * thread applies a pending view change, moves timed views on, and ticks each component before
 * asking for a repaint. A view change closes the old components and builds new ones from the view
 * element's children through onCreateView. Keys and touches come from the canvas under the same
 * lock, so they never interleave with a frame. Global values are a shared string table that design
 * attributes read through ${name} and that language files and menu choices fill.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.design.DesignView;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The framework's MIDlet: global values by name, the views of /design.xml and their components,
 * the frame loop, the soft keys, and the settings and records that persist across launches.
 */
public abstract class App extends MIDlet implements Runnable {
	/**
	 * Views are keyed by the id attribute of their design element. NONE means no view has been
	 * shown yet, and EXIT, passed to activateView, ends the app at the next frame.
	 */
	public static final int SYSTEMVIEW_NONE = -1;
	public static final int SYSTEMVIEW_EXIT = -2;
	/** The soft keys: codes that no Android key has. */
	public static final int LSK = -6;
	public static final int RSK = -7;
	/**
	 * Milliseconds slept after each frame, about 20 frames a second; view times and isFlashed
	 * count in these frames.
	 */
	static final int FRAMETIME = 50;

	public static App theApp;
	public static String ANDROID_GFX = "";
	public static int DISPLAYWIDTH, DISPLAYHEIGHT, VIEWHEIGHT, SKHEIGHT;
	public static String APPID;

	private static Hashtable<String, String> globals;
	private static Hashtable<String, Image> images;
	/**
	 * View elements of /design.xml, by their id attribute.
	 */
	private static Hashtable<Integer, Node> views;
	/**
	 * Components of the shown view, in paint and input order; the whole list is replaced on a view
	 * change.
	 */
	private static Vector<IView> components;
	/**
	 * Clip rectangles saved by pushClip, one stack shared by all painting.
	 */
	private static Stack<int[]> clips;
	private static Random random;
	private static Font plainFont, boldFont;
	/**
	 * viewFrames counts frames since the last view change and frameCount counts all frames;
	 * nextView holds the view that the next frame switches to.
	 */
	private static int currentView, nextView, viewFrames, frameCount;
	private static boolean viewPending, firstLaunch, pauseSuppressed;
	/**
	 * Soft key labels drawn under the view, taken from its sk1 and sk2 attributes at each view
	 * change.
	 */
	private static String sk1, sk2;

	private DigCanvas canvas;
	/**
	 * The frame thread. run keeps going only while this still names it, so setting it to null
	 * stops the loop after its current frame. It is volatile because lifecycle calls write it from
	 * other threads.
	 */
	private volatile Thread loop;
	private boolean started;

	/** Starts from fresh static state, as a new process would. */
	public App() {
		theApp = this;
		globals = new Hashtable<String, String>();
		images = new Hashtable<String, Image>();
		views = new Hashtable<Integer, Node>();
		components = new Vector<IView>();
		clips = new Stack<int[]>();
		random = new Random();
		plainFont = new Font(Font.STYLE_PLAIN);
		boldFont = new Font(Font.STYLE_BOLD);
		currentView = nextView = SYSTEMVIEW_NONE;
		viewPending = pauseSuppressed = false;
		sk1 = sk2 = "";
		// The soft key bar is one line of the plain font with 2 pixels above and below.
		SKHEIGHT = plainFont.getHeight() + 4;
	}

	/** The canvas: keys and touches go to the App, paints to its components and soft keys. */
	public class DigCanvas extends Canvas {
		protected void paint(Graphics g) {
			synchronized (App.this) {
				for (IView c : components) {
					c.paint(g);
				}
				// Components may leave a clip behind, so the whole display is opened again before
				// the bar is drawn over them at VIEWHEIGHT.
				g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
				g.setColor(0);
				g.fillRect(0, VIEWHEIGHT, DISPLAYWIDTH, SKHEIGHT);
				g.setColor(0xffffff);
				g.setFont(plainFont);
				g.drawString(sk1, 2, VIEWHEIGHT + 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(sk2, DISPLAYWIDTH - 2, VIEWHEIGHT + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}

		public void keyPressed(int key) {
			synchronized (App.this) {
				onKeyEvent(true, key);
			}
		}

		public void keyReleased(int key) {
			synchronized (App.this) {
				onKeyEvent(false, key);
			}
		}

		/**
		 * Touch handlers take the lock through the synchronized onPointerEvent; 0, 1 and 2 stand
		 * for press, drag and release.
		 */
		protected void pointerPressed(int x, int y) {
			onPointerEvent(0, x, y);
		}

		protected void pointerDragged(int x, int y) {
			onPointerEvent(1, x, y);
		}

		protected void pointerReleased(int x, int y) {
			onPointerEvent(2, x, y);
		}
	}

	// ------- global values ----------------

	public static String getGlobalValue(String name) {
		return globals.get(name);
	}

	public static String getGlobalValue(String name, String def) {
		String value = globals.get(name);
		return value == null ? def : value;
	}

	public static int getGlobalValueInt(String name) {
		return getGlobalValueInt(name, 0);
	}

	/** The value as a number; def when it is unset or not a number. */
	public static int getGlobalValueInt(String name, int def) {
		try {
			// An unset name hands parseInt a null, which also throws NumberFormatException, so def
			// covers both cases.
			return Integer.parseInt(globals.get(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void setGlobalValue(String name, String value) {
		setGlobalValue(name, value, true);
	}

	/** With notify, onSetGlobalValue runs first and the value is stored after it. */
	public static void setGlobalValue(String name, String value, boolean notify) {
		// The hook runs while the old value is still stored.
		if (notify) {
			theApp.onSetGlobalValue(name, value);
		}
		// A null value removes the name, so later reads fall back to their defaults.
		if (value == null) {
			globals.remove(name);
		} else {
			globals.put(name, value);
		}
	}

	/** Stores the name=value lines of a UTF-8 file; a missing file stores nothing. */
	public static void loadGlobalValues(String path) {
		InputStream in = resource(path);
		if (in == null) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Lines with no '=', with '=' first, or starting with # are skipped. Both sides
				// are trimmed, so "title = Hi" stores "Hi" under "title", and a repeated name
				// keeps its last value. Values go straight into the table, without
				// onSetGlobalValue.
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) {
					globals.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void onSetGlobalValue(String name, String value) {
		// Choosing a language loads /lang_<value>.prop over the current globals.
		if (name.equals("sys.lang")) {
			loadGlobalValues("/lang_" + value + ".prop");
		} else if (name.equals("sys.sound")) {
			// The value is stored here before saving because setGlobalValue stores it only after
			// this hook returns, and saveSystemSettings reads it from the table.
			globals.put(name, value);
			saveSystemSettings();
		}
	}

	/** Replaces each ${name} with that global, innermost first. */
	public static String resolve(String value) {
		// Working from the last "${" resolves nested references inside out: with b=x, "${a${b}}"
		// becomes "${ax}" and then the value of ax. Unset names give an empty string.
		for (int start = value.lastIndexOf("${"); start >= 0; start = value.lastIndexOf("${")) {
			int end = value.indexOf('}', start);
			value = value.substring(0, start) + getGlobalValue(value.substring(start + 2, end), "")
					+ value.substring(end + 1);
		}
		return value;
	}

	/** The element's attribute with its globals resolved; def when the element has none. */
	public static String getAttribute(Node node, String name, String def) {
		String value = node.getAttribute(name);
		return value == null ? def : resolve(value);
	}

	public static int getAttributeInt(Node node, String name, int def) {
		try {
			return Integer.parseInt(getAttribute(node, name, null));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ------- settings and records ----------------

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static void saveSystemSettings() {
		// Two lines, language then sound, with en and on when unset; loadSystemSettings splits
		// them in that order.
		String settings = getGlobalValue("sys.lang", "en") + "\n" + getGlobalValue("sys.sound", "on");
		saveData("sys", settings.getBytes(StandardCharsets.UTF_8));
	}

	private static void loadSystemSettings() {
		byte[] data = loadData("sys");
		// No saved record means a first launch, which takes English with sound on.
		firstLaunch = data == null;
		String[] settings = firstLaunch ? new String[] { "en", "on" } : new String(data, StandardCharsets.UTF_8).split("\n");
		setGlobalValue("sys.sound", settings[1]);
		setGlobalValue("sys.lang", settings[0]);
	}

	/** The record kept under name, or null when there is none. */
	public static byte[] loadData(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Each store keeps a single record, number 1.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public static void saveData(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first save adds record 1, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getProperty(String name) {
		return theApp.getAppProperty(name);
	}

	private static InputStream resource(String path) {
		return App.class.getResourceAsStream(J2ABMIDletActivity.ANDROID_PREFIX + path);
	}

	// ------- views ----------------

	public static void activateView(int id) {
		// The change takes place only on the frame thread, at its next frame; repeated calls
		// before then leave the last id.
		nextView = id;
		viewPending = true;
	}

	public static void setView(int id) {
		activateView(id);
	}

	public static int getCurrentView() {
		return currentView;
	}

	public IView onCreateView(String name) {
		if (name.equals("text") || name.equals("image") || name.equals("menu")) {
			return new DesignView(name);
		}
		return null;
	}

	/** Closes the shown components and makes those of view, also when it is the same view. */
	protected void onViewChange(int view, int prevView) {
		for (IView c : components) {
			c.close(true);
		}
		components.clear();
		// EXIT clears loop so that run stops after this frame, and tells the platform the MIDlet
		// is done.
		if (view == SYSTEMVIEW_EXIT) {
			loop = null;
			notifyDestroyed();
			return;
		}
		currentView = view;
		viewFrames = 0;
		Node node = views.get(view);
		// An id with no design element still becomes current, but with no components or soft keys.
		if (node == null) {
			sk1 = sk2 = "";
			return;
		}
		sk1 = getAttribute(node, "sk1", "");
		sk2 = getAttribute(node, "sk2", "");
		for (Node element : node.getChildren()) {
			IView c = onCreateView(element.getName());
			if (c != null) {
				// Position attributes default to the top-left corner and the whole view area above
				// the soft keys. Each component is placed before init reads its element.
				c.initPosition(getAttributeInt(element, "x", 0), getAttributeInt(element, "y", 0),
						getAttributeInt(element, "w", DISPLAYWIDTH), getAttributeInt(element, "h", VIEWHEIGHT));
				c.init(view, prevView, element, true);
				components.add(c);
			}
		}
	}

	private static void goNext() {
		Node node = views.get(currentView);
		// Only a view whose element has next moves on; a next that is not a number activates NONE.
		if (node != null && node.getAttribute("next") != null) {
			activateView(getAttributeInt(node, "next", SYSTEMVIEW_NONE));
		}
	}

	public static void setSK1(String label) {
		sk1 = label;
	}

	public void onStart() {
	}

	// ------- lifecycle and frame loop ----------------

	/** Starts the app the first time, and resumes it after that. */
	protected void startApp() {
		if (!started) {
			started = true;
			APPID = getAppProperty("APPID");
			try {
				// Each child of the design root is a view. It is stored by its id and published as
				// the global view.<name>, without running the onSetGlobalValue hook.
				Node design = Node.parse(resource("/design.xml"));
				for (Node view : design.getChildren()) {
					views.put(Integer.valueOf(view.getAttribute("id")), view);
					setGlobalValue("view." + view.getAttribute("name"), view.getAttribute("id"), false);
				}
			} catch (Exception e) {
				throw new RuntimeException("error loading /design.xml", e);
			}
			loadSystemSettings();
			// onStart runs after the settings are loaded, so it sees sys.lang and sys.sound.
			onStart();
			canvas = new DigCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		// Every start that finds no frame thread resumes the components and starts one; on the
		// first start the list is still empty.
		if (loop == null) {
			synchronized (this) {
				for (IView c : components) {
					c.resume();
				}
			}
			loop = new Thread(this);
			loop.start();
		}
	}

	/** Stops the frame loop and pauses the components, unless suppressPause(true) is in force. */
	protected void pauseApp() {
		Thread running = loop;
		// While pausing is suppressed, the frame loop keeps running through the pause.
		if (pauseSuppressed || running == null) {
			return;
		}
		loop = null;
		try {
			// Joining waits for the frame in progress to end, so no frame runs once the components
			// are paused.
			running.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			for (IView c : components) {
				c.pause();
			}
		}
	}

	protected void destroyApp(boolean unconditional) {
		// Only stops the frame loop, which leaves after its current sleep.
		loop = null;
	}

	public static void suppressPause(boolean suppress) {
		pauseSuppressed = suppress;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			synchronized (this) {
				// A pending view change is applied before the frame, so the new components get
				// this frame at once.
				if (viewPending) {
					viewPending = false;
					onViewChange(nextView, currentView);
				}
				frameCount++;
				Node node = views.get(currentView);
				// viewFrames starts at 0 and is raised before the comparison. So time=40 moves to
				// next on the 40th frame, 2 seconds in, and the default 0 never does.
				if (node != null && ++viewFrames == getAttributeInt(node, "time", 0)) {
					goNext();
				}
				for (IView c : components) {
					c.frame();
				}
			}
			// The repaint is asked for outside the lock; paint takes the lock itself.
			canvas.repaint();
			try {
				Thread.sleep(FRAMETIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static boolean isFlashed() {
		// True for four frames and false for the next four, so it flips every 200 ms: frameCount 0
		// to 3 gives true and 4 to 7 gives false.
		return frameCount / 4 % 2 == 0;
	}

	// ------- input ----------------

	public Canvas getCanvas() {
		return canvas;
	}

	public static void androidPressMenu() {
		// Goes through the canvas so that the press and the release take the lock, as real keys
		// do.
		theApp.canvas.keyPressed(LSK);
		theApp.canvas.keyReleased(LSK);
	}

	/**
	 * Hands the key to each component as both key and action. A press goes to the view's next
	 * where it has one, and RSK to its back.
	 */
	protected void onKeyEvent(boolean pressed, int key) {
		Node node = views.get(currentView);
		// Any press moves a view that has next on to it. RSK on a view with back then overrides
		// that, since the last activateView wins.
		if (pressed && node != null) {
			goNext();
			if (key == RSK && node.getAttribute("back") != null) {
				activateView(getAttributeInt(node, "back", SYSTEMVIEW_NONE));
			}
		}
		for (IView c : components) {
			if (pressed) {
				// The Android key code is passed as both key and action, so components compare it
				// with KeyEvent codes.
				c.keyPressed(key, key);
			} else {
				c.keyReleased(key, key);
			}
		}
	}

	private synchronized void onPointerEvent(int type, int x, int y) {
		if (type == 0) {
			// Only a press moves on to next.
			goNext();
		}
		for (IView c : components) {
			if (type == 0) {
				c.pointerPressed(x, y);
			} else if (type == 1) {
				c.pointerDragged(x, y);
			} else {
				c.pointerReleased(x, y);
			}
		}
	}

	public static void vibrate(int ms) {
		Display.getDisplay(theApp).vibrate(ms);
	}

	public static void makePointerEffect() {
		vibrate(20);
	}

	public static int getRandom(int n) {
		// n must be positive; the result lies in 0 to n - 1.
		return random.nextInt(n);
	}

	// ------- graphics ----------------

	public static Font getFont(String name) {
		return theApp.onGetFont(name);
	}

	/** A name that starts with "$" is the bold font, any other the plain one. */
	protected Font onGetFont(String name) {
		return name.startsWith("$") ? boldFont : plainFont;
	}

	/** The image of the chosen resolution, or null when it is missing; with keep, getImage has it. */
	public static Image loadImage(String name, boolean keep) {
		try {
			Image img = Image.createImage(name);
			if (keep) {
				images.put(name, img);
			}
			return img;
		} catch (IOException e) {
			return null;
		}
	}

	public static Image loadImage(String name) {
		return loadImage(name, false);
	}

	public static Image getImage(String name) {
		return images.get(name);
	}

	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		// Each pushClip must be matched by a popClip on the same Graphics, which restores the
		// rectangle saved here.
		clips.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		g.setClip(x, y, w, h);
	}

	public static void popClip(Graphics g) {
		int[] clip = clips.pop();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	private static Image scrollIcon(String name) {
		Image img = images.get(name);
		// Loaded once with keep, then served from the cache.
		return img != null ? img : loadImage(name, true);
	}

	public static int getScrollIconSize() {
		return scrollIcon("/arrow_left.png").getWidth();
	}

	public static void drawLeftScroll(Graphics g, int x, int y, int anchor) {
		g.drawImage(scrollIcon("/arrow_left.png"), x, y, anchor);
	}

	public static void drawRightScroll(Graphics g, int x, int y, int anchor) {
		g.drawImage(scrollIcon("/arrow_right.png"), x, y, anchor);
	}
}
