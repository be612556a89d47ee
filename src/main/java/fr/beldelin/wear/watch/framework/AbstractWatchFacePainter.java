/*
 * Holds the state every painter shares and drives each frame. onSurfaceChanged stores the size,
 * gets the subclass's scale, lets the subclass rebuild and then reapplies the shape. draw fills
 * mTime, shifts the canvas for burn-in protection and calls drawNow. Ambient mode and data
 * readiness are read through BridgeValue holders supplied by the owner. The base updateUiForKey
 * takes the ambient colour and burn-protect keys.
 */
package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.Time;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

/**
 * Base of the painters: the surface geometry, the screen state given by the engine and the time
 * of the frame being drawn.
 */
public abstract class AbstractWatchFacePainter {

    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();

    /**
     * Surface size in pixels, set by onSurfaceChanged before getScale and changeSurface run.
     */
    protected int mWidth, mHeight;
    protected float mScale = 1;
    /**
     * Replaced by the value of the ambient luminosity key in updateUiForKey.
     */
    protected int mAmbientColor = Color.WHITE;
    protected boolean mIsRound = true;
    protected boolean mIsChin = false;
    protected boolean mLowBitAmbient = false;
    protected boolean mBurnIn = false;
    /**
     * The user's burn-in protection switch (BURNPROTECT), for screens that don't report the need
     */
    private boolean mBurnProtect = false;

    /**
     * A private default holder until setBridgeAmbientMode is called. isInAmbientMode reads the
     * current holder on every call rather than a copied value.
     */
    private BridgeValue<Boolean> mAmbientMode = new BridgeValue<>(false);
    /**
     * Says false until setBridgeDataReady swaps in the owner's holder.
     */
    protected BridgeValue<Boolean> mDataReady = new BridgeValue<>(false);

    /**
     * The time of the frame being drawn
     */
    protected final FrameTime mTime = new FrameTime();

    protected AbstractWatchFacePainter(Context context, BridgeConfig config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * Called by onSurfaceChanged after mWidth and mHeight are set, so the scale can be based on
     * them.
     */
    protected abstract float getScale();

    /**
     * Called when the surface size, hence mWidth, mHeight and mScale, changed
     */
    public abstract void changeSurface();

    protected abstract void drawNow(Canvas canvas);

    /**
     * @return the scale of the new surface
     */
    public float onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        // The order matters: the scale is computed from the new size before changeSurface uses it.
        mScale = getScale();
        changeSurface();
        // the shape may have been given before the size: apply it again at this size
        setRound(mIsRound);
        return mScale;
    }

    public void draw(Canvas canvas, Time time) {
        // android.text.format.Time has no milliseconds, so they come from the system clock:
        // 1234567 ms gives 567, always 0 to 999.
        mTime.set(time.hour, time.minute, time.second, (int) (System.currentTimeMillis() % 1000));
        // burn-in protection: in ambient the whole drawing moves by a few pixels each minute
        int shift = ((mBurnIn || mBurnProtect) && isInAmbientMode()) ? (time.minute % 2 == 0 ? 2 : -2) : 0;
        // Example: minute 14 gives +2 and minute 15 gives -2, so the face jumps 4 pixels
        // diagonally each minute. Outside ambient, or with neither flag set, the shift is 0.
        canvas.translate(shift, shift);
        drawNow(canvas);
        // Undoing the shift leaves the caller's canvas as it was.
        canvas.translate(-shift, -shift);
    }

    /**
     * @return true when the key is the painter's own
     */
    public boolean updateUiForKey(IInteractiveAreaUser user, String key, int value) {
        // Returns true only for the ambient luminosity and burn-protect keys, so callers such as
        // WatchFaceView pass other keys on.
        if (BaseConfig.KEY_AMBIENT_LUMINOSITY.equals(key)) {
            mAmbientColor = value;
            return true;
        }
        if (BaseConfig.KEY_BURNPROTECT.equals(key)) {
            // Only 1 turns protection on; any other value turns it off.
            mBurnProtect = (value == 1);
            return true;
        }
        return false;
    }

    public boolean updateUiForKey(IInteractiveAreaUser user, String key, String value) {
        return false;
    }

    public boolean isInAmbientMode() {
        return mAmbientMode.get();
    }

    public void updateForAmbientMode(boolean inAmbientMode) {
    }

    public void setRound(boolean isRound) {
        mIsRound = isRound;
    }

    public void setChin(boolean chin) {
        mIsChin = chin;
    }

    public void setBurnIn(boolean burnIn) {
        mBurnIn = burnIn;
    }

    public void setLowBitAmbient(boolean lowBitAmbient) {
        mLowBitAmbient = lowBitAmbient;
    }

    public void needGenerateBackgroundAmbient() {
    }

    public void needGenerateBackgroundInteractive() {
    }

    public void setBridgeAmbientMode(BridgeValue<Boolean> ambientMode) {
        mAmbientMode = ambientMode;
    }

    public void setBridgeDataReady(BridgeValue<Boolean> dataReady) {
        mDataReady = dataReady;
    }

    /**
     * Hours, minutes, seconds and milliseconds of a frame
     */
    public static class FrameTime {
        /**
         * set is package-private, so within the framework package draw fills it; subclasses
         * elsewhere only read it.
         */
        private int mHours, mMinutes, mSeconds, mMilliSeconds;

        void set(int hours, int minutes, int seconds, int milliSeconds) {
            mHours = hours;
            mMinutes = minutes;
            mSeconds = seconds;
            mMilliSeconds = milliSeconds;
        }

        public int getHours() {
            return mHours;
        }

        public int getMinutes() {
            return mMinutes;
        }

        public int getSeconds() {
            return mSeconds;
        }

        public int getMilliSeconds() {
            return mMilliSeconds;
        }
    }
}
