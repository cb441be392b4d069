/*
 * Renders the two launchable screens to PNG files. Each test builds an activity; show then runs
 * pending main-looper work for three simulated seconds, draws the window's decor view and any
 * showing dialog onto one bitmap, and writes it under target.
 */
package com.belroria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts a screen as the host does, runs its main looper a few seconds and writes a
 * PNG of what shows (window, then any dialog) under target/. Run by name (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp extends HostTest {
    @Test
    public void phone() throws Exception {
        // The activity is built from the real launcher intent, which is first checked to resolve
        // to MainActivity, so the picture matches what starting the app opens.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belroria");
        org.junit.Assert.assertEquals(com.belroria.app.MainActivity.class.getName(), launch.getComponent().getClassName());
        show(Robolectric.buildActivity(com.belroria.app.MainActivity.class, launch).setup().get(), "phone.png");
    }

    @Test
    public void hud() throws Exception {
        grantAll();
        show(Robolectric.buildActivity(com.belroria.app.slawear.MainActivity.class).setup().get(), "hud.png");
    }

    private static void show(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = a.getWindow().getDecorView();
        // The bitmap is sized from the decor view that setup has laid out; a zero width or height
        // would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // Centres the dialog over the window: a 1080-wide window and an 800-wide dialog shift
            // it right by 140.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // The path is relative to the working directory; target must already exist, or the stream
        // cannot be opened.
        File out = new File("target", name);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
