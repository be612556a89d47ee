/*
 * Draws the face inside a phone view for the config preview. The constructor fills sample bridges
 * and builds a WatchFacePainter whose data-ready flag is always true. onSizeChanged sizes the
 * painter to a square and loads the icons, and onDraw clips that square to a circle and paints the
 * current time. Each updateUiForKey passes a setting to the painter, then to the bridges or
 * BridgeConfig, and redraws. The painter reads sample data through getBridgeFromWidgetType.
 */
package fr.beldelin.wear.watch.feisar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;
import android.view.View;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeDistance;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeekOfYear;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.frameworkmobile.preview.WatchFacePreviewView;

/**
 * The face on the phone, for the config screen's preview: drawn by the face's painter from the
 * settings it is given, with the widgets' sample values.
 */
public class WatchFaceView extends View implements WatchFacePreviewView.PreviewFace, IInteractiveAreaUser {

    private final BridgeConfig mConfig = new BridgeConfig();
    /**
     * Sample values drawn by the preview: weather 21, phone battery 80, watch battery 60, and the
     * counts below. No real data is ever read into them.
     */
    private final BridgeWeather mWeather = new BridgeWeather(21f);
    private final BridgeBattery mBatteryMobileLevel = new BridgeBattery(80);
    private final BridgeBattery mBatteryWatchLevel = new BridgeBattery(60);
    private final BridgeData<Integer, String> mComplication = new BridgeData<>(-1, "");
    private final BridgeData<Integer, String> mGmailUnread = new BridgeData<>(3, "3");
    private final BridgeData<Integer, String> mSteps = new BridgeData<>(4200, "");
    private final BridgeData<Integer, String> mCalories = new BridgeData<>(350, "");
    private final BridgeDistance mDistance = new BridgeDistance(2800, "");
    private final BridgeData<Integer, String> mHeartBeat = new BridgeData<>(70, "");
    private final BridgeWeekOfYear mWeekOfYear = new BridgeWeekOfYear(0, "");
    private final BridgeData<Integer, String> mCoffee = new BridgeData<>(2, "");
    private final BridgeData<Integer, String> mWater = new BridgeData<>(4, "");
    private final WatchFacePainter mPainter;
    private final Time mTime = new Time();
    private final Path mScreen = new Path();

    public WatchFaceView(Context context) {
        super(context);
        // Gives the weather bridge a fixed sample data string before it is marked synched.
        mWeather.setData("210800");
        // Every sample bridge is marked with setSynched before the painter is built.
        for (BridgeData<?, ?> data : new BridgeData<?, ?>[]{mWeather, mBatteryMobileLevel, mBatteryWatchLevel,
                mComplication, mGmailUnread, mSteps, mCalories, mDistance, mHeartBeat, mWeekOfYear, mCoffee, mWater}) {
            data.setSynched();
        }
        mPainter = new WatchFacePainter(context, this, new PathGiver(), mConfig);
        // Replaces the painter's default holder, which says false, with a constant true, since
        // nothing else reports data readiness for the preview.
        mPainter.setBridgeDataReady(new BridgeValue<>(true));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The face is drawn square on the smaller side: 1080 by 720 gives a 720 by 720 painter
        // surface. A zero size before layout is skipped.
        int size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        // Only the two battery bridges take the returned scale; the other icons are set without
        // it.
        float scale = mPainter.onSurfaceChanged(size, size);
        mBatteryMobileLevel.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.phone), scale);
        mBatteryWatchLevel.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.watch), scale);
        mComplication.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.complication));
        mGmailUnread.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.email));
        mWater.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.water));
        mCoffee.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.caffeine));
        mSteps.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.runner));
        mCalories.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.calories));
        mDistance.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.moveddistance));
        mHeartBeat.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.heart));
        mWeekOfYear.setBitmapInfo((BitmapDrawable) getContext().getDrawable(R.drawable.week));
        // The weather bridge gets the whole icon array rather than a single drawable.
        mWeather.setBitmapArray(getResources().obtainTypedArray(R.array.weather_icons_array));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        canvas.save();
        // Centres the square. For 1080 by 720 the shift is 180 pixels across and 0 down, matching
        // the size used in onSizeChanged.
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // the round screen of the watch
        mScreen.reset();
        mScreen.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
        // Clipping to the circle hides anything the painter draws outside the round screen.
        canvas.clipPath(mScreen);
        mTime.setToNow();
        // The painter copies hour, minute and second from mTime; draw takes the milliseconds from
        // the system clock.
        mPainter.draw(canvas, mTime);
        canvas.restore();
    }

    @Override
    public boolean updateUiForKey(String key, int value) {
        // The painter sees every key first. The four keys below are always applied to their bridge
        // or to mConfig, but the return value stays the painter's answer. Any other key goes to
        // mConfig only when the painter did not claim it.
        boolean updated = mPainter.updateUiForKey(this, key, value);
        switch (key) {
            case "WEATHER_UNIT":
                mWeather.setUnit(value);
                break;
            case "DISTANCE_UNIT":
                mDistance.setUnit(value);
                break;
            case "WEEK_ISO":
                mWeekOfYear.setIso(value == 1);
                break;
            case "AMBIENT_FULL":
                mConfig.setAmbientFull(value);
                break;
            default:
                if (!updated) {
                    updated = mConfig.updateUiForKey(key, value);
                }
                break;
        }
        // After every key, claimed or not, the painter is asked to rebuild its interactive
        // background and the view is redrawn.
        mPainter.needGenerateBackgroundInteractive();
        invalidate();
        return updated;
    }

    @Override
    public boolean updateUiForKey(String key, String value) {
        // Because of the short-circuit, mConfig only sees the key when the painter returns false.
        boolean updated = mPainter.updateUiForKey(this, key, value) || mConfig.updateUiForKey(key, value);
        mPainter.needGenerateBackgroundInteractive();
        invalidate();
        return updated;
    }

    @Override
    public BridgeData<?, ?> getBridgeFromWidgetType(int type) {
        // Maps widget type codes to the sample bridges. Codes not listed, such as 3, 5, 7 or 14 to
        // 17, return null.
        switch (type) {
            case 0:
                return mWeather;
            case 1:
                return mBatteryMobileLevel;
            case 2:
                return mSteps;
            case 4:
                return mGmailUnread;
            case 6:
                return mHeartBeat;
            case 8:
                return mComplication;
            case 9:
                return mCalories;
            case 10:
                return mDistance;
            case 11:
                return mWeekOfYear;
            case 12:
                return mCoffee;
            case 13:
                return mWater;
            case 18:
                return mBatteryWatchLevel;
            default:
                return null;
        }
    }

    @Override
    public void computeWatchFaceStyle() {
        // The phone has no watch face style to apply.
    }
}
