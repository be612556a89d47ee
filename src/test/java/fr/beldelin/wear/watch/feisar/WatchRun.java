/*
 * Drives the watch face engine by hand, the way the system would, and saves two rendered frames.
 * The config item is written before the services start, and a phone node and a battery broadcast
 * are set up. The engine is then created, given round insets and a 454×454 surface, made visible
 * and fed phone messages. Each stage is followed by idle, so queued main-looper work runs before
 * the next step. The frame is captured once in interactive mode and once after switching to
 * ambient.
 */
package fr.beldelin.wear.watch.feisar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkwear.service.ConfigListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the watch face as the watch does and saves what it shows (not a test; surefire's default
 * includes skip it): mvn -B -o test -Dtest=WatchRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchRun {

    @Test
    public void run() throws IOException {
        String path = BaseConfig.BASE_PATH_WITH_FEATURE;
        // Sets Android's SystemClock wall time to the host's current time, so the drawn time
        // matches the real clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the watch's config item, as the settings left it, and the paired phone
        DataMap config = new DataMap();
        config.putInt("WIDGET_LEFT", 11);
        config.putInt("WIDGET_CENTER", 0);
        config.putInt("WIDGET_RIGHT", 1);
        config.putInt("TWELVE_MODE", 1);
        config.putString("DRIVER_NAME", "FEISAR");
        // Written under node "local" on the base path, so the item already exists when the
        // services read their config.
        WearableHost.putDataMap("local", path, config);
        WearableHost.addConnectedNode("phone", "Phone");
        // A sticky broadcast persists, so a receiver registered later still gets level 72 of scale
        // 100 at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 72).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // Started before the face, so both services exist when the messages below are delivered.
        Robolectric.setupService(ConfigListenerService.class);
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        // Engine callbacks are called directly, with a null SurfaceHolder, instead of by the
        // wallpaper framework.
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 454, 454);
        // An empty properties bundle sets none of the device display flags.
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        idle();

        // the phone answers the face's requests and sends a config change
        WearableHost.deliverMessage("phone", path + "/phonebattery", ByteBuffer.allocate(4).putFloat(0.45f).array());
        // A single 4-byte big-endian int, here 215 * 1000 + 800 = 215800.
        WearableHost.deliverMessage("phone", path + "/phoneweather", ByteBuffer.allocate(4).putInt(215 * 1000 + 800).array());
        DataMap change = new DataMap();
        change.putInt("SECOND_DOTS", 1);
        // A message on the base path itself carries a serialized DataMap that changes only
        // SECOND_DOTS.
        WearableHost.deliverMessage("phone", path, change.toByteArray());
        idle();
        // Asks for a redraw. The following idle runs it, so getFrame reflects the delivered
        // messages.
        engine.invalidate();
        idle();
        File interactive = save(engine.getFrame(), "watch-interactive.png");

        // Switching to ambient is followed by idle before the capture, so the redraw for the new
        // mode has run.
        engine.onAmbientModeChanged(true);
        idle();
        File ambient = save(engine.getFrame(), "watch-ambient.png");

        System.out.println("Watch face frames: " + interactive.getAbsolutePath() + " and " + ambient.getAbsolutePath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File save(Bitmap frame, String name) throws IOException {
        // Same output directory rule as the other runs: the runDir property, else target/run.
        File file = new File(System.getProperty("runDir", "target/run"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
