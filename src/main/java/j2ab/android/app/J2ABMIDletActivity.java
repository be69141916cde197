/*
 * Hosts a MIDlet-style App inside an Android activity and also serves as its Toolkit. onCreate
 * records the UI thread and its Handler, sends System.out and System.err through LogOutputStream,
 * shows the splash layout, and captures a text paint and the WebView user agent. The first
 * onResume starts a background thread that waits for the splash view to be laid out. That thread
 * then calls createMIDlet, which reads jad.properties, picks a logical resolution, fills App's
 * static fields, instantiates the configured App class and starts it. Later lifecycle and key
 * events are forwarded to that App, and the static DEFAULT_ACTIVITY lets static helpers such as
 * saveRingtone reach a Context.
 */
package j2ab.android.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.norbetor.Cheat.R;
import com.norbetor.pharo.core.App;

import j2ab.android.io.LogOutputStream;
import j2ab.android.lcdui.Toolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

public class J2ABMIDletActivity extends Activity implements Toolkit {
    /**
     * Set only by createMIDlet when jad.properties lists resolutions; otherwise they stay 0 and
     * App.DISPLAYWIDTH and App.DISPLAYHEIGHT receive 0.
     */
    public static int ANDROID_DISPLAYWIDTH, ANDROID_DISPLAYHEIGHT;
    /**
     * Stays empty unless a resolution is chosen, then becomes "/WxH", e.g. "/480x800", and is
     * copied to App.ANDROID_GFX.
     */
    public static String ANDROID_GFX_PREFIX = "";
    public static final String ANDROID_PREFIX = "/assets";
    /**
     * Null until onCreate copies the paint of an unattached default Button.
     */
    public static TextPaint m_TextPaint;
    private static final String MIDLET_PROPERTY = "midlet";
    private static final String JAD_PROPERTIES = "/jad.properties";
    /**
     * Volatile because the creation thread started in onResume writes it while UI-thread callbacks
     * such as onPause and onKeyDown read it.
     */
    private volatile App midlet;
    /**
     * Set on the UI thread before the creation thread starts and never reset, so each activity
     * instance starts at most one creation thread.
     */
    private boolean midletCreating;
    private Handler handler;
    private Thread eventThread;
    /**
     * Holds a menu offered before the App exists; createMIDlet hands it to the new App and clears
     * it.
     */
    private Menu menu;
    private View defaultView;
    /**
     * Assigned in the constructor, so it refers to the most recently constructed activity.
     */
    public static J2ABMIDletActivity DEFAULT_ACTIVITY;
    public static String m_sUA;

    /**
     * Shared monitor between an invokeAndWait caller and the runnable it posts.
     */
    private Object lock = new Object();

    private static final String SYSTEM_ERR = "System.err";
    private static final String SYSTEM_OUT = "System.out";

    public J2ABMIDletActivity() {
        DEFAULT_ACTIVITY = this;
    }

    /**
     * Gets the loaded MIDlet taken from the jad.properties file.
     */
    public App getMIDlet() {
        return midlet;
    }

