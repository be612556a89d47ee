/*
 * Hosts the app's face view inside the phone's config preview. The constructor builds the face
 * view by reflection, and config values pass straight through to it. A one-shot listener hears
 * when the view first gets a non-zero size. onSizeChanged marks the view ready, and both
 * setListener and a posted runnable go through notifyIfReady, so the listener fires at whichever
 * of the two comes last.
 */
package fr.beldelin.wear.watch.frameworkmobile.preview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

/**
 * The live preview of the face on the phone: holds the app's face view
 * (AbstractMobileApplication.getWatchFaceViewClass()), passes it the config changes, and tells
 * the listener once, when it is sized.
 */
public class WatchFacePreviewView extends FrameLayout {

    private static final String TAG = "WatchFacePreviewView";

    /**
     * What the app's face view does: a View with a (Context) constructor drawing the face from
     * the config values it is given.
     */
    public interface PreviewFace {
        boolean updateUiForKey(String key, int value);

        boolean updateUiForKey(String key, String value);
    }

    /**
     * Built once in the constructor. The class must have a public (Context) constructor, implement
     * PreviewFace and extend View, or construction fails.
     */
    private final PreviewFace mFace;
    private OnPreviewReadyListener mListener;
    /**
     * Becomes true at the first size with both sides positive, and never goes back to false.
     */
    private boolean mReady = false;

    public WatchFacePreviewView(Context context) {
        super(context);
        Class<?> faceClass = AbstractMobileApplication.getInstance().getWatchFaceViewClass();
        try {
            mFace = (PreviewFace) faceClass.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No face view " + faceClass, e);
        }
        addView((View) mFace, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(OnPreviewReadyListener listener) {
        mListener = listener;
        // A listener set after the view is already sized is called here, at once.
        notifyIfReady();
    }

    public boolean updateUiForKey(String key, int value) {
        return mFace.updateUiForKey(key, value);
    }

    public boolean updateUiForKey(String key, String value) {
        return mFace.updateUiForKey(key, value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !mReady) {
            mReady = true;
            // After this layout pass, so the face view has its size too.
            post(this::notifyIfReady);
        }
    }

    private void notifyIfReady() {
        if (mReady && mListener != null) {
            Logger.d(TAG, "onPreviewReady");
            OnPreviewReadyListener listener = mListener;
            // Cleared before the call, so each listener is called at most once. A listener set
            // later while ready is called at once by setListener.
            mListener = null;
            listener.onPreviewReady();
        }
    }
}
