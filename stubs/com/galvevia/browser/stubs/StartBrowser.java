// The start: launches BrowserMain under Robolectric, the app's host here, the way the device's
// launcher does (its MAIN/LAUNCHER intent), and writes a picture of its window to
// target/browser.png. Run by the README's start command, not by its test command.
package com.galvevia.browser.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galvevia.browser.BrowserMain;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
    @Test
    public void start() throws Exception {
        DeviceContentHandlers.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(BrowserMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/browser.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("BrowserMain started; its window is in target/browser.png");
    }
}
