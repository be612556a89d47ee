/*
 * Passes the chosen app's package and class names unchanged to the SettingsCustomShortcutActivity
 * it was built with, which getView also returns.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

/**
 * Hands the app picked in CustomShortcutRecyclerAdapter to SettingsCustomShortcutActivity.
 */
public class ControllerShortcut {
    private final SettingsCustomShortcutActivity mView;

    public ControllerShortcut(SettingsCustomShortcutActivity view) {
        mView = view;
    }

    public SettingsCustomShortcutActivity getView() {
        return mView;
    }

    public void itemSelected(String packageName, String className) {
        mView.itemSelected(packageName, className);
    }
}
