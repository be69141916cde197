// Stand-in for the J2ME bridge's Display, which no registry serves: shows a canvas in the
// activity and vibrates through Android's Vibrator.
package javax.microedition.lcdui;

import android.content.Context;
import android.os.Vibrator;

import javax.microedition.midlet.MIDlet;

public class Display {
    private static final Display DISPLAY = new Display();

    public static Display getDisplay(MIDlet midlet) {
        return DISPLAY;
    }

    public void setCurrent(final Canvas canvas) {
        MIDlet.DEFAULT_TOOLKIT.invokeAndWait(new Runnable() {
            public void run() {
                MIDlet.DEFAULT_ACTIVITY.setContentView(canvas.getView());
                canvas.getView().requestFocus();
            }
        });
    }

    public boolean vibrate(int duration) {
        ((Vibrator) MIDlet.DEFAULT_ACTIVITY.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
        // Always true, and a negative duration is not rejected, unlike MIDP's vibrate, which
        // throws IllegalArgumentException for one.
        return true;
    }
}
