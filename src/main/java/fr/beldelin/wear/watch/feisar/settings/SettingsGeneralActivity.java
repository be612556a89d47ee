/*
 * Builds the general settings screen: a time zone spinner, a driver name text field, and switches
 * for date, clock, vibration and handedness options. The time zone labels are prepared once in
 * onCreate and kept in mTzArray, and onFetched later uses that list as the spinner's choices.
 */
package fr.beldelin.wear.watch.feisar.settings;

import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;
import java.util.TimeZone;

public class SettingsGeneralActivity extends AbstractSettingsActivity {
    /**
     * Index 0 holds the screenOn1 text, and index i > 0 holds the label for zones[i - 1]; null
     * until onCreate runs.
     */
    private ArrayList<String> mTzArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate runs before resources are read to build the label list.
        super.onCreate(savedInstanceState);
        String[] zones = getResources().getStringArray(R.array.timezones);
        // First entry is the default choice, followed by the configured time zones
        mTzArray = new ArrayList<>();
        // With three IDs in R.array.timezones the list gets four entries, so spinner position 2
        // shows the label for zones[1].
        mTzArray.add(getResources().getString(R.string.screenOn1));
        for (int i = 0; i < zones.length; i++) {
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad
            // array entry shows a GMT label instead of failing.
            TimeZone tz = TimeZone.getTimeZone(zones[i]);
            // Utils.displayTimeZone turns each zone into the label stored in the list.
            mTzArray.add(Utils.displayTimeZone(tz));
        }
    }


    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // Unlike the other spinners, this one takes an in-memory list of labels rather than a
        // string-array resource id.
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "TIMEZONE",
                config, 0,
                R.string.timezone,
                mTzArray, -1));
        // The app_name_wf string is passed as the text field's fallback value.
        configData.add(new ConfigData.EditConfigItem(isPremium, "DRIVER_NAME",
                config, R.string.driverName,
                getResources().getString(R.string.app_name_wf)));
        configData.add(new ConfigData.SwitchConfigItem(true, "BRAND_NAME",
                config, 1,
                R.string.brandName));
        // The 0 after config here matches the other spinners, and the final -1 means no drawable
        // array.
        configData.add(new ConfigData.SpinnerConfigItem(true, "SCREEN_ON_DURATION",
                config, 0,
                R.string.screenOn,
                R.array.screenOn_arrays, -1));
        configData.add(new ConfigData.InnerHelperConfigItem("", config, R.string.screenOnDesc));
        // EUROPEAN_DATE and FORCED_US_DATE are stored as two independent switches.
        configData.add(new ConfigData.SwitchConfigItem(true, "EUROPEAN_DATE",
                config, 0,
                R.string.date));
        configData.add(new ConfigData.SwitchConfigItem(true, "FORCED_US_DATE",
                config, 0,
                R.string.dateForcedUS));
        // TIMEZONE and DRIVER_NAME depend on premium access; every switch and the screen-on
        // spinner pass true.
        configData.add(new ConfigData.SwitchConfigItem(true, "TWELVE_MODE",
                config, 0,
                R.string.twelveMode));
        configData.add(new ConfigData.SwitchConfigItem(true, "LEADING_ZERO",
                config, 0,
                R.string.leadingZero));
        configData.add(new ConfigData.SwitchConfigItem(true, "VIBRATE_BLUETOOTH",
                config, 0,
                R.string.vibrateBlueTooth));

        // VIBRATE is a separate key from VIBRATE_BLUETOOTH, so the two toggle independently.
        configData.add(new ConfigData.SwitchConfigItem(true, "VIBRATE",
                config, 0,
                R.string.vibrate));
        configData.add(new ConfigData.SwitchConfigItem(true, "LEFTY",
                config, 0,
                R.string.lefty));

        setData (configData);
    }
}
