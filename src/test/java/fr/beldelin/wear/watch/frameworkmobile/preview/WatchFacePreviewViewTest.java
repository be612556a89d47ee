/*
 * Checks that the phone's watch face preview reports readiness exactly once after its first
 * layout, and that changing the background colour key changes what it draws. Native graphics mode
 * makes drawing into bitmaps produce real pixels that can be compared.
 */
package fr.beldelin.wear.watch.frameworkmobile.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import fr.beldelin.wear.watch.feisar.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFacePreviewViewTest {

    /**
     * Draws the view into a fresh 400 by 400 ARGB bitmap, the size it was laid out at, so the
     * bitmaps from two calls can be compared pixel for pixel.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void isReadyOnceAndDrawsAChangedColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WatchFacePreviewView preview = new WatchFacePreviewView(activity.getBaseContext());
        // A one-element array lets the lambda count its calls.
        int[] ready = {0};
        preview.setListener(() -> ready[0]++);
        activity.setContentView(preview);
        preview.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 400, 400);
        // Idling runs work the view posted during layout, and the listener must have fired once by
        // then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready[0]);

        // BACKGROUND_SW is set to 1 before the colours; with it set, the blue and red frames must
        // differ.
        preview.updateUiForKey("BACKGROUND_SW", 1);
        preview.updateUiForKey("BACKGROUND_COL", Color.BLUE);
        Bitmap blue = draw(preview);
        preview.updateUiForKey("BACKGROUND_COL", Color.RED);
        Bitmap red = draw(preview);

        assertFalse(blue.sameAs(red));
        // Redrawing and changing keys must not signal readiness again.
        assertEquals(1, ready[0]);
    }
}
