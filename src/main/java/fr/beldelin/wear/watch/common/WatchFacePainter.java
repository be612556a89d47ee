/*
 * Draws an analog-plus-digital watch face onto an Android Canvas and hosts its interactive areas:
 * two battery widgets, three dial complications, four corner shortcuts, a toggle and a locker. The
 * constructor loads the source bitmaps, typefaces and paints. changeSurface and setRound then
 * build scaled bitmaps and place every area in a 600-unit design space, and drawNow and
 * generateBackground read those scaled bitmaps. drawNow reuses one cached background bitmap per
 * mode, built by generateBackground with the paint colors of that moment, and layers time, date,
 * battery, widgets, shortcut labels and hands over it. updateUiForKey and updateForAmbientMode
 * rewrite the shared paints, and the needGenerateBackground methods drop the caches so the next
 * frame rebuilds them.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Layout numbers are written for a 600-unit-wide face and multiplied by mScale when used. Every
 * color setter below treats the face as ambient only when isInAmbientMode() is true and
 * getAmbientFull() is not 2, so mode 2 keeps the interactive colors in ambient.
 */
@SuppressWarnings("unused")
public class WatchFacePainter extends AbstractWatchFacePainter {
    /**
     * Both sizes are passed unscaled, next to mScale, to the three dial complications'
     * setAreaParameters.
     */
    public final static float WIDGET_FULL_PICTURE_SIZE = 114f;
    public final static float WIDGET_RANGE_COMPLICATION_SIZE = 57f;

    /**
     * Ids handed to newComplication for the dials at x 180, 300 and 420.
     */
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int CENTER_DIAL_COMPLICATION = 1;
    public static final int RIGHT_DIAL_COMPLICATION = 2;
    /**
     * Touch size given to every setAreaParameters call, always together with mScale.
     */
    public final static int TOUCH_AREA_SIZE = 40;
    /**
     * Icon factor used by every area except the locker, which passes 0.8.
     */
    public static final float ICON_FACTOR = 0.7f;
    private static final String TAG = "WatchFacePainter";

    /**
     * Loaded once from assets in the constructor: the text face goes to widget, dial and battery
     * text, the digital face to clock, seconds and date, and the shortcut face to titles and
     * shortcut labels.
     */
    private Typeface mTextTypeface, mDigitalTypeface, mShortcutTypeface;

    /**
     * Full-screen backgrounds cached by drawNow, one per mode. Null means the next frame rebuilds
     * it through generateBackground, which the needGenerateBackground methods force by recycling
     * and clearing them.
     */
    private Bitmap mGenBgInteractive, mGenBgAmbient;

    // Widget Object
    public InteractiveAreaWidget mWBatteryWatch, mWBatteryMobile;
    /**
     * The dial complications sit at design x 180, 300 and 420, y 170. When left or right is of
     * type none, a seconds or day dial is drawn in its place.
     */
    public InteractiveAreaWidget mWidgetLeft, mWidgetCenter, mWidgetRight;
    public InteractiveAreaShortcut mShortcutTLeft, mShortcutTRight, mShortcutBLeft, mShortcutBRight;
    public InteractiveAreaToggle mToggle;
    public InteractiveAreaLocker mLocker;

    // Paint objects
    private Paint mBackgroundPaint;
    /**
     * Filter for the chosen background image: none when the blend color is white, otherwise an
     * OVERLAY PorterDuff filter, as set by setBgBlenderColor.
     */
    private Paint mBlenderBgPaint;
    private Paint mNeedlesPaint;
    /**
     * Tints the seconds hands and the battbelow image with the elements color, or the ambient
     * color in true ambient.
     */
    private Paint mNeedlesSecPaint;
    /**
     * Tints the second layer of the hour and minute hands with mNeedlesColor. It is only used in
     * interactive or full-ambient frames, so its filter never switches to the ambient color.
     */
    private Paint mNeedlesColorPaint;
    /**
     * Tints the digital panel bitmap with mInteractiveColor. setBgColor clears this filter in true
     * ambient.
     */
    private Paint mBackgroundDigitalPaint;
    private Paint mTickVerySmallPaint;
    private Paint mTickSmallPaint;
    private Paint mTickBigPaint;
    private Paint mWidgetTextPaint;
    private Paint mTextBatteryPaint;
    private Paint mSecondPaint;
    private Paint mSecondSubPaint;
    private Paint mSecondBarPaint;
    private Paint mTitleBarPaint;
    private Paint mDigitalHourPaint, mDigitalHourWithTzPaint;
    private Paint mDigitalSecondsPaint;
    private Paint mDatePaint, mTzPaint;
    private Paint mTwelveTipsPaint;
    private Paint mWidgetPicPaint;
    private Paint mBattPicPaint;
    private Paint mText2BatteryPaint;
    private Paint mTickColoredBattBigPaint;
    private Paint mTickUnColoredBattBigPaint;
    private Paint mTitlePaint, mSecondTitlePaint, mShortcutPaint;
    private Paint mCandranTextPaint;
    private Paint mTickCadranSmallPaint;
    private Paint mTickCadranVerySmallPaint;
    private Paint mTickCadranBigPaint;

    // Bitmaps
    private Bitmap mHours2Bitmap;
    /**
     * Source images decoded once at resource size. changeSurface derives the scaled hand and panel
     * copies from them, and drawing only uses the scaled copies.
     */
    private Bitmap mMinutes2Bitmap;
    private Bitmap mHoursBitmap;
    private Bitmap mMinutesBitmap;
    private Bitmap mHoursABitmap;
    private Bitmap mMinutesABitmap;
    private Bitmap mSecondsBitmap;
    private Bitmap mHoursShBitmap;
    private Bitmap mMinutesShBitmap;
    private Bitmap mSecondsShBitmap;
    private Bitmap mSecondsABitmap;
    private Bitmap mSeconds2Bitmap;
    private Bitmap mBattBelowBitmap;
    private Bitmap mBgTimeBitmap;

    /**
     * Scaled copies at mScale. The overlay, ambient, digital-panel and battery-overlay ones depend
     * on round or square and come from setRound. mBgScaledBitmap can also be recycled and reloaded
     * by generateBackground.
     */
    private Bitmap mBgScaledBitmap;
    private Bitmap mBg2ScaledBitmap;
    private Bitmap mBgTimeScaledBitmap;
    private Bitmap mHours2ScaledBitmap;
    private Bitmap mMinutes2ScaledBitmap;
    private Bitmap mHoursScaledBitmap;
    private Bitmap mMinutesScaledBitmap;
    private Bitmap mHoursAScaledBitmap;
    private Bitmap mMinutesAScaledBitmap;
    private Bitmap mSecondsScaledBitmap;
    private Bitmap mHoursShScaledBitmap;
    private Bitmap mMinutesShScaledBitmap;
    private Bitmap mSecondsShScaledBitmap;
    private Bitmap mSecondsAScaledBitmap;
    private Bitmap mSeconds2ScaledBitmap;
    private Bitmap mBattBelowScaledBitmap;
    private Bitmap mBgAmbScaledBitmap;
    private Bitmap mBattWOverlayScaledBitmap;
    private Bitmap mBattMOverlayScaledBitmap;
    private Bitmap mBgDigitScaledBitmap;

    /**
     * Index into the bg_arrays typed array, read by changeSurface and generateBackground. It is
     * replaced through the BACKGROUND_IDX key.
     */
    private int mBgIdx = 8;
    /**
     * When true, generateBackground skips the background image and only the mBackgroundPaint fill
     * remains.
     */
    private boolean mBgIsPlainColor = false;
    private int mBgPlainColor = Color.BLACK;
    /**
     * Raised when BACKGROUND_IDX changes. generateBackground consumes it by recycling
     * mBgScaledBitmap and reloading from mBgIdx.
     */
    private boolean mNeedRecycleBg = false;

    // Color Cache
    private int mInteractiveColor, mNeedlesColor, mElementsColor, mInteractiveBlendBgColor;
    /**
     * Colors chosen by configuration, seeded from resources in the constructor and replaced
     * through updateUiForKey. The paints are derived from them by the set*Color methods, not read
     * live.
     */
    private int mDigitalTextColor;

