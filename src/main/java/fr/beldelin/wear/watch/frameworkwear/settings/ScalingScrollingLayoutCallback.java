/*
 * Scales each laid-out row by its distance from the vertical middle of the list, so rows shrink as
 * they scroll away from it.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;

/**
 * Shrinks the rows as they move away from the middle of the round screen.
 */
public class ScalingScrollingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {
    /**
     * How far from the centre, as a part of the screen height, a row keeps its full size.
     */
    private static final float MAX_ICON_PROGRESS = 0.65f;

    @Override
    public void onLayoutFinished(View child, RecyclerView parent) {
        // Before the list is measured its height is 0, and the divisions below would then give
        // infinite or NaN scales.
        if (parent.getHeight() == 0) {
            return;
        }
        // 0 at the centre of the screen, 1 at its top or bottom edge.
        float centerOffset = ((float) child.getHeight() / 2.0f) / (float) parent.getHeight();
        float yRelativeToCenterOffset = (child.getY() / parent.getHeight()) + centerOffset;
        // For a 400 px list and an 80 px row at y 160, the row's centre sits at 0.5 and keeps
        // scale 1. At y 0 the centre is at 0.1, giving progress 0.4 and scale 0.6. The cap keeps
        // every scale at 0.35 or above.
        float progressToCenter = Math.min(Math.abs(0.5f - yRelativeToCenterOffset), MAX_ICON_PROGRESS);

        child.setScaleX(1 - progressToCenter);
        child.setScaleY(1 - progressToCenter);
    }
}
