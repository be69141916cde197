// Stand-in for the J2ME bridge's Image, which no registry serves: a bitmap read from the art
// folder of the chosen resolution on the class path.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.IOException;
import java.io.InputStream;

public class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Image createImage(String name) throws IOException {
        String path = J2ABMIDletActivity.ANDROID_PREFIX + J2ABMIDletActivity.ANDROID_GFX_PREFIX + name;
        InputStream in = Image.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no image " + path);
        }
        try (in) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("unreadable image " + path);
            }
            return new Image(bitmap);
        }
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
