/*
 * Supplies the Wear-specific interactive areas to the shared WatchFacePainter: each of the three
 * factory overrides wraps its arguments in a Wear implementation built with the inherited
 * mContext. Complications and widgets get the interactive-area user and path giver, while
 * shortcuts are built from a key, a preference name and a default type only.
 */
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

public class WatchFacePainterWear extends WatchFacePainter {
    /**
     * Forwards every argument unchanged to the superclass; mContext, which the factories below
     * read, is inherited from there.
     */
    public WatchFacePainterWear(Context context, IInteractiveAreaUser interactiveAreaUser, PathGiver pathGiver, BridgeConfig config) {
        super (context, interactiveAreaUser, pathGiver, config);
    }

    @Override
    protected InteractiveAreaComplication newComplication(IInteractiveAreaUser interactiveAreaUser, String key, int type, int complicationId, PathGiver pathGiver) {
        // Wear-specific complication area; it also gets the complication id alongside the type.
        return new InteractiveAreaComplication(mContext, interactiveAreaUser, key, type, complicationId, pathGiver);
    }

    @Override
    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser interactiveAreaUser, String key, int type, PathGiver pathGiver) {
        // Unlike the complication factory, no complication id is passed here; the widget is
        // identified by key and type alone.
        return new InteractiveAreaWidgetWear(mContext, interactiveAreaUser, key, type, pathGiver);
    }

    @Override
    protected InteractiveAreaShortcut newShortcut(String key, String preference, int defaultType) {
        // Shortcuts need neither the interactive-area user nor a PathGiver, only the preference
        // name and the type used when that preference is unset.
        return new InteractiveAreaShortcutWear(mContext, key, preference, defaultType);
    }
}
