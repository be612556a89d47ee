/*
 * Holds a battery percentage and turns incoming 0..1 ratios into it. It picks one image from a
 * level array for the current percentage and caches the scaled bitmap until the level step, the
 * image array or the scale changes.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Utils;

/**
 * A battery level, kept as a percentage. The battery broadcast and the phone's message give a
 * 0..1 ratio.
 */
public class BridgeBattery extends BridgeData<Float, String> {
    private TypedArray mLevelImages;
    private float mScale = 0;
    private int mLevelIndex = -1;
    private Bitmap mLevelBitmap;

    public BridgeBattery(int percent) {
        // The constructor stores the percent as given; only set() converts a ratio.
        super((float) percent, "");
    }

    /**
     * @param ratio the level from 0 to 1
     */
    @Override
    public void set(Float ratio) {
        super.set(ratio * 100f);
    }

    public void setBitmapInfo(BitmapDrawable icon, float scale) {
        setBitmapInfo(icon);
        mScale = scale;
        // Resetting the cached index forces getBitmapBattery to rebuild the bitmap on its next
        // call.
        mLevelIndex = -1;
    }

    /**
     * @param levelImages one image per level step, from empty to full
     */
    public void setBitmapArray(TypedArray levelImages) {
        mLevelImages = levelImages;
        mLevelIndex = -1;
    }

    /**
     * The image of the current level step, scaled to the surface; null until both are known
     */
    public Bitmap getBitmapBattery() {
        if (mLevelImages == null || mScale == 0) {
            return null;
        }
        int count = mLevelImages.length();
        // Maps the percentage to a step and clamps it: with 5 images, 42% gives step 2, and 100%
        // gives 5, which is clamped to 4.
        int index = Math.max(0, Math.min(count - 1, (int) (mValue * count / 100f)));
        if (index != mLevelIndex) {
            BitmapDrawable drawable = (BitmapDrawable) mLevelImages.getDrawable(index);
            mLevelBitmap = Utils.createScaledBitmap(drawable.getBitmap(), mScale);
            mLevelIndex = index;
        }
        return mLevelBitmap;
    }

    @Override
    protected Object[] getFormatArgs() {
        // Rounds for display, so 42.6 becomes "43%".
        return new Object[]{Math.round(mValue) + "%"};
    }
}
