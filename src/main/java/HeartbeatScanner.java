/*
 * Draws a heartbeat trace along a bottom strip and steps through a run of slides, each an image
 * above the strip plus a question shown in the strip. initPosition must run before init, because
 * init derives scanY and the image centre from x, y, w and h. Each tick, frame() advances the
 * trace, the beat animation, the slide countdown, the fade and the text timer, and paint() draws
 * that shared state. The beat and slide countdowns only run while the left soft key, D-pad centre
 * or pointer is held and no question text is showing. loadSlide reads the slide.* globals for the
 * current slide number and switches to view.result once a slide has no image.
 */
import android.view.KeyEvent;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.design.DesignView;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HeartbeatScanner implements IView {

	/**
	 * Beat frames come from /Heartb_1.png to /Heartb_10.png, so frame runs 0 to 9.
	 */
	final static int IMGBEATNR = 10;
	Image[] imagesBeat;
	Image imgFlat;
	Image imgSlide;

	/**
	 * beatX is the left edge of the running beat animation and is -1 when none runs; scanX is the
	 * leading edge of the flat trace.
	 */
	int beatX;
	int scanX;
	int scanY;
	int imgCenterX;
	int imgCenterY;

	int x;
	int y;
	int w;
	int h;

	int frame;

	/**
	 * beatSpeed is slideSpeed clamped to 0..100; frameWait counts ticks left until the next beat
	 * starts.
	 */
	int beatSpeed;
	int frameWait;
	final static int FRAMESTEP = 3;

	int slide;
	int slideY;
	boolean slideDown;
	boolean fadeDown;

	int fadeY;

	int slideWait;
	String sQuestion;
	String sImg;

	boolean pressed;

	static final int SHOWTEXT = 45;
	int framesText;
	IView vTxt;

	/**
	 * Ticks of holding needed per slide, also the initial beatSpeed.
	 */
	final static int SLIDEFRAMES = 100;

	public HeartbeatScanner() {
	}

	/**
	 * scanY puts the strip at the bottom of the view, one beat image tall, and imgCenterY is the
	 * middle of the area above it; e.g. y=0, h=320 and image height 60 give scanY=260 and
	 * imgCenterY=130.
	 */
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		beatX = -1;
		frame = -1;
		scanX = 0;

		beatSpeed = SLIDEFRAMES;
		frameWait = 10;

		slide = 0;
		imgSlide = null;
		fadeDown = true;
		slideDown = true;
		fadeY = scanY;
		slideY = 0;

		pressed = false;
		framesText = 0;
		sQuestion = "";
		vTxt = null;

		imagesBeat = new Image[IMGBEATNR];
		for (int i = 0; i < IMGBEATNR; i++) {
			imagesBeat[i] = App.loadImage("/Heartb_" + (i + 1) + ".png");
		}
		imgFlat = App.loadImage("/Heartb_flat.png");

		scanY = h + y - imagesBeat[0].getHeight();
		imgCenterY = (scanY - y) / 2 + y;
		imgCenterX = w / 2 + x;

		vTxt = DesignView.createTextDesign(" ", 0, scanY, w, imagesBeat[0]
				.getHeight(), true, true);
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	/**
	 * True only when the slide image is more than 10 px taller than the view height minus the
	 * strip, in which case paint scrolls it from slideY instead of centring it.
	 */
	boolean scrollSlide() {
		boolean ret = false;
		if (null != imgSlide) {
			int slideH = App.VIEWHEIGHT - imagesBeat[0].getHeight();
			if ((imgSlide.getHeight() - 10) > slideH) {
				ret = true;
			}
		}
		return ret;
	}

	public void move(int x, int y) {
	}

	/**
	 * The slide is clipped to the area above scanY, the fade band then covers it from the top down
	 * to fadeY, and the PRESS prompt blinks only when nothing is held, no text shows and no fade
	 * runs.
	 */
	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(x, y, w, h);

		if (null != vTxt) {
			vTxt.paint(g);
		} else if (-1 != frame) {
			// The flat trace stays visible behind the first five beat frames; on the last frame it
			// is redrawn so its right end sits 4 px past the beat image.
			if (frame < 5) {
				g.drawImage(imgFlat, scanX - imgFlat.getWidth(), scanY,
						Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(imagesBeat[frame], beatX, scanY, Graphics.TOP
					| Graphics.LEFT);

			if (9 == frame) {
				g.drawImage(imgFlat, beatX + imagesBeat[0].getWidth()
						- imgFlat.getWidth() + 4, scanY, Graphics.TOP
						| Graphics.LEFT);
			}
		} else {
			g.drawImage(imgFlat, scanX - imgFlat.getWidth(), scanY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (null != imgSlide) {
			App.pushClip(g, x, y, w, scanY - 1);

			if (scrollSlide()) {
				g.drawImage(imgSlide, imgCenterX, slideY, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.drawImage(imgSlide, imgCenterX, imgCenterY, Graphics.VCENTER
						| Graphics.HCENTER);
			}

			App.popClip(g);
		}

		if (fadeY > 0) {
			g.setColor(0);
			g.fillRect(x, y, w, fadeY);
		} else if (!pressed && null == vTxt && App.isFlashed()) {
			int xp = App.DISPLAYWIDTH / 2;
			int yp = ((scanY + imagesBeat[0].getHeight() / 2) - g.getFont()
					.getHeight() / 2);

			g.setColor(0xffffff);
			g.drawString(App.getGlobalValue("str.press", "PRESS"), xp, yp,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * frameWait=1 makes the countdown hit zero on the next held tick, so a beat starts on the tick
	 * after that.
	 */
	public void keyPressed(int key, int action) {
		if (key == App.LSK || action == KeyEvent.KEYCODE_DPAD_CENTER) {
			App.setSK1("");
			pressed = true;
			frameWait = 1;
		}
	}

	/**
	 * Resetting slideWait means a slide advances only after SLIDEFRAMES ticks held in one go.
	 */
	public void keyReleased(int key, int action) {
		if (key == App.LSK || action == KeyEvent.KEYCODE_DPAD_CENTER) {
			pressed = false;
			slideWait = SLIDEFRAMES;
		}
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
		App.setSK1("");
		pressed = true;
		frameWait = 1;
	}

	public void pointerReleased(int x, int y) {
		pressed = false;
		slideWait = SLIDEFRAMES;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void close(boolean isTopLevel) {
		App.suppressPause(false);
	}

	public void frame() {
		scanX += FRAMESTEP;
		// The trace wraps to the left edge only while no beat runs.
		if (scanX > App.DISPLAYWIDTH && -1 == frame) {
			scanX = 0;
		}

		beatSpeed = slideSpeed;
		if (beatSpeed > 100) beatSpeed = 100;
		if (beatSpeed < 0) beatSpeed = 0;

		// This equals 60 - beatSpeed/2; e.g. speed 40 gives 40 ticks between beats and speed 100
		// gives 10.
		int frameSpeed = 110 - (beatSpeed / 2 + 50);

		if (frame >= 0) {
			frame++;
			if (frame >= 10) {
				// The trace resumes 6 px past the end of the finished beat image.
				scanX = beatX + imagesBeat[0].getWidth() + 6;
				beatX = -1;
				frame = -1;
			}
		}

		if (0 != frameWait) {
			if (pressed && null == vTxt) {
				frameWait -= 1;
			}
		} else {
			beatX = scanX - 2;
			frame = 0;
			frameWait = frameSpeed;
		}

		// slide is 0 only on the first tick after init, which loads slide 1.
		if (0 >= slide) {
			slide = 1;
			loadSlide();
			slideWait = SLIDEFRAMES;
		} else {
			if (pressed && null == vTxt) {
				slideWait -= 1;
			}
			if (0 >= slideWait) {
				slide += 1;
				loadSlide();
				slideWait = SLIDEFRAMES;
			}
		}

		// The band grows by scanY/6 per tick until it covers the whole slide area, the next image
		// is loaded while hidden, and the band shrinks back; e.g. scanY 260 grows from 1 by 43 and
		// clamps at 260 on the seventh tick.
		if (fadeY > 0) {
			int step = scanY / 6;
			if (fadeDown) {
				fadeY += step;
				if (fadeY >= scanY) {
					fadeY = scanY;
					fadeDown = false;
					slideY = 0;
					slideDown = true;

					try {
						imgSlide = Image.createImage(sImg);
					} catch (IOException ioe) {
					}
				}
			} else {
				fadeY -= step;
				if (fadeY <= 0) {
					fadeY = 0;
					fadeDown = true;
				}
			}
		} else {
			if (scrollSlide()) {
				if (null != imgSlide) {
					int slideH = App.VIEWHEIGHT - imagesBeat[0].getHeight();

					// Scrolls up one pixel per tick until the image bottom reaches the strip, then
					// back down to 0.
					if (slideDown) {
						slideY -= 1;
						if ((slideY + imgSlide.getHeight()) <= slideH) {
							slideDown = false;
						}
					} else {
						slideY += 1;
						if (slideY == 0) {
							slideDown = true;
						}
					}
				}
			}
		}

		// Text shows for SHOWTEXT ticks, and the countdowns above stay paused while vTxt is set.
		if (framesText > 0) {
			framesText -= 1;
			if (null != vTxt) {
				vTxt.frame();
			}
		} else {
			vTxt = null;
			sQuestion = "";
		}

		if (1 == frame && null == vTxt) {
			// Vibrates once per beat; e.g. speed 40 gives 20.
			App.vibrate(beatSpeed / 4 + 10);
		}
	}

	int slideSpeed;

	/**
	 * Each slide number N reads slide.heart-speed.N, slide.image.N and slide.q.N; a non-empty
	 * image starts the fade at fadeY=1, and the image itself is loaded once the band fully covers
	 * the area.
	 */
	void loadSlide() {
		sImg = null;

		slideSpeed = App.getGlobalValueInt("slide.heart-speed." + slide, 0);

		sImg = App.getGlobalValue("slide.image." + slide, "");
		sQuestion = App.getGlobalValue("slide.q." + slide, "");

		vTxt = DesignView.createTextDesign(sQuestion, 0, scanY, w, imagesBeat[0]
				.getHeight(), true, true);
		framesText = SHOWTEXT;

		if (sImg.length() == 0) {
			App.activateView(App.getGlobalValueInt("view.result"));
		} else {
			fadeY = 1;
			fadeDown = true;

		}
	}
}
