package fr.beldelin.wear.watch.frameworkmobile.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the selected thumbnail of a thumbnails array.
 */
public class ImagePanelView extends AppCompatImageView {

    private int mThumbArrayId = 0;

    public ImagePanelView(Context context) {
        super(context);
    }

    public ImagePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbIds(int thumbArrayId) {
        mThumbArrayId = thumbArrayId;
    }

    /**
     * For thumbnails drawn to be seen on black.
     */
    public void setToBlack() {
        setBackgroundColor(Color.BLACK);
    }

    public void setThumb(int index) {
        if (mThumbArrayId == 0) {
            return;
        }
        TypedArray thumbs = getResources().obtainTypedArray(mThumbArrayId);
        if (index >= 0 && index < thumbs.length()) {
            setImageDrawable(thumbs.getDrawable(index));
        }
        thumbs.recycle();
    }
}
