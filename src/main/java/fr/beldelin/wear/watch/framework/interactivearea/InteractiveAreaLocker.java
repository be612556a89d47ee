/*
 * Keeps a locked flag that each tap inverts and that get() exposes, and draws a lock icon centred
 * on the area's position. display builds the icon only while mIcon is null, choosing the closed or
 * open drawable from the flag and scaling it by mScale times mIconFactor, then reuses that bitmap
 * on later frames.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.utils.Utils;

/**
 * A tap locks or unlocks the other areas
 */
public class InteractiveAreaLocker extends InteractiveArea {
    private boolean mLocked = false;

    public InteractiveAreaLocker(Context context, String key) {
        super(context, key);
    }

    public boolean get() {
        return mLocked;
    }

    @Override
    public void executeInteractivity() {
        mLocked = !mLocked;
        freeIconForRenew();
    }

    /**
     * Draws the closed or open lock
     */
    public void display(Canvas canvas, Paint paint) {
        if (mIcon == null) {
            BitmapDrawable drawable = (BitmapDrawable) mContext.getDrawable(mLocked ? R.drawable.locker_closed : R.drawable.locker_open);
            mIcon = Utils.createScaledBitmap(drawable.getBitmap(), mScale * mIconFactor);
        }
        // Subtracting half the bitmap's size centres it on (mPosX, mPosY): a 40-pixel-wide icon at
        // x 100 is drawn from x 80.
        canvas.drawBitmap(mIcon, mPosX - mIcon.getWidth() / 2f, mPosY - mIcon.getHeight() / 2f, paint);
    }
}
