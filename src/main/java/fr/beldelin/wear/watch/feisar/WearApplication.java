/*
 * Watch-side application of this face. Its one override names the config key behind the colour
 * setting.
 */
package fr.beldelin.wear.watch.feisar;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;

/**
 * The watch application
 */
public class WearApplication extends AbstractWearApplication {
    /**
     * The colour screen of older watches sets the colour of the dial's elements
     */
    @Override
    public String getConfigColor() {
        return "ELEMENTS_COLOR";
    }
}