    /**
     * Registers text formats per widget type, decodes every source bitmap, seeds the colors,
     * builds all paints and creates the interactive areas with their preference keys and default
     * types. Paints are sized later in changeSurface, because text sizes and strokes depend on the
     * surface width.
     */
    public WatchFacePainter(Context context, IInteractiveAreaUser iWatchFaceService, PathGiver pathGiver, BridgeConfig data) {
        super(context, data);
        // Formatter ids are widget types; the battery widgets below use the first two.
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_MOBILE, "%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_WATCH, "%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_WEATHER, "%s°%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_DISTANCE, "%s%s");

        // Bitmaps are kept at resource size here because mScale is only known once the surface
        // exists.
        Resources resources = mContext.getResources();
        mHours2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.hour2b)).getBitmap();
        mMinutes2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.minute2b)).getBitmap();
        mHoursBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.hour2a)).getBitmap();
        mMinutesBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.minute2a)).getBitmap();
        mHoursABitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.hour1a)).getBitmap();
        mMinutesABitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.minute1a)).getBitmap();
        mSecondsBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.seconds)).getBitmap();
        mHoursShBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.hour1sh)).getBitmap();
        mMinutesShBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.minute1sh)).getBitmap();
        mSecondsShBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.secondssh)).getBitmap();
        mSecondsABitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.secondsa)).getBitmap();
        mSeconds2Bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.seconds2)).getBitmap();
        mBattBelowBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.battbelow)).getBitmap();
        mBgTimeBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bgtime)).getBitmap();

        // WatchFace default setting
        mAmbientColor = Color.WHITE;
        mInteractiveColor = resources.getColor(R.color.digitalbg);
        mNeedlesColor = resources.getColor(R.color.bluegrey900_color_watch_background);
        mElementsColor = resources.getColor(R.color.cyan600_color_widgets_center);
        mInteractiveBlendBgColor = Color.WHITE;
        mDigitalTextColor = resources.getColor(R.color.digital);

        // Stroke width is left unset here and given in design units by changeSurface.
        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mDigitalTextColor);

        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        // ANDing with 0x88FFFFFF keeps the RGB channels and caps alpha at 0x88. For example,
        // 0xFF204060 becomes 0x88204060: the same hue at about half opacity, for the uncolored
        // tick paint handed to widget display.
        mTickUnColoredBattBigPaint.setColor(mDigitalTextColor & 0x88FFFFFF);

        mTextTypeface = Typeface.createFromAsset(resources.getAssets(), "Teko-SemiBold.ttf");
        mDigitalTypeface = Typeface.createFromAsset(resources.getAssets(), "conthrax.ttf");
        mShortcutTypeface = Typeface.createFromAsset(resources.getAssets(), "Roboto-Bol.ttf");

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);

        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);

        mNeedlesSecPaint = new Paint();
        mNeedlesSecPaint.setAntiAlias(true);
        mNeedlesSecPaint.setFilterBitmap(true);
        // A LightingColorFilter with add 0 multiplies each RGB channel by the given color. White
        // pixels therefore become exactly that color and darker ones are scaled down, which is how
        // every tinted bitmap here picks up a configurable color.
        mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));

        mNeedlesColorPaint = new Paint();
        mNeedlesColorPaint.setAntiAlias(true);
        mNeedlesColorPaint.setFilterBitmap(true);
        mNeedlesColorPaint.setColorFilter(new LightingColorFilter(mNeedlesColor, 0));

        mBackgroundDigitalPaint = new Paint();
        mBackgroundDigitalPaint.setFilterBitmap(true);
        mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, 0x00000000));

        mTickSmallPaint = new Paint();
        mTickSmallPaint.setColor(Color.LTGRAY);
        mTickSmallPaint.setAntiAlias(true);
        mTickSmallPaint.setStyle(Paint.Style.STROKE);

        // Paint(Paint) copies the settings at this moment. Derived paints do not follow later
        // changes to their source, which is why setDigitalTextColor and updateForAmbientMode
        // update each copy one by one.
        mTickVerySmallPaint = new Paint(mTickSmallPaint);

        mTickCadranVerySmallPaint = new Paint(mTickSmallPaint);
        mTickCadranVerySmallPaint.setColor(mDigitalTextColor);
        // The dial tick paints use FILL instead of the copied STROKE. drawLine still uses the
        // stroke width, and the dial's center circle is drawn filled.
        mTickCadranVerySmallPaint.setStyle(Paint.Style.FILL);

        mTickCadranSmallPaint = new Paint(mTickSmallPaint);
        mTickCadranSmallPaint.setColor(mDigitalTextColor);
        mTickCadranSmallPaint.setStyle(Paint.Style.FILL);

        mTickBigPaint = new Paint();
        mTickBigPaint.setColor(mElementsColor);
        mTickBigPaint.setAntiAlias(true);
        mTickBigPaint.setStyle(Paint.Style.STROKE);

        mTickCadranBigPaint = new Paint(mTickBigPaint);

        mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(mDigitalTextColor);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(mTextTypeface);
        mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);

        // Dial labels start as a copy of the widget text paint but get their own size from
        // R.dimen.mCandranTextPaint in changeSurface.
        mCandranTextPaint = new Paint(mWidgetTextPaint);

        mTextBatteryPaint = new Paint();
        mTextBatteryPaint.setStyle(Paint.Style.FILL);
        mTextBatteryPaint.setColor(Color.WHITE);
        mTextBatteryPaint.setAntiAlias(true);
        mTextBatteryPaint.setTextAlign(Paint.Align.LEFT);
        mTextBatteryPaint.setTypeface(mTextTypeface);

        mText2BatteryPaint = new Paint(mTextBatteryPaint);
        mText2BatteryPaint.setTextAlign(Paint.Align.RIGHT);

        mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(mDigitalTextColor);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
        mDigitalHourPaint.setTypeface(mDigitalTypeface);

        mDigitalHourWithTzPaint = new Paint(mDigitalHourPaint);

        mTwelveTipsPaint = new Paint(mDigitalHourPaint);
        // Right alignment makes the AM/PM marker end at design x 158, just left of the centered
        // time.
        mTwelveTipsPaint.setTextAlign(Paint.Align.RIGHT);

        mDigitalSecondsPaint = new Paint(mDigitalHourPaint);
        // Left alignment makes the two-digit seconds start at design x 436.
        mDigitalSecondsPaint.setTextAlign(Paint.Align.LEFT);

        LightingColorFilter colorFilterDigital = new LightingColorFilter(mDigitalTextColor, 0);
        mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        mWidgetPicPaint.setColorFilter(colorFilterDigital);

        LightingColorFilter colorFilterAmbient = new LightingColorFilter(Color.WHITE, 0);
        mBattPicPaint = new Paint();
        mBattPicPaint.setFilterBitmap(true);
        mBattPicPaint.setColorFilter(colorFilterAmbient);

        mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(mDigitalTextColor);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTypeface(mDigitalTypeface);

        mTzPaint = new Paint(mDatePaint);

        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.GRAY);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(mShortcutTypeface);

        mSecondTitlePaint = new Paint(mTitlePaint);

        mShortcutPaint = new Paint(mTitlePaint);

        mSecondPaint = new Paint();
        mSecondPaint.setColor(mDigitalTextColor);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        mSecondBarPaint = new Paint();
        mSecondBarPaint.setColor(mDigitalTextColor);
        mSecondBarPaint.setAntiAlias(true);
        mSecondBarPaint.setStyle(Paint.Style.FILL);

        mTitleBarPaint = new Paint();
        mTitleBarPaint.setColor(mDigitalTextColor);
        mTitleBarPaint.setAntiAlias(true);
        mTitleBarPaint.setStyle(Paint.Style.FILL);

        mSecondSubPaint = new Paint(mSecondPaint);
        // The 0x44FFFFFF mask caps alpha at 0x44, so the background row of ten second dots is a
        // faint version of the lit dots drawn over it each second.
        mSecondSubPaint.setColor(0x44ffffff & mDigitalTextColor);

        // The two battery widgets share formatter ids WIDGET_TYPE_WATCH and WIDGET_TYPE_MOBILE
        // with the "%s" formats registered above.
        mWBatteryWatch = newWidget(iWatchFaceService, "BATT_WATCH", BaseConfig.WIDGET_TYPE_WATCH, pathGiver);
        BridgeBattery bridgeBattery = (BridgeBattery) mWBatteryWatch.getBridgeData();
        // Each battery bridge gets its own resource image array: watch and mobile. drawNow draws
        // the bitmap returned by getBitmapBattery next to the level text.
        bridgeBattery.setBitmapArray(resources.obtainTypedArray(R.array.battw_arrays));

        mWBatteryMobile = newWidget(iWatchFaceService, "BATT_MOBILE", BaseConfig.WIDGET_TYPE_MOBILE, pathGiver);
        bridgeBattery = (BridgeBattery) mWBatteryMobile.getBridgeData();
        bridgeBattery.setBitmapArray(resources.obtainTypedArray(R.array.battm_arrays));

        // Left and right default to type none, so the seconds dial and the day dial are shown
        // until a widget type is chosen. The center defaults to weather, whose format appends a
        // degree sign.
        mWidgetLeft = newComplication(iWatchFaceService, "WIDGET_LEFT", BaseConfig.WIDGET_TYPE_NONE, LEFT_DIAL_COMPLICATION, pathGiver);
        mWidgetCenter = newComplication(iWatchFaceService, "WIDGET_CENTER", BaseConfig.WIDGET_TYPE_WEATHER, CENTER_DIAL_COMPLICATION, pathGiver);
        mWidgetRight = newComplication(iWatchFaceService, "WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_NONE, RIGHT_DIAL_COMPLICATION, pathGiver);

        // Each shortcut takes a preference key for a custom value and a default shortcut kind. The
        // two-letter prefix gives the corner: top or bottom, left or right.
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT", "CUSTOM_SHORTCUT_VALUE0", BaseConfig.SHORTCUT_FLASHLIGHT);
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT", "CUSTOM_SHORTCUT_VALUE1", BaseConfig.SHORTCUT_TIMER);
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT", "CUSTOM_SHORTCUT_VALUE2", BaseConfig.SHORTCUT_DESKCLOCK);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT", "CUSTOM_SHORTCUT_VALUE3", BaseConfig.SHORTCUT_STOPWATCH);

        mToggle = new InteractiveAreaToggle(mContext, "KEY_TOGGLE");
        mLocker = new InteractiveAreaLocker(mContext, "KEY_LOCKER");
    }

    /**
     * Protected factory hooks: the constructor builds all dial and battery areas through them, so
     * an override changes which area objects are used.
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser iWatchFaceService, String key, int type, int id, PathGiver pathGiver) {
        return new InteractiveAreaWidget(mContext, iWatchFaceService, key, type, pathGiver);
    }

    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser iWatchFaceService, String key, int type, PathGiver pathGiver) {
        return new InteractiveAreaWidget(mContext, iWatchFaceService, key, type, pathGiver);
    }

    protected InteractiveAreaShortcut newShortcut(String key, String preference, int defaultValue) {
        return new InteractiveAreaShortcut(mContext, key, preference, defaultValue);
    }

    @Override
    protected float getScale() {
        // The face is designed 600 units wide. A 400 px surface gives 400/600 ≈ 0.667, so the left
        // dial at x 180 lands at 120 px.
        return mWidth / 600.0f;
    }

    @Override
    public void changeSurface() {
        // Every position, bitmap size and stroke is multiplied by mScale, so mScale, mWidth and
        // mHeight must already describe the new surface. The shortcuts are placed in setRound
        // instead, because their corner distance depends on the shape.
        Resources resources = mContext.getResources();
        mLocker.setAreaParameters(105 * mScale, 390 * mScale, mScale, TOUCH_AREA_SIZE, 0.8f);
        // The toggle is centered on the face, where the hands pivot.
        mToggle.setAreaParameters(mWidth / 2, mHeight / 2, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mWBatteryMobile.setAreaParameters(500 * mScale, 260 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mWBatteryWatch.setAreaParameters(100 * mScale, 260 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);

        // Dial centers at x 180, 300 and 420 and y 170 match the dials drawn in generateBackground
        // and the day and seconds hands drawn in drawNow.
        mWidgetLeft.setAreaParameters(180 * mScale, 170 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetCenter.setAreaParameters(300 * mScale, 170 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setAreaParameters(420 * mScale, 170 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);

        // All three dials get the same icon and text offsets, so switching a dial's type does not
        // move its content.
        mWidgetLeft.setIconDisplayOffset(0.0f, -20.0f, 0.0f, 44.0f);
        mWidgetCenter.setIconDisplayOffset(0.0f, -20.0f, 0.0f, 44.0f);
        mWidgetRight.setIconDisplayOffset(0.0f, -20.0f, 0.0f, 44.0f);

        mWidgetLeft.setTextDisplayOffset(0.0f, -7.0f, 0.0f, 30.0f);
        mWidgetCenter.setTextDisplayOffset(0.0f, -7.0f, 0.0f, 30.0f);
        mWidgetRight.setTextDisplayOffset(0.0f, -7.0f, 0.0f, 30.0f);

        // Scaled sizes are truncated to int: a 30×300 image at scale 0.667 becomes 20×200. The
        // filter flag asks for bilinear smoothing during the resize.
        mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int) (mHoursBitmap.getWidth() * mScale), (int) (mHoursBitmap.getHeight() * mScale), true);
        mHours2ScaledBitmap = Bitmap.createScaledBitmap(mHours2Bitmap, (int) (mHours2Bitmap.getWidth() * mScale), (int) (mHours2Bitmap.getHeight() * mScale), true);
        mHoursAScaledBitmap = Bitmap.createScaledBitmap(mHoursABitmap, (int) (mHoursABitmap.getWidth() * mScale), (int) (mHoursABitmap.getHeight() * mScale), true);
        mHoursShScaledBitmap = Bitmap.createScaledBitmap(mHoursShBitmap, (int) (mHoursShBitmap.getWidth() * mScale), (int) (mHoursShBitmap.getHeight() * mScale), true);
        mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int) (mMinutesBitmap.getWidth() * mScale), (int) (mMinutesBitmap.getHeight() * mScale), true);
        mMinutes2ScaledBitmap = Bitmap.createScaledBitmap(mMinutes2Bitmap, (int) (mMinutes2Bitmap.getWidth() * mScale), (int) (mMinutes2Bitmap.getHeight() * mScale), true);
        mMinutesAScaledBitmap = Bitmap.createScaledBitmap(mMinutesABitmap, (int) (mMinutesABitmap.getWidth() * mScale), (int) (mMinutesABitmap.getHeight() * mScale), true);
        mMinutesShScaledBitmap = Bitmap.createScaledBitmap(mMinutesShBitmap, (int) (mMinutesShBitmap.getWidth() * mScale), (int) (mMinutesShBitmap.getHeight() * mScale), true);
        mSecondsScaledBitmap = Bitmap.createScaledBitmap(mSecondsBitmap, (int) (mSecondsBitmap.getWidth() * mScale), (int) (mSecondsBitmap.getHeight() * mScale), true);
        mSecondsShScaledBitmap = Bitmap.createScaledBitmap(mSecondsShBitmap, (int) (mSecondsShBitmap.getWidth() * mScale), (int) (mSecondsShBitmap.getHeight() * mScale), true);
        mSecondsAScaledBitmap = Bitmap.createScaledBitmap(mSecondsABitmap, (int) (mSecondsABitmap.getWidth() * mScale), (int) (mSecondsABitmap.getHeight() * mScale), true);
        mSeconds2ScaledBitmap = Bitmap.createScaledBitmap(mSeconds2Bitmap, (int) (mSeconds2Bitmap.getWidth() * mScale), (int) (mSeconds2Bitmap.getHeight() * mScale), true);
        mBattBelowScaledBitmap = Bitmap.createScaledBitmap(mBattBelowBitmap, (int) (mBattBelowBitmap.getWidth() * mScale), (int) (mBattBelowBitmap.getHeight() * mScale), true);
        mBgTimeScaledBitmap = Bitmap.createScaledBitmap(mBgTimeBitmap, (int) (mBgTimeBitmap.getWidth() * mScale), (int) (mBgTimeBitmap.getHeight() * mScale), true);

        // Only the drawable is kept, so the typed array is recycled right after reading index
        // mBgIdx.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
        BitmapDrawable bgDrawable = (BitmapDrawable) typedArray.getDrawable(mBgIdx);
        typedArray.recycle();

        Bitmap bgBitmap = bgDrawable.getBitmap();
        mBgScaledBitmap = Bitmap.createScaledBitmap(bgBitmap, (int) (bgBitmap.getWidth() * mScale), (int) (bgBitmap.getHeight() * mScale), true);

        // Strokes are given in design units: a 4-unit big tick is 2.67 px at scale 0.667.
        mTickBigPaint.setStrokeWidth(4f * mScale);
        mTickCadranBigPaint.setStrokeWidth(6f * mScale);
        mTickSmallPaint.setStrokeWidth(2f * mScale);
        mTickCadranSmallPaint.setStrokeWidth(2f * mScale);
        mTickVerySmallPaint.setStrokeWidth(1f * mScale);
        mTickCadranVerySmallPaint.setStrokeWidth(1f * mScale);
        mTickColoredBattBigPaint.setStrokeWidth(4f * mScale);
        mTickUnColoredBattBigPaint.setStrokeWidth(4f * mScale);

        mSecondPaint.setStrokeWidth(4f * mScale);
        mSecondSubPaint.setStrokeWidth(4f * mScale);
        mSecondBarPaint.setStrokeWidth(4f * mScale);
        mTitleBarPaint.setStrokeWidth(2f * mScale);

        // Text uses a separate ratio against a 320-unit width applied to dimension resources. A
        // 400 px surface gives 1.25, so a 20 px dimension becomes 25 px.
        float ratio = (mWidth / 320.f);
        Logger.d(TAG, "changeSurface: ratio = " + ratio);

        mTwelveTipsPaint.setTextSize(resources.getDimension(R.dimen.mTwelveTipsPaint) * ratio);
        mDigitalSecondsPaint.setTextSize(resources.getDimension(R.dimen.mSecondsPaint) * ratio);
        mTextBatteryPaint.setTextSize(resources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
        mText2BatteryPaint.setTextSize(resources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
        mDigitalHourPaint.setTextSize(resources.getDimension(R.dimen.mHourPaint) * ratio);
        mDigitalHourWithTzPaint.setTextSize(resources.getDimension(R.dimen.mHourWithTzPaint) * ratio);
        mDatePaint.setTextSize(resources.getDimension(R.dimen.mDatePaint) * ratio);
        mTzPaint.setTextSize(resources.getDimension(R.dimen.mTzPaint) * ratio);
        mWidgetTextPaint.setTextSize(resources.getDimension(R.dimen.mWidgetTextPaint) * ratio);
        mCandranTextPaint.setTextSize(resources.getDimension(R.dimen.mCandranTextPaint) * ratio);
        mTitlePaint.setTextSize(resources.getDimension(R.dimen.mTitlePaint) * ratio);
        mSecondTitlePaint.setTextSize(resources.getDimension(R.dimen.mSecondTitlePaint) * ratio);
        mShortcutPaint.setTextSize(resources.getDimension(R.dimen.mShortcutPaint) * ratio);
    }

    /**
     * A white blend color means no filter at all. Any other color is overlay-blended onto the
     * background image. The result only shows once the cached backgrounds are rebuilt, because
     * generateBackground bakes it into a bitmap.
     */
    private void setBgBlenderColor() {
        Paint paint = mBlenderBgPaint;
        if (mInteractiveBlendBgColor == Color.WHITE) {
            paint.setColorFilter(null);
        } else {
            paint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor, PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * In true ambient the digital panel is drawn untinted. Otherwise it is multiplied by
     * mInteractiveColor, rebuilt here so a new BG_COLOR takes effect.
     */
    private void setBgColor() {
        Paint paint = mBackgroundDigitalPaint;
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            paint.setColorFilter(null);
        } else {
            paint.setColorFilter(new LightingColorFilter(mInteractiveColor, 0x00000000));
        }
    }

    /**
     * Pushes one color into every text, tick and widget paint: mAmbientColor in true ambient,
     * mDigitalTextColor otherwise. Called from updateUiForKey and on each ambient switch.
     */
    private void setDigitalTextColor() {
        int colFilter = mDigitalTextColor;
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            colFilter = mAmbientColor;
            mTickCadranSmallPaint.setColor(colFilter);
            mTickCadranVerySmallPaint.setColor(colFilter);
            mTwelveTipsPaint.setColor(colFilter);
            mDigitalSecondsPaint.setColor(colFilter);
            mSecondPaint.setColor(colFilter);
            mSecondBarPaint.setColor(colFilter);
            mTitleBarPaint.setColor(colFilter);
            // In true ambient the second-dot background row gets the full ambient color, not the
            // dimmed 0x44 version used when interactive.
            mSecondSubPaint.setColor(colFilter);
            mDigitalHourPaint.setColor(colFilter);
            mDigitalHourWithTzPaint.setColor(colFilter);

            LightingColorFilter lightingColorFilterAmbient = new LightingColorFilter(colFilter, 0);
            mWidgetTextPaint.setColor(colFilter);
            mCandranTextPaint.setColor(colFilter);

            mWidgetPicPaint.setColorFilter(lightingColorFilterAmbient);
            mTickColoredBattBigPaint.setColor(colFilter);
            // Same 0x88 alpha cap as in the constructor, so uncolored ticks stay half-transparent
            // in ambient too.
            mTickUnColoredBattBigPaint.setColor(colFilter & 0x88FFFFFF);
            mDatePaint.setColor(colFilter);
            mTzPaint.setColor(colFilter);
        } else {
            mTickCadranSmallPaint.setColor(colFilter);
            mTickCadranVerySmallPaint.setColor(colFilter);
            mTwelveTipsPaint.setColor(colFilter);
            mDigitalSecondsPaint.setColor(colFilter);
            mSecondPaint.setColor(colFilter);
            mSecondBarPaint.setColor(colFilter);
            mTitleBarPaint.setColor(colFilter);
            // Recomputed from the current text color each time, so a new DIGIT_TEXT_COLOR also
            // changes the faint dot row.
            mSecondSubPaint.setColor(0x44ffffff & colFilter);
            mDigitalHourPaint.setColor(colFilter);
            mDigitalHourWithTzPaint.setColor(colFilter);

            mWidgetPicPaint.setColorFilter(new LightingColorFilter(colFilter, 0));
            mWidgetTextPaint.setColor(colFilter);
            mCandranTextPaint.setColor(colFilter);
            mTickColoredBattBigPaint.setColor(colFilter);
            mTickUnColoredBattBigPaint.setColor(colFilter & 0x88FFFFFF);
            mDatePaint.setColor(colFilter);
            mTzPaint.setColor(colFilter);
        }
    }

    /**
     * Big ticks and the seconds-hand filter follow the elements color, or the ambient color in
     * true ambient. The battbelow image shares the seconds filter, so it follows the elements
     * color when the background is regenerated.
     */
    private void setElementsColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mTickBigPaint.setColor(mAmbientColor);
            mTickCadranBigPaint.setColor(mAmbientColor);
            mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
        } else {
            mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));
            mTickBigPaint.setColor(mElementsColor);
            mTickCadranBigPaint.setColor(mElementsColor);
        }
    }

    /**
     * The plain background fill turns black in true ambient and uses the chosen plain color
     * otherwise.
     */
    private void setBgPlainColor() {
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            mBackgroundPaint.setColor(Color.BLACK);
        } else {
            mBackgroundPaint.setColor(mBgPlainColor);
        }
    }

    @Override
    public boolean updateUiForKey(IInteractiveAreaUser iWatchFaceService, String key, int value) {
        if (key.equals("BACKGROUND_SW")) {
            // Only the flag changes here. generateBackground reads it, so the switch shows when a
            // cached background is rebuilt.
            mBgIsPlainColor = value == 1;
        } else if (key.equals("BACKGROUND_COL")) {
            if (value != mBgPlainColor) {
                Logger.d(TAG, "updateUiForKey: mBgPlainColor value=" + value);
                mBgPlainColor = value;
                setBgPlainColor();
            }
        } else if (key.equals("BACKGROUND_IDX")) {
            // The new image is not loaded here. mNeedRecycleBg makes the next generateBackground
            // recycle and reload it.
            if (mBgIdx != value) {
                mBgIdx = value;
                mNeedRecycleBg = true;
                Logger.d(TAG, "updateUiForKey: Update Bg");
            }
        } else if (key.equals("BG_COLOR")) {
            if (value != mInteractiveColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveColor value=" + value);
                mInteractiveColor = value;
                setBgColor();
            }
        } else if (key.equals("DIGIT_TEXT_COLOR")) {
            if (value != mDigitalTextColor) {
                Logger.d(TAG, "updateUiForKey: mDigitalTextColor value=" + value);
                mDigitalTextColor = value;
                setDigitalTextColor();
            }
        } else if (key.equals("NEEDLES_COLOR")) {
            if (value != mNeedlesColor) {
                Logger.d(TAG, "updateUiForKey: mNeedlesColor value=" + value);
                mNeedlesColor = value;
                // The filter is replaced directly without an ambient test, since this paint is
                // only used in frames that keep interactive colors.
                mNeedlesColorPaint.setColorFilter(new LightingColorFilter(mNeedlesColor, 0));
            }
        } else if (key.equals("ELEMENTS_COLOR")) {
            if (value != mElementsColor) {
                Logger.d(TAG, "updateUiForKey: mElementsColor value=" + value);
                mElementsColor = value;
                setElementsColor();
            }
        } else if (key.equals("BG_BLEND_COLOR")) {
            if (value != mInteractiveBlendBgColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveBlendBgColor value=" + value);
                mInteractiveBlendBgColor = value;
                setBgBlenderColor();
            }
        } else if (key.equals("SHORTCUT_TLEFT")) {
            // After a shortcut changes type, computeWatchFaceStyle is called on the service.
            // Shortcut labels are drawn from the area objects in drawNow.
            mShortcutTLeft.setType(value);
            iWatchFaceService.computeWatchFaceStyle();
        } else if (key.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight.setType(value);
            iWatchFaceService.computeWatchFaceStyle();
        } else if (key.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight.setType(value);
            iWatchFaceService.computeWatchFaceStyle();
        } else if (key.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft.setType(value);
            iWatchFaceService.computeWatchFaceStyle();
        } else if (key.equals("WIDGET_LEFT")) {
            // Dial widgets only change type. drawNow checks isNone on each frame to choose between
            // the widget and the built-in dial.
            mWidgetLeft.setType(value);
        } else if (key.equals("WIDGET_CENTER")) {
            mWidgetCenter.setType(value);
        } else if (key.equals("WIDGET_RIGHT")) {
            mWidgetRight.setType(value);
        } else {
            return super.updateUiForKey(iWatchFaceService, key, value);
        }
        return true;
    }

    @Override
    public void updateForAmbientMode(boolean inAmbientMode) {
        if (inAmbientMode) {
            setElementsColor();
            setDigitalTextColor();
            setBgColor();
            setBgPlainColor();

            // Battery images, battery text, shortcut labels, small ticks and the non-colored hand
            // layers take the ambient color in every ambient mode, including full mode 2.
            mBattPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));

            mTextBatteryPaint.setColor(mAmbientColor);
            mText2BatteryPaint.setColor(mAmbientColor);

            mShortcutPaint.setColor(mAmbientColor);

            mTickSmallPaint.setColor(mAmbientColor);
            mTickVerySmallPaint.setColor(mAmbientColor);
            mNeedlesPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));

            // Paints missing from this list, such as mBlenderBgPaint and mBackgroundDigitalPaint,
            // keep their anti-alias setting.
            if (mLowBitAmbient) {
                mTickColoredBattBigPaint.setAntiAlias(false);
                mTickUnColoredBattBigPaint.setAntiAlias(false);
                mTickBigPaint.setAntiAlias(false);
                mTickCadranBigPaint.setAntiAlias(false);
                mBackgroundPaint.setAntiAlias(false);
                mWidgetTextPaint.setAntiAlias(false);
                mCandranTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mTwelveTipsPaint.setAntiAlias(false);
                mDigitalSecondsPaint.setAntiAlias(false);
                mTextBatteryPaint.setAntiAlias(false);
                mText2BatteryPaint.setAntiAlias(false);
                mDigitalHourPaint.setAntiAlias(false);
                mDigitalHourWithTzPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mTzPaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mShortcutPaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mSecondBarPaint.setAntiAlias(false);
                mTitleBarPaint.setAntiAlias(false);
                mSecondSubPaint.setAntiAlias(false);
                mTickSmallPaint.setAntiAlias(false);
                mTickCadranSmallPaint.setAntiAlias(false);
                mTickVerySmallPaint.setAntiAlias(false);
                mTickCadranVerySmallPaint.setAntiAlias(false);
            }
        } else {
            setElementsColor();
            setDigitalTextColor();
            setBgColor();
            setBgPlainColor();

            // Interactive defaults restored: white battery images and text, gray shortcut labels,
            // light-gray small ticks and unfiltered hand bitmaps.
            mBattPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));

            mTextBatteryPaint.setColor(Color.WHITE);
            mText2BatteryPaint.setColor(Color.WHITE);

            mShortcutPaint.setColor(Color.GRAY);

            mTickSmallPaint.setColor(Color.LTGRAY);
            mTickVerySmallPaint.setColor(Color.LTGRAY);
            mNeedlesPaint.setColorFilter(null);

            mTickColoredBattBigPaint.setAntiAlias(true);
            mTickUnColoredBattBigPaint.setAntiAlias(true);
            mTickBigPaint.setAntiAlias(true);
            mTickCadranBigPaint.setAntiAlias(true);
            mBackgroundPaint.setAntiAlias(true);
            mWidgetTextPaint.setAntiAlias(true);
            mCandranTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mTwelveTipsPaint.setAntiAlias(true);
            mDigitalSecondsPaint.setAntiAlias(true);
            mTextBatteryPaint.setAntiAlias(true);
            mText2BatteryPaint.setAntiAlias(true);
            mDigitalHourPaint.setAntiAlias(true);
            mDigitalHourWithTzPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mTzPaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mShortcutPaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mSecondBarPaint.setAntiAlias(true);
            mTitleBarPaint.setAntiAlias(true);
            mSecondSubPaint.setAntiAlias(true);
            mTickSmallPaint.setAntiAlias(true);
            mTickCadranSmallPaint.setAntiAlias(true);
            mTickVerySmallPaint.setAntiAlias(true);
            mTickCadranVerySmallPaint.setAntiAlias(true);
        }
    }

    @Override
    public void setRound(boolean isRound) {
        super.setRound(isRound);

        // Corners are 110 design units in on round faces and 79 on square ones. At scale 0.667 on
        // a 400 px face, the round top-right shortcut sits at (326.7, 73.3).
        if (isRound) {
            mShortcutTLeft.setAreaParameters(110 * mScale, 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutTRight.setAreaParameters(mWidth - 110 * mScale, 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBLeft.setAreaParameters(110 * mScale, mHeight - 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBRight.setAreaParameters(mWidth - 110 * mScale, mHeight - 110 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        } else {
            mShortcutTLeft.setAreaParameters(79 * mScale, 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutTRight.setAreaParameters(mWidth - 79 * mScale, 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBLeft.setAreaParameters(79 * mScale, mHeight - 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBRight.setAreaParameters(mWidth - 79 * mScale, mHeight - 79 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        }

        Resources resources = mContext.getResources();

        Drawable drawableBg;
        Drawable drawableBgAmb;
        Drawable drawableBgDig;
        Drawable drawableM;
        Drawable drawableW;

        // mIsRound is read after super.setRound has run. Only the overlay, ambient and
        // digital-panel images differ by shape.
        if (mIsRound) {
            drawableBg = resources.getDrawable(R.drawable.bgoverlay);
            drawableBgAmb = resources.getDrawable(R.drawable.bgambient);
            drawableBgDig = resources.getDrawable(R.drawable.bgdigital);
            drawableM = resources.getDrawable(R.drawable.battmbg);
            drawableW = resources.getDrawable(R.drawable.battwbg);
        } else {
            drawableBg = resources.getDrawable(R.drawable.bgoverlaysq);
            drawableBgAmb = resources.getDrawable(R.drawable.bgambientsq);
            drawableBgDig = resources.getDrawable(R.drawable.bgdigitalsq);
            // The battery overlay images are the same on both shapes.
            drawableM = resources.getDrawable(R.drawable.battmbg);
            drawableW = resources.getDrawable(R.drawable.battwbg);
        }

        Bitmap bitmapBg = ((BitmapDrawable) drawableBg).getBitmap();
        mBg2ScaledBitmap = Bitmap.createScaledBitmap(bitmapBg, (int) (bitmapBg.getWidth() * mScale), (int) (bitmapBg.getHeight() * mScale), true);

        bitmapBg = ((BitmapDrawable) drawableBgAmb).getBitmap();
        mBgAmbScaledBitmap = Bitmap.createScaledBitmap(bitmapBg, (int) (bitmapBg.getWidth() * mScale), (int) (bitmapBg.getHeight() * mScale), true);

        bitmapBg = ((BitmapDrawable) drawableBgDig).getBitmap();
        mBgDigitScaledBitmap = Bitmap.createScaledBitmap(bitmapBg, (int) (bitmapBg.getWidth() * mScale), (int) (bitmapBg.getHeight() * mScale), true);

        bitmapBg = ((BitmapDrawable) drawableW).getBitmap();
        mBattWOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmapBg, (int) (bitmapBg.getWidth() * mScale), (int) (bitmapBg.getHeight() * mScale), true);

        bitmapBg = ((BitmapDrawable) drawableM).getBitmap();
        mBattMOverlayScaledBitmap = Bitmap.createScaledBitmap(bitmapBg, (int) (bitmapBg.getWidth() * mScale), (int) (bitmapBg.getHeight() * mScale), true);
    }

    @Override
    public void needGenerateBackgroundAmbient() {
        if (mGenBgAmbient != null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    @Override
    public void needGenerateBackgroundInteractive() {
        if (mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    @Override
    protected void drawNow(Canvas canvas) {
        Bitmap bgBitmap;

        int ambientMode = mConfig.getAmbientFull();

        boolean inAmbientMode = isInAmbientMode();

        // Interactive frames always use a full-panel background. Ambient frames use one only when
        // the full mode is 2, and both caches persist until a needGenerateBackground call clears
        // them.
        if (!inAmbientMode) {
            if (mGenBgInteractive == null) {
                mGenBgInteractive = generateBackground(true);
            }
            bgBitmap = mGenBgInteractive;
        } else {
            if (mGenBgAmbient == null) {
                mGenBgAmbient = generateBackground(ambientMode == 2);
            }
            bgBitmap = mGenBgAmbient;

        }

        // Drawn at the origin with no paint, since all tinting was already baked in by
        // generateBackground.
        canvas.drawBitmap(bgBitmap, 0, 0, null);

        float centerX = mWidth / 2.0f;
        float centerY = mHeight / 2.0f;

        // Hours are treated as 0 to 23, as the AM test below shows.
        int hours = mTime.getHours();
        int minutes = mTime.getMinutes();
        int seconds = mTime.getSeconds();
        int milliSeconds = mTime.getMilliSeconds();

        String timeFormat;
        // With leading zero, 9:05 prints as "09:05"; without it, "9:05". Minutes always keep two
        // digits.
        if (mConfig.getLeadingZero()) {
            timeFormat = "%02d:%02d";
        } else {
            timeFormat = "%d:%02d";
        }

        // The date shows when interactive, in full ambient, or when the date-in-ambient option is
        // on. The second time zone uses the same test.
        if (!inAmbientMode || mConfig.getAmbientFull() == 2 || mConfig.getDateAmb()) {
            /* CALENDAR */
            if (mConfig.getSecondTimezone() != 0) {
                String[] timezonesID = mContext.getResources().getStringArray(R.array.timezones);
                // Zero means no second zone, so configuration value n selects array entry n−1.
                TimeZone timeZone = TimeZone.getTimeZone(timezonesID[mConfig.getSecondTimezone() - 1]);
                Calendar localcalendar = Calendar.getInstance(timeZone);
                int hourOfDay = localcalendar.get(Calendar.HOUR_OF_DAY);
                int minute = localcalendar.get(Calendar.MINUTE);

                // The city label is the last part of the zone id with underscores turned to
                // spaces: "America/New_York" becomes "NEW YORK".
                String[] split = timeZone.getID().split("/");
                String city = split[(split.length - 1)];
                city = city.replace("_", " ");

                String text;

                if (mConfig.getTwelveMode()) {
                    // 12-hour mapping: 0 gives 12, 13 gives 1, and 12 stays 12 with PM. For
                    // example, 00:40 shows "12:40 AM".
                    int hh = (hourOfDay == 0) ? 12 : ((hourOfDay > 12) ? (hourOfDay - 12) : hourOfDay);
                    text = String.format(timeFormat, hh, minute);
                    if (hourOfDay < 12) {
                        text += " AM";
                    } else {
                        text += " PM";
                    }
                } else {
                    text = String.format(timeFormat, hourOfDay, minute);
                }
                text += (" - " + city.toUpperCase());

                // The zone line sits at design y 432. The main time then moves up from 425 to 408
                // and uses its own with-zone text size.
                canvas.drawText(text, centerX, 432 * mScale, mTzPaint);
            }
            // The date is always drawn at y 470 in this block, with or without a second zone.
            canvas.drawText(Utils.DateFormatter.getSmall().getDateAsFormat(mConfig).toUpperCase(), centerX, 470 * mScale, mDatePaint);
        }

        /* DIGITS */
        if (!inAmbientMode || mConfig.getAmbientFull() == 2 || mConfig.getDigitalAmb()) {
            // AM/PM is drawn at the left of the time, at the same height as the seconds on the
            // right.
            String text;
            if (mConfig.getTwelveMode()) {
                int hh = (hours == 0) ? 12 : ((hours > 12) ? (hours - 12) : hours);
                text = String.format(timeFormat, hh, minutes);

                if (hours < 12) {
                    canvas.drawText("AM", 158 * mScale, 342 * mScale, mTwelveTipsPaint);
                } else {
                    canvas.drawText("PM", 158 * mScale, 342 * mScale, mTwelveTipsPaint);
                }
            } else {
                text = String.format(timeFormat, hours, minutes);
            }
            if (mConfig.getSecondTimezone() == 0) {
                canvas.drawText(text, centerX, 425 * mScale, mDigitalHourPaint);
            } else {
                canvas.drawText(text, centerX, 408 * mScale, mDigitalHourWithTzPaint);
            }
        }

        /* SECOND DIGITS */
        if (!inAmbientMode) {
            // Seconds digits are drawn only in interactive frames, with no full-ambient exception.
            String text = String.format("%02d", seconds);
            canvas.drawText(text, 436 * mScale, 342 * mScale, mDigitalSecondsPaint);
        }

        /* SECONDS DOTS */
        if (mConfig.getDisplaySecondDots() && (!inAmbientMode || mConfig.getAmbientFull() == 2)) {
            // One dash per second within each ten-second block, and a multiple of ten lights all
            // ten: at 37 s, 7 dashes; at 40 s, 10. In full-ambient frames the count is 0, so only
            // the faint baked row shows.
            int dotNum;
            if (inAmbientMode) {
                dotNum = 0;
            } else {
                dotNum = seconds % 10;
                if (dotNum == 0) {
                    dotNum = 10;
                }
            }
            for (int i = 0; i < dotNum; i++) {
                // Dash i spans design x 133+34i to 161+34i: 28 units long with a 6-unit gap, so
                // ten dashes cover 133 to 467.
                canvas.drawLine((133 + i * 34) * mScale, 440 * mScale, (161 + i * 34) * mScale, 440 * mScale, mSecondPaint);
            }
        }

        // The battery block appears when interactive, in full mode 2, or with the
        // battery-in-ambient option. In mode 0 ambient only the watch level text remains.
        if (!inAmbientMode || ambientMode == 2 || mConfig.getBatteryAmb()) {
            /* BATTERY WATCH */
            if (!mConfig.getHideBattW()) {
                canvas.drawText(mWBatteryWatch.getAsText(mWidgetFormatter), 174 * mScale, 281 * mScale, mTextBatteryPaint);
                if (!inAmbientMode || ambientMode != 0) {
                    Bitmap battWBitmap = ((BridgeBattery) mWBatteryWatch.getBridgeData()).getBitmapBattery();
                    if (battWBitmap != null) {
                        canvas.drawBitmap(battWBitmap, 55 * mScale, 235 * mScale, mBattPicPaint);
                    }
                }
            }

            /* BATTERY MOBILE */
            if (!mConfig.getHideBattM() && mDataReady.get()) {
                // The mobile level needs the data-ready flag, since its value comes from outside
                // the watch. In ambient mode 0 it is hidden completely.
                if (!inAmbientMode || ambientMode != 0) {
                    canvas.drawText(mWBatteryMobile.getAsText(mWidgetFormatter), 423 * mScale, 281 * mScale, mText2BatteryPaint);
                    Bitmap battMBitmap = ((BridgeBattery) mWBatteryMobile.getBridgeData()).getBitmapBattery();
                    if (battMBitmap != null) {
                        canvas.drawBitmap(battMBitmap, 426 * mScale, 235 * mScale, mBattPicPaint);
                    }
                }
            }
        }

        /* WIDGET */
        if (!inAmbientMode || ambientMode != 0) {
            /* CADRAN DAY */
            if (mWidgetRight.isNone() && !inAmbientMode) {
                // The day dial hand turns 15° per hour over 24 hours, clockwise from the top:
                // 18:30 gives 15 × 18.5 = 277.5°.
                float newMarkX = 420 * mScale;
                float newMarkY = 170 * mScale;

                // save/rotate/restore keeps the rotation from leaking into the later layers.
                canvas.save();
                float angle = 15 * (hours + (minutes / 60.0f));
                canvas.rotate(angle, newMarkX, newMarkY);
                canvas.drawLine(newMarkX, newMarkY, newMarkX, newMarkY - 45 * mScale, mTickCadranBigPaint);
                canvas.restore();
            } else {
                // In ambient, or when the right widget has a type, the widget draws itself once
                // data is ready. The flag passed in is true when interactive styling applies.
                if (mDataReady.get()) {
                    mWidgetRight.display(canvas, mWidgetFormatter, !inAmbientMode || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
                }
            }

            if (mDataReady.get()) {
                mWidgetCenter.display(canvas, mWidgetFormatter, !inAmbientMode || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }

            /* CADRAN SECOND */
            if (mWidgetLeft.isNone() && !inAmbientMode) {
                float newMarkX = 180 * mScale;
                float newMarkY = 170 * mScale;
                canvas.save();
                // The seconds dial hand turns 6° per second: 45 s gives 270°, pointing left.
                float angle = 6 * seconds;
                canvas.rotate(angle, newMarkX, newMarkY);
                canvas.drawLine(newMarkX, newMarkY, newMarkX, newMarkY - 45 * mScale, mTickCadranBigPaint);
                canvas.restore();
            } else {
                if (mDataReady.get()) {
                    mWidgetLeft.display(canvas, mWidgetFormatter, !inAmbientMode || ambientMode == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
                }
            }
        }

        /* SHORTCUTS */
        if (!mConfig.getShortcutHide() && (!inAmbientMode || mConfig.getAmbientFull() == 2 || mConfig.getAmbientDeco())) {
            // The label arcs are inset 22 units on round faces. On square faces a negative inset
            // makes the oval larger than the screen, pushing the labels into the corners, and the
            // oval uses mWidth for both axes.
            float tLeft = 22 * mScale;
            float bLeft = 8 * mScale;
            if (!mIsRound) {
                tLeft = -10 * mScale;
                bLeft = -24 * mScale;
            }

            Path arcTop = new Path();
            // addArc measures from 3 o'clock, clockwise: this 40° arc is centered on the right
            // edge.
            arcTop.addArc(new RectF(tLeft, tLeft, mWidth - tLeft, mWidth - tLeft), -20.f, 40);

            Path arcBottom = new Path();
            // Centered on the left edge but traced with a negative sweep, so after rotation the
            // lower labels run left to right instead of upside down.
            arcBottom.addArc(new RectF(bLeft, bLeft, mWidth - bLeft, mWidth - bLeft), 200.f, -40);

            canvas.save();
            // Turning the canvas −135° carries the right-side arc to the upper left and the
            // left-side arc to the lower right. A further +90° moves them to the upper right and
            // lower left.
            canvas.rotate(-135, centerX, centerY);
            mShortcutTLeft.displayAsTextOnPath(canvas, arcTop, 0, 0, mShortcutPaint);
            mShortcutBRight.displayAsTextOnPath(canvas, arcBottom, 0, 0, mShortcutPaint);

            canvas.rotate(90, centerX, centerY);
            mShortcutTRight.displayAsTextOnPath(canvas, arcTop, 0, 0, mShortcutPaint);
            mShortcutBLeft.displayAsTextOnPath(canvas, arcBottom, 0, 0, mShortcutPaint);
            canvas.restore();
        }

        /* APP LOCKER */
        if (mConfig.getLockerActivated()) {
            mLocker.display(canvas, mWidgetPicPaint);
        }

        /* TOGGLE */
        if (mToggle.get()) {
            // With the toggle on, the frame ends here, so no hands are drawn over the face.
            return;
        }

        if (!inAmbientMode || mConfig.getAmbientFull() == 2) {
            if (mConfig.getNeedles()) {
                // The hour hand turns 30° per hour plus the minute fraction: 15:30 gives (3 + 0.5)
                // × 30 = 105°.
                float angleH = (hours % 12) + (minutes / 60.0f);

                float angle = 30 * angleH;
                canvas.save();
                // The shadow is drawn 5 units down and right and rotated about the shifted center,
                // so it stays a fixed offset below the hand at any angle.
                canvas.rotate(angle, centerX + 5 * mScale, centerY + 5 * mScale);
                canvas.drawBitmap(mHoursShScaledBitmap, centerX - mHoursShScaledBitmap.getWidth() / 2 + 5 * mScale, centerY - mHoursShScaledBitmap.getHeight() / 2 + 5 * mScale, mNeedlesPaint);
                canvas.restore();

                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mHoursScaledBitmap, centerX - mHoursScaledBitmap.getWidth() / 2, centerY - mHoursScaledBitmap.getHeight() / 2, mNeedlesPaint);
                // The hand is two bitmaps at the same spot: an untinted base with mNeedlesPaint
                // and a layer tinted by mNeedlesColorPaint.
                canvas.drawBitmap(mHours2ScaledBitmap, centerX - mHours2ScaledBitmap.getWidth() / 2, centerY - mHours2ScaledBitmap.getHeight() / 2, mNeedlesColorPaint);
                canvas.restore();


                // The minute hand turns 6° per minute plus the seconds fraction: 10:15:30 gives 6
                // × 15.5 = 93°.
                float angleM = minutes + (seconds / 60.0f);
                angle = 6 * angleM;
                canvas.save();
                canvas.rotate(angle, centerX + 5 * mScale, centerY + 5 * mScale);
                canvas.drawBitmap(mMinutesShScaledBitmap, centerX - mMinutesShScaledBitmap.getWidth() / 2 + 5 * mScale, centerY - mMinutesShScaledBitmap.getHeight() / 2 + 5 * mScale, mNeedlesPaint);
                canvas.restore();

                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mMinutesScaledBitmap, centerX - mMinutesScaledBitmap.getWidth() / 2, centerY - mMinutesScaledBitmap.getHeight() / 2, mNeedlesPaint);
                canvas.drawBitmap(mMinutes2ScaledBitmap, centerX - mMinutes2ScaledBitmap.getWidth() / 2, centerY - mMinutes2ScaledBitmap.getHeight() / 2, mNeedlesColorPaint);
                canvas.restore();

                if (!inAmbientMode) {
                    float angleS = 6 * seconds;
                    // Smooth animation adds the millisecond fraction: 12 s 500 ms gives 72 + 3 =
                    // 75° instead of jumping by whole seconds.
                    if (mConfig.getSmoothAnim()) {
                        angleS += 6.f * milliSeconds / 1000.0f;
                    }
                    canvas.save();
                    canvas.rotate(angleS, centerX + 5 * mScale, centerY + 5 * mScale);
                    canvas.drawBitmap(mSecondsShScaledBitmap, centerX - mSecondsShScaledBitmap.getWidth() / 2 + 5 * mScale, centerY - mSecondsShScaledBitmap.getHeight() / 2 + 5 * mScale, mNeedlesPaint);
                    canvas.restore();

                    canvas.save();
                    canvas.rotate(angleS, centerX, centerY);
                    canvas.drawBitmap(mSecondsScaledBitmap, centerX - mSecondsScaledBitmap.getWidth() / 2, centerY - mSecondsScaledBitmap.getHeight() / 2, mNeedlesSecPaint);
                    canvas.restore();
                } else {
                    // In full-ambient frames the seconds image is drawn unrotated at the center
                    // instead of as a moving hand.
                    canvas.drawBitmap(mSeconds2ScaledBitmap, centerX - mSeconds2ScaledBitmap.getWidth() / 2, centerY - mSeconds2ScaledBitmap.getHeight() / 2, mNeedlesSecPaint);
                }
            }
        } else {
            // In other ambient modes, single-layer ambient hands are drawn only if the
            // ambient-hands option is on, without shadows. The seconds image is drawn unrotated.
            if (mConfig.getNeedlesAmb()) {
                float angleH = (hours % 12) + (minutes / 60.0f);

                float angle = 30 * angleH;
                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mHoursAScaledBitmap, centerX - mHoursAScaledBitmap.getWidth() / 2, centerY - mHoursAScaledBitmap.getHeight() / 2, mNeedlesPaint);
                canvas.restore();


                float angleM = minutes + (seconds / 60.0f);
                angle = 6 * angleM;
                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mMinutesAScaledBitmap, centerX - mMinutesAScaledBitmap.getWidth() / 2, centerY - mMinutesAScaledBitmap.getHeight() / 2, mNeedlesPaint);
                canvas.restore();

                canvas.drawBitmap(mSecondsAScaledBitmap, centerX - mSecondsAScaledBitmap.getWidth() / 2, centerY - mSecondsAScaledBitmap.getHeight() / 2, mNeedlesPaint);
            }
        }
    }

    /**
     * Renders a full-size ARGB_8888 bitmap from the current paint colors. With pannel (or full
     * mode 2) it draws the decorated face; otherwise only the ambient decorations the options
     * allow. Colors are baked in, so later paint changes need a rebuild.
     */
    private Bitmap generateBackground(boolean pannel) {
        Bitmap bgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);

        Logger.d(TAG, "generateBackground: ");
        // A changed BACKGROUND_IDX is applied here: the old scaled image is recycled and cleared,
        // then reloaded from mBgIdx below.
        if (mNeedRecycleBg) {
            if (mBgScaledBitmap != null) {
                mBgScaledBitmap.recycle();
            }
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }

        if (mBgScaledBitmap == null) {
            TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            BitmapDrawable bgDrawable = (BitmapDrawable) typedArray.getDrawable(mBgIdx);
            typedArray.recycle();

            Bitmap bgSourceBitmap = bgDrawable.getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(bgSourceBitmap, (int) (bgSourceBitmap.getWidth() * mScale), (int) (bgSourceBitmap.getHeight() * mScale), true);
        }

        float centerX = mWidth / 2.0f;

        // The first layer is the plain fill: the chosen plain color, or black in true ambient, as
        // set by setBgPlainColor.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

        // Layer order matters: background image, digital panel at y 86, battery overlays, time
        // panel at y 308, battbelow at y 227, then the shape overlay drawn unfiltered over all of
        // them.
        if (pannel || mConfig.getAmbientFull() == 2) {
            if (!mBgIsPlainColor) {
                canvas.drawBitmap(mBgScaledBitmap, 0, 0, mBlenderBgPaint);
            }
            canvas.drawBitmap(mBgDigitScaledBitmap, centerX - mBgDigitScaledBitmap.getWidth() / 2, 86 * mScale, mBackgroundDigitalPaint);
            if (!mConfig.getHideBattM()) {
                canvas.drawBitmap(mBattMOverlayScaledBitmap, 426 * mScale, 235 * mScale, mBattPicPaint);
            }
            if (!mConfig.getHideBattW()) {
                canvas.drawBitmap(mBattWOverlayScaledBitmap, 55 * mScale, 235 * mScale, mBattPicPaint);
            }
            canvas.drawBitmap(mBgTimeScaledBitmap, centerX - mBgTimeScaledBitmap.getWidth() / 2, 308 * mScale, mWidgetPicPaint);
            // battbelow goes through mNeedlesSecPaint's filter, so it takes the elements color, or
            // the ambient color in true ambient.
            canvas.drawBitmap(mBattBelowScaledBitmap, centerX - mBattBelowScaledBitmap.getWidth() / 2, 227 * mScale, mNeedlesSecPaint);
            canvas.drawBitmap(mBg2ScaledBitmap, 0, 0, null);

            // The face name is drawn only when non-empty. The second line is a fixed string shown
            // when getBrandName is true.
            if (mConfig.getWfName().length() > 0) {
                canvas.drawText(mConfig.getWfName(), centerX, 519 * mScale, mTitlePaint);
            }
            if (mConfig.getBrandName()) {
                canvas.drawText("by Acme", centerX, 546 * mScale, mSecondTitlePaint);
            }

            // Detailed mode adds the twelve hour ticks to the fine rim ticks.
            printTick(canvas, true);

            // Built-in dials are baked only where the dial complication has no type. drawNow adds
            // their moving hands.
            if (mWidgetLeft.isNone()) {
                displayCadran(canvas, 180.0f * mScale, 170.0f * mScale, 65.0f * mScale, "sec");
            }
            if (mWidgetRight.isNone()) {
                displayCadran(canvas, 420.0f * mScale, 170.0f * mScale, 65.0f * mScale, "day");
            }

            // Faint full row of ten dashes. drawNow lights the current ones over it.
            if (mConfig.getDisplaySecondDots()) {
                for (int i = 0; i < 10; i++) {
                    canvas.drawLine((133 + i * 34) * mScale, 440 * mScale, (161 + i * 34) * mScale, 440 * mScale, mSecondSubPaint);
                }
            }

        } else {
            // The ambient decoration draws the ambient image and only the fine rim ticks. In mode
            // 1 with the battery option, the battery frames are added as well.
            if (mConfig.getAmbientDeco()) {
                canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);
                printTick(canvas, false);
            }
            if (mConfig.getAmbientFull() == 1) {
                if (mConfig.getBatteryAmb()) {
                    if (!mConfig.getHideBattM()) {
                        canvas.drawBitmap(mBattMOverlayScaledBitmap, 426 * mScale, 235 * mScale, mBattPicPaint);
                    }
                    if (!mConfig.getHideBattW()) {
                        canvas.drawBitmap(mBattWOverlayScaledBitmap, 55 * mScale, 235 * mScale, mBattPicPaint);
                    }
                }
            }
        }
        return bgBitmap;
    }

    /**
     * Draws a 60-tick dial around the given center, plus a center disc and a label 35 units below.
     * Ticks sit inside radius length: every fifth runs from length−18 to length−4, the rest from
     * length−18 to length−8. With length 65 units, big ticks span 47 to 61.
     */
    private void displayCadran(Canvas canvas, float markOriginX, float markOriginY, float length, String text) {
        float maxLoc = length - 4 * mScale;
        float minLoc = length - 18 * mScale;
        float maxLocMidle = length - 8 * mScale;
        float minLocMidle = length - 18 * mScale;
        for (int i = 0; i < 60; i++) {
            float point1AngleCos;
            float point1NewMarkX, point1NewMarkY;
            // Tick i sits at i/60 of a turn, measured clockwise from 12 o'clock: x = sin, y = −cos
            // on screen.
            double point1Angle = (float) (2 * Math.PI * i / 60);
            point1AngleCos = (float) Math.cos(point1Angle);
            point1NewMarkX = (float) Math.sin(point1Angle);
            point1NewMarkY = -point1AngleCos;

            if (i % 5 == 0) {
                float point1MarkX2 = point1NewMarkX * minLoc;
                float point1MarkX1 = point1NewMarkX * maxLoc;

                canvas.drawLine(point1MarkX2 + markOriginX, point1NewMarkY * minLoc + markOriginY, point1MarkX1 + markOriginX, point1NewMarkY * maxLoc + markOriginY, mTickCadranSmallPaint);
            } else {
                float point1MarkX2 = point1NewMarkX * minLocMidle;
                float point1MarkX1 = point1NewMarkX * maxLocMidle;

                canvas.drawLine(point1MarkX2 + markOriginX, point1NewMarkY * minLocMidle + markOriginY, point1MarkX1 + markOriginX, point1NewMarkY * maxLocMidle + markOriginY, mTickCadranVerySmallPaint);
            }
        }
        canvas.drawCircle(markOriginX, markOriginY, 10 * mScale, mTickCadranSmallPaint);
        canvas.drawText(text, markOriginX, markOriginY + 35 * mScale, mCandranTextPaint);
    }

    /**
     * Draws the rim ticks on a 240-step scale (1.5° apart), optionally with the twelve hour ticks.
     * Round faces place ticks on a circle; square faces project them onto the four edges.
     */
    private void printTick(Canvas canvas, boolean detailed) {
        float centerX = mWidth / 2.0f;
        float centerY = mHeight / 2.0f;

        if (detailed) {
            // The 12 o'clock tick is drawn wider (40 units) at y 9. The loop then rotates 30°
            // before each of the other eleven, which are 20 units wide.
            canvas.drawLine(centerX - 20 * mScale, 9 * mScale, centerX + 20 * mScale, 9 * mScale, mTickBigPaint);

            canvas.save();
            canvas.rotate(30, centerX, centerY);
            for (int i = 1; i < 12; i++) {
                // On square faces the 3, 6 and 9 ticks stay at y 9. The others are drawn 36 units
                // above the top before rotation, reaching out toward the square's edge at those
                // angles.
                if (!mIsRound && (i % 3) == 0) {
                    canvas.drawLine(centerX - 10 * mScale, 9 * mScale, centerX + 10 * mScale, 9 * mScale, mTickBigPaint);
                } else {
                    if (mIsRound) {
                        canvas.drawLine(centerX - 10 * mScale, 9 * mScale, centerX + 10 * mScale, 9 * mScale, mTickBigPaint);
                    } else {
                        canvas.drawLine(centerX - 10 * mScale, -36 * mScale, centerX + 10 * mScale, -36 * mScale, mTickBigPaint);
                    }
                }
                canvas.rotate(30, centerX, centerY);
            }
            canvas.restore();
        }

        // Radii from the center: small ticks span 18 to 4 units in from centerY, very small ones
        // 18 to 10.
        float maxLoc = centerY - 4 * mScale;
        float minLoc = centerY - 18 * mScale;
        float maxLocCircle = centerY - 10 * mScale;
        float minLocCircle = centerY - 18 * mScale;

        if (mIsRound) {
            // Step i is i × 1.5° clockwise from 12 o'clock.
            for (int i = 0; i < 240; i++) {
                float point1AngleCos;
                float point1NewMarkX, point1NewMarkY;
                double point1Angle = (float) (2 * Math.PI * i / 240);
                point1AngleCos = (float) Math.cos(point1Angle);
                point1NewMarkX = (float) Math.sin(point1Angle);
                point1NewMarkY = -point1AngleCos;


                // Multiples of 4 mark every 6°. Those that are also multiples of 5, meaning
                // multiples of 20, fall on hour positions and are skipped: i = 24 draws at 36°, i
                // = 20 does not.
                if (i % 4 == 0) {
                    if (i % 5 != 0) {
                        // Leave room for the shortcut labels when they are shown
                        if (!mConfig.getShortcutHide()) {
                            // floor(i/20) − 1 divisible by 3 selects steps 20–39, 80–99, 140–159
                            // and 200–219, the 30° sectors around the four corner shortcut labels.
                            // i = 25 gives 0 and is skipped; for i below 20 the value is −1.0,
                            // which is never skipped.
                            if ((Math.floor((double) i / 20) - 1) % 3 == 0) {
                                continue;
                            }
                        }
                        float point1MarkX2 = point1NewMarkX * minLoc;
                        float point1MarkX1 = point1NewMarkX * maxLoc;

                        canvas.drawLine(point1MarkX2 + centerX, centerY + point1NewMarkY * minLoc, point1MarkX1 + centerX, centerY + point1NewMarkY * maxLoc, mTickSmallPaint);
                    }
                } else {
                    // Very small ticks need i % 20 between 4 and 16, keeping a gap around each
                    // hour: i = 5 draws at 7.5°, i = 2 and i = 18 do not.
                    int base = i % 20;
                    if (base < 17 && base > 3) {
                        if (!mConfig.getShortcutHide()) {
                            if ((Math.floor((double) i / 20) - 1) % 3 == 0) {
                                continue;
                            }
                        }
                        float point1MarkX2 = point1NewMarkX * minLocCircle;
                        float point1MarkX1 = point1NewMarkX * maxLocCircle;

                        canvas.drawLine(point1MarkX2 + centerX, centerY + point1NewMarkY * minLocCircle, point1MarkX1 + centerX, centerY + point1NewMarkY * maxLocCircle, mTickVerySmallPaint);
                    }
                }
            }
        } else {
            // pos replays the round face's step numbers around the square. Starting at 210 for j =
            // −30 (−45°), it wraps from 239 to 0 at the top center, and each side covers 60 steps
            // before the canvas turns 90°.
            int pos = 210;
            canvas.save();
            for (int i = 0; i < 4; i++) {
                for (int j = -30; j < 30; j++) {

                    if (pos % 4 == 0) {
                        if (pos % 5 != 0) {
                            // The edge projection keeps y fixed and shifts x by tan(angle) ×
                            // distance, so ticks line up along the straight edge. j = −30 gives
                            // tan(−45°) = −1, reaching the corner.
                            double point1Angle = (float) (2 * Math.PI * j / 240);
                            float point1NewMarkX = (float) Math.tan(point1Angle);

                            canvas.drawLine(point1NewMarkX * maxLoc + centerX, centerY - maxLoc, point1NewMarkX * minLoc + centerX, centerY - minLoc, mTickSmallPaint);
                        }
                    } else {
                        int base = pos % 20;
                        if (base < 17 && base > 3) {
                            double point1Angle = (float) (2 * Math.PI * j / 240);
                            float point1NewMarkX = (float) Math.tan(point1Angle);

                            canvas.drawLine(centerX + point1NewMarkX * maxLocCircle, centerY - maxLocCircle, centerX + point1NewMarkX * minLocCircle, centerY - minLocCircle, mTickVerySmallPaint);
                        }
                    }
                    pos++;
                    if (pos == 240) {
                        pos = 0;
                    }
                }
                // The same 60-step side pattern is drawn on each of the four edges by rotating the
                // canvas about the center, and restore then undoes the four turns.
                canvas.rotate(90, centerX, centerY);
            }
            canvas.restore();
        }
    }
}
