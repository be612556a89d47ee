package fr.beldelin.wear.watch.feisar;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaShortcutWear;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaWidgetWear;

/**
 * Overrides the area factory methods so this painter builds the Wear variants of complications,
 * widgets and shortcuts instead of the base types.
 */
public class WatchFacePainterWear extends WatchFacePainter {
    public WatchFacePainterWear(Context context, IInteractiveAreaUser interactiveArea, PathGiver pathGiver, BridgeConfig config) {
        super (context, interactiveArea, pathGiver, config);
    }

    @Override
    protected InteractiveAreaComplication newComplication(IInteractiveAreaUser interactiveArea, String id, int tapId, int idComplication, PathGiver pathGiver) {
        // Wear-specific complication area; it also gets the complication id alongside the tap id.
        return new InteractiveAreaComplication(mContext, interactiveArea, id, tapId, idComplication, pathGiver);
    }

    @Override
    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser interactiveArea, String id, int tapId, PathGiver pathGiver) {
        return new InteractiveAreaWidgetWear(mContext, interactiveArea, id, tapId, pathGiver);
    }

    @Override
    protected InteractiveAreaShortcut newShortcut(String id, String shortcut, int tapId) {
        return new InteractiveAreaShortcutWear(mContext, id, shortcut, tapId);
    }
}
