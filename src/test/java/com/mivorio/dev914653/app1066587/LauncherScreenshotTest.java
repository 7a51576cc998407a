/*
 * Runs the whole start path in one test. StubServer is started first and stopped in a finally
 * block, and AudioService is created directly and registered for binding. The launcher activity is
 * then resolved through the package manager and built, and queued service starts are drained on
 * the main looper before the screen is checked and drawn. Native graphics mode and the fixed
 * 360x640dp xhdpi configuration make the drawn bitmap a real image of a known size.
 */
package com.mivorio.dev914653.app1066587;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app from its first launcher entry, with the stand-in server up, and writes what the
 * screen shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreenshotTest {

    @Test
    public void firstLauncherEntryStartsWithItsTracksAndControls() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The player service, bound and started as the system would; every track plays 75 s.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            // Binding requests for AudioService receive this instance's binder, so the activity
            // and the later onStartCommand calls work on one service object.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // get(0) takes the first match; if no activity answers the launcher intent, this
            // throws IndexOutOfBoundsException.
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            // The activity class is loaded from the resolved name, so the test follows whichever
            // activity the manifest marks for the launcher. setClassName makes the start intent
            // name that activity explicitly.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    main.setClassName(app, entry.activityInfo.name)).setup().visible().get();
            // Posted main-thread work, including the screen's service start requests, runs before
            // the started-service queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records started services. This loop hands each AudioService start
            // to the bound instance and idles again, because handling one start may queue another.
            // Starts for any other service are taken off the queue and ignored.
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    audio.onStartCommand(started, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A child count above zero means the list actually laid out at least one row, not
            // merely that an adapter is set.
            assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
            assertTrue(screen.findViewById(R.id.music_controls).isShown());

            View root = screen.getWindow().getDecorView();
            // visible() has laid out the decor view, so its size is the configured screen in
            // pixels: at xhdpi's scale of 2, the 360x640dp screen gives a 720 by 1280 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, because FileOutputStream does not create it
            // and throws FileNotFoundException. try-with-resources closes the stream even if
            // compress fails.
            try (OutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server is stopped in finally so that a failed assertion still shuts it down.
            server.stop();
        }
    }
}
