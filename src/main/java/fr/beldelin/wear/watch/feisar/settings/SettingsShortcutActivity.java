/*
 * Builds the shortcut settings screen: a helper text, one spinner per screen corner and a hide
 * switch. All five settings pass isPremium as their first argument.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsShortcutActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        configData.add(new ConfigData.HelperConfigItem("", config, R.string.shortcutsDesc));
        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // All four corner spinners share the same label and drawable arrays and differ only in
        // key, title and the integer after config: 0, 4, 3 and 8.
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "SHORTCUT_TLEFT",
                config, 0,
                R.string.shortcutTLeft,
                R.array.shortcut_arrays, R.array.shortcut_drawable_arrays));
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "SHORTCUT_TRIGHT",
                config, 4,
                R.string.shortcutTRight,
                R.array.shortcut_arrays, R.array.shortcut_drawable_arrays));
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "SHORTCUT_BLEFT",
                config, 3,
                R.string.shortcutBLeft,
                R.array.shortcut_arrays, R.array.shortcut_drawable_arrays));
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "SHORTCUT_BRIGHT",
                config, 8,
                R.string.shortcutBRight,
                R.array.shortcut_arrays, R.array.shortcut_drawable_arrays));
        // SHORTCUT_HIDE is a single switch stored separately from the four corner keys.
        configData.add(new ConfigData.SwitchConfigItem(isPremium, "SHORTCUT_HIDE",
                config, 0,
                R.string.hideShortcut));

        setData (configData);
    }
}
