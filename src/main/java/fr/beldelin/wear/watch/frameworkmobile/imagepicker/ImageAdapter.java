package fr.beldelin.wear.watch.frameworkmobile.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * The thumbnails of an array for a picker grid: the selected one is framed, and all are dimmed
 * when the choice is locked (premium).
 */
public class ImageAdapter extends BaseAdapter {

    private final Context mContext;
    private final TypedArray mThumbs;
    private final int mCount;
    private final int mSelected;
    private final boolean mBlackSelection;
    private final boolean mAllow;

    /**
     * @param count the number of thumbnails shown, -1 for all of the array
     */
    public ImageAdapter(Context context, int thumbArrayId, int count, int selected, boolean blackSelection, boolean allow) {
        mContext = context;
        mThumbs = context.getResources().obtainTypedArray(thumbArrayId);
        mCount = (count == -1) ? mThumbs.length() : Math.min(count, mThumbs.length());
        mSelected = selected;
        mBlackSelection = blackSelection;
        mAllow = allow;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return mThumbs.getResourceId(position, 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(mContext);
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageDrawable(mThumbs.getDrawable(position));
        if (position == mSelected) {
            imageView.setBackgroundResource(mBlackSelection ? R.color.thumbSelectedBlack : R.color.thumbSelected);
        } else {
            imageView.setBackgroundColor(mBlackSelection ? Color.BLACK : Color.TRANSPARENT);
        }
        imageView.setAlpha(mAllow ? 1f : 0.4f);
        return imageView;
    }
}
