/*
 * Builds the units settings screen with two spinners, weather and distance units, each passing
 * true, with 0 after config and no drawable array.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsUnitsActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        configData.add(new ConfigData.SpinnerConfigItem(true, "WEATHER_UNIT",
                config, 0,
                R.string.weatherUnit,
                R.array.weatherUnit_arrays, -1));
        // Each unit keeps its own key and choice array, so the weather and distance units are set
        // independently.
        configData.add(new ConfigData.SpinnerConfigItem(true, "DISTANCE_UNIT",
                config, 0,
                R.string.distanceUnit,
                R.array.distanceUnit_arrays, -1));

        setData (configData);
    }
}
