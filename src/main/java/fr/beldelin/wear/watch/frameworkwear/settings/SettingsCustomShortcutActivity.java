/*
 * Lets the user pick an installed launcher app as a shortcut. onCreate reads the key, pref and
 * value extras from the launching intent, then lists every launcher activity sorted by display
 * name in a Wear list that scrolls with the rotary input. A row click reaches itemSelected through
 * ControllerShortcut. itemSelected first stores the app's package and class in default
 * SharedPreferences under the pref name, then writes the int value under the key into the
 * watch-face config data map at the application's feature path. The activity closes only once that
 * write's callback runs.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.view.InputDeviceCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.preference.PreferenceManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.Collections;
import java.util.List;

public class SettingsCustomShortcutActivity extends Activity {
    private static final String TAG = "SettingsCustomShortcutA";

    /**
     * The pref, key and value fields are replaced from the intent in onCreate; getStringExtra
     * returns null when an extra is absent. pref names the SharedPreferences entry, and key/value
     * form the int pair sent to the config data map.
     */
    private String mKey = "";
    private String mPref = "";
    private int mValue = 0;

    /**
     * Held as a field so onResume can give it focus.
     */
    WearableRecyclerView mWearableRecyclerView;

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher shows. The returned
     * list is sorted in place by each entry's loaded label.
     */
    private static List<ResolveInfo> getAllInstalledApplications(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> iList = context.getPackageManager()
                                         .queryIntentActivities(i, 0);
        Collections.sort(iList, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));

        return iList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ");

        setContentView(R.layout.w_activity_recycler);

        // The extras are read before any row can be clicked, because itemSelected depends on all
        // three.
        mKey = getIntent().getStringExtra("key");
        mPref = getIntent().getStringExtra("pref");
        mValue = getIntent().getIntExtra("value", 0);

        List<ResolveInfo> appInfoList = getAllInstalledApplications(this);

        mWearableRecyclerView = findViewById(R.id.recycler_view);

        // Scroll the list with the rotary input
        mWearableRecyclerView.setOnGenericMotionListener((view, event) -> {
            // Only rotary scroll events are consumed; every other event returns false, so normal
            // handling continues.
            if (event.getAction() == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDeviceCompat.SOURCE_ROTARY_ENCODER)) {
                // The axis value is negated and scaled to pixels. For example, an axis value of
                // 1.0 with a scaled factor of 64 gives scrollBy(0, -64), which moves 64 px toward
                // the start of the list.
                view.scrollBy(0,
                              Math.round(-event.getAxisValue(MotionEventCompat.AXIS_SCROLL) *
                                         ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this))
                             );
                return true;
            }

            return false;
        });

        ScalingScrollingLayoutCallback scalingScrollingLayoutCallback = new ScalingScrollingLayoutCallback();

        // Lets the first and last rows scroll to the vertical center of a round screen.
        mWearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        mWearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, scalingScrollingLayoutCallback));
        // Adapter changes do not alter the view's own size, so the view skips a re-layout of
        // itself when content changes.
        mWearableRecyclerView.setHasFixedSize(true);

        final TextView title = findViewById(R.id.header);
        title.setText(R.string.title_applist);

        // The controller wraps this activity; the adapter uses it both for clicks and for the
        // PackageManager.
        CustomShortcutRecyclerAdapter customAdapter = new CustomShortcutRecyclerAdapter(appInfoList, new ControllerShortcut(this));
        mWearableRecyclerView.setAdapter(customAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rotary events go to the focused view, so without focus the generic motion listener would
        // not receive them.
        mWearableRecyclerView.requestFocus();
    }

    public void itemSelected(String packageName, String className) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The value is stored as package and class joined by a semicolon, for example
        // "a.b;a.b.Main".
        preferencesEditor.putString(mPref, packageName + ";" + className);
        preferencesEditor.apply();

        DataMap configKeysToOverwrite = new DataMap();
        // Only the int value travels through the data map; the chosen app stays in local
        // preferences.
        configKeysToOverwrite.putInt(mKey, mValue);
        WatchFaceUtil.overwriteKeysInConfigDataMap(this,
                                                   ((AbstractWearApplication) getApplication()).getFeaturePath(),
                                                   configKeysToOverwrite, () -> {

            Log.d(TAG, "callback successful for datalayer write");

            // Finishing inside the callback keeps the screen open until the data layer write
            // reports success.
            finish();

            return null;
        });
    }
}
