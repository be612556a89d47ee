/*
 * Holds an on/off flag, false at first, that each tap inverts and get() reports; this class draws
 * nothing itself.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;

/**
 * A tap switches it; when on, the hands are hidden
 */
public class InteractiveAreaToggle extends InteractiveArea {
    private boolean mOn = false;

    public InteractiveAreaToggle(Context context, String key) {
        super(context, key);
    }

    public boolean get() {
        return mOn;
    }

    @Override
    public void executeInteractivity() {
        mOn = !mOn;
    }
}
