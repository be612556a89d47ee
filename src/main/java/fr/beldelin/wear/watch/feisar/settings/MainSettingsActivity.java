/*
 * Builds the main settings menu as a list of entries, each pairing a target activity with an icon
 * and a label. The entries depend on two flags kept by the base class, mIsWear2 and mIsIphone, and
 * on premium access. Premium access changes only labels, never which activities appear. The class
 * also declares the menu premium-based and supplies the in-app purchase public key.
 */
package fr.beldelin.wear.watch.feisar.settings;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionCheckActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionRateActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionVersionActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionWFActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsOldColorActivity;

/**
 * Each MainSettingsElement holds the activity to open plus drawable and string resource ids, so
 * the order of the adds below is the order the entries are stored in mElements.
 */
public class MainSettingsActivity extends AbstractMainSettingsActivity {
    @Override
    protected void initializeElements() {
        // Clearing first lets the method be called again without duplicating entries.
        mElements.clear();
        // Non-Wear-2 devices get a three-entry menu using the older color screen instead of the
        // per-topic settings activities.
        if (mIsWear2) {
            // Read once so all three premium-dependent labels in a branch agree, even if access
            // changes mid-build.
            boolean isPremium = canAccessPremiumSettings();
            // Paired with an iPhone the menu has nine entries: the refresh, units and
            // companion-check entries of the other branch are left out.
            if (mIsIphone) {
                mElements.add(new MainSettingsElement (SettingsDisplayActivity.class, R.drawable.config_colors, R.string.config_colors));
                // Premium only switches the label resource, e.g. config_widgets_prem instead of
                // config_widgets; the target activity and icon stay the same.
                mElements.add(new MainSettingsElement (SettingsWidgetActivity.class, R.drawable.config_widgets, isPremium ? R.string.config_widgets_prem : R.string.config_widgets));
                mElements.add(new MainSettingsElement (SettingsShortcutActivity.class, R.drawable.config_shortcuts, isPremium ? R.string.config_shortcuts_prem : R.string.config_shortcuts));
                mElements.add(new MainSettingsElement (SettingsAmbientActivity.class, R.drawable.config_ambient, R.string.config_ambient));
                mElements.add(new MainSettingsElement (SettingsGeneralActivity.class, R.drawable.config_settings, R.string.config_general));
                mElements.add(new MainSettingsElement (SettingsInteractivityActivity.class, R.drawable.config_interactivity, isPremium ? R.string.config_interactivity_prem : R.string.config_interactivity));
                mElements.add(new MainSettingsElement (CompagnionWFActivity.class, R.drawable.config_wf, R.string.config_wf));
                mElements.add(new MainSettingsElement (CompagnionRateActivity.class, R.drawable.config_rate, R.string.config_rate));
                mElements.add(new MainSettingsElement (CompagnionVersionActivity.class, R.drawable.config_version, R.string.config_version));
            } else {
                // The non-iPhone Wear 2 menu has twelve entries, adding refresh, units and the
                // companion check entry between the iPhone entries.
                mElements.add(new MainSettingsElement (SettingsDisplayActivity.class, R.drawable.config_colors, R.string.config_colors));
                mElements.add(new MainSettingsElement (SettingsWidgetActivity.class, R.drawable.config_widgets, isPremium ? R.string.config_widgets_prem : R.string.config_widgets));
                mElements.add(new MainSettingsElement (SettingsShortcutActivity.class, R.drawable.config_shortcuts, isPremium ? R.string.config_shortcuts_prem : R.string.config_shortcuts));
                mElements.add(new MainSettingsElement (SettingsRefreshActivity.class, R.drawable.config_refresh, R.string.config_refresh));
                mElements.add(new MainSettingsElement (SettingsUnitsActivity.class, R.drawable.config_units, R.string.config_units));
                mElements.add(new MainSettingsElement (SettingsAmbientActivity.class, R.drawable.config_ambient, R.string.config_ambient));
                mElements.add(new MainSettingsElement (SettingsGeneralActivity.class, R.drawable.config_settings, R.string.config_general));
                mElements.add(new MainSettingsElement (SettingsInteractivityActivity.class, R.drawable.config_interactivity, isPremium ? R.string.config_interactivity_prem : R.string.config_interactivity));
                // The companion check entry appears in both the non-iPhone Wear 2 menu and the
                // pre-Wear-2 menu, with the same icon and label.
                mElements.add(new MainSettingsElement (CompagnionCheckActivity.class, R.drawable.config_more, R.string.config_settings));
                mElements.add(new MainSettingsElement (CompagnionWFActivity.class, R.drawable.config_wf, R.string.config_wf));
                mElements.add(new MainSettingsElement (CompagnionRateActivity.class, R.drawable.config_rate, R.string.config_rate));
                mElements.add(new MainSettingsElement (CompagnionVersionActivity.class, R.drawable.config_version, R.string.config_version));
            }
        } else {
            // SettingsOldColorActivity comes from the shared framework package rather than this
            // watch face's own settings classes.
            mElements.add(new MainSettingsElement (SettingsOldColorActivity.class, R.drawable.config_colors, R.string.config_colors));
            mElements.add(new MainSettingsElement (CompagnionCheckActivity.class, R.drawable.config_more, R.string.config_settings));
            mElements.add(new MainSettingsElement (CompagnionVersionActivity.class, R.drawable.config_version, R.string.config_version));
        }
    }

    @Override
    public boolean isPremiumBased () {
        return true;
    }

    @Override
    protected String getInAppPurchasePublicKey() {
        // The three constant parts are joined in order 1, 2, 3; changing that order yields a
        // different key string.
        return WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
    }
}
