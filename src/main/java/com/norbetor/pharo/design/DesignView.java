/*
 * Builds one component of a view from its design element. init chooses by type between wrapped
 * text, a centred image and a menu, and paint draws whichever was built, inside the component's
 * own clip. The menu keeps a selected item and a first shown row, moves the selection on up and
 * down keys, and acts on a chosen item through choose, which sets globals and activates views on
 * App. Text can also be made without an element through createTextDesign, and frame then scrolls
 * text that is taller than the box.
 */
package com.norbetor.pharo.design;

import android.view.KeyEvent;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A component of the design: a text, an image centred in its box, or a menu of items that set a
 * global, go to a view or open a URL.
 */
public class DesignView implements IView {

	/**
	 * text, image or menu; init fills only the fields of that kind.
	 */
	private final String type;
	private int x, y, w, h;

	private final Vector<String> lines = new Vector<String>();
	private Font font;
	private int color;
	private String align;
	private String valign;
	private boolean scroll;
	/**
	 * Pixels the text is shifted up when it is taller than the box.
	 */
	private int scrollY;

	private Image image;

	private List<Node> items;
	/**
	 * selected is the index of the highlighted item, and first is the index of the top shown row.
	 */
	private int selected;
	private int first;
	private int itemHeight;

	public DesignView(String type) {
		this.type = type;
	}

	/** White, centred text in the plain font. */
	public static IView createTextDesign(String text, int x, int y, int w, int h, boolean wrap, boolean scroll) {
		return createTextDesign(text, x, y, w, h, wrap, scroll, "", 0xffffff, "center", "center");
	}

	/**
	 * wrap breaks the lines at the width; scroll moves text that does not fit up a pixel a frame.
	 */
	public static IView createTextDesign(String text, int x, int y, int w, int h, boolean wrap, boolean scroll,
			String font, int color, String align, String valign) {
		DesignView view = new DesignView("text");
		view.initPosition(x, y, w, h);
		view.setText(text, wrap, scroll, font, color, align, valign);
		return view;
	}

