/*
 * Starts the package's launcher activity the way Android would and reports what its first screen
 * shows. External storage gets a folder and one profile file before the activity is built, so
 * anything the activity reads from storage while it is set up already finds them. The activity's
 * id comes from the launch intent in the manifest, not from a fixed class. The visible texts of
 * the view tree are printed, and the decor view is rendered to a PNG file.
 */
package com.zebra.ses.nfcwriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the launcher activity of the package, over an external storage
 * that holds a folder and one profile. Prints the texts on the screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Profiles").mkdirs();
        FileOutputStream profile = new FileOutputStream(new File(root, "Wifi setup.bin"));
        // The 12 bytes follow the header that TestFiles.profile builds: 00 08, then the length 00
        // 0c (12, which is the whole array), then the signature 0B 0C 0D 0E, then 4 payload bytes.
        profile.write(new byte[]{0x00, 0x08, 0x00, 0x0c, 0x0b, 0x0c, 0x0d, 0x0e, 0x01, 0x02, 0x03, 0x04});
        profile.close();

        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry in the merged manifest and
        // returns null if there is none. A null here makes the next line throw a
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails with ClassCastException if the resolved class is not an Activity.
        // setup() runs create, start, postCreate, resume and makes the window visible, so layout
        // has happened before the views are read.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Runs work the activity posted to the main looper during setup, so texts and sizes are
        // settled before they are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName());
        printTexts(window);

        // The size comes from the decor view after layout. A zero width or height makes
        // createBitmap throw IllegalArgumentException. NATIVE graphics mode is what makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the JVM working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder is missing.
        FileOutputStream png = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the tree depth first, parent before children. isShown() is false when the view or any
     * ancestor is not visible, so hidden texts are skipped, and so are empty ones.
     */
    private void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
