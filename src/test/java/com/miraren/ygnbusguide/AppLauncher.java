/*
 * Runs as a single JUnit method under Robolectric with native graphics, so drawing produces real
 * pixels. It starts a local HTTP server and points the JVM's HTTP proxy settings at it, so the
 * app's plain HTTP requests reach it. It then launches the activity that the package manager names
 * as the app's launcher entry. Finally it prints each visible text on that window and saves the
 * window as a PNG.
 */
package com.miraren.ygnbusguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import busguide.server.BusGuideServer;

/**
 * The README's run command (not a test): starts the API server stand-in, then the app the way
 * Android does, prints what the home screen shows and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Port 0 lets the server take any free port, which getPort reports back.
        BusGuideServer server = BusGuideServer.start(0);
        // These properties apply to the whole JVM, so they must be set before the app makes its
        // first request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.out.println("API server stand-in on port " + server.getPort());

        // The launch intent's component names the home activity class, which is loaded by name and
        // started with that same intent.
        Intent launch = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
        Activity home = Screens.start((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        View window = home.getWindow().getDecorView();
        System.out.println("Home screen (" + home.getClass().getSimpleName() + "):");
        for (String text : Screens.texts(window)) {
            System.out.println("  " + text);
        }

        // The bitmap takes the decor view's laid-out size; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, so the target directory must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
        server.stop();
    }
}
