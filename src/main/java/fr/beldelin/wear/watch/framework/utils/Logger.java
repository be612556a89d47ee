/*
 * Static wrappers over android.util.Log that share one flag. d and i check sDebug, which starts
 * false and is set only by activateStack from the application's debuggable bit, so any d or i call
 * made before activateStack is dropped. w and e skip the flag.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logging for the whole framework. Debug and info lines are written only once the stack is
 * activated for a debuggable build; warnings and errors always are.
 */
public final class Logger {

    private static boolean sDebug = false;

    private Logger() {
    }

    /**
     * Turns the debug and info lines on when the application is debuggable.
     */
    public static void activateStack(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
