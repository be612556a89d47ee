package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

/**
 * A customizable widget that render dynamic content (like weather, phone battery level...)
 * defined by its type
 */
public class InteractiveAreaWidget extends InteractiveArea {

    /////// Path list to identify fetchable elements from phone
    private final PathGiver mPathGiver;
    /**
     * User of this area, providing the bridges for each widget type
     */
    private final IInteractiveAreaUser mInteractiveAreaUser;

    /**
     * Current bridge linked to the current content data type
     */
    protected BridgeData<?, ?> mBridge = null;

    /**
     * Max amplitude of the range
     */
    protected float mMax;
    /**
     * Min amplitude of the range
     */
    protected float mMin;
    /**
     * Current value of the range
     */
    protected float mVal;

    /**
     * The size of the bitmap of full widget graphics (in pixels)
     */
    protected int mFullWidgetPictureSize = 100;
    /**
     * The size of the bitmap of range complication in pixels
     */
    protected int mRangeComplicationSize = 50;
    /**
     * Should the icon be blended
     */
    protected boolean mShouldBlendIcon = true;

    /**
     * This is the content of the "last" drew icon that could differ of the
     * mIcon content.
     */
    protected Bitmap mDisplayedIcon = null;

    /**
     * Display offsets for displaying the unique given text due to visual parameters
     */
    private float mUniqueTextXOffset = 0;
    private float mUniqueTextYOffset = 10;

    /**
     * Display offsets for displaying the first part (text) of the widget, due to visual parameters
     */
    private float mText1XOffset = 0;
    private float mText1YOffset = -10;

    /**
     * Display offsets for displaying the second part (subtext) of the widget text, due to visual parameters
     */
    private float mText2XOffset = 0;
    private float mText2YOffset = 35;

    /**
     * Display offsets used on big icon complications
     */
    private float mIconOffsetX = 0;
    private float mIconOffsetY = -20;
    private float mTextIconOffsetX = 0;
    private float mTextIconOffsetY = 35;

    /**
     * Display offsets for displaying the range
     */
    protected float mRangeOffsetX = 0;
    protected float mRangeOffsetY = 20;

    private boolean mNoSubText = false;
    protected boolean mOneLineText = false;
    protected boolean mAcceptRange = true;
    protected boolean mRangedLine = false;
    protected boolean mRangedLineFromRight = false;
    protected boolean mKeepComplicationIcon = false;

    public InteractiveAreaWidget(Context context, IInteractiveAreaUser interactiveAreaUser, String key, int type, PathGiver pathGiver) {
        super(context, key);
        mPathGiver = pathGiver;
        mInteractiveAreaUser = interactiveAreaUser;
        setType(type);
    }

    /**
     * Types with no phone path return the empty string. Type 0 has a path only in the alternate
     * case.
     */
    public String getDataPath(boolean alternate) {
        switch (mType) {
        case BaseConfig.WIDGET_TYPE_WEATHER:
            if (alternate)
                return mPathGiver.PATH_PHONE_WEATHER;
            break;
        case BaseConfig.WIDGET_TYPE_MOBILE:
            return mPathGiver.PATH_PHONE_BATTERY;
        case BaseConfig.WIDGET_TYPE_RUNNER:
            return mPathGiver.PATH_PHONE_STEPS_COUNT;
        case BaseConfig.WIDGET_TYPE_GMAIL:
            return mPathGiver.PATH_PHONE_GMAIL;
        case BaseConfig.WIDGET_TYPE_CALORIES:
            return mPathGiver.PATH_PHONE_CALORIES;
        case BaseConfig.WIDGET_TYPE_DISTANCE:
            return mPathGiver.PATH_PHONE_DISTANCE;
        default:
            break;
        }
        return "";
    }

    public String getAsText(WidgetFormatter widgetFormatter) {
        return mBridge.getAsText(widgetFormatter.getFormatter(mType));
    }

    /**
     * Replaces any type that has no widget index by the none type (7)
     *
     * @param type requested widget type
     * @return the widget type to use
     */
    private int applyTypeConstraint(int type) {
        // A widget index of 0 means the type has no widget.
        if (BaseConfig.getWidgetIndex(type) == 0) {
            return BaseConfig.WIDGET_TYPE_NONE;
        }
        return type;
    }

    @Override
    public void setType(int type) {
        // Constraint before proceed
        type = applyTypeConstraint(type);

        // The constraint runs before the comparison, so two types without a widget index both
        // become 7. The second call then skips the bridge lookup and the icon release.
        if (type == mType)
            return;
        super.setType(type);

        mBridge = mInteractiveAreaUser.getBridgeFromWidgetType(type);
        freeIconForRenew();
    }

