package fr.beldelin.wear.watch.framework.interactivearea;

import fr.beldelin.wear.watch.framework.bridge.BridgeData;

/**
 * What the areas need from the engine that holds them
 */
public interface IInteractiveAreaUser {
    /**
     * @return the data shown by a widget of that type, null for none
     */
    BridgeData<?, ?> getBridgeFromWidgetType(int type);

    /**
     * Applies again the watch face style, after a change of what the areas need
     */
    void computeWatchFaceStyle();
}
