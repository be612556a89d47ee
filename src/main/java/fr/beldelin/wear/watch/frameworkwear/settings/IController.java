/*
 * Contract that Controller calls with the chosen colour as an int.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

/**
 * A screen that takes the colour picked in its list.
 */
public interface IController {
    void itemSelected(int color);
}
