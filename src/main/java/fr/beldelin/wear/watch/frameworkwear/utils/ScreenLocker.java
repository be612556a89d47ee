/*
 * Keeps the screen on with a bright wake lock that wakes the device, for a duration chosen by
 * index from a resource int array, then releases it from a delayed handler callback. setOverride
 * stores the duration and flags a change. wakeUpScreen then either acquires the lock and schedules
 * its release, or, when the duration is 0, cancels the pending release and drops a held lock.
 * dispose cancels and releases in the same way.
 */
package fr.beldelin.wear.watch.frameworkwear.utils;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

/**
 * Utility class to wake up the screen and put it down again after a delay.
 *
 */
public class ScreenLocker {

    private static final String TAG = "ScreenLocker";

    private final Context mContext;

    /**
     * Delay in milliseconds before release; 0 turns the wake-up off.
     */
    private int mScreenOnOverride = 0;
    /**
     * Set only when setOverride changes the duration, so a switch to 0 releases a held lock once.
     */
    private boolean mScreenOnOverrideNeeded = false;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Bound to the constructing thread's looper; the release runs there.
     */
    private final Handler mHandlerScreenOn = new Handler();

    public ScreenLocker(final Context context){
        mContext = context;
    }

    public void dispose(){
        mHandlerScreenOn.removeCallbacks(mRunReleaseLock);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void wakeUpScreen() {
        Logger.d(TAG, "wakeUpScreen: ");
        if (mScreenOnOverride == 0) {
            if (!mScreenOnOverrideNeeded) {
                Logger.d(TAG, "wakeUpScreen: No override for 0");
                return;
            }
            mScreenOnOverrideNeeded = false;
            Logger.d(TAG, "wakeUpScreen: Override for 0");
            mHandlerScreenOn.removeCallbacks(mRunReleaseLock);
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            return;
        }
        mScreenOnOverrideNeeded = false;
        Logger.d(TAG, "wakeUpScreen: WAKE UP!!!");
        PowerManager powerManager = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "thema:wf");
        }
        if (!mWakeLock.isHeld()) {
            Logger.d(TAG, "wakeUpScreen: acquired");
            // The 10-minute timeout caps the hold even if the scheduled release never runs.
            mWakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
            mHandlerScreenOn.removeCallbacks(mRunReleaseLock);
            // With an override of 5000, the lock is released 5 seconds after acquisition.
            mHandlerScreenOn.postDelayed(mRunReleaseLock, mScreenOnOverride);
        } else {
            Logger.d(TAG, "wakeUpScreen: already acquired");
        }
    }

    public void setOverride(int durationIndex) {
        // durationIndex must index the array; setting the same value again leaves the flag
        // unchanged.
        int overrideNew = mContext.getResources().getIntArray(R.array.screen_on_array)[durationIndex];
        if (overrideNew != mScreenOnOverride) {
            mScreenOnOverrideNeeded = true;
        }
        mScreenOnOverride = overrideNew;
    }

    private final Runnable mRunReleaseLock = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "run: WAKE DOWN!!!");
            mWakeLock.release();
        }
    };
}
