// Stand-in for the J2ME bridge's MIDlet, which no registry serves: the application properties,
// the lifecycle calls of J2ABMIDletActivity and the platform requests, on Android.
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import j2ab.android.lcdui.Toolkit;

import java.util.Properties;

public abstract class MIDlet {
    public static Activity DEFAULT_ACTIVITY;
    public static Toolkit DEFAULT_TOOLKIT;
    public static Properties DEFAULT_APPLICATION_PROPERTIES;

    protected Menu menu;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    public void doStartApp() {
        startApp();
    }

    public void doPauseApp() {
        pauseApp();
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public String getAppProperty(String name) {
        return DEFAULT_APPLICATION_PROPERTIES.getProperty(name);
    }

    public void notifyDestroyed() {
        DEFAULT_TOOLKIT.getHandler().post(new Runnable() {
            public void run() {
                DEFAULT_ACTIVITY.finish();
            }
        });
    }

    /**
     * Always starts an ACTION_VIEW activity and returns false, whereas MIDP cancels pending
     * requests for a null or empty URL.
     */
    public boolean platformRequest(String url) {
        DEFAULT_ACTIVITY.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }
}
