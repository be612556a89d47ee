/*
 * Wraps a spinner's selection listener and remembers the last forwarded row, so only real changes
 * reach it; a cleared selection is always passed through.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards a spinner selection only when it differs from the last known row, so the selection a
 * Spinner reports for its initial or unchanged row is swallowed.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {

    private int mLastPosition;
    private final AdapterView.OnItemSelectedListener mListener;

    /**
     * @param initialPosition the row shown at first, in the same unit as position in onItemSelected
     */
    public OnItemSelectedListenerWrapper(int initialPosition, AdapterView.OnItemSelectedListener listener) {
        mLastPosition = initialPosition;
        mListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Built with initialPosition 2, the spinner's first report of row 2 is dropped; a later
        // pick of row 4 is forwarded and makes 4 the row to compare.
        if (position == mLastPosition) {
            return;
        }
        mLastPosition = position;
        mListener.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // mLastPosition is left unchanged here, so picking that same row again after a clear is
        // not forwarded.
        mListener.onNothingSelected(parent);
    }
}
