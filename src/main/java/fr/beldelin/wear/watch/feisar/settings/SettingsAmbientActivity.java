/*
 * Builds the ambient-mode settings screen once the configuration DataMap arrives, filling a list
 * of config items in order and passing it to setData. AMBIENT_FULL and AMBIENT_KEEP pass isPremium
 * as their first argument, while every other item passes true. Helper text items sit directly
 * after the items they describe.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsAmbientActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        // Items are appended in the order they are listed, so this order is the order handed to
        // setData.
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        // Fetched once and reused for both premium-gated items below.
        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "AMBIENT_FULL",
                config, 0,
                R.string.ambientFull,
                R.array.ambientFull_arrays, -1));
        // Keep each InnerHelperConfigItem right after its item; moving an add apart separates the
        // text from the setting it explains.
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.ambientFullDesc));
        configData.add(new ConfigData.ColorConfigItem(true, "AMBIENT_LUMINOSITY",
                config, -1,
                R.array.color_ambient_array,
                R.string.ambientColor));
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.ambientColorDesc));
        configData.add(new ConfigData.SwitchConfigItem(true, "AMBIENT_DECO",
                config, 1,
                R.string.ambientDeco));
        configData.add(new ConfigData.SwitchConfigItem(true, "NEEDLESAMB",
                config, 1,
                R.string.needlesamb));
        configData.add(new ConfigData.SwitchConfigItem(true, "DIGITALAMB",
                config, 1,
                R.string.digitalamb));
        configData.add(new ConfigData.SwitchConfigItem(true, "BATTERYAMB",
                config, 1,
                R.string.batteryamb));
        configData.add(new ConfigData.SwitchConfigItem(true, "DATEAMB",
                config, 1,
                R.string.dateamb));
        // Like AMBIENT_FULL, this item's first argument follows premium access instead of being
        // fixed to true.
        configData.add(new ConfigData.SwitchConfigItem(isPremium, "AMBIENT_KEEP",
                config, 0,
                R.string.ambientKeep));
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.ambientKeepDesc));

        setData (configData);
    }
}
