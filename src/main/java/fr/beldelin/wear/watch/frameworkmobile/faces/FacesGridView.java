package fr.beldelin.wear.watch.frameworkmobile.faces;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that takes the height of all its rows, to sit inside the config screen's scroll view.
 */
public class FacesGridView extends GridView {

    public FacesGridView(Context context) {
        super(context);
    }

    public FacesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
