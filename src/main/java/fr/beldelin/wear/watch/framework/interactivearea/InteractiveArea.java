/*
 * Base class for a round, tappable region of the watch face. It holds the position, scale and
 * touch radius, tests taps with a circle check and can draw that circle. Changing the type or the
 * geometry drops the cached icon so that subclasses rebuild it. Subclasses supply the tap
 * behaviour by overriding executeInteractivity.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

/**
 * A round area of the face, with a type giving its content and what a tap on it does
 */
public abstract class InteractiveArea {
    /**
     * The type of an area no setType reached yet; no real type has it
     */
    private static final int TYPE_UNSET = -1;

    protected final Context mContext;
    public final String mKey;
    protected BridgeConfig mConfig;

    /**
     * Starts unset, so isType is false for every real type until setType runs.
     */
    protected int mType = TYPE_UNSET;
    protected String mText = "";
    protected String mSubText = "";

    protected float mPosX, mPosY;
    protected float mScale = 1;
    /**
     * Radius of the touch area in the 600-unit design grid
     */
    protected float mTouchSize = 0;
    protected float mIconFactor = 1;
    protected Bitmap mIcon;

    private final Paint mAreaPaint = new Paint();

    protected InteractiveArea(Context context, String key) {
        mContext = context;
        mKey = key;
        mAreaPaint.setAntiAlias(true);
        // Semi-transparent fill, so the face stays visible under the drawn touch area.
        mAreaPaint.setColor(0x6600E5FF);
    }

    public void setConfig(BridgeConfig config) {
        mConfig = config;
    }

    public void setType(int type) {
        mType = type;
        freeIconForRenew();
    }

    public boolean isType(int type) {
        return mType == type;
    }

    /**
     * @param x          centre, in pixels
     * @param y          centre, in pixels
     * @param scale      pixels by design unit
     * @param touchSize  radius of the touch area, in design units
     * @param iconFactor size of the icons relative to their image
     */
    public void setAreaParameters(float x, float y, float scale, float touchSize, float iconFactor) {
        mPosX = x;
        mPosY = y;
        mScale = scale;
        mTouchSize = touchSize;
        mIconFactor = iconFactor;
        freeIconForRenew();
    }

    protected void freeIconForRenew() {
        mIcon = null;
    }

    public boolean isIn(int x, int y) {
        float dx = x - mPosX;
        float dy = y - mPosY;
        // Converts design units to pixels: touchSize 40 at scale 0.5 gives 20 px. A tap 12 px
        // right and 16 px down gives 400, equal to 20 squared, and counts as inside.
        float radius = mTouchSize * mScale;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Shows the touch area
     */
    public void drawArea(Canvas canvas) {
        canvas.drawCircle(mPosX, mPosY, mTouchSize * mScale, mAreaPaint);
    }

    /**
     * What a tap on the area does
     */
    public void executeInteractivity() {
    }
}
