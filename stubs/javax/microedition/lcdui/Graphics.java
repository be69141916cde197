// Stand-in for the J2ME bridge's Graphics, which no registry serves: draws on an Android canvas.
// Anchors are MIDP's: one horizontal flag (LEFT, HCENTER, RIGHT) and one vertical flag (TOP,
// VCENTER or BOTTOM for images; TOP, BOTTOM or BASELINE for text), or 0 for TOP | LEFT. Any other
// anchor throws IllegalArgumentException, as on a phone.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.text.TextPaint;

public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final android.graphics.Canvas canvas;
    private final int base;
    private final Paint paint = new Paint();
    private int color = 0xff000000;
    private Font font = new Font(Font.STYLE_PLAIN);
    private int clipX, clipY, clipWidth, clipHeight;

    Graphics(android.graphics.Canvas canvas) {
        this.canvas = canvas;
        base = canvas.save();
        paint.setColor(color);
        setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public void setColor(int rgb) {
        color = 0xff000000 | rgb;
        paint.setColor(color);
    }

    /**
     * Unlike MIDP, which throws IllegalArgumentException for a component outside 0 to 255, this
     * stub ORs the shifted values unchecked, so setColor(256, 0, 0) gives 0x1000000, which the
     * forced opaque alpha absorbs into black.
     */
    public void setColor(int red, int green, int blue) {
        setColor((red << 16) | (green << 8) | blue);
    }

    public Font getFont() {
        return font;
    }

    /**
     * A null font is stored as it is and makes a later drawString fail, whereas MIDP treats null
     * as the default font.
     */
    public void setFont(Font font) {
        this.font = font;
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        canvas.restoreToCount(base);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        checkAnchor(anchor, TOP | VCENTER | BOTTOM);
        canvas.drawBitmap(img.bitmap, left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), null);
    }

    public void drawString(String s, int x, int y, int anchor) {
        checkAnchor(anchor, TOP | BOTTOM | BASELINE);
        TextPaint text = new TextPaint(font.paint);
        text.setColor(color);
        int baseline = (anchor & BASELINE) != 0 ? y : top(y, font.getHeight(), anchor) + font.getAscent();
        canvas.drawText(s, left(x, font.stringWidth(s), anchor), baseline, text);
    }

    private static void checkAnchor(int anchor, int vertical) {
        int horizontal = anchor & (LEFT | HCENTER | RIGHT);
        int rest = anchor & ~(LEFT | HCENTER | RIGHT);
        if (anchor != 0 && (Integer.bitCount(horizontal) != 1 || Integer.bitCount(rest) != 1 || (rest & vertical) == 0)) {
            throw new IllegalArgumentException("anchor " + anchor);
        }
    }

    private static int left(int x, int width, int anchor) {
        return (anchor & RIGHT) != 0 ? x - width : (anchor & HCENTER) != 0 ? x - width / 2 : x;
    }

    private static int top(int y, int height, int anchor) {
        return (anchor & BOTTOM) != 0 ? y - height : (anchor & VCENTER) != 0 ? y - height / 2 : y;
    }
}
