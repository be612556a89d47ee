/*
 * Shows a list of named colors loaded from two aligned resource arrays. When one is picked, it
 * writes the color's int into the watch-face config data map under the application's config color
 * key, then finishes when the write callback runs. setColorsData runs at the start of onCreate,
 * before the arrays are read, so a subclass can supply other resource ids. Clicks reach
 * itemSelected(int) through the Controller built with this activity, which implements IController.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

public class SettingsOldColorActivity extends Activity implements IController {
    private static final String TAG = "SettingsOldColorActivit";

    /**
     * The values and names fields hold resource ids, not data; both are set by setColorsData and
     * must point to arrays of matching order.
     */
    protected int mColorValuesArray;
    protected int mColorNamesArray;

    /**
     * This is the override point for a different palette; overriding it changes which arrays
     * onCreate reads.
     */
    protected void setColorsData() {
        mColorValuesArray = R.array.color_value_array;
        mColorNamesArray = R.array.color_array;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ");

        setColorsData();

        setContentView(R.layout.w_activity_recycler);

        final TextView title = findViewById(R.id.header);
        title.setText(R.string.config_colors);

        WearableRecyclerView wearableRecyclerView = findViewById(R.id.recycler_view);

        ScalingScrollingLayoutCallback scalingScrollingLayoutCallback = new ScalingScrollingLayoutCallback();

        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        wearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, scalingScrollingLayoutCallback));
        wearableRecyclerView.setHasFixedSize(true);

        String[] colorNames = getResources().getStringArray(mColorNamesArray);
        int[] colorArray;
        // getColor(i, 0) falls back to 0, a fully transparent color, for any entry that is not a
        // color.
        TypedArray colors = getResources().obtainTypedArray(mColorValuesArray);
        colorArray = new int[colors.length()];
        for (int i = 0; i < colors.length(); i++) {
            colorArray[i] = colors.getColor(i, 0);
        }
        // The TypedArray is returned to the system pool here, so it must not be used after this
        // line.
        colors.recycle();


        CustomColorRecyclerAdapter customAdapter = new CustomColorRecyclerAdapter(colorNames, colorArray, new Controller(this));
        wearableRecyclerView.setAdapter(customAdapter);
    }

    @Override
    public void itemSelected(int color) {
        AbstractWearApplication application = (AbstractWearApplication) getApplication();

        DataMap configKeysToOverwrite = new DataMap();
        // The key name comes from the application. For example, picking row 2 writes colorArray[2]
        // under that key.
        configKeysToOverwrite.putInt(application.getConfigColor(), color);
        WatchFaceUtil.overwriteKeysInConfigDataMap(this, application.getFeaturePath(), configKeysToOverwrite, () -> {

            Log.d(TAG, "callback successful for datalayer write");

            // The activity stays open until the data layer write reports success through this
            // callback.
            finish();

            return null;
        });
    }
}
