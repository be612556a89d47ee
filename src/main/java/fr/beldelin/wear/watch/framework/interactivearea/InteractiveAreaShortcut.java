/*
 * A dial corner that writes its label along a curved path and, on tap, starts whatever intent its
 * type maps to. setType stores the type and picks the label from the shortcut string array, so the
 * constructor calling it leaves mText set from the start. executeInteractivity hands getIntent to
 * start, which logs and stops on null, otherwise adds the new-task flag and launches, logging when
 * no activity matches. Subclasses supply the intent by overriding getIntent, which returns null
 * here.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.utils.Logger;

/**
 * A corner shortcut: its label along the dial, and on tap the app of its type
 */
public class InteractiveAreaShortcut extends InteractiveArea {
    private static final String TAG = "InteractiveAreaShortcut";

    /**
     * Default preference holding the app of the custom type, as "package;class"
     */
    protected final String mPreference;

    public InteractiveAreaShortcut(Context context, String key, String preference, int defaultType) {
        super(context, key);
        mPreference = preference;
        setType(defaultType);
    }

    @Override
    public void setType(int type) {
        super.setType(type);
        String[] labels = mContext.getResources().getStringArray(R.array.shortcut_arrays);
        // A type outside the array, negative or past its end, gets an empty label instead of an
        // index error.
        mText = (type >= 0 && type < labels.length) ? labels[type] : "";
    }

    public void displayAsTextOnPath(Canvas canvas, Path path, float hOffset, float vOffset, Paint paint) {
        // The none type draws no label at all.
        if (!isType(BaseConfig.SHORTCUT_NONE)) {
            canvas.drawTextOnPath(mText, path, hOffset, vOffset, paint);
        }
    }

    /**
     * @return what the type starts, null for nothing
     */
    protected Intent getIntent() {
        return null;
    }

    @Override
    public void executeInteractivity() {
        start(getIntent());
    }

    protected void start(Intent intent) {
        if (intent == null) {
            Logger.d(TAG, "executeInteractivity: nothing for type " + mType);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "executeInteractivity: no activity for " + intent);
        }
    }
}
