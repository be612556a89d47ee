package fr.beldelin.wear.watch.feisar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import fr.beldelin.wear.watch.feisar.WearApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionCheckActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionVersionActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigSpinnerActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsOldColorActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = WearApplication.class)
public class SettingsTest {
    private static final String PATH = BaseConfig.BASE_PATH_WITH_FEATURE;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a list row, laid out on screen. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screens the menu opens, in order. */
    private static List<String> menu(Activity menu) {
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            row(menu, i).performClick();
            screens.add(shadowOf(menu).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return screens;
    }

    /** Opens the menu entry of the given screen, as the user does. */
    private static <T extends Activity> T open(Class<T> screen) {
        Activity menu = Robolectric.setupActivity(MainSettingsActivity.class);
        int position = menu(menu).indexOf(screen.getSimpleName());
        row(menu, position).performClick();
        T activity = Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    private static int stored(String key) {
        return WearableHost.getDataMap(PATH).getInt(key);
    }

    @Test
    public void menuListsWear2IphoneAndOlderWatchEntries() {
        assertEquals(List.of("SettingsDisplayActivity", "SettingsWidgetActivity", "SettingsShortcutActivity",
                "SettingsRefreshActivity", "SettingsUnitsActivity", "SettingsAmbientActivity", "SettingsGeneralActivity",
                "SettingsInteractivityActivity", "CompagnionCheckActivity", "CompagnionWFActivity", "CompagnionRateActivity",
                "CompagnionVersionActivity"), menu(Robolectric.setupActivity(MainSettingsActivity.class)));

        PlayStoreAvailability.setPlayStoreAvailabilityOnPhone(PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE);
        try {
            assertEquals(List.of("SettingsDisplayActivity", "SettingsWidgetActivity", "SettingsShortcutActivity",
                    "SettingsAmbientActivity", "SettingsGeneralActivity", "SettingsInteractivityActivity",
                    "CompagnionWFActivity", "CompagnionRateActivity", "CompagnionVersionActivity"),
                    menu(Robolectric.setupActivity(MainSettingsActivity.class)));
        } finally {
            PlayStoreAvailability.setPlayStoreAvailabilityOnPhone(PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE);
        }

        // a watch older than Wear 2 (API 24)
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals(List.of("SettingsOldColorActivity", "CompagnionCheckActivity", "CompagnionVersionActivity"),
                    menu(Robolectric.setupActivity(MainSettingsActivity.class)));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void switchRowWritesItsKey() {
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class);
        Switch needles = row(display, 8).findViewById(R.id.switch_picker_button);
        assertTrue(needles.isChecked());

        needles.performClick();
        idle();
        assertEquals(0, stored("NEEDLES"));
    }

    @Test
    public void recycledSwitchRowWritesNothing() {
        SettingsGeneralActivity general = open(SettingsGeneralActivity.class);
        RecyclerView list = general.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(5));
        // EUROPEAN_DATE (off), then the same row recycled for BRAND_NAME (on)
        adapter.bindViewHolder(holder, 5);
        adapter.bindViewHolder(holder, 2);
        idle();
        assertNull(WearableHost.getDataMap(PATH));
    }

    @Test
    public void widgetSpinnerPicksThroughConfigSpinnerActivity() {
        InAppPremiumManager.savePremium(RuntimeEnvironment.getApplication());
        SettingsWidgetActivity widgets = open(SettingsWidgetActivity.class);
        View left = row(widgets, 0);
        assertEquals("None", ((TextView) left.findViewById(R.id.spinner_picker_button_txtvalue)).getText().toString());

        left.findViewById(R.id.spinner_picker_button).performClick();
        Intent pick = shadowOf(widgets).getNextStartedActivityForResult().intent;
        ConfigSpinnerActivity spinner = Robolectric.buildActivity(ConfigSpinnerActivity.class, pick).setup().get();
        idle();
        // position 2 of the widget list is the weather
        row(spinner, 2).findViewById(R.id.spinner_item_picker_button).performClick();
        idle();
        assertTrue(spinner.isFinishing());
        assertEquals(BaseConfig.WIDGET_TYPE_WEATHER, stored("WIDGET_LEFT"));

        shadowOf(widgets).receiveResult(pick, Activity.RESULT_OK, shadowOf(spinner).getResultIntent());
        idle();
        assertEquals("Weather", ((TextView) row(widgets, 0).findViewById(R.id.spinner_picker_button_txtvalue)).getText().toString());
    }

    @Test
    public void editRowRefusesSeparators() {
        InAppPremiumManager.savePremium(RuntimeEnvironment.getApplication());
        SettingsGeneralActivity general = open(SettingsGeneralActivity.class);
        View edit = row(general, 1);
        EditText editor = edit.findViewById(R.id.edit_picker_button_editor);
        for (String refused : new String[]{"A=B", "A|B", "A;B"}) {
            editor.setText(refused);
            edit.findViewById(R.id.edit_picker_button_ok).performClick();
            idle();
            assertEquals(general.getString(R.string.charNotAllowed), ShadowToast.getTextOfLatestToast());
            assertNull(WearableHost.getDataMap(PATH));
        }
        editor.setText("ICARUS");
        edit.findViewById(R.id.edit_picker_button_ok).performClick();
        idle();
        assertEquals("ICARUS", WearableHost.getDataMap(PATH).getString("DRIVER_NAME"));
    }

    @Test
    public void premiumRowsStayLockedForAFreeUser() {
        SettingsWidgetActivity widgets = open(SettingsWidgetActivity.class);
        View left = row(widgets, 0);
        assertEquals(View.VISIBLE, left.findViewById(R.id.spinner_picker_button_premium).getVisibility());
        left.findViewById(R.id.spinner_picker_button).performClick();
        assertNull(shadowOf(widgets).getNextStartedActivity());
        assertEquals(widgets.getString(R.string.widgetPremiumDesc), ShadowToast.getTextOfLatestToast());

        SettingsDisplayActivity display = open(SettingsDisplayActivity.class);
        // the background tint is premium-only, the dial colour is not
        assertEquals(View.GONE, row(display, 0).findViewById(R.id.color_picker_button_premium).getVisibility());
        View tint = row(display, 4);
        assertEquals(View.VISIBLE, tint.findViewById(R.id.color_picker_button_premium).getVisibility());
        tint.findViewById(R.id.color_picker_button).performClick();
        assertNull(display.getSupportFragmentManager().findFragmentByTag("colorpicker"));
    }

    @Test
    public void oldColorScreenAndAppPickerWriteTheirChoice() {
        SettingsOldColorActivity colors = Robolectric.setupActivity(SettingsOldColorActivity.class);
        idle();
        row(colors, 3).performClick();
        idle();
        int[] values = colors.getResources().getIntArray(R.array.color_value_array);
        assertEquals(values[3], stored("ELEMENTS_COLOR"));
        assertTrue(colors.isFinishing());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.notes";
        app.activityInfo.name = "com.example.notes.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SettingsCustomShortcutActivity.class)
                .putExtra("key", "SHORTCUT_TLEFT").putExtra("pref", "CUSTOM_SHORTCUT_VALUE0").putExtra("value", BaseConfig.SHORTCUT_CUSTOM);
        SettingsCustomShortcutActivity picker = Robolectric.buildActivity(SettingsCustomShortcutActivity.class, request).setup().get();
        idle();
        // a click on a row that is being rebound (no adapter position) picks nothing
        RecyclerView apps = picker.findViewById(R.id.recycler_view);
        apps.getAdapter().createViewHolder(apps, 0).itemView.performClick();
        assertFalse(picker.isFinishing());
        row(picker, 0).performClick();
        idle();
        assertEquals("com.example.notes;com.example.notes.Main",
                PreferenceManager.getDefaultSharedPreferences(picker).getString("CUSTOM_SHORTCUT_VALUE0", null));
        assertEquals(BaseConfig.SHORTCUT_CUSTOM, stored("SHORTCUT_TLEFT"));
        assertTrue(picker.isFinishing());
    }
}
