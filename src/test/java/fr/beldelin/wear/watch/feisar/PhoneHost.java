/*
 * Drives the phone app under Robolectric the way a device host would. pairWatch registers a
 * connected watch node and can publish its config item. launch resolves the package's launcher
 * intent, and start builds that activity through its lifecycle. next follows whatever intent an
 * activity last started, and screenshot renders a view to a PNG. Every start ends with a second of
 * idle looper time, so callers get an activity whose posted work has already run. All calls share
 * WearableHost's static node and data state. PhoneRun pairs the watch before launch, so the node
 * and item already exist when the launcher's onCreate runs.
 */
package fr.beldelin.wear.watch.feisar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.framework.BaseConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The host's part for the phone app (not a test): pairs a watch through the data-layer stand-in,
 * starts the app's launcher as the home screen does, follows the activities it starts and saves
 * what they show.
 */
final class PhoneHost {

    /**
     * Used both as the connected node's id and as the owner of the published data map, which ties
     * the config item to that node.
     */
    static final String WATCH = "watch";

    private PhoneHost() {
    }

    /**
     * A paired watch that runs the face, with its config item (none when config is null).
     */
    static void pairWatch(DataMap config) {
        // The node advertises the capability named by R.string.capabilityWear, read from this
        // app's own resources.
        WearableHost.addConnectedNode(WATCH, "Watch", RuntimeEnvironment.getApplication().getString(R.string.capabilityWear));
        // A null config pairs a watch with no stored config item at all, rather than an empty one.
        if (config != null) {
            WearableHost.putDataMap(WATCH, BaseConfig.BASE_PATH_WITH_FEATURE, config);
        }
    }

    /**
     * Starts the launcher activity of the app.
     */
    static Activity launch() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and start
        // then throws on intent.getComponent().
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
    }

    /**
     * Starts the activity the given one started last, or null if it started none.
     */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call with nothing
        // newly started gives null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /**
     * Runs the activity's lifecycle to the screen, as Android does: an activity that finishes in
     * onCreate goes no further.
     */
    static Activity start(Intent intent) {
        try {
            // The activity class is loaded from the intent's component name, so the intent must be
            // explicit. asSubclass throws ClassCastException if the named class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that called finish() in onCreate skips start, resume and becoming
            // visible. It is still returned, so the caller can inspect it.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            // One second of looper time lets posted callbacks and short delays settle before the
            // caller reads the activity.
            idle(1000);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped as unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the main looper (and the app's worker threads) run for the given time.
     */
    static void idle(long millis) {
        // Steps in 100 ms slices, so idle(1000) runs 10 of them. Times that are not a multiple of
        // 100 round up: 250 runs 3 slices, 300 ms in all. The real 5 ms sleep in each slice gives
        // worker threads a chance to post before the looper clock moves.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it, and goes on stepping the
                // looper.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Draws the view as it is laid out (a scroll view's content whole) into a PNG file.
     */
    static File screenshot(View view, String name) throws IOException {
        // Uses the view's current laid-out size. A view with zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The output directory is the runDir system property, falling back to target/run relative
        // to the working directory.
        File file = new File(System.getProperty("runDir", "target/run"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
