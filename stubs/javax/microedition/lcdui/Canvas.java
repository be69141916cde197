// Stand-in for the J2ME bridge's Canvas, which no registry serves: paints into an off-screen
// bitmap of the chosen resolution, which an Android view draws scaled to its own size, and hands
// the view's keys and touches on in canvas coordinates.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import j2ab.android.app.J2ABMIDletActivity;

import javax.microedition.midlet.MIDlet;

public abstract class Canvas {
    private final Bitmap bitmap = Bitmap.createBitmap(J2ABMIDletActivity.ANDROID_DISPLAYWIDTH,
            J2ABMIDletActivity.ANDROID_DISPLAYHEIGHT, Bitmap.Config.ARGB_8888);
    private final View view;

    protected Canvas() {
        view = new View(MIDlet.DEFAULT_ACTIVITY) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                synchronized (bitmap) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
                }
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back and Menu are left to the activity's onKeyDown.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                // Repeats of a held key are dropped here, while MIDP's Canvas reports them through
                // keyRepeated.
                if (event.getRepeatCount() == 0) {
                    keyPressed(keyCode);
                }
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                keyReleased(keyCode);
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int x = (int) (event.getX() * bitmap.getWidth() / getWidth());
                int y = (int) (event.getY() * bitmap.getHeight() / getHeight());
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pointerPressed(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        pointerDragged(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        pointerReleased(x, y);
                        break;
                }
                return true;
            }
        };
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    public View getView() {
        return view;
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /** Paints at once into the bitmap, which keeps its pixels between paints, and shows it. */
    public void repaint() {
        // MIDP's repaint only asks for a later paint call; here paint runs on the calling thread
        // before repaint returns.
        synchronized (bitmap) {
            paint(new Graphics(new android.graphics.Canvas(bitmap)));
        }
        view.postInvalidate();
    }
}