    /**
     * All communication must come via the UI/Event thread. This is the
     * handler for posting to that thread.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Will invoke the runnable on the UI/Event thread, returning when
     * the command has been processed, or if we are already in the UI thread,
     * then invoke directly.
     */
    @Override
    public void invokeAndWait(final Runnable runnable) {
        // On the event thread the runnable must run inline: posting and then waiting would block
        // the very looper that has to run it.
        if (Thread.currentThread() == eventThread) {
            runnable.run();
        } else {
            // The wrapper takes the lock before running and notifying. The caller holds the lock
            // until wait() releases it, so the notify cannot happen before the caller is waiting.
            Runnable r = new Runnable() {
                public void run() {
                    synchronized(lock) {
                        runnable.run();
                        lock.notify();
                    }
                }
            };
            synchronized(lock) {
                handler.post(r);

                try {
                    // If the waiting thread is interrupted, the trace is printed and the method
                    // returns, possibly before the runnable has run.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs the count and each name of the assets under dir at verbose level, then recurses on dir
     * + asset.
     */
    private void list(String dir, AssetManager assetManager) throws IOException {
        String[] assets = assetManager.list(dir);
        Log.v(getClass().getName(), "found " + assets.length + " assets for " + dir);
        for (int i = 0; i < assets.length; i++) {
            String asset = assets[i];
            Log.v(getClass().getName(), "asset " + i + "=" + asset);
            list (dir + asset, assetManager);
        }
    }

    /**
     * The splash view; its current size serves as the screen size, and its first layout gates App
     * creation in onResume.
     */
    public View getDefaultView() {
        return defaultView;
    }

    /**
     * The Handler created here binds to the looper of the current thread, the UI thread, which is
     * also recorded as eventThread for invokeAndWait.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        handler = new Handler();
        eventThread = Thread.currentThread();

        // Replaced first so that later prints, including the size polling in onResume and printed
        // stack traces, go through LogOutputStream.
        System.setErr(new PrintStream(new LogOutputStream(SYSTEM_ERR)));
        System.setOut(new PrintStream(new LogOutputStream(SYSTEM_OUT)));

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        defaultView = getLayoutInflater().inflate(R.layout.splash, null, false);
        setContentView(defaultView);
        // The button is never attached to a layout; it exists only to supply the default button
        // paint copied into m_TextPaint.
        Button butStart = new Button(this);
        butStart.setText("START");
        butStart.setTextColor(0xffffffff);
        m_TextPaint = new TextPaint(butStart.getPaint());
        try
        {
            // A WebView is built only to read the default user agent; any failure leaves m_sUA
            // null.
            WebView webview = new WebView(this);
            WebSettings ws = webview.getSettings();
            m_sUA = ws.getUserAgentString();
        }
        catch (Exception e){}
    }

    /**
     * Runs on the creation thread from onResume. Any failure, whether a bad jad.properties or an
     * unloadable class, ends in a RuntimeException rather than a null return.
     */
    private App createMIDlet() {
        Log.i("MyTag", "Create midlet start");

        Properties properties = new Properties();
        try {
            Log.i("MyTag", "Create midlet 1");
            // Read as a class resource at "/assets/jad.properties". Without it no "midlet"
            // property exists, so the App cannot be created below.
            InputStream ins = getClass().getResourceAsStream(ANDROID_PREFIX + JAD_PROPERTIES);
            if (ins != null) {
                properties.load(ins);
                ins.close();
            }

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            int h = d.getHeight();
            int w = d.getWidth();
            // Counts consecutive keys resolution1, resolution2, and so on, stopping at the first
            // gap: keys 1, 2 and 4 give a count of 2.
            int nResolutions = 0;
            while (properties.getProperty("resolution" + (nResolutions + 1)) != null) nResolutions++;

            Log.i("Canvas", "resolutions:" + nResolutions);
            if (nResolutions > 0) {
                int nWidth[] = new int[nResolutions];
                int nHeight[] = new int[nResolutions];
                int n;
                for (n = 0; n < nResolutions; n++) {
                    String sResolution = properties.getProperty("resolution" + (n + 1));
                    // Each value has the form "WxH", e.g. "480x800" gives 480 and 800. A value
                    // without 'x' makes indexOf return -1, substring throws, and the exception is
                    // wrapped below.
                    int nXPos = sResolution.indexOf("x");
                    nWidth[n] = Integer.valueOf(sResolution.substring(0, nXPos));
                    nHeight[n] = Integer.valueOf(sResolution.substring(nXPos + 1));
                }

                ANDROID_GFX_PREFIX = "";
                // A later entry replaces the current best only if it is strictly closer in both
                // width and height. For a 720x1280 display with 480x800, 800x480 and 720x1280,
                // 800x480 is skipped because its height is farther away, and 720x1280 wins. Ties
                // keep the earlier entry.
                int nNewWidth = nWidth[0];
                int nNewHeight = nHeight[0];
                for (n = 0; n < nResolutions; n++) {
                    if (Math.abs(w - nWidth[n]) < Math.abs(w - nNewWidth) && Math.abs(h - nHeight[n]) < Math.abs(h - nNewHeight)) {
                        nNewWidth = nWidth[n];
                        nNewHeight = nHeight[n];
                    }
                }

                // The chosen size, not the device size, becomes the App's logical display size.
                ANDROID_GFX_PREFIX = "/" + nNewWidth + "x" + nNewHeight;
                Log.i("Canvas", "" + ANDROID_GFX_PREFIX);

                ANDROID_DISPLAYWIDTH = nNewWidth;
                ANDROID_DISPLAYHEIGHT = nNewHeight;
            }
        } catch (Exception e) {
            // A missing jad.properties is not an error: the properties just stay empty and the
            // sizes keep their previous values. A failure to read them is rethrown.
            throw new RuntimeException("error loading " + JAD_PROPERTIES, e);
        }

        String midletClass = properties.getProperty(MIDLET_PROPERTY);
        RecordStore.setApplicationName(midletClass);
        ClassLoader loader = getClassLoader();

        // These are set before instantiation, so the App constructor can see them. The size and
        // graphics fields below are set only after newInstance returns.
        App.DEFAULT_ACTIVITY = this;
        App.DEFAULT_TOOLKIT = this;
        App.DEFAULT_APPLICATION_PROPERTIES = properties;

        // configure the default MIDlet to launch with
        App midletInstance;
        try {
            // Initializing the class runs its static initializers, and newInstance needs an
            // accessible no-arg constructor. Any failure, including a class that is not an App, is
            // wrapped.
            Class midletClz = Class.forName(midletClass, true, loader);
            midletInstance = (App)midletClz.newInstance();
            App.ANDROID_GFX = ANDROID_GFX_PREFIX;
            App.DISPLAYWIDTH = ANDROID_DISPLAYWIDTH;
            App.DISPLAYHEIGHT = ANDROID_DISPLAYHEIGHT;
            // The view height excludes the soft-key bar, e.g. 1280 - App.SKHEIGHT.
            App.VIEWHEIGHT = ANDROID_DISPLAYHEIGHT - App.SKHEIGHT;
        } catch (Exception e) {
            throw new RuntimeException("unable to load class " + midletClass, e);
        }

        // the menu might get populated before we even have a MIDlet, so we're
        // temporarily holding onto the menu until the MIDlet is loaded
        if (menu != null) {
            midletInstance.setMenu(menu);
            menu = null;
        }

        Log.i("MyTag", "Create midlet end");
        return midletInstance;
    }

    /**
     * eventThread is the UI thread, the same thread running this method, so only its interrupt
     * flag is set. Killing its own process then ends every thread, the App's included.
     */
    @Override
    protected void onDestroy() {
        Log.i("QUIT", "onDestroy");
        try {
            if (eventThread != null) {
                eventThread.interrupt();
            }
            midlet = null;
        } catch (Exception e) {
            Log.i("QUIT", "oh no!");
            throw new RuntimeException("unable to destroy", e);
        }
        Log.i("QUIT", "KALL!");
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * The pause is forwarded before super.onPause, and any failure is rethrown, which aborts the
     * pause.
     */
    @Override
    protected void onPause() {
        try {
            if (midlet != null) {
                midlet.doPauseApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("unable to freeze app", e);
        }
        super.onPause();
    }

    /**
     * The first start of a new App happens on the creation thread; restarts of an existing App run
     * doStartApp on the UI thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MyTag", "Resume");
        // The first resume creates the App off the UI thread; later resumes only restart the
        // existing instance, and one while it is still being created leaves the start to that thread.
        if (midlet == null && !midletCreating) {
            midletCreating = true;
            final Thread t = new Thread() {
                public void run() {
                    // Polls every 500 ms until the splash view has a nonzero width, because
                    // getScreenWidth and getScreenHeight read that view's size.
                    Log.i("MyTag", "Run");
                    // wait until the splash view has been laid out
                    while (defaultView.getWidth() == 0) {
                        try {
                            sleep(500);
                            System.out.println("W:" + defaultView.getWidth() + ",H:" + defaultView.getHeight() + ",MW:"
                                               + defaultView.getMeasuredWidth() + ",MH:" + defaultView.getMeasuredHeight());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("MyTag", "CreateMidlet");
                    // If createMIDlet throws, this thread ends with midlet still null and
                    // midletCreating still true, so later resumes neither retry nor start
                    // anything.
                    midlet = createMIDlet();
                    try {
                        if (midlet != null) {
                            Log.i("MyTag", "Start app");
                            midlet.doStartApp();
                        } else {
                            Log.i("MyTag", "No app");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        } else if (midlet != null) {
            try {
                midlet.doStartApp();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("couldn't start MIDlet");
            }
        }
    }

    /**
     * A menu offered before the App exists is kept in the field and handed over by createMIDlet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (midlet != null) {
            midlet.setMenu(menu);
        } else {
            this.menu = menu;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is delivered to the canvas as the right soft key and consumed, so the activity is
        // not finished by the default handling. Before the App exists, Back is left to Android.
        if (keyCode == KeyEvent.KEYCODE_BACK && midlet != null) {
            ((App.DigCanvas)midlet.getCanvas()).keyPressed(App.RSK);
            // The cast requires the App's canvas to be an App.DigCanvas.
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is always consumed and forwarded, even before the App exists.
            App.androidPressMenu();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Resolves a dotted name such as "layout.splash" against R: every part but the last selects a
     * nested class, and the last is read as a static int field. An empty string fails with "no
     * field". A name made only of dots, e.g. ".", splits into an empty array and reaches the final
     * throw.
     */
    @Override
    public int getResourceId(String resource) {
        String[] split = resource.split("\\.");
        Class clz = com.norbetor.Cheat.R.class;
        for (int i = 0; i < split.length; i++) {
            String name = split[i];
            if (i < split.length - 1) {
                Class foundClz = null;
                Class[] nestedClasses = clz.getDeclaredClasses();
                for (int j = 0; j < nestedClasses.length; j++) {
                    Class nestedClass = nestedClasses[j];
                    // Matched by the binary name's suffix, e.g. R$layout for "layout".
                    if (nestedClass.getName().endsWith("$" + name)) {
                        foundClz = nestedClass;
                        break;
                    }
                }
                if (foundClz == null) {
                    throw new RuntimeException("no class " + resource + "(" + name + ") in " + clz.getName());
                }
                clz = foundClz;
            } else {
                try {
                    Field field = clz.getField(name);
                    // getInt(null) reads a static field; an instance field or a non-int field
                    // throws and is reported as "no field".
                    return field.getInt(null);
                } catch (Exception e) {
                    throw new RuntimeException("no field " + name + " in " + clz.getName());
                }
            }
        }
        throw new RuntimeException("no resource " + resource);
    }

    /**
     * Returns 0 until the splash view has been laid out.
     */
    @Override
    public int getScreenHeight() {
        return defaultView.getHeight();
    }

    @Override
    public int getScreenWidth() {
        return defaultView.getWidth();
    }

    /**
     * With no parent, the root element's layout attributes are not applied to the returned view.
     */
    @Override
    public View inflate(int resource) {
        return getLayoutInflater().inflate(resource, null, false);
    }

    /**
     * Returns false if the asset cannot be opened or read or the file cannot be written. A null or
     * empty p_sFile is caught while opening and also gives false. A leading slash is dropped
     * because asset paths are relative: "/snd/a.ogg" becomes "snd/a.ogg".
     */
    public static boolean saveRingtone(String p_sFile, String p_sName) {
        byte[] buffer = null;

        InputStream fIn = null;
        try {
            String sFile;
            if (p_sFile.charAt(0) == '/') {
                sFile = p_sFile.replaceFirst("/", "");
            } else {
                sFile = p_sFile;
            }
            // openFd works only on uncompressed assets; a compressed asset throws here, leaving
            // fIn null.
            AssetFileDescriptor fd = J2ABMIDletActivity.DEFAULT_ACTIVITY.getAssets().openFd(sFile);
            fIn = fd.createInputStream();
        } catch (Exception e) {
        }
        if (fIn == null) {
            return false;
        }
        try {
            // The whole asset is held in one buffer whose size comes from available().
            int size = fIn.available();
            buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();
        } catch (IOException e) {
            return false;
        }

        String path = "/sdcard/media/audio/ringtones/";
        String filename = p_sName + ".ogg";
        // If the directory cannot be created, opening the output file fails with
        // FileNotFoundException, and the method returns false.
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }

        try (FileOutputStream save = new FileOutputStream(path + filename)) {
            save.write(buffer);
            save.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // Asks the media scanner to index the newly written file.
        J2ABMIDletActivity.DEFAULT_ACTIVITY.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                     Uri.parse("file://" + path + filename)));


        File k = new File(path, filename);

        // The row points at the file's absolute path and flags it as a ringtone, notification and
        // alarm sound but not music.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "exampletitle");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.Audio.Media.ARTIST, "Sample Studio");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
        // The insert result is not checked, so true is returned once the file has been written.
        J2ABMIDletActivity.DEFAULT_ACTIVITY.getContentResolver().insert(uri, values);
        return true;
    }
}
