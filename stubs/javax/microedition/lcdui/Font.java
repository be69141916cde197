// Stand-in for the J2ME bridge's Font, which no registry serves: a copy of the activity's text
// paint, plain or bold.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import j2ab.android.app.J2ABMIDletActivity;

public class Font {
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;

    final TextPaint paint;

    public Font(int style) {
        paint = new TextPaint(J2ABMIDletActivity.m_TextPaint);
        paint.setTypeface(style == STYLE_BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public int getHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    int getAscent() {
        return -paint.getFontMetricsInt().ascent;
    }

    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }
}
