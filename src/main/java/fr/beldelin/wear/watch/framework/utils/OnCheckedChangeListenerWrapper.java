/*
 * Sits between a CompoundButton and the real listener, keeping its own copy of the checked state.
 * The value given to the constructor must match what the button shows, or the first real change
 * can be dropped.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.widget.CompoundButton;

/**
 * Passes a checked change on only when it differs from the state last seen, so setting a switch to
 * the state it already shows writes nothing.
 */
public class OnCheckedChangeListenerWrapper implements CompoundButton.OnCheckedChangeListener {
    private boolean mChecked;
    private final CompoundButton.OnCheckedChangeListener mListener;

    public OnCheckedChangeListenerWrapper(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        mChecked = checked;
        mListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Built with false, a set to false is ignored, while a set to true is forwarded once and
        // becomes the new state to compare against.
        if (isChecked != mChecked) {
            mChecked = isChecked;
            mListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
