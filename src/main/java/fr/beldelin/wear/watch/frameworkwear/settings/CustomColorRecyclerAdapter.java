/*
 * Supplies the rows of a color-picker list, where each row shows a label from a string array and a
 * round swatch filled with the color at the same index of an int array. The two arrays are
 * parallel: the label array sets the item count, and the color array supplies both the swatch fill
 * and the value reported on click. A click passes the row's color int to the Controller's
 * itemSelected, and the adapter does nothing more with it.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.RoundedDrawable;

import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

public class CustomColorRecyclerAdapter extends RecyclerView.Adapter<CustomColorRecyclerAdapter.ViewHolder> {
    private static final String TAG = "CustomColorRecyclerAdap";

    /**
     * One label per row; its length is the item count, so mImageSet must hold at least as many
     * entries or binding fails with an index error.
     */
    private final String[] mDataSet;
    /**
     * Color ints indexed in step with mDataSet; the entry at a row's position is both the swatch
     * fill and the value reported on click.
     */
    private final int[] mImageSet;
    private final Controller mController;

    /**
     * Provide a reference to the type of views you're using.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mTextView;

        public ViewHolder(View v) {
            super(v);

            // The swatch view uses id color and the label view uses id label in the inflated item
            // layout.
            mImageView = v.findViewById(R.id.color);
            mTextView = v.findViewById(R.id.label);
        }

        @Override
        public String toString() {
            return (String) mTextView.getText();
        }
    }

    public CustomColorRecyclerAdapter(String[] dataSet, int[] imageSet, Controller controller) {
        mDataSet = dataSet;
        mImageSet = imageSet;
        mController = controller;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(R.layout.w_recycler_color_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per holder rather than per bind, and it reads the position
        // only at click time, so a recycled holder reports the row it shows now.
        viewHolder.itemView.setOnClickListener(v -> {
            int position = viewHolder.getAdapterPosition();

            Logger.d(TAG, "onClick: position = " + position);

            // NO_POSITION is -1 while the item is being removed or the adapter is updating;
            // skipping it keeps -1 out of the array index.
            if (position != RecyclerView.NO_POSITION) {
                mController.itemSelected(mImageSet[position]);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");

        viewHolder.mTextView.setText(mDataSet[position]);

        // A new drawable is built on every bind; its background color is the swatch, rounded with
        // a 26 dp radius converted to pixels for this screen's density.
        RoundedDrawable roundedDrawable = new RoundedDrawable();
        roundedDrawable.setClipEnabled(false);
        roundedDrawable.setRadius(DrawingUtils.dpToPx(viewHolder.mImageView.getContext(), 26.0F));
        roundedDrawable.setBackgroundColor(mImageSet[position]);
        // ic_empty is set as the drawable's content, drawn over the colored background.
        roundedDrawable.setDrawable(viewHolder.mImageView.getContext().getDrawable(R.drawable.ic_empty));
        viewHolder.mImageView.setImageDrawable(roundedDrawable);
        // Makes the swatch visible regardless of its state in the inflated layout or an earlier
        // bind.
        viewHolder.mImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.length;
    }
}
