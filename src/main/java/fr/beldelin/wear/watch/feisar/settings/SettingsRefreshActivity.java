/*
 * Builds the refresh settings screen with two spinners, for heart rate and weather refresh, each
 * pass true rather than a premium check.
 */
package fr.beldelin.wear.watch.feisar.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsRefreshActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        configData.add(new ConfigData.SpinnerConfigItem(true, "HEART_REFRESH",
                config, 2,
                R.string.heartRefresh,
                R.array.heartRefresh_arrays, -1));

        configData.add(new ConfigData.SpinnerConfigItem(true, "WEATHER_REFRESH",
                config, 1,
                R.string.weatherRefresh,
                R.array.weatherRefresh_arrays, -1));
        setData (configData);
    }
}