	private void setText(String text, boolean wrap, boolean scroll, String fontName, int color, String align,
			String valign) {
		font = App.getFont(fontName);
		this.color = color;
		this.align = align;
		this.valign = valign;
		this.scroll = scroll;
		lines.clear();
		for (String paragraph : text.split("\n")) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String longer = line.length() == 0 ? word : line + " " + word;
				// A word moves to a new line only when the line already holds one, so a single
				// word wider than w stays on its own line. With w=100, if "aa bb" is 80 wide and
				// "aa bb cc" is 120, "aa bb" is kept and "cc" starts the next line.
				if (wrap && line.length() > 0 && font.stringWidth(longer) > w) {
					lines.add(line);
					line = word;
				} else {
					line = longer;
				}
			}
			lines.add(line);
		}
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		if (type.equals("text")) {
			setText(App.getAttribute(config, "value", ""), true, false, App.getAttribute(config, "font", ""),
					App.getAttributeInt(config, "color", 0xffffff), App.getAttribute(config, "align", "center"),
					App.getAttribute(config, "valign", "center"));
		} else if (type.equals("image")) {
			image = App.loadImage(App.getAttribute(config, "src", ""));
		} else {
			items = config.getChildren();
			image = App.loadImage("/menu_bg.png");
			font = App.getFont("");
			itemHeight = App.getGlobalValueInt("sz-menu-h", font.getHeight() + 4);
			// select is 1-based and clamped into the list: select=3 gives index 2, and a value
			// past the end picks the last item.
			selected = Math.max(0, Math.min(items.size() - 1, App.getAttributeInt(config, "select", 1) - 1));
			first = 0;
		}
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	public void move(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g) {
		App.pushClip(g, x, y, w, h);
		// A menu also has image and font set, so it is tested first; text is the case that has
		// only a font.
		if (items != null) {
			paintMenu(g);
		} else if (image != null) {
			g.drawImage(image, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (font != null) {
			paintText(g);
		}
		App.popClip(g);
	}

	private void paintText(Graphics g) {
		int lineHeight = font.getHeight();
		int textHeight = lines.size() * lineHeight;
		int ty = y;
		// Text taller than the box ignores valign and is drawn from the top, shifted up by
		// scrollY.
		if (textHeight > h) {
			ty -= scrollY;
		} else if (valign.equals("center")) {
			ty += (h - textHeight) / 2;
		} else if (valign.equals("bottom")) {
			ty += h - textHeight;
		}
		int tx = align.equals("left") ? x : align.equals("right") ? x + w : x + w / 2;
		int anchor = align.equals("left") ? Graphics.LEFT : align.equals("right") ? Graphics.RIGHT : Graphics.HCENTER;
		g.setFont(font);
		g.setColor(color);
		for (String line : lines) {
			g.drawString(line, tx, ty, Graphics.TOP | anchor);
			ty += lineHeight;
		}
	}

	private int visibleItems() {
		// At least one row, even when the box is shorter than an item.
		return Math.max(1, h / itemHeight);
	}

	private void paintMenu(Graphics g) {
		// Keeps the selection among the shown rows. With 3 rows visible and first=0, selecting 4
		// gives first=2; going back to 1 then gives first=1.
		first = Math.max(Math.min(first, selected), selected - visibleItems() + 1);
		g.setFont(font);
		for (int i = first; i < items.size() && i < first + visibleItems(); i++) {
			int cy = y + (i - first) * itemHeight + itemHeight / 2;
			if (i == selected && image != null) {
				g.drawImage(image, x + w / 2, cy, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setColor(0xffffff);
			g.drawString(App.getAttribute(items.get(i), "text", ""), x + w / 2, cy - font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void frame() {
		if (scroll && font != null && lines.size() * font.getHeight() > h) {
			// Counts up one pixel a frame until the text's bottom meets the box's, then starts
			// over: 5 lines of 16 in a box of 60 scroll from 0 to 20.
			scrollY = scrollY >= lines.size() * font.getHeight() - h ? 0 : scrollY + 1;
		}
	}

	public void keyPressed(int key, int action) {
		if (items == null) {
			return;
		}
		if (action == KeyEvent.KEYCODE_DPAD_UP) {
			// Up and down wrap around: with 5 items, up from 0 selects 4.
			selected = (selected + items.size() - 1) % items.size();
		} else if (action == KeyEvent.KEYCODE_DPAD_DOWN) {
			selected = (selected + 1) % items.size();
		} else if (action == KeyEvent.KEYCODE_DPAD_CENTER || key == App.LSK) {
			choose(items.get(selected));
		}
	}

	public void keyReleased(int key, int action) {
	}

	public void pointerPressed(int px, int py) {
		if (items == null || px < x || px >= x + w || py < y) {
			return;
		}
		// Rows are counted from first as the last paint left it; a touch below the shown rows or
		// below the last item does nothing.
		int row = (py - y) / itemHeight;
		if (row < visibleItems() && first + row < items.size()) {
			selected = first + row;
			choose(items.get(selected));
		}
	}

	public void pointerDragged(int px, int py) {
	}

	public void pointerReleased(int px, int py) {
	}

	/** Sets the item's global, then goes to its view or opens its URL. */
	private void choose(Node item) {
		// The steps run in this order, so a set global is in place before the new view is built at
		// the next frame.
		String name = item.getAttribute("set");
		if (name != null) {
			App.setGlobalValue(name, App.getAttribute(item, "value", ""));
		}
		String view = App.getAttribute(item, "view", null);
		if (view != null) {
			App.activateView(Integer.parseInt(view));
		}
		String url = App.getAttribute(item, "url", null);
		if (url != null) {
			App.theApp.platformRequest(url);
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void close(boolean isTopLevel) {
	}
}
