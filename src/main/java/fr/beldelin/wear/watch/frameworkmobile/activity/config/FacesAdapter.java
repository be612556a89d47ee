/*
 * Feeds a grid with one image cell per FaceData, loading each from the publisher folder followed
 * by the face's image name through Glide, with a placeholder while loading. A null array behaves
 * as an empty grid, and each item id is just its position.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.beldelin.wear.watch.frameworkmobile.GlideApp;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.faces.FaceData;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesLoader;

/**
 * One image per face of the publisher in the faces grid; the grid's own listener opens the face.
 */
public class FacesAdapter extends BaseAdapter {

    private final Context mContext;
    private final FaceData[] mFaces;
    /** The publisher's faces folder, as FacesLoader reads it. */
    private final String mFolder;

    public FacesAdapter(Context context, FaceData[] faces) {
        mContext = context;
        mFaces = faces != null ? faces : new FaceData[0];
        mFolder = FacesLoader.getFolder(context);
    }

    @Override
    public int getCount() {
        return mFaces.length;
    }

    @Override
    public Object getItem(int position) {
        return mFaces[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they come, since every cell this adapter creates is an
        // ImageView; only new cells get their height and scale type.
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(mContext);
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.face_thumbnail_size);
            image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Loading into a recycled view replaces that view's earlier request, so a fast scroll does
        // not leave a stale face in a reused cell.
        GlideApp.with(mContext)
                .load(mFolder + mFaces[position].getImage())
                .placeholder(R.drawable.lastface)
                .into(image);
        return image;
    }
}
