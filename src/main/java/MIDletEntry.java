/*
 * Application subclass that sets up globals, creates the local views and picks a result. onStart
 * loads /channel.prop, derives layout size globals from the screen and header and menu images,
 * advances the stored result of the day and picks the start view. Entering the calc view picks a
 * result number from the collected score or at random, loads that result's property file and
 * writes the slide.* globals that HeartbeatScanner reads. Entering the main view is routed once
 * through the ad view. Global value hooks keep the score, sound and language settings up to date,
 * and the result of the day is stored as two ints.
 */
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.core.LunastreamsAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends App {

	int lastkey;
	/**
	 * Last chosen result number, 1-based; entering view.result-all resets it to 1.
	 */
	static int result = 1;

        public MIDletEntry() {
            viewGoto = SYSTEMVIEW_NONE;
        }

        /**
         * Target view held while the ad view is shown, SYSTEMVIEW_NONE when there is none.
         */
        int viewGoto;
        /**
         * The side effects run for the requested view, not for the one finally shown. A request
         * for main shows view.ad and stores main; the next change of any kind shows main instead
         * and clears the store, and if activationOK fails, an exit is requested as well.
         */
        protected void onViewChange(int view, int prevView) {
            if (view == App.getGlobalValueInt("view.calc")) {
                calcResult();
            } else if (view == App.getGlobalValueInt("view.result-all")) {
                result = 1;
            } else if (view == App.getGlobalValueInt("view.main")) {
                App.setGlobalValue("result.score", "");
                App.setGlobalValue("result.group", "");
            }

            int viewNow = view;
            if (viewGoto != SYSTEMVIEW_NONE) {
                viewNow = viewGoto;
                viewGoto = SYSTEMVIEW_NONE;
                
                if (!LunastreamsAd.activationOK()) {
                    App.activateView(SYSTEMVIEW_EXIT);
                }
                
            } else {
                viewGoto = SYSTEMVIEW_NONE;
                if (view == App.getGlobalValueInt("view.main")) {
                    viewGoto = view;
                }

                if (viewGoto != SYSTEMVIEW_NONE) {
                    viewNow = App.getGlobalValueInt("view.ad");
                }
            }

            super.onViewChange(viewNow, prevView);
        }


	/**
	 * Blanks the result globals so values from an earlier result do not remain when a new result
	 * file is loaded.
	 */
	public static void clearResult() {
		setGlobalValue("result.title", "");
		setGlobalValue("result.text", "");
		setGlobalValue("result.text-long", "");
		setGlobalValue("result.img", "");
		setGlobalValue("result.header", App.getGlobalValue("str.main"));
		setGlobalValue("prop.a", "");
		setGlobalValue("prop.b", "");
	}

	/**
	 * A group prefixes the keys, e.g. group "a" reads a.result.items. A score is clamped to
	 * 1..resultMax, e.g. with 7 items a score of 9 becomes 7 and -2 becomes 1. With no score,
	 * nextInt % 7 lies in -6..6 and is made positive plus one, giving 1..7.
	 */
	private void calcResult() {
		clearResult();

		String rg = App.getGlobalValue("result.group", "");
		if (rg.length() > 0) rg = rg + ".";

		int score = App.getGlobalValueInt("result.score", -1);
		String sScore = App.getGlobalValue("result.score", "");

		if (sScore.length() > 0) {
			int resultMax = getGlobalValueInt(rg + "result.items", 1);

			if (score > resultMax) score = resultMax;
			if (score <= 0) score = 1;

			result = score;
		} else {
			int resultMax = getGlobalValueInt(rg + "result.items", 1);

			Random random = new Random();
			random.setSeed(System.currentTimeMillis());
			result = random.nextInt() % resultMax;
			if (result < 0) result = -result;
			result += 1;

			if (result == 0) result = 1;
			if (result > resultMax) result = resultMax;
		}

		loadResultFile(result);
	}

	/**
	 * e.g. group "a", result 3 and language "en" load /a_result3_en.prop; with no group the file
	 * is /result3_en.prop.
	 */
	public static void loadResultFile(int resultNr) {
		setGlobalValue("result.number", "" + resultNr);
		String rg = App.getGlobalValue("result.group", "");
		if (rg.length() > 0) rg = rg + "_";

		loadGlobalValues("/" + rg + "result" + resultNr + "_" + App.getGlobalValue("sys.lang") + ".prop");
		initTestSlides(getGlobalValue("input.2", "m").compareTo("m") == 0, resultNr);
	}

	/**
	 * Results 1 to 7 each fix the heart speeds, images and question strings for slides 1 and 2.
	 * Any other number keeps speeds 50/50, /t1.png and /t2.png, and empty questions. Slide 3 keys
	 * are not written here.
	 */
	private static void initTestSlides(boolean male, int resultNr) {
		int s1 = 50;
		int s2 = 50;
		String i1 = "/t1.png";
		String i2 = "/t2.png";
		String t1 = "";
		String t2 = "";

		if (resultNr == 1) {
			s1 = 40; s2 = 70; i1 = "/t2.png"; i2 = "/t5.png"; t1 = getGlobalValue("str.q.2", ""); t2 = getGlobalValue("str.q.1", "");
		}
		if (resultNr == 2) {
			s1 = 50; s2 = 70; i1 = "/t4.png"; i2 = "/t6.png"; t1 = getGlobalValue("str.q.1", ""); t2 = getGlobalValue("str.q.5", "");
		}
		if (resultNr == 3) {
			s1 = 55; s2 = 75; i1 = "/t3.png"; i2 = "/t5.png"; t1 = getGlobalValue("str.q.4", ""); t2 = getGlobalValue("str.q.1", "");
		}
		if (resultNr == 4) {
			s1 = 60; s2 = 80; i1 = "/t2.png"; i2 = "/t1.png"; t1 = getGlobalValue("str.q.6", ""); t2 = getGlobalValue("str.q.3", "");
		}
		if (resultNr == 5) {
			s1 = 60; s2 = 90; i1 = "/t6.png"; i2 = "/t7.png"; t1 = getGlobalValue("str.q.5", ""); t2 = getGlobalValue("str.q.3", "");
		}
		if (resultNr == 6) {
			s1 = 60; s2 = 100; i1 = "/t2.png"; i2 = "/t7.png"; t1 = getGlobalValue("str.q.2", ""); t2 = getGlobalValue("str.q.3", "");
		}
		if (resultNr == 7) {
			s1 = 70; s2 = 100; i1 = "/t3.png"; i2 = "/t1.png"; t1 = getGlobalValue("str.q.4", ""); t2 = getGlobalValue("str.q.3", "");
		}

		setGlobalValue("slide.heart-speed.1", "" + s1);
		setGlobalValue("slide.heart-speed.2", "" + s2);
		setGlobalValue("slide.image.1", i1);
		setGlobalValue("slide.image.2", i2);
		setGlobalValue("slide.q.1", t1);
		setGlobalValue("slide.q.2", t2);
	}

	/**
	 * Font names containing header or bold are looked up with a $ prefix; others pass through
	 * unchanged.
	 */
	protected Font onGetFont(String ft) {
		return ft.indexOf("header") > -1 ? super.onGetFont("$" + ft) :
			ft.indexOf("bold") > -1 ? super.onGetFont("$" + ft) :
			super.onGetFont(ft);
	}

	/**
	 * Three app view names map to local view classes; all other names go to App.
	 */
	public IView onCreateView(String name) {
		IView iret = null;

		if (name.compareTo("app.calc") == 0)
			iret = new HeartbeatScanner();
		else if (name.compareTo("app.result-title") == 0)
			iret = new ResultTitle();
		else if (name.compareTo("app.scanner") == 0)
			iret = new SpermScanner();
		else
			iret = super.onCreateView(name);

		return iret;
	}

	/**
	 * channel.prop is loaded first so the calls below see its values. On first launch, the
	 * language picker replaces the start view when select-lang is true, while view.start still
	 * names splash or main.
	 */
	public void onStart() {
		super.onStart();

		loadGlobalValues("/channel.prop");

		initDesignGlobals();
		initGetMore();
		initResultToday();

		LunastreamsAd.prefetch();

		boolean splashOn = false;
		if (App.getGlobalValue("splash", "-").compareTo("true") == 0) {
			splashOn = true;
			setView(App.getGlobalValueInt("view.splash"));
			setGlobalValue("view.start", App.getGlobalValue("view.splash"));
		} else {
			setView(App.getGlobalValueInt("view.main"));
			setGlobalValue("view.start", App.getGlobalValue("view.main"));
		}
		
		if (isFirstLaunch() && App.getGlobalValue("select-lang", "-").compareTo("true") == 0) {
			// Show Language Picker
			setView(App.getGlobalValueInt("view.lang"));
		}

		// The splash image is a random /t1.png to /t7.png unless /splash.png loads.
		int splashNr = App.getRandom(7) + 1;
		if (splashNr <= 0) splashNr = 1;
		if (splashNr > 7) splashNr = 7;

		if (splashOn) {
			App.setGlobalValue("splash.img", "/t" + splashNr + ".png");

			if (App.loadImage("/splash.png") != null) {
				App.setGlobalValue("splash.img", "/splash.png");
			}
	
		} else {
			App.setGlobalValue("splash.img", "");
		}

                setGlobalValue("adson", "true");
	}


	/**
	 * The szw-N and szh-N keys hold N percent of view width and height, e.g. width 240 gives
	 * szw-50=120. Later keys read earlier ones, so the order matters. With a 30 px header and view
	 * height 300, sz-body-y=31 and sz-body-h=268, and the lower menu starts at 165 plus the scroll
	 * icon size.
	 */
	private void initDesignGlobals() {
		int w = App.DISPLAYWIDTH;
		int h = App.VIEWHEIGHT;

		int i;
		for (i = 10; i <= 100; i += 10) {
			App.setGlobalValue("szw-" + i, "" + (w * i / 100), false);
		}
		for (i = 10; i <= 100; i += 10) {
			App.setGlobalValue("szh-" + i, "" + (h * i / 100), false);
		}

		Image img = App.loadImage("/top_header.png", true);
		App.setGlobalValue("sz-header-w", "" + img.getWidth(), false);
		App.setGlobalValue("sz-header-h", "" + img.getHeight(), false);

		App.setGlobalValue("sz-body-x", "4", false);
		App.setGlobalValue("sz-body-w", "" + (App.DISPLAYWIDTH - App.getGlobalValueInt("sz-body-x") * 2), false);
		App.setGlobalValue("sz-body-y", "" + (img.getHeight() + 1), false);
		App.setGlobalValue("sz-body-h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("sz-body-y") - 1), false);

		App.setGlobalValue("sz-menu-y", "" + (img.getHeight() + App.getScrollIconSize()), false);

		img = App.loadImage("/menu_bg.png", true);
		App.setGlobalValue("sz-menu-x", "" + (App.DISPLAYWIDTH / 2 - img.getWidth() / 2), false);
		App.setGlobalValue("sz-menu-w", "" + img.getWidth(), false);
		App.setGlobalValue("sz-menu-h", "" + (img.getHeight() + 1), false);
		App.setGlobalValue("sz-menubottom", "" + (App.getGlobalValueInt("sz-menu-h") - 3), false);

		App.setGlobalValue("sz-menufull-h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("sz-menu-y") - App.getScrollIconSize()), false);

		img = App.getImage("/top_header.png");
		App.setGlobalValue("sz-lowmenu-y", "" + ((App.VIEWHEIGHT - img.getHeight()) / 2 + img.getHeight() + App.getScrollIconSize()), false);
		App.setGlobalValue("sz-lowmenufull-h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("sz-lowmenu-y") - App.getScrollIconSize()), false);

		App.setGlobalValue("sz-topbody-y", "" + (img.getHeight() + 1), false);
		App.setGlobalValue("sz-topbody-h", "" + ((App.VIEWHEIGHT - img.getHeight()) / 2 - 2), false);

		App.setGlobalValue("sz-topbody-div", "" + ((App.VIEWHEIGHT - img.getHeight()) / 2 + img.getHeight()), false);


		// Screens at most 142 px tall use 48 px info images instead of 64.
		int sizeImg = 64;
		if (DISPLAYHEIGHT <= 142) {
			sizeImg = 48;
		}

		App.setGlobalValue("info.title.x", "" + sizeImg);
		App.setGlobalValue("info.title.y", "" + img.getHeight());
		App.setGlobalValue("info.title.w", "" + (DISPLAYWIDTH - sizeImg));
		App.setGlobalValue("info.title.h", "" + sizeImg);

		App.setGlobalValue("info.text.x", "0");
		App.setGlobalValue("info.text.y", "" + (img.getHeight() + sizeImg));
		App.setGlobalValue("info.text.w", "" + App.DISPLAYWIDTH);
		App.setGlobalValue("info.text.h", "" + (App.VIEWHEIGHT - App.getGlobalValueInt("info.text.y")));


		App.setGlobalValue("info.img.x", "0");
		App.setGlobalValue("info.img.y", "" + img.getHeight());
		App.setGlobalValue("info.img.w", "" + sizeImg);
		App.setGlobalValue("info.img.h", "" + sizeImg);

		App.setGlobalValue("info.header.x", "0");
		App.setGlobalValue("info.header.y", "0");
		App.setGlobalValue("info.header.w", "" + App.DISPLAYWIDTH);
		App.setGlobalValue("info.header.h", "" + img.getHeight());
	}

	/**
	 * A value containing JAD is replaced by the More-URL app property, and a missing value becomes
	 * an empty string.
	 */
	private void initGetMore() {
		String gmUrl = App.getGlobalValue("url.getmore");
		if (gmUrl != null && gmUrl.length() > 0) {
			if (gmUrl.indexOf("JAD") != -1) {
				gmUrl = App.getProperty("More-URL");
				if (gmUrl == null || gmUrl.length() == 0) 
					gmUrl = "";
			}
		} else
			gmUrl = "";

		App.setGlobalValue("url.getmore", gmUrl);
	}

	/**
	 * Non-numeric plus or minus values count as 0; e.g. score 5 with result.score-min "2" stores
	 * 3. sys.sound "on" sets the item-select sound to "1", and any other value sets "2".
	 */
	protected void onSetGlobalValue(String name, String value) {
		if (name.compareTo("result.score-plus") == 0) {
			int plus = 0;
			try {
				plus = Integer.parseInt(value);
			} catch (Exception e) {
			}
			setGlobalValue("result.score", "" + (getGlobalValueInt("result.score", 0) + plus));
		} else if (name.compareTo("result.score-min") == 0) {
			int min = 0;
			try {
				min = Integer.parseInt(value);
			} catch (Exception e) {
			}
			setGlobalValue("result.score", "" + (getGlobalValueInt("result.score", 0) - min));
		}
		
		if (name.compareTo("sys.sound") == 0) {
			if (value.compareTo("on") == 0)
				setGlobalValue("sound.item-select", "1", false);
			else
				setGlobalValue("sound.item-select", "2", false);
		}
		
		
		super.onSetGlobalValue(name, value);

		// The language is stored and saved only after App has handled it.
		if (name.compareTo("sys.lang") == 0) {
			// Store Language
			setGlobalValue("sys.lang", value, false);
			saveSystemSettings();
		}

	}



	//------- RESULT TODAY ----------------


	// Today's Date
	int getToday() {
		// Day of month, so a new day is detected only by the day number changing.
		return Calendar.getInstance().get(Calendar.DATE);
	}

	/**
	 * Advances the index once when the stored day differs and wraps after result.items; on first
	 * run the stored 0 becomes 1.
	 */
	private void initResultToday() {
		loadSettings();

		int contentItems = App.getGlobalValueInt("result.items", 1);
		int index = App.getGlobalValueInt("result.today");
		int contentDay = App.getGlobalValueInt("_save.day");
		
		int today = getToday();
		if (contentDay != today) {
			index += 1;
			if (index > contentItems) index = 1;
			App.setGlobalValue("result.today", "" + index);
			App.setGlobalValue("_save.day", "" + today);

			saveSettings();
		}
	}



	/**
	 * The record holds the index followed by the day as ints; a missing record sets both to "0".
	 */
	private void loadSettings() {
		byte[] data = App.loadData("today_" + App.APPID);
		if (data == null) {
			App.setGlobalValue("result.today", "0", false);
			App.setGlobalValue("_save.day", "0", false);
		} else {

			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);

			try {
				int val = din.readInt();
				App.setGlobalValue("result.today", "" + val, false);

				val = din.readInt();
				App.setGlobalValue("_save.day", "" + val, false);

			} catch (Exception ex) {
			}
		}
	}

	
	/**
	 * Writes the two ints in the order loadSettings reads them.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		try {
			dout.writeInt(App.getGlobalValueInt("result.today", 1));
			dout.writeInt(App.getGlobalValueInt("_save.day", 0));

			App.saveData("today_" + App.APPID, bout.toByteArray());

		} catch (Exception ex) {
		}

	}


	protected void onKeyEvent(boolean pressed, int key) {
		if (App.getCurrentView() == App.getGlobalValueInt("view.result-today")) {
			// Key sequence star then pound advances the result of the day
			if (lastkey == KeyEvent.KEYCODE_STAR && key == KeyEvent.KEYCODE_POUND) {
				int index = App.getGlobalValueInt("result.today");
				// The wrap here uses a default of 100 items when result.items is unset.
				int contentItems = App.getGlobalValueInt("result.items", 100);
				index += 1;
				if (index > contentItems) index = 1;
				App.setGlobalValue("result.today", "" + index);
				saveSettings();
			}
		}

		// Recorded for every event, press or release, so the release of star still arms the
		// sequence.
		lastkey = key;

		super.onKeyEvent(pressed, key);
	}

}
