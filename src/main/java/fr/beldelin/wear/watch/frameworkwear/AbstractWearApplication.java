/*
 * Watch-side base application. Subclasses must supply the colour config key, and usage collection
 * is turned off.
 */
package fr.beldelin.wear.watch.frameworkwear;

import fr.beldelin.wear.watch.framework.AbstractApplication;

/**
 * Base of the watch application.
 */
public abstract class AbstractWearApplication extends AbstractApplication {

    public static AbstractWearApplication getInstance() {
        // Throws ClassCastException if the running application is not a subclass of this one.
        return (AbstractWearApplication) AbstractApplication.getInstance();
    }

    /**
     * Config key of the colour that the colour screen of older watches sets.
     */
    public abstract String getConfigColor();

    @Override
    public boolean canCollectUsage() {
        return false;
    }
}
