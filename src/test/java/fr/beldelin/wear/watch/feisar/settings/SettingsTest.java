/*
 * Exercises the watch's settings screens through their real list rows. Helpers open
 * MainSettingsActivity and click every row to learn which screen each one opens. They then click
 * one entry and build the target activity from the intent it started. startFace runs a watch face
 * engine alongside, so tests can check that a setting reaches it. Values are read back from the
 * data map WearableHost holds at PATH, where a null map means nothing was written. The SDK level
 * and the phone store availability are static, and tests that change them restore them in finally
 * blocks.
 */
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
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;
import com.google.android.wearable.playstore.PlayStoreAvailability;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import fr.beldelin.wear.watch.feisar.WatchFaceService;
import fr.beldelin.wear.watch.feisar.WearApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.color.ColorPickerDialog;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionCheckActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionRateActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionVersionActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompagnionWFActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigSpinnerActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsOldColorActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = WearApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Every settings write checked here lands on this data item path.
     */
    private static final String PATH = BaseConfig.BASE_PATH_WITH_FEATURE;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a list row, laid out on screen. */
    private static View row(Activity activity, int position) {
        // scrollToPosition plus idle makes the row bound and attached.
        // findViewHolderForAdapterPosition returns null for a row that is not attached, which
        // would throw NullPointerException here.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screens the menu opens, in order. */
    private static List<String> menu(Activity menu) {
        // Clicks each row in turn. getNextStartedActivity removes the intent it returns, so each
        // step reads only the activity that its own row started.
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            row(menu, i).performClick();
            // The regex strips everything up to the last dot, so
            // ".settings.SettingsDisplayActivity" becomes "SettingsDisplayActivity", whether the
            // short name is relative or fully qualified.
            screens.add(shadowOf(menu).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return screens;
    }

    /** Opens the menu entry of the given screen, as the user does. */
    private static <T extends Activity> T open(Class<T> screen) {
        Activity menu = Robolectric.setupActivity(MainSettingsActivity.class);
        // After menu() every recorded intent has been consumed, so the next click's intent is the
        // only one queued. indexOf gives -1 for a screen the menu does not list, and row then
        // fails.
        int position = menu(menu).indexOf(screen.getSimpleName());
        row(menu, position).performClick();
        // The screen is built from the intent the menu really sent, so any extras the menu adds
        // reach it.
        T activity = Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** The watch face, running and visible, as the settings change it. */
    private static CanvasWatchFaceService.Engine startFace() {
        // Only create, a 454×454 surface and visibility are set, which is enough for the engine to
        // hold config and widgets that tests read by reflection.
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 454, 454);
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    /** The views of the given type under a view. */
    private static <V extends View> List<V> find(View view, Class<V> type, List<V> found) {
        // A matching view is not searched further, so matches nested inside a match are not
        // collected.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static int stored(String key) {
        // Throws NullPointerException when nothing has been written yet. Tests that expect no
        // write call getDataMap themselves and assert null.
        return WearableHost.getDataMap(PATH).getInt(key);
    }

    @Test
    public void menuListsWear2IphoneAndOlderWatchEntries() {
        // the watch opens the menu through the face's configuration action
        Intent configure = new Intent("fr.beldelin.wear.watch.feisar.CONFIG")
                .addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION");
        // The face's config action with the wearable configuration category must resolve to the
        // menu activity.
        assertEquals(MainSettingsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(configure, 0).activityInfo.name);
        assertEquals(List.of("SettingsDisplayActivity", "SettingsWidgetActivity", "SettingsShortcutActivity",
                "SettingsRefreshActivity", "SettingsUnitsActivity", "SettingsAmbientActivity", "SettingsGeneralActivity",
                "SettingsInteractivityActivity", "CompagnionCheckActivity", "CompagnionWFActivity", "CompagnionRateActivity",
                "CompagnionVersionActivity"), menu(Robolectric.setupActivity(MainSettingsActivity.class)));

        // With no store on the phone, the refresh, units and phone-check entries drop out, and the
        // other nine keep their order.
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
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK 23 is below Wear 2's level 24. The menu then shrinks to the old colour screen plus
        // the check and version entries.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals(List.of("SettingsOldColorActivity", "CompagnionCheckActivity", "CompagnionVersionActivity"),
                    menu(Robolectric.setupActivity(MainSettingsActivity.class)));
        } finally {
            // Restored in finally, so later code sees the real level even when the assertion
            // fails.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void switchRowWritesItsKeyAndTheFaceAppliesIt() {
        // The face is started before the change, so the test can see it apply a write it did not
        // start with.
        CanvasWatchFaceService.Engine face = startFace();
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class);
        // Row 8 of the display list is the needles switch, checked by default. The position
        // depends on the list's order.
        Switch needles = row(display, 8).findViewById(R.id.switch_picker_button);
        assertTrue(needles.isChecked());

        needles.performClick();
        idle();
        // Switching off stores 0 under NEEDLES. The running face's mConfig, read by reflection,
        // then reports needles off too.
        assertEquals(0, stored("NEEDLES"));
        assertFalse(((BridgeConfig) ReflectionHelpers.getField(face, "mConfig")).getNeedles());
    }

    @Test
    public void colourRowPicksInTheDialog() {
        SettingsDisplayActivity display = open(SettingsDisplayActivity.class);
        // Row 0 is the dial colour. Its button opens the dialog under the fragment tag
        // "colorpicker".
        View dial = row(display, 0);
        dial.findViewById(R.id.color_picker_button).performClick();
        idle();
        ColorPickerDialog dialog = (ColorPickerDialog) display.getSupportFragmentManager().findFragmentByTag("colorpicker");
        // Walks the dialog's view tree collecting swatches. Their count must equal the palette
        // resource's length, so swatch i stands for palette[i].
        List<ColorPanelView> swatches = find(dialog.getDialog().getWindow().getDecorView(), ColorPanelView.class, new ArrayList<>());
        int[] palette = display.getResources().getIntArray(R.array.color_value_array);
        assertEquals(palette.length, swatches.size());

        swatches.get(5).performClick();
        idle();
        // Picking swatch 5 stores palette[5] as BG_COLOR.
        assertEquals(palette[5], stored("BG_COLOR"));
        // The row is fetched again, so the check sees the refreshed preview colour rather than a
        // stale view.
        assertEquals(palette[5], ((ColorPanelView) row(display, 0).findViewById(R.id.color_picker_preview)).getColor());
    }

    @Test
    public void recycledSwitchRowWritesNothing() {
        SettingsGeneralActivity general = open(SettingsGeneralActivity.class);
        RecyclerView list = general.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder is created outside the list with the view type of row 5, so both binds below
        // reuse one view, as recycling does.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(5));
        // EUROPEAN_DATE (off), then the same row recycled for BRAND_NAME (on)
        adapter.bindViewHolder(holder, 5);
        adapter.bindViewHolder(holder, 2);
        idle();
        // If binding pushed the switch's changed checked state as a user edit, a data map would
        // exist. A null map shows binding alone writes nothing.
        assertNull(WearableHost.getDataMap(PATH));
    }

    @Test
    public void widgetSpinnerPicksThroughConfigSpinnerActivity() {
        CanvasWatchFaceService.Engine face = startFace();
        // Premium is saved first; premiumRowsStayLockedForAFreeUser shows the spinner opens
        // nothing for a free user.
        InAppPremiumManager.savePremium(RuntimeEnvironment.getApplication());
        SettingsWidgetActivity widgets = open(SettingsWidgetActivity.class);
        View left = row(widgets, 0);
        assertEquals("None", ((TextView) left.findViewById(R.id.spinner_picker_button_txtvalue)).getText().toString());

        left.findViewById(R.id.spinner_picker_button).performClick();
        // The spinner is started for a result, so its intent is read from the for-result queue,
        // not the plain one.
        Intent pick = shadowOf(widgets).getNextStartedActivityForResult().intent;
        ConfigSpinnerActivity spinner = Robolectric.buildActivity(ConfigSpinnerActivity.class, pick).setup().get();
        idle();
        // position 2 of the widget list is the weather
        row(spinner, 2).findViewById(R.id.spinner_item_picker_button).performClick();
        idle();
        // The picker finishes itself after writing. WIDGET_LEFT holds the weather type, and the
        // face's first registered widget has already switched to it.
        assertTrue(spinner.isFinishing());
        assertEquals(BaseConfig.WIDGET_TYPE_WEATHER, stored("WIDGET_LEFT"));
        List<? extends InteractiveArea> faceWidgets = ReflectionHelpers.getField(face, "mRegisteredWidgets");
        assertTrue(faceWidgets.get(0).isType(BaseConfig.WIDGET_TYPE_WEATHER));

        // Results are not routed between separately built activities, so the picker's result
        // intent is delivered by hand. Only then does the row label read "Weather".
        shadowOf(widgets).receiveResult(pick, Activity.RESULT_OK, shadowOf(spinner).getResultIntent());
        idle();
        assertEquals("Weather", ((TextView) row(widgets, 0).findViewById(R.id.spinner_picker_button_txtvalue)).getText().toString());
    }

    @Test
    public void editRowRefusesSeparators() {
        // Premium is saved first, as in the widget spinner test.
        InAppPremiumManager.savePremium(RuntimeEnvironment.getApplication());
        SettingsGeneralActivity general = open(SettingsGeneralActivity.class);
        View edit = row(general, 1);
        EditText editor = edit.findViewById(R.id.edit_picker_button_editor);
        // Each of '=', '|' and ';' is refused with the charNotAllowed toast, and no data map is
        // created.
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
        // A name without those characters is accepted and stored under DRIVER_NAME.
        assertEquals("ICARUS", WearableHost.getDataMap(PATH).getString("DRIVER_NAME"));
    }

    @Test
    public void premiumRowsStayLockedForAFreeUser() {
        // No savePremium here, so the user is free. Row 1 of the menu is checked to be the widgets
        // entry.
        Activity menu = Robolectric.setupActivity(MainSettingsActivity.class);
        assertEquals(menu.getString(R.string.config_widgets), ((TextView) row(menu, 1).findViewById(R.id.label)).getText().toString());
        SettingsWidgetActivity widgets = open(SettingsWidgetActivity.class);
        View left = row(widgets, 0);
        // The premium badge shows. Clicking starts no activity and only shows the
        // widgetPremiumDesc toast.
        assertEquals(View.VISIBLE, left.findViewById(R.id.spinner_picker_button_premium).getVisibility());
        left.findViewById(R.id.spinner_picker_button).performClick();
        assertNull(shadowOf(widgets).getNextStartedActivity());
        assertEquals(widgets.getString(R.string.widgetPremiumDesc), ShadowToast.getTextOfLatestToast());

        SettingsDisplayActivity display = open(SettingsDisplayActivity.class);
        // the background tint is premium-only, the dial colour is not
        assertEquals(View.GONE, row(display, 0).findViewById(R.id.color_picker_button_premium).getVisibility());
        // Row 4 is the background tint. For a free user its click opens no colour dialog.
        View tint = row(display, 4);
        assertEquals(View.VISIBLE, tint.findViewById(R.id.color_picker_button_premium).getVisibility());
        tint.findViewById(R.id.color_picker_button).performClick();
        assertNull(display.getSupportFragmentManager().findFragmentByTag("colorpicker"));
    }

    @Test
    public void companionScreensDoWhatTheirLabelSays() {
        // A connected phone node makes the check screen report that the phone is connected.
        WearableHost.addConnectedNode("phone", "Phone");
        Activity check = open(CompagnionCheckActivity.class);
        assertEquals(check.getString(R.string.checkPhoneConnected), text(check));
        assertTrue(text(open(CompagnionVersionActivity.class)).startsWith("Version 1.23.03.2518"));

        Activity rate = open(CompagnionRateActivity.class);
        // The rate screen starts a store intent for this app's package and finishes at once.
        assertEquals("market://details?id=fr.beldelin.wear.watch.feisar", shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(rate.isFinishing());
        Activity faces = open(CompagnionWFActivity.class);
        // The watch-faces entry opens the publisherStoreUri resource string.
        assertEquals(faces.getString(R.string.publisherStoreUri), shadowOf(faces).getNextStartedActivity().getDataString());
    }

    private static String text(Activity activity) {
        // Assumes the content frame's first child is a TextView; the cast throws otherwise.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void oldColorScreenAndAppPickerWriteTheirChoice() {
        // Opened directly, because the menu lists this screen only below Wear 2.
        SettingsOldColorActivity colors = Robolectric.setupActivity(SettingsOldColorActivity.class);
        idle();
        // Row 3 stores values[3] as ELEMENTS_COLOR and closes the screen.
        row(colors, 3).performClick();
        idle();
        int[] values = colors.getResources().getIntArray(R.array.color_value_array);
        assertEquals(values[3], stored("ELEMENTS_COLOR"));
        assertTrue(colors.isFinishing());

        // A single launcher entry is registered, so the app picker lists exactly one app, at row
        // 0.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.notes";
        app.activityInfo.name = "com.example.notes.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        // "key" names the data item field, "pref" the shared preference, and "value" the shortcut
        // type to store.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SettingsCustomShortcutActivity.class)
                .putExtra("key", "SHORTCUT_TLEFT").putExtra("pref", "CUSTOM_SHORTCUT_VALUE0").putExtra("value", BaseConfig.SHORTCUT_CUSTOM);
        SettingsCustomShortcutActivity picker = Robolectric.buildActivity(SettingsCustomShortcutActivity.class, request).setup().get();
        idle();
        row(picker, 0).performClick();
        idle();
        // Picking stores "package;activity" in default shared preferences under pref. It also
        // writes SHORTCUT_CUSTOM under key and then finishes.
        assertEquals("com.example.notes;com.example.notes.Main",
                PreferenceManager.getDefaultSharedPreferences(picker).getString("CUSTOM_SHORTCUT_VALUE0", null));
        assertEquals(BaseConfig.SHORTCUT_CUSTOM, stored("SHORTCUT_TLEFT"));
        assertTrue(picker.isFinishing());
    }
}
