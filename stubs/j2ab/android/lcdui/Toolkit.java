// Stand-in for the J2ME bridge's toolkit interface, which no registry serves: the calls that
// J2ABMIDletActivity implements for the bridge.
package j2ab.android.lcdui;

import android.os.Handler;
import android.view.View;

public interface Toolkit {
    Handler getHandler();

    void invokeAndWait(Runnable runnable);

    int getResourceId(String resource);

    int getScreenHeight();

    int getScreenWidth();

    View inflate(int resource);
}
