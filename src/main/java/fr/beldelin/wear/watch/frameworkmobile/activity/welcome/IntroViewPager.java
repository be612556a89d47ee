/*
 * While swiping is allowed, touches go through the normal ViewPager handling. While it is blocked,
 * the pager never intercepts and consumes whatever reaches it, but watches each down and up to
 * spot a leftward drag and notify the listener.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be blocked; a blocked forward swipe is reported to the listener.
 * setCurrentItem still works.
 */
public class IntroViewPager extends ViewPager {

    public interface OnNextPageRequestedListener {
        void onRequestedNextPageBlocked();
    }

    private boolean mCanSwipe = true;
    private float mDownX;
    private OnNextPageRequestedListener mListener;

    public IntroViewPager(Context context) {
        super(context);
    }

    public IntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void canSwipe(boolean enabled) {
        mCanSwipe = enabled;
    }

    public void setOnNextPageRequestedListener(OnNextPageRequestedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mCanSwipe) {
            return super.onInterceptTouchEvent(event);
        }
        // Children still get their taps while swiping is blocked.
        blockedTouch(event);
        // Returning false keeps events flowing to the children, so taps still reach them while
        // this only observes.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanSwipe) {
            return super.onTouchEvent(event);
        }
        blockedTouch(event);
        // Returning true keeps the following move and up events coming here after a down no child
        // claimed.
        return true;
    }

    /**
     * A drag towards the left (the next page) is a forward swipe.
     */
    private void blockedTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The drag must exceed a tenth of the width: on a 400-pixel pager the finger must
            // travel more than 40 pixels leftward between down and up; a rightward drag gives a
            // negative difference and never counts.
            if (mDownX - event.getX() > getWidth() / 10f && mListener != null) {
                mListener.onRequestedNextPageBlocked();
            }
        }
    }
}