    public BridgeData<?, ?> getBridgeData() {
        return mBridge;
    }

    public void setAreaParameters(float x, float y, float scale, float touchSize, float iconFactor, float fullWidgetPictureSize, float rangeComplicationSize) {
        super.setAreaParameters(x, y, scale, touchSize, iconFactor);
        // The cast truncates. For example, a factor of 0.5 at scale 201 gives 100 px.
        mFullWidgetPictureSize = (int) (fullWidgetPictureSize * scale);
        mRangeComplicationSize = (int) (rangeComplicationSize * scale);
    }

    public void setRangeAsLine() {
        mRangedLine = true;
    }

    public void setRangeAsLineFromRight() {
        mRangedLineFromRight = true;
    }

    public boolean display(Canvas canvas, WidgetFormatter widgetFormatters, boolean refreshContent,
                           Paint textPaint, Paint iconPaint, Paint rangePaint, Paint rangeValuePaint) {
        // This and the following overloads default subTextPaint to null and skipContent to false.
        return display(canvas, widgetFormatters, refreshContent, textPaint, null, iconPaint, rangePaint, rangeValuePaint, false);
    }

    /**
     * Displays the current widget areas
     *
     * @param canvas           framework canvas for drawing things on it
     * @param widgetFormatters widget formatter for up to date content on widget format
     * @param refreshContent   if true, recompute content of widget text
     * @param textPaint        Paint used for common widget text
     * @param iconPaint        Paint used for common widget icons
     * @param skipContent      if true, the icon and the range are not drawn
     * @return true if the range value is correct and has been displayed
     */
    public boolean display(Canvas canvas, WidgetFormatter widgetFormatters, boolean refreshContent,
                           Paint textPaint, Paint iconPaint, Paint rangePaint, Paint rangeValuePaint,
                           boolean skipContent) {
        return display(canvas, widgetFormatters, refreshContent, textPaint, null, iconPaint, rangePaint, rangeValuePaint, skipContent);
    }

    public boolean display(Canvas canvas, WidgetFormatter widgetFormatters, boolean refreshContent, Paint textPaint, Paint subTextPaint, Paint iconPaint, Paint rangePaint, Paint rangeValuePaint) {
        return display(canvas, widgetFormatters, refreshContent, textPaint, subTextPaint, iconPaint, rangePaint, rangeValuePaint, false);
    }

