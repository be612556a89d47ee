/*
 * Builds the interactivity settings screen: a general helper text, then an interaction-mode
 * spinner, two switches and a helper line about LOCKER. Every setting item passes isPremium as its
 * first argument.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsInteractivityActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        // A HelperConfigItem, not the InnerHelperConfigItem used under LOCKER, opens the list
        // before any setting.
        configData.add(new ConfigData.HelperConfigItem("", config, R.string.interactivDesc));
        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // The 2 after config sets this spinner apart from the two switches, which pass 0.
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "INTERACTIV_MODE",
                config, 2,
                R.string.interactivWidget,
                R.array.interactivity_arrays, -1));
        configData.add(new ConfigData.SwitchConfigItem(isPremium, "TOUCH_AREAS",
                config, 0,
                R.string.touchAreas));
        configData.add(new ConfigData.SwitchConfigItem(isPremium, "LOCKER",
                config, 0,
                R.string.locker));
        // Placed directly after LOCKER, the item whose text it carries.
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.lockerDesc));

        setData (configData);
    }
}
