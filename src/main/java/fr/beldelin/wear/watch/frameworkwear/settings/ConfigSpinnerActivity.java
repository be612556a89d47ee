/*
 * Lists the choices of one spinner row. onFetched reads the key, labels, image array and widget
 * flag from the launching intent, then builds one SpinnerItemConfigItem per label, all sharing the
 * fetched config.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

/**
 * The values of a spinner row, one per line; the current one is checked. Picking one writes it and
 * hands it back to the row (SettingsRecyclerViewAdapter.SpinnerItemViewHolder).
 */
public class ConfigSpinnerActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        String configKey = getIntent().getStringExtra("CONFIG_KEY");
        String[] values = getIntent().getStringArrayExtra("VALUES_KEY");
        int drawableValues = getIntent().getIntExtra("DRAWABLE_VALUES_KEY", -1);
        boolean isWidget = getIntent().getBooleanExtra("IS_WIDGET_KEY", false);

        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();
        // With no labels extra the list is empty, but setData still runs, so the screen shows an
        // empty list.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                configData.add(new ConfigData.SpinnerItemConfigItem(configKey, config, values[i], i, drawableValues, isWidget));
            }
        }
        setData(configData);
    }

    /**
     * Position of the spinner row that opened this list.
     */
    public int getParentPosition() {
        // -1 when the launching intent put no position; onActivityResult rejects that same
        // default.
        return getIntent().getIntExtra("POSITION_KEY", -1);
    }
}
