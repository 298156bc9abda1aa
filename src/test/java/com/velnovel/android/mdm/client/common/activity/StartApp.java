package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import com.lorsatia.tbird.ShadowTetheringManager;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B -ntp test -Dtest=StartApp): the local stand-in server up, the app
 * launched from the manifest's launcher intent, and the screen it lands on saved as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTetheringManager.class) // Robolectric's tethering service never answers
public class StartApp {

    /** Up before the application starts, so that its start (the version check's schedule too) finds it. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void start() throws Exception {
        try {
            // The engine is bound before launch, so the first screen finds its service.
            AppStarter.bindEngine();
            Activity screen = AppStarter.start(AppStarter.launcherIntent());
            // At most ten hops, so a screen that keeps routing cannot hang the run. The last
            // screen reached is the one saved.
            Intent next;
            // Follow the screens the app opens on its own (the launcher routes, gates pass on).
            for (int hops = 0; hops < 10 && (next = AppStarter.nextScreen()) != null; hops++) {
                screen = AppStarter.start(next);
            }
            assertNotNull(screen);
            View root = screen.getWindow().getDecorView();
            // Sized to the laid-out decor view. A zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, because FileOutputStream does not create
            // it.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopped in finally, because the server was started in @BeforeClass and no @After
            // stops it.
            LocalServer.stop();
        }
    }
}