    public boolean display(Canvas canvas, WidgetFormatter widgetFormatters, boolean refreshContent,
                           Paint textPaint, Paint subTextPaint, Paint iconPaint, Paint rangePaint, Paint rangeValuePaint,
                           boolean skipContent) {
        boolean iconDrawn = false;
        // Returns before the resets, so after this call mMax, mMin and mVal keep the values from
        // the previous call.
        if (mType == BaseConfig.WIDGET_TYPE_NONE)
            return false;

        // Reset any range values
        mMax = mMin = mVal = 0;
        // Reset display icon
        mDisplayedIcon = null;
        // Reset text content
        mText = "";
        mSubText = "";
        // Reset default blending behavior
        mShouldBlendIcon = true;

        // Must run after the resets above, so that values from the previous type or frame never
        // leak into this frame's text, icon or range.
        initVisualContent(widgetFormatters, refreshContent);

        // In one-line mode skipContent has no effect on the icon. The icon is centered on the
        // position, and the text uses the icon-text offsets.
        if (mOneLineText) {
            // Draw icon
            if (mDisplayedIcon != null && !mDisplayedIcon.isRecycled()) {
                canvas.drawBitmap(mDisplayedIcon,
                        mPosX - mDisplayedIcon.getWidth() / 2.0F,
                        mPosY - mDisplayedIcon.getHeight() / 2.0F, mShouldBlendIcon ? iconPaint : null);
            }

            // Draw text and subtext
            if (!"".equals(mText)) {
                if (!"".equals(mSubText) && !mNoSubText) {
                    if (subTextPaint != null) {
                        // Left aligned: the subtext starts where the text ends, with the text
                        // measured using textPaint.
                        if (textPaint.getTextAlign() == Paint.Align.LEFT) {
                            float text1Width = Utils.getWidthFromString(mText, textPaint);
                            canvas.drawText(mText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                            canvas.drawText(" " + mSubText, mPosX + mTextIconOffsetX * mScale + text1Width, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                            // Right aligned: the subtext ends at the anchor, and the text is moved
                            // left by the subtext width so it ends where the subtext starts.
                            float text2Width = Utils.getWidthFromString(" " + mSubText, subTextPaint);
                            canvas.drawText(mText, mPosX + mTextIconOffsetX * mScale - text2Width, mPosY + mTextIconOffsetY * mScale, textPaint);
                            canvas.drawText(" " + mSubText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        } else {
                            // Centered: the pair is centered as a whole. The text center moves
                            // left by half the subtext width, and the subtext center moves right
                            // by half the text width.
                            float text1Width = Utils.getWidthFromString(mText, textPaint);
                            float text2Width = Utils.getWidthFromString(" " + mSubText, subTextPaint);
                            canvas.drawText(mText, mPosX + mTextIconOffsetX * mScale - text2Width / 2, mPosY + mTextIconOffsetY * mScale, textPaint);
                            canvas.drawText(" " + mSubText, mPosX + mTextIconOffsetX * mScale + text1Width / 2, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        }
                    } else {
                        //"9 600 pas"
                        canvas.drawText(mText + " " + mSubText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                    }
                } else {
                    canvas.drawText(mText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                }
            }
        } else {
            // skipContent suppresses the icon here and in the range drawing.
            if (mDisplayedIcon != null && !mDisplayedIcon.isRecycled() && !skipContent) {
                // Without text the icon is centered, otherwise it is shifted by the icon offsets
                if ("".equals(mText)) {
                    canvas.drawBitmap(mDisplayedIcon,
                            mPosX - mDisplayedIcon.getWidth() / 2.0F,
                            mPosY - mDisplayedIcon.getHeight() / 2.0F
                            , mShouldBlendIcon ? iconPaint : null);
                } else {
                    canvas.drawBitmap(mDisplayedIcon,
                            mPosX - mDisplayedIcon.getWidth() / 2.0F + mIconOffsetX * mScale,
                            mPosY - mDisplayedIcon.getHeight() / 2.0F + mIconOffsetY * mScale
                            , mShouldBlendIcon ? iconPaint : null);
                }
                iconDrawn = true;
            }

            if (!"".equals(mText)) {
                // When the icon is shown, or content is skipped, the text takes the icon-text
                // offsets. keepComplicationIcon sends the text to the one- or two-value layout
                // instead.
                if (skipContent || (iconDrawn && !mKeepComplicationIcon)) {
                    // Display value with the icon
                    canvas.drawText(mText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                } else if ("".equals(mSubText) || mNoSubText) {
                    canvas.drawText(mText, mPosX + mUniqueTextXOffset * mScale, mPosY + mUniqueTextYOffset * mScale, textPaint);
                    // Display two values
                } else {
                    // The subtext falls back to the main text paint.
                    subTextPaint = (subTextPaint == null) ? textPaint : subTextPaint;
                    canvas.drawText(mText, mPosX + mText1XOffset * mScale, mPosY + mText1YOffset * mScale, textPaint);
                    canvas.drawText(mSubText, mPosX + mText2XOffset * mScale, mPosY + mText2YOffset * mScale, subTextPaint);
                }
            }
        }

        // Range presence is done here
        return displayRange(canvas, rangePaint, rangeValuePaint, skipContent);
    }

    /**
     * Display the range (full circle arc and the current value colored arc inside it)
     *
     * @param canvas
     * @param rangePaint
     * @param rangeValuePaint
     * @param skipRange       if true, the range is not drawn
     * @return true if the range value is correct and has been displayed
     */
    protected boolean displayRange(Canvas canvas, Paint rangePaint, Paint rangeValuePaint, boolean skipRange) {
        if (mAcceptRange) {
            // The mMax != mMin test also keeps the divisions by (mMax - mMin) below from dividing
            // by zero. A type that sets no range keeps mMax and mMin at 0, so nothing is drawn and
            // false is returned.
            if (!skipRange && mMax != mMin) {
                // The from-right line takes precedence over the left-anchored line when both flags
                // are set.
                if (mRangedLineFromRight) {
                    float x = mPosX + mRangeOffsetX * mScale + mRangeComplicationSize / 2.0F;
                    float y = mPosY + mRangeOffsetY * mScale;
                    canvas.drawLine(x, y, x - mRangeComplicationSize, y, rangePaint);
                    float capVal = Math.min(mVal, mMax);
                    // Grows leftwards from the right end. mVal is capped at mMax but not at mMin.
                    // With mMin 0, mMax 100, mVal 75 and size 50, the filled line is 37.5 px long.
                    canvas.drawLine(x, y, x - (capVal - mMin) * mRangeComplicationSize / (mMax - mMin), y, rangeValuePaint);
                } else if (mRangedLine) {
                    float x = mPosX + mRangeOffsetX * mScale - mRangeComplicationSize / 2.0F;
                    float y = mPosY + mRangeOffsetY * mScale;
                    canvas.drawLine(x, y, x + mRangeComplicationSize, y, rangePaint);
                    float capVal = Math.min(mVal, mMax);
                    canvas.drawLine(x, y, x + (capVal - mMin) * mRangeComplicationSize / (mMax - mMin), y, rangeValuePaint);
                } else {
                    // Unlike the lines, the arc ignores the range offsets. Its radius is
                    // mRangeComplicationSize, so its diameter is twice that size.
                    RectF oval = new RectF(mPosX - mRangeComplicationSize, mPosY - mRangeComplicationSize, mPosX + mRangeComplicationSize, mPosY + mRangeComplicationSize);
                    canvas.drawArc(oval, -90, 360, false, rangePaint);
                    float capVal = Math.min(mVal, mMax);
                    // Starts at -90 (12 o'clock) and sweeps clockwise. With mMin 0, mMax 100 and
                    // mVal 75, the sweep is 270 degrees.
                    canvas.drawArc(oval, -90, (capVal - mMin) * 360 / (mMax - mMin), false, rangeValuePaint);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Add an off set to the common text display
     *
     * @param textYOffset
     */
    public void setTextDisplayOffset(float textYOffset, float text1YOffset, float text2YOffset) {
        // Only Y offsets change here. The X offsets keep their current values.
        mUniqueTextYOffset = textYOffset;
        mText1YOffset = text1YOffset;
        mText2YOffset = text2YOffset;
    }

    /**
     * Add an off set to the common text display
     *
     * @param text1XOffset
     * @param text1YOffset
     * @param text2XOffset
     * @param text2YOffset
     */
    public void setTextDisplayOffset(float text1XOffset, float text1YOffset, float text2XOffset, float text2YOffset) {
        mText1XOffset = text1XOffset;
        mText1YOffset = text1YOffset;
        mText2XOffset = text2XOffset;
        mText2YOffset = text2YOffset;
    }

    /**
     * Add an off set to the icon/text difference display
     *
     * @param iconOffsetX
     * @param iconOffsetY
     * @param textOffsetX
     * @param textOffsetY
     */
    public void setIconDisplayOffset(float iconOffsetX, float iconOffsetY, float textOffsetX, float textOffsetY) {
        mIconOffsetX = iconOffsetX;
        mIconOffsetY = iconOffsetY;
        mTextIconOffsetX = textOffsetX;
        mTextIconOffsetY = textOffsetY;
    }

    /**
     * Add an off set to the common text display
     *
     * @param textXOffset
     * @param textYOffset
     */
    public void setUniqueTextDisplayOffset(float textXOffset, float textYOffset) {
        mUniqueTextXOffset = textXOffset;
        mUniqueTextYOffset = textYOffset;
    }

    /**
     * Add an off set to the range display
     *
     * @param x
     */
    public void setRangeLineDisplayOffset(float x, float y) {
        mRangeOffsetX = x;
        mRangeOffsetY = y;
    }

    /**
     * Computes the text, range values and icon for the current type
     */
    protected void initVisualContent(WidgetFormatter widgetFormatters, boolean refreshContent) {
        if (mType == BaseConfig.WIDGET_TYPE_NONE) {
            mText = "";
            return;
        }
        // Battery types are displayed with a range
        if (mType == BaseConfig.WIDGET_TYPE_WATCH || mType == BaseConfig.WIDGET_TYPE_MOBILE) {
            // Assumes the bridge for types 18 and 1 is a BridgeBattery. mMin stays at the 0 set by
            // the reset, so the range is 0..100.
            mVal = ((BridgeBattery) mBridge).get();
            mMax = 100;
        }
        mText = mBridge.getAsText(widgetFormatters.getFormatter(mType));

        if (mBridge.needIconRefresh()) {
            freeIconForRenew();
        }
        // The icon is cached in mIcon across frames and only rebuilt, at mScale * mIconFactor,
        // after the bridge asks for a refresh or the type changes.
        if (mIcon == null) {
            mIcon = mBridge.getBitmap(mScale * mIconFactor);
        }

        // This is the cached bitmap itself, not a copy.
        mDisplayedIcon = mIcon;
    }

    public boolean isNone() {
        return mType == BaseConfig.WIDGET_TYPE_NONE;
    }

    public void noSubTextDisplay() {
        mNoSubText = true;
    }

    /**
     * Reflects the range computed by the latest display call, and is false before any display.
     */
    public boolean isRanged() {
        return (mMax != mMin);
    }

    public void oneLineTextDisplay() {
        mOneLineText = true;
    }

    public void noRange() {
        mAcceptRange = false;
    }

    public void keepComplicationIcon() {
        mKeepComplicationIcon = true;
    }
}
