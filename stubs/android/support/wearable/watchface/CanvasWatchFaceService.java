package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

/**
 * Stand-in for the Wear support library's CanvasWatchFaceService (not served here): a plain
 * Service whose Engine gets the watch's callbacks from the host (a run or a test plays the
 * watch's system) and draws each invalidated frame into a Bitmap the host can read.
 */
public abstract class CanvasWatchFaceService extends Service {

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // It returns null, so nothing can bind; the library's service is a WallpaperService, whose
        // binder the system uses to run the engine.
        return null;
    }

    public class Engine {
        public static final int TAP_TYPE_TAP = 2;
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

        private final Handler mDrawHandler = new Handler(Looper.getMainLooper());
        private boolean mVisible;
        private boolean mAmbient;
        private boolean mDrawPending;
        private int mWidth;
        private int mHeight;
        private Bitmap mFrame;
        private int[] mActiveComplications = new int[0];

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
            mDrawHandler.removeCallbacksAndMessages(null);
        }

        /** The system gives the surface size; frames are drawn at that size. */
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return mAmbient;
        }

        public void onTimeTick() {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onComplicationDataUpdate(int complicationId, ComplicationData complicationData) {
        }

        public void setActiveComplications(int... complicationIds) {
            mActiveComplications = complicationIds.clone();
        }

        /** Host side: the ids last given to setActiveComplications. */
        public int[] getActiveComplications() {
            return mActiveComplications;
        }

        /**
         * The style is dropped here; on a watch the system applies it to how cards and the system
         * clock show over the face.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Asks for a frame: drawn on the main thread, once however many requests come before it. */
        public void invalidate() {
            if (!mDrawPending) {
                mDrawPending = true;
                mDrawHandler.post(this::drawFrame);
            }
        }

        private void drawFrame() {
            mDrawPending = false;
            if (mWidth <= 0 || mHeight <= 0) {
                return;
            }
            if (mFrame == null || mFrame.getWidth() != mWidth || mFrame.getHeight() != mHeight) {
                mFrame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            }
            // Each frame starts as opaque black before onDraw; the library hands onDraw the
            // surface's canvas without clearing it first.
            mFrame.eraseColor(0xFF000000);
            onDraw(new Canvas(mFrame), new Rect(0, 0, mWidth, mHeight));
        }

        /** Host side: the last frame drawn (null before the first one). */
        public Bitmap getFrame() {
            return mFrame;
        }
    }
}
