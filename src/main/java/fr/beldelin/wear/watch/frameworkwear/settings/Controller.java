/*
 * Passes a chosen colour straight to the IController given at construction and keeps nothing else.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

/**
 * Hands the colour picked in CustomColorRecyclerAdapter to its screen.
 */
public class Controller {
    private final IController mView;

    public Controller(IController view) {
        mView = view;
    }

    public void itemSelected(int color) {
        mView.itemSelected(color);
    }
}
