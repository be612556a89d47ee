package fr.beldelin.wear.watch.frameworkwear.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeDistance;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeekOfYear;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaShortcutWear;
import fr.beldelin.wear.watch.frameworkwear.utils.ScreenLocker;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * @see CanvasWatchFaceService
 */
public abstract class AbstractWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "AbstractWatchFaceServic";
    /**
     * Update rate for time in interactive mode
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Fasten this number to have a silkier seconds hand
     */
    private static final long INTERACTIVE_UPDATE_SMOOTH_RATE_MS = TimeUnit.MILLISECONDS.toMillis(80);

    /**
     * Update delay after a failed update data request
     */
    private static final long INTERACTIVE_UPDATE_DATA_RETRY_RATE_MS = TimeUnit.SECONDS.toMillis(15);

    /**
     * Update rate for data updates, normally to space off because of battery consumption
     */
    private static final long INTERACTIVE_UPDATE_DATA_RATE_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Update rate for data updates in ambient mode
     */
    private static final long INTERACTIVE_UPDATE_DATA_AMBIENT_RATE_MS = TimeUnit.SECONDS.toMillis(4 * 60);

    /**
     * Abstract Engine to use in a subclass
     * @see android.service.wallpaper.WallpaperService.Engine
     */
    public abstract class AbstractEngine extends CanvasWatchFaceService.Engine implements IInteractiveAreaUser, SensorEventListener, DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

        /* Handler message id for updating the time periodically in interactive mode. */
        static final int MSG_UPDATE_TIME = 0;

        /* pathes to watch for */
        protected PathGiver mPathGiver;

        /**
         * Statuts
         */
        protected BridgeValue<Boolean> mAmbientMode;
        private boolean mIsCharging;
        protected BridgeValue<Boolean> mDataReady;

        /**
         * Data structures
         */
        protected BridgeWeather mWeather;
        protected BridgeBattery mBatteryMobileLevel;
        protected BridgeBattery mBatteryWatchLevel;
        protected BridgeData<Integer, String> mFakeComplication;
        protected BridgeData<Integer, String> mGmailUnread;
        protected BridgeData<Integer, String> mStepsTotal;
        protected BridgeData<Integer, String> mCalories;
        protected BridgeDistance mDistance;
        protected BridgeWeekOfYear mWeekOfYear;
        protected BridgeData<Integer, String> mCoffee;
        protected BridgeData<Integer, String> mWater;
        protected BridgeConfig mConfig;

        /**
         * Surface size and painter
         */
        protected int mHeight;
        protected int mWidth;
        protected AbstractWatchFacePainter mPainter;

        ///////////////////
        // flags
        ///////////////////
        /**
         * Is it an IPhone ?
         */
        protected boolean mIsIphone = false;

        /**
         * Is "Time zone changed receiver" receiving ?
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * For the case the phone can't be contacted, make it retry once after a shorter delay
         */
        private boolean phoneNotReachableRetry = true;

        /**
         * The time of the last update received from the phone
         */
        private long lastUpdateData = -1;

        /**
         * Indicates the moment of the next update for data
         */
        private long nextUpdateData = 0;

        private long nextUpdateHeartRate = 0;

        /**
         * Indicates the moment of the next update for the weather
         */
        private long nextUpdateWeather = 0;

        /**
         * Is the interactivity enabled ?
         */
        private boolean mInteractivActivated = false;

        /**
         * True when the installed Wear app is recent enough to accept tap events
         */
        private boolean mAcceptTapEvents = false;

        /**
         * True for the case the heart sensor is actually registered
         */
        private boolean mHeartSensorRegistered = false;

        /**
         * Avoid flooding the user with permission requests
         */
        private boolean mHasChecked = false;

        /**
         * Screen shape
         */
        protected boolean mIsRound = true;
        private boolean mIsChin = false;

        /**
         * The scale of the current screen, for display adjustment
         */
        protected float mScale = 0;

        /**
         * The radius of the touch mark
         */
        protected float mTouchMarkRadius = 40;

        ///////////////////
        // System objects
        ///////////////////
        /**
         * Wakes up the screen and handles its on duration
         */
        private ScreenLocker mScreenLocker;

        private SensorManager mSensorManager;

        /**
         * Date time
         */
        Time mTime;

        ///////////////////
        // Areas manager
        ///////////////////

        private InteractiveAreaLocker mLocker;
        /**
         * a general list of areas, that enables a holistic application of processes
         */
        protected HashMap<String, InteractiveArea> mInteractiveAreas = new HashMap<>();
        /**
         * List of widgets, for simple access
         */
        protected ArrayList<InteractiveAreaComplication> mRegisteredWidgets = new ArrayList<>();
        /**
         * List of shortcuts, for simple access
         */
        protected ArrayList<InteractiveAreaShortcut> mRegisteredShortcuts = new ArrayList<>();

        ///////////////////
        // Vibration
        ///////////////////
        /**
         * The current hour of the watch
         */
        private int mCurrentHour = -1;

        ///////////////////
        // Touch overlay
        ///////////////////
        private Paint mTouchPaint;

        ///////////////////
        // Configuration
        ///////////////////

        /**
         * Vibrates every hour on the hour
         */
        private boolean mVibrate = false;

        /**
         * Vibrates when the bluetooth device is connected or disconnected
         */
        private boolean mVibrateBluetooth = false;

        /**
         * Start vibrating at this hour of the day
         */
        private int mVibrateFrom = 0;

        /**
         * Stop vibrating at this hour of the day
         */
        private int mVibrateTo = 24;

        /**
         * Right for leftys (the clock is rotated by 180°)
         */
        private boolean mLefty = false;

        /**
         * For keeping Ambiant Mode
         */
        private boolean mAmbientmodeRealValue = false;
        private boolean mKeepAmbient = false;
        private boolean mKeepAwaken = false;

        /**
         * Periodicity of weather refresh
         */
        private int mWeatherRefreshRate = 600;

        private int mHeartRefreshRate = 60;

        /**
         * Big for bigger Cards
         */
        private boolean mBigCard = false;

        /**
         * Peek for revealing the card when a notification is received
         */
        private boolean mPeekCard = false;

        /**
         * Peek for revealing the card when a notification is received during Ambient Mode
         */
        private boolean mPeekCardAmbient = false;

        /**
         * Values of peek factors at first time application
         */
        private boolean mFirstApply = true;

        /**
         * The applied values of peek factors
         */
        private boolean mBigCardApplied = false;
        private boolean mPeekCardApplied = false;
        private boolean mPeekCardAmbientApplied = false;

        /**
         * Activates the geniune interactivity
         */
        private int mInteractivMode = 2;

        /**
         * Current X touch coordinate for making a mark
         */
        private int mTouchCoordinateX = -1;

        /**
         * Current Y touch coordinate for making a mark
         */
        private int mTouchCoordinateY = -1;

        /**
         * Activate the touch area overlay
         */
        private boolean mTouchAreas = false;

        /* Handlers and Timers*/
        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();

                            ///////////////////////////////////////
                            // For the heart rate bridge
                            ///////////////////////////////////////
                            if(useWidgetOfType(BaseConfig.WIDGET_TYPE_HEART)) {
                                if (mIsCharging) {
                                    if(mHeartSensorRegistered) {
                                        Logger.d(TAG, "handleMessage: unregisterHeartSensor");
                                        unregisterHeartSensor();
                                    }

                                } else {
                                    if (!mHeartSensorRegistered && (timeMs > nextUpdateHeartRate)) {
                                        Logger.d(TAG, "handleMessage: registersensor");
                                        registerHeartSensor();
                                    }
                                }
                            }

                            checkAndUpdateData(timeMs);

                            //////////////////////////////////////
                            /// For the time sync
                            //////////////////////////////////////
                            long delay;

                            // Calculates to the next "rate" time
                            if (mConfig.getSmoothAnim()) {
                                delay = INTERACTIVE_UPDATE_SMOOTH_RATE_MS - timeMs % INTERACTIVE_UPDATE_SMOOTH_RATE_MS;
                            } else {
                                delay = INTERACTIVE_UPDATE_RATE_MS - timeMs % INTERACTIVE_UPDATE_RATE_MS;
                            }

                            // re-schedule timer
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delay);
                        }
                        break;
                }
            }
        };

        private void checkAndUpdateData(long timeMs) {
            long toWait = (nextUpdateData - timeMs);
            if (mAmbientMode.get()) {
                toWait += INTERACTIVE_UPDATE_DATA_AMBIENT_RATE_MS;
                Logger.d(TAG, "handleMessage: toWait =" + toWait + " (amb)");
            }

            // For the app setup update
            if(toWait <= 0) {
                Logger.d(TAG, "handleMessage: timeMs=" + timeMs);

                // Request for an update of bridge data
                if(mDataReady.get()) {
                    if (phoneNotReachableRetry) {
                        phoneNotReachableRetry = false;
                        nextUpdateData = timeMs + INTERACTIVE_UPDATE_DATA_RETRY_RATE_MS;
                    } else {
                        nextUpdateData = timeMs + INTERACTIVE_UPDATE_DATA_RATE_MS;
                    }

                    // Will also request the weather update if needed
                    requestHandledData(timeMs > nextUpdateWeather);

                    if (lastUpdateData != -1) {
                        if (timeMs - INTERACTIVE_UPDATE_DATA_RATE_MS * 2 > lastUpdateData) {
                            Logger.d(TAG, "handleMessage: DISCONNECTED ????");
                        }
                    }
                }
            }
        }

        protected void initializeComplications() {
            Logger.d(TAG, "initializeComplications: ");
        }

        protected void addInteractiveArea(InteractiveArea interactiveArea) {
            interactiveArea.setConfig(mConfig);
            mInteractiveAreas.put(interactiveArea.mKey, interactiveArea);
        }

        protected void addLocker(InteractiveAreaLocker locker) {
            addInteractiveArea(locker);
            mLocker = locker;
        }

        protected void addWidgetInteractiveArea(InteractiveArea interactiveArea) {
            mRegisteredWidgets.add((InteractiveAreaComplication) interactiveArea);
            addInteractiveArea(interactiveArea);
        }

        protected void addShortcutInteractiveArea(InteractiveArea interactiveArea) {
            mRegisteredShortcuts.add((InteractiveAreaShortcut) interactiveArea);
            addInteractiveArea(interactiveArea);
        }

        @Override
        public void onComplicationDataUpdate(final int complicationId, final ComplicationData complicationData) {
            // update if ticked from the outside
            Logger.d(TAG, "onComplicationDataUpdate: id: " + complicationId);
            if (complicationId >= mRegisteredWidgets.size()) {
                return;
            }
            mRegisteredWidgets.get(complicationId).onComplicationDataUpdate(complicationData);
        }

        private void setActiveComplications() {
            // Only widgets of type 8 are real complications
            int count = 0;
            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                if (mRegisteredWidgets.get(i).isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
                    count++;
                }
            }
            int ids[] = new int[count];
            count = 0;
            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                InteractiveAreaComplication widget = mRegisteredWidgets.get(i);
                if (widget.isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
                    ids[count++] = widget.getComplicationId();
                }
            }

            Logger.d(TAG, "setActiveComplications: Active complication = " + count + " [" + Arrays.toString(ids) + " ]");
            setActiveComplications(ids);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            String path = AbstractWearApplication.getInstance().getFeaturePath();

            // path giving
            mPathGiver = new PathGiver();
            mPathGiver.PATH_PHONE_WATCH_BATTERY = path + "/watchbattery";
            mPathGiver.PATH_PHONE_BATTERY = path + "/phonebattery";
            mPathGiver.PATH_PHONE_WEATHER = path + "/phoneweather";
            mPathGiver.PATH_PHONE_STEPS_COUNT = path + "/phonestepscount";
            mPathGiver.PATH_PHONE_CALORIES = path + "/phonecalories";
            mPathGiver.PATH_PHONE_DISTANCE = path + "/phonedistance";
            mPathGiver.PATH_PHONE_GMAIL = path + "/phonegmail";
            mPathGiver.PATH_PHONE_END_UPDATE = path + "/watchfaceend";
            mPathGiver.PATH_PHONE_GO_PREMIUM = path + "/watchfacepremium";

            mScreenLocker = new ScreenLocker(getBaseContext());

            Logger.activateStack(getApplicationContext());

            // Tap events need a recent enough Wear app
            mAcceptTapEvents = false;
            PackageManager pm = AbstractWatchFaceService.this.getBaseContext().getPackageManager();
            try {
                PackageInfo pInfo = pm.getPackageInfo("com.google.android.wearable.app", 0);
                if (pInfo.versionCode > 720000000) {
                    mAcceptTapEvents = true;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
                mAcceptTapEvents = false;
            }
            Logger.d(TAG, "onCreate: mAcceptTapEvents = " + mAcceptTapEvents);

            try {
                PackageInfo pInfo = pm.getPackageInfo(AbstractWatchFaceService.this.getPackageName(), 0);
                Logger.d(TAG, "onCreate: version = " + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext()) == PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE) {
                    mIsIphone = true;
                }
            }

            setWatchFaceStyle(new WatchFaceStyle.Builder(AbstractWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            mAmbientmodeRealValue = isInAmbientMode();
            mKeepAwaken = true;
            mAmbientMode = new BridgeValue<>(mAmbientmodeRealValue);
            mDataReady = new BridgeValue<>(false);
            mConfig = new BridgeConfig();
            mWeather = new BridgeWeather(0f);
            mBatteryMobileLevel = new BridgeBattery(50);
            mBatteryWatchLevel = new BridgeBattery(50);
            mFakeComplication = new BridgeData<>(-1, "");
            mGmailUnread = new BridgeData<>(0, "");
            mCoffee = new BridgeData<>(0, "");
            mWater = new BridgeData<>(0, "");
            mStepsTotal = new BridgeData<>(0, "");
            mCalories = new BridgeData<>(0, "");
            mDistance = new BridgeDistance(0, "");
            mWeekOfYear = new BridgeWeekOfYear(0, "");
            mHeartBeat = new BridgeData<>(0, "");

            mFakeComplication.setSynched();
            mWeekOfYear.setSynched();
            mCoffee.setSynched();
            mWater.setSynched();

            // Areas registered here get the config created above.
            initializeComplications();

            //////////////////////////////////////////////////////////////////////////
            // Touch to interact
            //////////////////////////////////////////////////////////////////////////
            mTouchPaint = new Paint();
            mTouchPaint.setAntiAlias(true);
            mTouchPaint.setColor(0x55FFFFFF);

            // allocate a Time to calculate the date and time
            mTime = new Time();

            // receive drink liquid
            LocalBroadcastManager.getInstance(AbstractWatchFaceService.this.getApplicationContext()).registerReceiver(mLiquidInfoReceiver, new IntentFilter("LIQUID_CHANGE"));

            mPainter = createPainter();
            mPainter.setBridgeAmbientMode(mAmbientMode);
            mPainter.setBridgeDataReady(mDataReady);
        }

        @Override
        public void onDestroy() {
            unregisterReceiver();
            unregisterHeartSensor();

            // unregister drink listeners
            LocalBroadcastManager.getInstance(AbstractWatchFaceService.this.getApplicationContext()).unregisterReceiver(mLiquidInfoReceiver);
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);

            mScreenLocker.dispose();

            removeWearableListeners();

            super.onDestroy();
        }

        /**
         * Add all wearable listeners
         */
        private void addWearableListeners() {
            Wearable.getDataClient(AbstractWatchFaceService.this).addListener(this);
            Wearable.getMessageClient(AbstractWatchFaceService.this).addListener(this);
        }

        /**
         * Remove all wearable listeners
         */
        private void removeWearableListeners() {
            Wearable.getDataClient(AbstractWatchFaceService.this).removeListener(this);
            Wearable.getMessageClient(AbstractWatchFaceService.this).removeListener(this);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mWidth = width;
            mHeight = height;

            Logger.d(TAG, "onSurfaceChanged: width=" + width + "height=" + height);
            mScale = mPainter.onSurfaceChanged(width, height);

            // Restore bitmaps
            mWeather.setBitmapInfo(null);
            mBatteryMobileLevel.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.phone), mScale);
            mBatteryWatchLevel.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.watch), mScale);
            mFakeComplication.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.complication));
            mGmailUnread.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.email));
            mWater.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.water));
            mCoffee.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.caffeine));
            mStepsTotal.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.runner));
            mCalories.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.calories));
            mDistance.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.moveddistance));
            mHeartBeat.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.heart));
            mWeekOfYear.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.week));

            mWeather.setBitmapArray(getResources().obtainTypedArray(R.array.weather_icons_array));
        }

        /**
         * Request data from the phone
         */
        private void requestHandledData(final boolean forWeatherToo) {
            Logger.d(TAG, "requestHandledData: ");
            new Thread(() -> {
                Logger.d(TAG, "run: ");
                try {
                    // Cannot request on main thread
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(AbstractWatchFaceService.this).getConnectedNodes());
                    if(nodes != null && nodes.size() > 0) {
                        if (forWeatherToo && useWidgetOfType(BaseConfig.WIDGET_TYPE_WEATHER)) {
                            nextUpdateWeather = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(900);
                            Logger.d(TAG, "run: next weather update at " + nextUpdateWeather);
                        }

                        MessageClient msgClient = Wearable.getMessageClient(AbstractWatchFaceService.this);
                        for (Node node : nodes) {
                            Logger.d(TAG, "run: on " + node.getId());

                            ArrayList<String> pathsRequested = new ArrayList<>();
                            String path = mPathGiver.PATH_PHONE_WATCH_BATTERY;
                            Logger.d(TAG, "run: Send message on " + path);
                            ByteBuffer b = ByteBuffer.allocate(4);
                            b.putFloat(mBatteryWatchLevel.get().intValue() / 100f);
                            msgClient.sendMessage(node.getId(), path, b.array());

                            path = mPathGiver.PATH_PHONE_BATTERY;
                            Logger.d(TAG, "run: Send message on " + path);
                            msgClient.sendMessage(node.getId(), path, null);
                            pathsRequested.add(path);

                            for (int i=0; i<mRegisteredWidgets.size(); i++) {
                                path = mRegisteredWidgets.get(i).getDataPath(forWeatherToo);
                                if(!"".equals(path)) {
                                    if(!pathsRequested.contains(path)) {
                                        Logger.d(TAG, "run: Send message on " + path);
                                        msgClient.sendMessage(node.getId(), path, null);
                                        pathsRequested.add(path);
                                    }
                                }
                            }
                        }
                    }
                } catch (ExecutionException | InterruptedException exception) {
                    exception.printStackTrace();
                }
            }).start();
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent event : dataEvents) {
                    if (event.getType() == DataEvent.TYPE_CHANGED) {
                        DataItem dataItem = event.getDataItem();
                        if (dataItem.getUri().getPath().equals(AbstractWearApplication.getInstance().getFeaturePath())) {
                            DataMap config = DataMapItem.fromDataItem(dataItem).getDataMap();
                            updateUiForConfigDataMap(config);
                            Logger.d(TAG, "onDataChanged: Config DataItem updated:" + config);

                            // Here we could ask for the data again
                            requestHandledData(System.currentTimeMillis() > nextUpdateWeather);
                        }
                    }
                }
            } finally {
                // Release the buffer
                dataEvents.close();
            }
        }

        /**
         * Updates the Datas and the UI with what's in the DataItem.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            String path = AbstractWearApplication.getInstance().getFeaturePath();
            WatchFaceUtil.fetchConfigDataMap(AbstractWatchFaceService.this, path, new WatchFaceUtil.FetchConfigDataMapCallback() {
                @Override
                public void onConfigDataMapFetched(DataMap startupConfig) {
                    // If the DataItem hasn't been created yet or some keys are missing (first configuration or wipe data), use the default value.
                    setDefaultValuesForMissingConfigKeys(startupConfig);
                    WatchFaceUtil.putConfigDataItem(AbstractWatchFaceService.this, path, startupConfig, null);
                    updateUiForConfigDataMap(startupConfig);

                    // Flag the data ready (Setup is finished)
                    mDataReady.set(true);
                }
            });
        }

        protected void setDefaultValuesForMissingConfigKeys(DataMap config) {
            config.putInt("CHECK_WATCH_SDK", Build.VERSION.SDK_INT);
            addIntKeyIfMissing(config, "AMBIENT_LUMINOSITY", -1);
            addIntKeyIfMissing(config, "WIDGET_HIDE_BATTERY_M", 0);
            addIntKeyIfMissing(config, "WIDGET_HIDE_BATTERY_W", 0);
            addIntKeyIfMissing(config, "WIDGET_COMPLICATION_HIDE", 0);
            addIntKeyIfMissing(config, "SHORTCUT_HIDE", 0);
            addIntKeyIfMissing(config, "WEATHER_REFRESH", 1);
            addIntKeyIfMissing(config, "HEART_REFRESH", 2);
            addIntKeyIfMissing(config, "WEATHER_UNIT", 0);
            addIntKeyIfMissing(config, "DISTANCE_UNIT", 0);
            addIntKeyIfMissing(config, "AMBIENT_FULL", 0);
            addIntKeyIfMissing(config, "AMBIENT_DECO", 1);
            addIntKeyIfMissing(config, "SECOND_DOTS", 1);
            addIntKeyIfMissing(config, "TWELVE_MODE", 0);
            addIntKeyIfMissing(config, "TOUCH_AREAS", 0);
            addIntKeyIfMissing(config, "LOCKER", 0);
            addIntKeyIfMissing(config, "VIBRATE", 0);
            addIntKeyIfMissing(config, "VIBRATE_BLUETOOTH", 0);
            addIntKeyIfMissing(config, "LEFTY", 0);
            addIntKeyIfMissing(config, "AMBIENT_KEEP", 0);
            addIntKeyIfMissing(config, "VIBRATE_FROM", 0);
            addIntKeyIfMissing(config, "VIBRATE_TO", 0);
            addIntKeyIfMissing(config, "SCREEN_ON_DURATION", 0);
            addIntKeyIfMissing(config, "TIMEZONE", 0);
            addIntKeyIfMissing(config, "BIG_CARD", 0);
            addIntKeyIfMissing(config, "EUROPEAN_DATE", 0);
            addIntKeyIfMissing(config, "SMALL_DATE", 0);
            addIntKeyIfMissing(config, "FORCED_US_DATE", 0);
            addIntKeyIfMissing(config, "INTERACTIV_MODE", 2);
            addIntKeyIfMissing(config, "LEADING_ZERO", 0);
            addIntKeyIfMissing(config, "TRANSLUCENT_CARD", 0);
            addIntKeyIfMissing(config, "AMBIENT_HIDDEN_CARD", 0);
            addIntKeyIfMissing(config, "NEEDLES", 1);
            addIntKeyIfMissing(config, "NEEDLESAMB", 1);
            addIntKeyIfMissing(config, "DIGITALAMB", 1);
            addIntKeyIfMissing(config, "BATTERYAMB", 1);
            addIntKeyIfMissing(config, "DATEAMB", 1);
            addStrKeyIfMissing(config, "DRIVER_NAME", mConfig.getDefaultWFName());
            addIntKeyIfMissing(config, "BRAND_NAME", 1);
        }

        protected void addIntKeyIfMissing(DataMap config, String key, int value) {
            if (!config.containsKey(key)) {
                config.putInt(key, value);
            }
        }

        protected void addStrKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }

        /**
         * Updates the Datas and the UI with what's in the DataItem.
         */
        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                Object value = config.get(configKey);
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    Logger.d(TAG, "updateUiForConfigDataMap: Found watch face config key: " + configKey + " -> " + value);

                    // in case of WF name
                    if (!updateUiForKey(configKey, (String) value)) {
                        continue;
                    }
                } else if (value instanceof Integer) {
                    Logger.d(TAG, "updateUiForConfigDataMap: Found watch face config key: " + configKey + " -> " + value);

                    if (!updateUiForKey(configKey, ((Integer) value).intValue())) {
                        continue;
                    }
                } else {
                    continue;
                }
                uiUpdated = true;
            }

            if (uiUpdated) {
                /// Complications
                setActiveComplications();

                // Care of Unregister heart sensor
                if (!useWidgetOfType(BaseConfig.WIDGET_TYPE_HEART)) {
                    mHasChecked = false;
                    unregisterHeartSensor();
                }

                mPainter.needGenerateBackgroundInteractive();
                invalidate();
            }
        }

        protected boolean updateUiForKey(String configKey, String value) {
            if (mPainter.updateUiForKey(this, configKey, value)) {
                return true;
            }
            return mConfig.updateUiForKey(configKey, value);
        }

        protected boolean updateUiForKey(String configKey, int value) {
            if (mPainter.updateUiForKey(this, configKey, value)) {
                return true;
            }
            switch (configKey) {
                case "WEATHER_REFRESH": {
                    int newValue = getResources().getIntArray(R.array.weather_refresh_array)[value];
                    if (newValue != mWeatherRefreshRate) {
                        nextUpdateWeather = 0;
                    }
                    mWeatherRefreshRate = newValue;
                    break;
                }
                case "HEART_REFRESH": {
                    int newValue = getResources().getIntArray(R.array.heart_refresh_array)[value];
                    if (newValue != mHeartRefreshRate) {
                        nextUpdateHeartRate = 0;
                    }
                    mHeartRefreshRate = newValue;
                    break;
                }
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
                    mPainter.needGenerateBackgroundAmbient();
                    if (mAmbientmodeRealValue || ((mKeepAmbient) && !mKeepAwaken)) {
                        updateForAmbientMode(value != 2);
                    }
                    break;
                case "AMBIENT_KEEP": {
                    boolean needProcess = (mKeepAmbient && (!mAmbientmodeRealValue) && (!mKeepAwaken));
                    mKeepAmbient = (value == 1);

                    if (!mKeepAmbient && needProcess) {
                        mAmbientMode.set(mAmbientmodeRealValue);
                        updateForAmbientMode(mAmbientmodeRealValue);
                    }
                    break;
                }
                case "VIBRATE_FROM":
                    mVibrateFrom = value;
                    break;
                case "VIBRATE_TO":
                    mVibrateTo = value;
                    if (mVibrateTo == 0) {
                        mVibrateTo = 24;
                    }
                    break;
                case "SCREEN_ON_DURATION":
                    mScreenLocker.setOverride(value);
                    break;
                case "VIBRATE_BLUETOOTH":
                    mVibrateBluetooth = (value == 1);
                    break;
                case "VIBRATE":
                    mVibrate = (value == 1);
                    break;
                case "LEFTY":
                    mLefty = (value == 1);
                    break;
                case "BIG_CARD":
                    mBigCard = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "TRANSLUCENT_CARD":
                    mPeekCard = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "AMBIENT_HIDDEN_CARD":
                    mPeekCardAmbient = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "TOUCH_AREAS":
                    mTouchAreas = (value == 1);
                    break;
                case "INTERACTIV_MODE":
                    mInteractivMode = value;
                    computeWatchFaceStyle();
                    break;
                default:
                    return mConfig.updateUiForKey(configKey, value);
            }
            return true;
        }

        /**
         * Tap events are needed as soon as a shortcut is not of type 11 or the interactive mode is not 2
         */
        private boolean shouldActivateTapEvents() {
            for(int i=0; i<mRegisteredShortcuts.size(); i++) {
                if(!mRegisteredShortcuts.get(i).isType(BaseConfig.SHORTCUT_NONE)) {
                    return true;
                }
            }

            return mInteractivMode != 2;
        }

        @Override
        public void computeWatchFaceStyle() {
            boolean interactivNeedsPatch = shouldActivateTapEvents();

            if (!mFirstApply &&
                    ((mInteractivActivated == interactivNeedsPatch) && (mBigCardApplied == mBigCard) &&
                            (mPeekCardApplied == mPeekCard) && (mPeekCardAmbientApplied == mPeekCardAmbient))) {
                return;
            }
            mFirstApply = false;
            mInteractivActivated = interactivNeedsPatch;
            mBigCardApplied = mBigCard;
            mPeekCardApplied = mPeekCard;
            mPeekCardAmbientApplied = mPeekCardAmbient;

            WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(AbstractWatchFaceService.this)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false);
            builder.setAcceptsTapEvents(mAcceptTapEvents && mInteractivActivated);
            if (mBigCardApplied) {
                builder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
            } else {
                builder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
            }
            if (mPeekCardApplied) {
                builder.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT);
            } else {
                builder.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE);
            }
            if (mPeekCardAmbientApplied) {
                builder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN);
            } else {
                builder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE);
            }
            setWatchFaceStyle(builder.build());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            Logger.d(TAG, "onVisibilityChanged: " + visible);
            if (visible) {
                addWearableListeners();

                // gather potential changes
                updateConfigDataItemAndUiOnStartup();

                registerReceiver();

                // update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                // Wake up the screen in interactive mode
                if (!isInAmbientMode()) {
                    mScreenLocker.wakeUpScreen();
                }
            } else {
                lastUpdateData = -1;

                unregisterReceiver();

                // Remove listeners for now
                removeWearableListeners();
            }

            updateTimer();
        }

        private boolean hasNoPermission(
                Context c,
                String permission) {
            return ContextCompat.checkSelfPermission(c, permission) != PackageManager.PERMISSION_GRANTED;
        }

        /**
         * To get a callback from the heart sensor, it's a one shot
         */
        private void registerHeartSensor() {
            Logger.d(TAG, "registerHeartSensor: ");
            if (mHeartSensorRegistered) {
                Logger.d(TAG, "registerHeartSensor: Already registered");
                return;
            }

            // Check permissions
            if (mHasChecked) {
                Logger.d(TAG, "registerHeartSensor: hasChecked");
                if (hasNoPermission(AbstractWatchFaceService.this.getBaseContext(), android.Manifest.permission.BODY_SENSORS)) {
                    Logger.d(TAG, "registerHeartSensor: and refused");
                    return;
                }
            } else if (hasNoPermission(AbstractWatchFaceService.this.getBaseContext(), android.Manifest.permission.BODY_SENSORS)) {
                Logger.d(TAG, "registerHeartSensor: request BODY_SENSOR2S!!");
                final Intent intent = new Intent(AbstractWatchFaceService.this.getBaseContext(), PermissionRequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("KEY_PERMISSIONS", android.Manifest.permission.BODY_SENSORS);
                AbstractWatchFaceService.this.startActivity(intent);
                mHasChecked = true;
                return;
            }
            mSensorManager = (SensorManager) AbstractWatchFaceService.this.getSystemService(SENSOR_SERVICE);
            Sensor heartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            if (heartRateSensor != null) {
                Logger.d(TAG, "registerHeartSensor: Registering sensor effectively");
                mHeartSensorRegistered = true;
                mSensorManager.registerListener(this, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Logger.d(TAG, "registerHeartSensor: No sensor available");
            }
        }

        private void unregisterHeartSensor() {
            if (mHeartSensorRegistered) {
                mSensorManager.unregisterListener(this);
                mHeartSensorRegistered = false;
            }
        }

        /**
         * For observing the timezone
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            AbstractWatchFaceService.this.registerReceiver(mTimeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            AbstractWatchFaceService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AbstractWatchFaceService.this.unregisterReceiver(mBatInfoReceiver);
            AbstractWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            AbstractWatchFaceService.this.unregisterReceiver(mBluetoothReceiver);
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Logger.d(TAG, "onTapCommand: Tap Command: " + tapType);

            switch (tapType) {
                case TAP_TYPE_TAP:
                    // The user has completed the tap gesture.
                    if (checkAndExecuteInteractivity(x, y)) {
                        return;
                    }
                    break;
            }

            invalidate();
        }

        private void displayInteractiveAreas(Canvas canvas) {
            for (Map.Entry<String, InteractiveArea> iA : mInteractiveAreas.entrySet()) {
                InteractiveArea area = iA.getValue();
                if(mConfig.getHideBattW() && area.mKey.equals("BATT_WATCH")) {
                    continue;
                }
                if(mConfig.getHideBattM() && area.mKey.equals("BATT_MOBILE")) {
                    continue;
                }
                area.drawArea(canvas);
            }
        }

        private boolean checkAndExecuteInteractivity(int x, int y) {
            Logger.d(TAG, "checkAndExecuteInteractivity: interactivMode=" + mInteractivMode);
            if (mKeepAmbient && !mKeepAwaken) {
                mKeepAwaken = true;
                mAmbientMode.set(false);
                updateForAmbientMode(false);
                updateTimer();
                invalidate();
                return true;
            }

            boolean isLocked = mConfig.getLockerActivated() && (mLocker != null) && mLocker.get();
            for (Map.Entry<String, InteractiveArea> iA : mInteractiveAreas.entrySet()) {
                String key = iA.getKey();
                InteractiveArea area = iA.getValue();
                Logger.d(TAG, "checkAndExecuteInteractivity: testing key=" + key);

                if (area.isIn(x, y)) {
                    Logger.d(TAG, "checkAndExecuteInteractivity: in " + area.mKey);
                    // always authorized to go to lock screen
                    if(area instanceof InteractiveAreaLocker) {
                        area.executeInteractivity();
                        // for locked screen
                    } else if (isLocked) {
                        Logger.d(TAG, "checkAndExecuteInteractivity: locked!");
                        Toast.makeText(AbstractWatchFaceService.this, fr.beldelin.wear.watch.framework.R.string.lockedScreen, Toast.LENGTH_LONG).show();
                        // For complication area
                    } else if (area instanceof InteractiveAreaComplication) {
                        InteractiveAreaComplication interactiveComplication = (InteractiveAreaComplication) area;
                        if (mInteractivMode == 1) {
                            // Changing the content of the complication
                            int id = interactiveComplication.getNext();
                            DataMap config = new DataMap();
                            config.putInt(interactiveComplication.mKey, id);
                            WatchFaceUtil.overwriteKeysInConfigDataMap(AbstractWatchFaceService.this, ((AbstractWearApplication) getApplication()).getFeaturePath(), config, null);
                        } else if (mInteractivMode == 0
                                || interactiveComplication.shouldDefineComplication()
                                || interactiveComplication.hasNoPerm()) {
                            interactiveComplication.executeInteractivity();
                        }
                    } else if ((area instanceof InteractiveAreaShortcut)
                            || (area instanceof InteractiveAreaWidget)
                            || (area instanceof InteractiveAreaToggle)) {
                        area.executeInteractivity();
                    }

                    mTouchCoordinateX = x;
                    mTouchCoordinateY = y;

                    // Wake up and do ambient work
                    updateTimer();
                    invalidate();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mPainter.setBurnIn(properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false));
            mPainter.setLowBitAmbient(properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false));
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            int chinSize = insets.getSystemWindowInsetBottom();
            mIsRound = insets.isRound();
            mIsChin = chinSize > 0;
            Logger.d(TAG, "onApplyWindowInsets: chinSize=" + chinSize);
            Logger.d(TAG, "onApplyWindowInsets: mIsRound=" + mIsRound);
            mPainter.setRound(mIsRound);
            mPainter.setChin(mIsChin);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if(mConfig.getAmbientFull() != 0) {
                checkAndUpdateData(System.currentTimeMillis());
            }
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Logger.d(TAG, "onAmbientModeChanged: inAmbientMode=" + inAmbientMode);

            boolean doNeedUpdate = ((mAmbientmodeRealValue != inAmbientMode) && !mKeepAmbient);
            doNeedUpdate |= (mKeepAmbient && mKeepAwaken && inAmbientMode);
            mKeepAwaken = !mKeepAmbient;
            mAmbientmodeRealValue = inAmbientMode;
            mAmbientMode.set(mKeepAmbient || inAmbientMode);
            if (!inAmbientMode) {
                mScreenLocker.wakeUpScreen();
            }

            if (doNeedUpdate) {
                updateForAmbientMode(mKeepAmbient || mAmbientmodeRealValue);
            }
        }

        public void updateForAmbientMode(boolean inAmbientMode) {
            if (inAmbientMode) {
                lastUpdateData = -1;
                if (mConfig.getAmbientFull() != 2) {
                    mPainter.updateForAmbientMode(true);
                }
            } else {
                mPainter.updateForAmbientMode(false);
            }
            invalidate();
            updateTimer();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Logger.d(TAG, "onSensorChanged: -----------------------");
            Logger.d(TAG, "onSensorChanged: " + event.sensor.getType());
            if (event.sensor.getType() == android.hardware.Sensor.TYPE_HEART_RATE) {
                if(event.values.length > 0) {
                    int heartBeat = Math.round(event.values[0]);
                    Logger.d(TAG, "onSensorChanged: " + event.sensor.getName() + " changed to: " + heartBeat);
                    if (heartBeat != 0) {
                        mHeartBeat.set(heartBeat);
                        mHeartBeat.setSynched();
                        unregisterHeartSensor();
                        nextUpdateHeartRate = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(mHeartRefreshRate);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        /**
         * Receives the coffee and water counts
         */
        private final BroadcastReceiver mLiquidInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String drinkExtra = intent.getStringExtra("LIQUID_CHANGE_DATA");
                int valueDrunk = intent.getIntExtra("LIQUID_CHANGE_VALUE", 0);

                if ("COFFEE".equals(drinkExtra)) {
                    mCoffee.set(valueDrunk);
                    Logger.d(TAG, "onReceive: mCoffee = " + valueDrunk);
                } else if ("WATER".equals(drinkExtra)) {
                    mWater.set(valueDrunk);
                    Logger.d(TAG, "onReceive: mWater = " + valueDrunk);
                } else {
                    Logger.w(TAG, "onReceive: Unknown liquid data");
                }
            }
        };


        private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.d(TAG, "onReceive mBluetoothReceiver: " + action);
                if (mVibrateBluetooth) {
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        vibrateBluetooth();
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        vibrateBluetooth();
                    }
                }
            }
        };

        /**
         * Fetch the battery info, includes level and charging state
         */
        private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                mIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

                mBatteryWatchLevel.set(((float) level) / scale);
                Logger.d(TAG, "onReceive: mBatteryWatchLevel = " + mBatteryWatchLevel);
                mBatteryWatchLevel.setSynched();
                invalidate();
            }
        };

        private boolean useWidgetOfType(int type) {
            boolean useIt = false;
            for(int i=0; i<mRegisteredWidgets.size(); i++) {
                if(mRegisteredWidgets.get(i).isType(type)) {
                    useIt = true;
                    break;
                }
            }
            return useIt;
        }

        protected BridgeData<Integer, String> mHeartBeat;

        private void vibrateHourly() {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0L, 300L, 50L, 300L, 50L, 300L};
            v.vibrate(pattern, -1);
        }

        private void vibrateBluetooth() {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0L, 300L, 50L, 300L};
            v.vibrate(pattern, -1);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();
            int hours, minutes;

            hours = mTime.hour;
            minutes = mTime.minute;
            // Vibrate every hour on the hour
            if ((mCurrentHour != hours) && (minutes == 0)) {
                if (mVibrate) {
                    if (mVibrateTo == mVibrateFrom) {
                        vibrateHourly();
                    } else if (mVibrateTo < mVibrateFrom) {
                        if (hours >= mVibrateFrom || hours <= mVibrateTo) {
                            vibrateHourly();
                        }
                    } else {
                        if (hours >= mVibrateFrom && hours <= mVibrateTo) {
                            vibrateHourly();
                        }
                    }
                }
            }

            // Reset the daily counters at midnight, also when the first minute was not drawn
            if (hours < mCurrentHour && hours == 0) {
                mStepsTotal.set(0);
                mCalories.set(0);
                mDistance.set(0);
                mCoffee.set(0);
                mWater.set(0);
            }
            mCurrentHour = hours;

            // rotate canvas for lefty mode
            if (mLefty) {
                canvas.rotate(180, mWidth / 2f, mHeight / 2f);
            }

            mPainter.draw(canvas, mTime);

            if (mTouchAreas) {
                displayInteractiveAreas(canvas);
            }

            {
                if (!isInAmbientMode() && (mTouchCoordinateX != -1)) {
                    canvas.drawCircle(mTouchCoordinateX, mTouchCoordinateY, mTouchMarkRadius * mScale, mTouchPaint);
                    mTouchCoordinateX = -1;
                    mTouchCoordinateY = -1;
                }
            }


        }

        /**
         * Restarts the {@link #mUpdateTimeHandler} timer if it should be running, otherwise
         * stops it.
         */
        protected void updateTimer() {
            Logger.d(TAG, "updateTimer: timer removed");
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                Logger.d(TAG, "updateTimer: timer added");
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void flagDataReceived() {
            lastUpdateData = System.currentTimeMillis();
            nextUpdateData = lastUpdateData + INTERACTIVE_UPDATE_DATA_RATE_MS;
            phoneNotReachableRetry = true;
        }

        @Override
        public void onMessageReceived(final MessageEvent messageEvent) {
            final String path = messageEvent.getPath();
            final byte[] data = messageEvent.getData();

            Logger.d(TAG, "onMessageReceived: " + path);
            Logger.d(TAG, "onMessageReceived: " + Arrays.toString(data));

            String featurePath = AbstractWearApplication.getInstance().getFeaturePath();
            if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_GO_PREMIUM)) {

                InAppPremiumManager.savePremium(getApplicationContext());
            } else if (path.equalsIgnoreCase(featurePath + BaseConfig.PATH_ENDPOINT_PHONE_TOUCH_AREAS)) {
                // shown until the config is applied again
                mTouchAreas = true;
                invalidate();
            } else if (path.equalsIgnoreCase(featurePath + BaseConfig.PATH_ENDPOINT_PHONE_CONFCOMP)) {
                ((InteractiveAreaComplication) mInteractiveAreas.get(new String(data))).defineComplication();
            } else if (path.equalsIgnoreCase(featurePath + BaseConfig.PATH_ENDPOINT_PHONE_CONFSHORTCUT)) {
                ((InteractiveAreaShortcutWear) mInteractiveAreas.get(new String(data))).defineCustomShortcut();
            } else {
                if (data.length == 0) {
                    Logger.d(TAG, "onMessageReceived: out!");
                    return;
                }
                if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_GMAIL)) {
                    String s = new String(data);
                    Logger.d(TAG, "onMessageReceived: data=" + s);
                    mGmailUnread.setData(s);
                    if (s.contains("noperm")) {
                        mGmailUnread.set(-1);
                    } else {
                        mGmailUnread.set(Integer.parseInt(s.split("__")[0]));
                    }
                    mGmailUnread.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mGmailUnread=" + mGmailUnread);
                } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_STEPS_COUNT)) {
                    String s = new String(data);
                    Logger.d(TAG, "onMessageReceived: data=" + s);
                    mStepsTotal.setData(s);
                    if (s.contains("noperm")) {
                        mStepsTotal.set(-1);
                    } else {
                        mStepsTotal.set(ByteBuffer.wrap(data).getInt());
                    }
                    mStepsTotal.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mStepsTotal=" + mStepsTotal);
                } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_CALORIES)) {
                    String s = new String(data);
                    Logger.d(TAG, "onMessageReceived: data=" + s);
                    mCalories.setData(s);
                    if (s.contains("noperm")) {
                        mCalories.set(-1);
                    } else {
                        mCalories.set(ByteBuffer.wrap(data).getInt());
                    }
                    mCalories.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mCalories=" + mCalories);
                } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_DISTANCE)) {
                    String s = new String(data);
                    Logger.d(TAG, "onMessageReceived: data=" + s);
                    mDistance.setData(s);
                    if (s.contains("noperm")) {
                        mDistance.set(-1);
                    } else {
                        mDistance.set(ByteBuffer.wrap(data).getInt());
                    }
                    mDistance.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mDistance=" + mDistance);
                } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_BATTERY)) {
                    mBatteryMobileLevel.set(ByteBuffer.wrap(data).getFloat());
                    mBatteryMobileLevel.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mBatteryMobileLevel=" + mBatteryMobileLevel);
                } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_WEATHER)) {
                    String s = new String(data);
                    Logger.d(TAG, "onMessageReceived: data=" + s);

                    if (s.contains("noperm")) {
                        mWeather.setData(s);
                        mWeather.set(-999f);
                    } else {
                        int val = ByteBuffer.wrap(data).getInt();
                        mWeather.setData(val + "");
                        mWeather.set(val / 1000 / 10f);
                    }
                    nextUpdateWeather = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(mWeatherRefreshRate);
                    Logger.d(TAG, "onMessageReceived: next update 2 at " + nextUpdateWeather);
                    mWeather.setSynched();
                    flagDataReceived();
                    Logger.d(TAG, "onMessageReceived: mWeather = " + mWeather);
                }
            }
        }


        /**
         * @param type The type of data desired
         * @return the {@link BridgeData} corresponding to a given widget type;
         */
        @Override
        public BridgeData<?, ?> getBridgeFromWidgetType(int type) {
            BridgeData<?, ?> bridgeData;
            switch (type) {
                case BaseConfig.WIDGET_TYPE_WEATHER:
                    bridgeData = mWeather;
                    break;
                case BaseConfig.WIDGET_TYPE_MOBILE:
                    bridgeData = mBatteryMobileLevel;
                    break;
                case BaseConfig.WIDGET_TYPE_RUNNER:
                    bridgeData = mStepsTotal;
                    break;
                case BaseConfig.WIDGET_TYPE_GMAIL:
                    bridgeData = mGmailUnread;
                    break;
                case BaseConfig.WIDGET_TYPE_HEART:
                    bridgeData = mHeartBeat;
                    break;
                case BaseConfig.WIDGET_TYPE_COMPLICATION:
                    bridgeData = mFakeComplication;
                    break;
                case BaseConfig.WIDGET_TYPE_CALORIES:
                    bridgeData = mCalories;
                    break;
                case BaseConfig.WIDGET_TYPE_DISTANCE:
                    bridgeData = mDistance;
                    break;
                case BaseConfig.WIDGET_TYPE_WEEK_OF_YEAR:
                    bridgeData = mWeekOfYear;
                    break;
                case BaseConfig.WIDGET_TYPE_COFFEE:
                    bridgeData = mCoffee;
                    break;
                case BaseConfig.WIDGET_TYPE_WATER:
                    bridgeData = mWater;
                    break;
                case BaseConfig.WIDGET_TYPE_WATCH:
                    bridgeData = mBatteryWatchLevel;
                    break;
                default:
                    bridgeData = null;
            }
            return bridgeData;
        }

        protected abstract AbstractWatchFacePainter createPainter();
    }
}
