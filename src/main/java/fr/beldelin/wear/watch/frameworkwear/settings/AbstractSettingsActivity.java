/*
 * Base for the watch settings screens. onCreate lays out a titled WearableRecyclerView whose rows
 * shrink toward the edges, then asks WatchFaceUtil for the face's config item under the
 * application's feature path. When that answer arrives, the subclass's onFetched turns it into
 * rows and passes them to setData, which keeps the list and binds a fresh
 * SettingsRecyclerViewAdapter. A spinner row opens ConfigSpinnerActivity with REQUEST_SPINNER, and
 * onActivityResult writes the chosen value into that row's DataMap and refreshes the row.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.ArrayList;

/**
 * A settings screen: fetches the face's config item, lets the subclass build its rows from it in
 * onFetched, and shows them with SettingsRecyclerViewAdapter.
 */
public abstract class AbstractSettingsActivity extends FragmentActivity {
    private static final String TAG = "AbstractSettingsActivit";

    /**
     * Request code of ConfigSpinnerActivity (SettingsRecyclerViewAdapter).
     */
    public static final int REQUEST_SPINNER = 1001;

    protected WearableRecyclerView mWearableRecyclerView;
    /**
     * Both this list and mAdapter stay null until the first setData, and onActivityResult checks
     * mAdapter before it touches either.
     */
    protected ArrayList<ConfigData.ConfigItemType> mConfigData;
    protected SettingsRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ");

        setContentView(R.layout.w_activity_recycler);

        final TextView title = findViewById(R.id.header);
        title.setText(getTitle());

        mWearableRecyclerView = findViewById(R.id.recycler_view);
        mWearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        mWearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, new ScalingScrollingLayoutCallback()));

        // onFetched runs once the config item is read, after this onCreate has returned.
        WatchFaceUtil.fetchConfigDataMap(this, ((AbstractWearApplication) getApplication()).getFeaturePath(), config -> {
            // The answer can arrive after the user has left the screen, and onFetched would then
            // build an adapter for views that are being torn down.
            if (!isFinishing() && !isDestroyed()) {
                onFetched(config);
            }
        });
    }

    /**
     * Builds the rows from the current config and hands them to setData.
     */
    protected abstract void onFetched(DataMap config);

    /**
     * Each call replaces both the list and the adapter, so earlier rows and their holders are
     * dropped. The list is kept by reference.
     */
    protected void setData(ArrayList<ConfigData.ConfigItemType> configData) {
        mConfigData = configData;
        mAdapter = new SettingsRecyclerViewAdapter(this, configData);
        mWearableRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ConfigSpinnerActivity has already written the value; the row only shows it.
        if (requestCode == REQUEST_SPINNER && resultCode == RESULT_OK && data != null && mAdapter != null) {
            // This is -1 when the extra is missing, which the range check below rejects. For
            // example, a list of 5 rows accepts only positions 0 to 4.
            int position = data.getIntExtra("POSITION_KEY", -1);
            String configKey = data.getStringExtra("CONFIG_KEY");
            int value = data.getIntExtra("SELECTED_VALUE_KEY", 0);
            Logger.d(TAG, "onActivityResult: " + configKey + "=" + value + " at " + position);
            if (position < 0 || position >= mConfigData.size()) {
                return;
            }
            // When the row has its own DataMap it is changed in place. When it has none, a new map
            // holding only this key is made and passed to updateItem.
            DataMap config = mConfigData.get(position).config;
            if (config == null) {
                config = new DataMap();
            }
            config.putInt(configKey, value);
            mAdapter.updateItem(position, config);
        }
    }
}
