/*
 * Renders the watch's main settings activity on a round 454×454 pixel screen and writes it to
 * watch-settings.png. The qualifiers give 227 dp per side at xhdpi, which is 227 × 2 = 454 pixels.
 * setupActivity takes the activity through create, start, resume and visible. The main looper is
 * then idled so posted list work has run before the decor view is drawn.
 */
package fr.beldelin.wear.watch.feisar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fr.beldelin.wear.watch.feisar.settings.MainSettingsActivity;

/**
 * Opens the watch's settings menu on a round 454x454 watch and saves what it shows (not a test;
 * surefire's default includes skip it): mvn -B -o test -Dtest='Watch*Run'
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearApplication.class, qualifiers = "w227dp-h227dp-round-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchSettingsRun {

    @Test
    public void run() throws IOException {
        Activity menu = Robolectric.setupActivity(MainSettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the qualifiers.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));

        // Output goes to the runDir system property, falling back to target/run.
        File file = new File(System.getProperty("runDir", "target/run"), "watch-settings.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch settings menu: " + file.getAbsolutePath());
    }
}
