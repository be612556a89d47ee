/*
 * Watch-side InteractiveAreaWidget that adds no behaviour. It only makes the shared widget
 * constructible with the watch's context, key, type and path giver.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.content.Context;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;

/**
 * A widget of the watch (the battery widgets)
 */
public class InteractiveAreaWidgetWear extends InteractiveAreaWidget {
    public InteractiveAreaWidgetWear(Context context, IInteractiveAreaUser interactiveAreaUser, String key, int type, PathGiver pathGiver) {
        super(context, interactiveAreaUser, key, type, pathGiver);
    }
}
