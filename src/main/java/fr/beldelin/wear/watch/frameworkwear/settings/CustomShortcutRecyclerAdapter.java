/*
 * Supplies the rows of an app list built from ResolveInfo entries, shown in the order given. Each
 * row shows the activity's label and icon, both loaded through the PackageManager taken from the
 * controller's view on every bind. A click looks up the entry at the holder's current position and
 * passes its package name and activity class name to ControllerShortcut.itemSelected.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.List;

public class CustomShortcutRecyclerAdapter extends RecyclerView.Adapter<CustomShortcutRecyclerAdapter.ViewHolder> {
    private static final String TAG = "CustomShortcutRecyclerA";

    /**
     * The caller's list itself, not a copy; changing it without the notify calls would leave the
     * count and the rows out of step.
     */
    private final List<ResolveInfo> mAppInfoList;
    /**
     * Serves two roles: it receives selections, and through getView() it supplies the
     * PackageManager used while binding.
     */
    private final ControllerShortcut mController;

    /**
     * Provide a reference to the type of views you're using.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mTextView;

        public ViewHolder(View v) {
            super(v);

            mTextView = v.findViewById(R.id.label);
            // The image view with id color holds the app icon in this layout.
            mImageView = v.findViewById(R.id.color);
        }

        @Override
        public String toString() {
            return (String) mTextView.getText();
        }
    }

    public CustomShortcutRecyclerAdapter(List<ResolveInfo> appInfoList, ControllerShortcut controller) {
        this.mAppInfoList = appInfoList;
        this.mController = controller;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(R.layout.w_recycler_row_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is set once per holder, and it reads the position when the click happens,
        // so recycled holders report the entry they currently display.
        viewHolder.itemView.setOnClickListener(v -> {
            Logger.d(TAG, "onClick: position = " + viewHolder.getAdapterPosition());
            ResolveInfo info = mAppInfoList.get(viewHolder.getAdapterPosition());
            // Together, the package name and activity class name identify one launcher activity,
            // which is enough to address it as an explicit component.
            mController.itemSelected(info.activityInfo.packageName, info.activityInfo.name);
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");

        ResolveInfo info = mAppInfoList.get(position);
        PackageManager packageManager = mController.getView().getPackageManager();

        // loadLabel returns the user-visible label as a CharSequence; toString flattens it for the
        // text view.
        viewHolder.mTextView.setText(info.loadLabel(packageManager).toString());
        // The icon is loaded from the activity's info, not from the ResolveInfo as a whole.
        viewHolder.mImageView.setImageDrawable(info.activityInfo.loadIcon(packageManager));
    }

    @Override
    public int getItemCount() {
        return mAppInfoList.size();
    }
}
