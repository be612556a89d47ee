/*
 * Watch settings page for the widget slots. onFetched builds three premium-gated spinners, a help
 * text and two battery switches from the stored config DataMap, then passes them to setData.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsWidgetActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        // Read once per fetch, as on the display page.
        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // Widget spinners store the widget type code (BaseConfig.WIDGET_TYPE_*) and list the
        // widgets in their BaseConfig positions; the defaults are the face's own.
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "WIDGET_LEFT",
                config, BaseConfig.WIDGET_TYPE_NONE,
                R.string.widgetLeft,
                R.array.widget_arrays, -1, true));
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "WIDGET_CENTER",
                config, BaseConfig.WIDGET_TYPE_WEATHER,
                R.string.widgetCenter,
                R.array.widget_arrays, -1, true));
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "WIDGET_RIGHT",
                config, BaseConfig.WIDGET_TYPE_NONE,
                R.string.widgetRight,
                R.array.widget_arrays, -1, true));
        // A help text from R.string.widgetsDesc, placed between the slot spinners and the battery
        // switches.
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.widgetsDesc));
        // The battery switches pass true instead of isPremium, so they are not tied to the premium
        // state.
        configData.add(new ConfigData.SwitchConfigItem(true, "WIDGET_HIDE_BATTERY_W",
                config, 0,
                R.string.widgetHideBatteryW));
        configData.add(new ConfigData.SwitchConfigItem(true, "WIDGET_HIDE_BATTERY_M",
                config, 0,
                R.string.widgetHideBatteryM));

        setData (configData);
    }
}
