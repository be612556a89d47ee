/*
 * Runs the watch face engine as the watch would, with a fixed clock, a connected phone node and
 * config arriving as data layer messages. It then checks the effect on drawn frames, painter
 * widgets, started activities, vibration and wake locks. startFace brings the engine up in
 * platform order: create, insets, surface, visibility. Each helper idles the main looper
 * afterwards, because messages and redraws are handled there. Tap positions are written in
 * 600-unit face coordinates and scaled to the 454 px surface. dateFormats alone uses no engine
 * state.
 */
package fr.beldelin.wear.watch.frameworkwear.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationText;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.feisar.WatchFaceService;
import fr.beldelin.wear.watch.feisar.WearApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkwear.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The watch face as the watch runs it: the service's engine on a round 454 px surface, its
 * config in the data layer, a phone sending data and requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceServiceTest {
    private static final String PATH = BaseConfig.BASE_PATH_WITH_FEATURE;
    /**
     * Maps face coordinates onto the 454 px surface: 110 becomes 110 * 454 / 600, about 83.2,
     * which tap truncates to 83.
     */
    private static final float SCALE = 454 / 600f;

    private Application mApplication;
    private AbstractWatchFaceService.AbstractEngine mEngine;
    private WatchFacePainter mPainter;

    @Before
    public void startFace() {
        // The clock is fixed before the service starts, so every frame and every date below reads
        // the same moment until a test moves it.
        setClock(10, 10, 0);
        mApplication = RuntimeEnvironment.getApplication();
        WearableHost.addConnectedNode("phone", "Phone");
        // The config listener service is set up before the face, so config messages delivered
        // later have a receiver.
        Robolectric.setupService(ConfigListenerService.class);
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        // The engine is driven by hand: created, given round insets and a 454 by 454 surface, made
        // visible, then idled so its startup work on the main looper has run.
        mEngine = (AbstractWatchFaceService.AbstractEngine) service.onCreateEngine();
        mEngine.onCreate(null);
        mEngine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        mEngine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 454, 454);
        mEngine.onVisibilityChanged(true);
        idle();
        // The painter exists only after the steps above; the cast to this face's painter gives
        // access to its widgets.
        mPainter = (WatchFacePainter) mEngine.mPainter;
    }

    /**
     * Sets only day, hour and minute, with seconds always 5, so tests can step across an hour or a
     * day.
     */
    private static void setClock(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, minute, 5);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone sends config keys as a message
     */
    private void sendConfig(String key, int value) {
        DataMap config = new DataMap();
        config.putInt(key, value);
        // The whole DataMap is sent as bytes on the bare feature path, the same path the stored
        // config is read from with getDataMap.
        WearableHost.deliverMessage("phone", PATH, config.toByteArray());
        idle();
    }

    private Bitmap frame() {
        // Invalidate only queues a redraw and idling runs it; the copy gives each comparison its
        // own pixels instead of the engine's live frame bitmap.
        mEngine.invalidate();
        idle();
        return mEngine.getFrame().copy(Bitmap.Config.ARGB_8888, false);
    }

    private void tap(float x, float y) {
        // Coordinates are truncated to ints, and the event time is 0.
        mEngine.onTapCommand(AbstractWatchFaceService.AbstractEngine.TAP_TYPE_TAP, (int) x, (int) y, 0);
        idle();
    }

    @Test
    public void configFromThePhoneReachesTheDrawing() {
        // Before any message, the data layer already holds the face's config, NEEDLES included.
        assertEquals(1, WearableHost.getDataMap(PATH).getInt("NEEDLES"));
        Bitmap before = frame();
        // With the clock fixed, two frames are identical, so any later difference comes from the
        // config.
        assertTrue(before.sameAs(frame()));

        sendConfig("TWELVE_MODE", 1);
        // A key sent by the phone is also written back to the data layer, not only applied to the
        // drawing.
        assertEquals(1, WearableHost.getDataMap(PATH).getInt("TWELVE_MODE"));
        assertFalse(before.sameAs(frame()));

        sendConfig("WIDGET_CENTER", BaseConfig.WIDGET_TYPE_WEEK_OF_YEAR);
        assertTrue(mPainter.mWidgetCenter.isType(BaseConfig.WIDGET_TYPE_WEEK_OF_YEAR));
        // The centre widget shows the current week of the year as Calendar computes it.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)), mPainter.mWidgetCenter.getBridgeData().getAsText("%s"));

        mEngine.onAmbientModeChanged(true);
        Bitmap reduced = frame();
        Bundle burnIn = new Bundle();
        burnIn.putBoolean(AbstractWatchFaceService.AbstractEngine.PROPERTY_BURN_IN_PROTECTION, true);
        // Burn-in protection changes the ambient frame, and AMBIENT_FULL 2 changes it again.
        mEngine.onPropertiesChanged(burnIn);
        assertFalse(reduced.sameAs(frame()));
        sendConfig("AMBIENT_FULL", 2);
        assertFalse(reduced.sameAs(frame()));
    }

    @Test
    public void phoneBatteryAndWeatherUpdateTheirWidgets() {
        assertEquals("--", mPainter.mWBatteryMobile.getBridgeData().getAsText("%s"));
        WearableHost.deliverMessage("phone", PATH + "/phonebattery", ByteBuffer.allocate(4).putFloat(0.45f).array());
        // Battery arrives as a float fraction and weather as the packed int. -125600 / 1000 gives
        // -125 tenths, which is -12.5 degrees, shown as -12°C.
        WearableHost.deliverMessage("phone", PATH + "/phoneweather", ByteBuffer.allocate(4).putInt(-125 * 1000 - 600).array());
        idle();
        assertEquals("45%", mPainter.mWBatteryMobile.getBridgeData().getAsText("%s"));
        assertEquals("-12°C", mPainter.mWidgetCenter.getBridgeData().getAsText("%s°%s"));

        sendConfig("WEATHER_UNIT", 1);
        // WEATHER_UNIT 1 switches to Fahrenheit: -12.5 * 9 / 5 + 32 = 9.5, shown as 10°F.
        assertEquals("10°F", mPainter.mWidgetCenter.getBridgeData().getAsText("%s°%s"));
    }

    @Test
    public void shortcutTapStartsItsAppUnlessTheLockerLocks() {
        sendConfig("SHORTCUT_TLEFT", BaseConfig.SHORTCUT_TIMER);
        // (110, 110) is the top-left shortcut area, and with SHORTCUT_TIMER it starts the timer
        // list.
        tap(110 * SCALE, 110 * SCALE);
        assertEquals(AlarmClock.ACTION_SHOW_TIMERS, shadowOf(mApplication).getNextStartedActivity().getAction());

        sendConfig("LOCKER", 1);
        // With LOCKER on, a tap at (105, 390) toggles the lock. The first tap locks, so the
        // shortcut tap starts nothing; the second, below, unlocks it.
        tap(105 * SCALE, 390 * SCALE);
        tap(110 * SCALE, 110 * SCALE);
        assertNull(shadowOf(mApplication).getNextStartedActivity());

        tap(105 * SCALE, 390 * SCALE);
        tap(110 * SCALE, 110 * SCALE);
        assertEquals(AlarmClock.ACTION_SHOW_TIMERS, shadowOf(mApplication).getNextStartedActivity().getAction());
    }

    @Test
    public void vibrationAndScreenOnFollowTheirSettings() {
        // All settings travel in one message: vibration between hours 8 and 20, vibration on
        // Bluetooth events, and screen-on duration setting 1.
        DataMap config = new DataMap();
        config.putInt("VIBRATE", 1);
        config.putInt("VIBRATE_FROM", 8);
        config.putInt("VIBRATE_TO", 20);
        config.putInt("VIBRATE_BLUETOOTH", 1);
        config.putInt("SCREEN_ON_DURATION", 1);
        WearableHost.deliverMessage("phone", PATH, config.toByteArray());
        idle();
        Vibrator vibrator = (Vibrator) mApplication.getSystemService(Context.VIBRATOR_SERVICE);

        // At 22:00, outside the 8 to 20 window, drawing a frame does not vibrate.
        setClock(10, 22, 0);
        frame();
        assertFalse(shadowOf(vibrator).isVibrating());

        // At 9:00 the next day, inside the window, the next frame vibrates.
        setClock(11, 9, 0);
        frame();
        assertTrue(shadowOf(vibrator).isVibrating());

        mApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        // A Bluetooth disconnect vibrates with a four-entry pattern.
        assertEquals(4, shadowOf(vibrator).getPattern().length);

        // back from ambient, the screen stays on for SCREEN_ON_DURATION 1 (10 s)
        mEngine.onAmbientModeChanged(false);
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of looper time, the wake lock taken on leaving ambient is released.
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void heartWidgetAsksForBodySensorsThenReadsTheSensorAndDrinksArriveByBroadcast() {
        sendConfig("WIDGET_LEFT", BaseConfig.WIDGET_TYPE_HEART);
        // Tapping the heart widget at (180, 170) without the body sensors permission opens the
        // watch's permission activity, asking for that permission.
        tap(180 * SCALE, 170 * SCALE);
        Intent ask = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.BODY_SENSORS, ask.getStringExtra("KEY_PERMISSIONS"));

        shadowOf(mApplication).grantPermissions(Manifest.permission.BODY_SENSORS);
        SensorManager sensors = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensors).addSensor(heart);
        // One second of looper time passes after the grant and the new sensor, before the event is
        // sent; only listeners registered by then receive the reading 72.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heart).setValues(new float[]{72}).build());
        assertEquals("72", mPainter.mWidgetLeft.getBridgeData().getAsText("%s"));

        // a tap on the coffee widget, in the mode running the widget's own action, drinks one more
        sendConfig("INTERACTIV_MODE", 0);
        sendConfig("WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_COFFEE);
        tap(420 * SCALE, 170 * SCALE);
        // In a fresh test the count starts at 0, so one tap reads 1.
        assertEquals("1", mPainter.mWidgetRight.getBridgeData().getAsText("%s"));
    }

    @Test
    public void complicationDataIsDrawn() {
        sendConfig("WIDGET_LEFT", BaseConfig.WIDGET_TYPE_COMPLICATION);
        // Choosing a complication for the left widget makes id 0 active; the right slot uses id 2,
        // as the chooser below shows.
        assertArrayEquals(new int[]{0}, mEngine.getActiveComplications());
        Bitmap before = frame();

        // New data for id 0 must change the frame.
        mEngine.onComplicationDataUpdate(0, new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                .setShortText(ComplicationText.plainText("42")).build());
        assertFalse(before.sameAs(frame()));
    }

    @Test
    public void phoneRequestsAreActedOn() {
        WearableHost.deliverMessage("phone", PATH + "/confshortcut", "SHORTCUT_BRIGHT".getBytes());
        idle();
        Intent pick = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(SettingsCustomShortcutActivity.class.getName(), pick.getComponent().getClassName());
        // SHORTCUT_BRIGHT is handed to the picker as the preference CUSTOM_SHORTCUT_VALUE3.
        assertEquals("CUSTOM_SHORTCUT_VALUE3", pick.getStringExtra("pref"));

        WearableHost.deliverMessage("phone", PATH + "/confcomp", "WIDGET_RIGHT".getBytes());
        idle();
        Intent chooser = shadowOf(mApplication).getNextStartedActivity();
        // WIDGET_RIGHT opens the complication chooser for id 2.
        assertEquals(2, chooser.getIntExtra(ComplicationHelperActivity.EXTRA_COMPLICATION_ID, -1));

        Bitmap before = frame();
        // A message with no data on this path is enough to change the next frame.
        WearableHost.deliverMessage("phone", PATH + "/watchfacetouchareas", null);
        idle();
        assertFalse(before.sameAs(frame()));
    }

    @Test
    public void dateFormats() {
        // A bare BridgeConfig rather than the engine's, so only the keys set below decide the
        // format.
        BridgeConfig config = new BridgeConfig();
        config.updateUiForKey("FORCED_US_DATE", 1);
        assertEquals(format("EEE, MMM d"), Utils.DateFormatter.getSmall().getDateAsFormat(config));
        // EUROPEAN_DATE, set after FORCED_US_DATE, takes precedence.
        config.updateUiForKey("EUROPEAN_DATE", 1);
        assertEquals(format("EEE d MMM"), Utils.DateFormatter.getSmall().getDateAsFormat(config));
        config.updateUiForKey("DATE_FORMAT", 2);
        // DATE_FORMAT 2 overrides both flags.
        assertEquals(format("dd/MM/yyyy"), Utils.DateFormatter.getSmall().getDateAsFormat(config));
        config.updateUiForKey("DATE_FORMAT", 13);
        // DATE_FORMAT 13 gives the US short form again, the same result as FORCED_US_DATE alone.
        assertEquals(format("EEE, MMM d"), Utils.DateFormatter.getSmall().getDateAsFormat(config));
    }

    private static String format(String pattern) {
        // Formats the current time in Locale.US; this is the reference the small date formatter
        // must match.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
