/*
 * Watch settings page for colours, background and hands. onCreate prepares the background labels.
 * onFetched then builds one ConfigData item per key from the stored config DataMap, each with its
 * default, and passes the list to setData. The keys and defaults mirror the phone's
 * WatchFaceCompanionConfigActivity.
 */
package fr.beldelin.wear.watch.feisar.settings;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.feisar.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsDisplayActivity extends AbstractSettingsActivity {
    /**
     * Background labels, one per bg_arrays entry and numbered from 1. They are filled in onCreate
     * and read in onFetched.
     */
    private ArrayList<String> mBgArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One label per background image, built here so it is ready before onFetched.
        TypedArray backgrounds = getResources().obtainTypedArray(R.array.bg_arrays);
        mBgArray = new ArrayList<>();
        for (int i = 0; i < backgrounds.length(); i++) {
            // For 10 images the labels are formatted with 1 to 10 while i runs from 0 to 9.
            mBgArray.add(getResources().getString(R.string.backgroundIdx, i + 1));
        }
        // Only the length is read, so the TypedArray is recycled straight away.
        backgrounds.recycle();
    }

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        // Read once here, so a change in premium access shows only after the next fetch rebuilds
        // the list.
        boolean isPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // The defaults are the painter's own colours, used until a key is set.
        configData.add(new ConfigData.ColorConfigItem(true, "BG_COLOR",
                config, getResources().getColor(R.color.digitalbg),
                R.array.color_value_array,
                R.string.bgColor));
        configData.add(new ConfigData.ColorConfigItem(true, "DIGIT_TEXT_COLOR",
                config, getResources().getColor(R.color.digital),
                R.array.color_value_array,
                R.string.digitTextColor));
        configData.add(new ConfigData.ColorConfigItem(true, "ELEMENTS_COLOR",
                config, getResources().getColor(R.color.cyan600_color_widgets_center),
                R.array.color_value_array,
                R.string.elementsColor));
        configData.add(new ConfigData.ColorConfigItem(true, "NEEDLES_COLOR",
                config, getResources().getColor(R.color.bluegrey900_color_watch_background),
                R.array.color_value_array,
                R.string.needlesColor));
        // The blend colour and the background take isPremium; the colours above pass true.
        configData.add(new ConfigData.ColorConfigItem(isPremium, "BG_BLEND_COLOR",
                config, Color.WHITE,
                R.array.color_value_array,
                R.string.bgBlendColor));
        // Default 8 matches the phone's BACKGROUND_IDX default, and the labels come from mBgArray.
        configData.add(new ConfigData.SpinnerConfigItem(isPremium, "BACKGROUND_IDX",
                config, 8,
                R.string.bgIdx,
                mBgArray, R.array.bg_arrays));
        configData.add(new ConfigData.SwitchConfigItem(isPremium, "BACKGROUND_SW",
                config, 0,
                R.string.bgSw));
        configData.add(new ConfigData.ColorConfigItem(isPremium, "BACKGROUND_COL",
                config, Color.BLACK,
                R.array.color_value_array,
                R.string.bgCol));
        // Hands on (1), smooth animation off (0) and second dots on (1) are the same defaults as
        // the phone uses.
        configData.add(new ConfigData.SwitchConfigItem(true, "NEEDLES",
                config, 1,
                R.string.needles));
        configData.add(new ConfigData.SwitchConfigItem(true, "SMOOTH_ANIM",
                config, 0,
                R.string.smoothAnim));
        configData.add(new ConfigData.SwitchConfigItem(true, "SECOND_DOTS",
                config, 1,
                R.string.secondDots));

        setData (configData);
    }
}
