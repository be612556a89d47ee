/*
 * Builds the phone-side settings screen for this face. The base activity calls setUpAllPickersImpl
 * with the config DataMap, and each add* call ties one config key to a control and a default.
 * getPresetFragmentInstance and getInAppPurchasePublicKey give the base activity its preset
 * fragment and the purchase key. pickWeatherPlace asks for a manual weather position and stores it
 * through PreferenceHelper, not in the config map.
 */
package fr.beldelin.wear.watch.feisar;

import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.frameworkmobile.utils.PreferenceHelper;

/**
 * The phone config screen of this face: one control per config key, with the watch's defaults
 * and premium gates, and the phone cards its widgets use.
 */
public class WatchFaceCompanionConfigActivity extends AbstractWatchFaceCompanionConfigActivity {

    @Override
    protected AbstractPresetFragment getPresetFragmentInstance() {
        // Returns a new PresetFragment on each call, so no fragment instance is shared between
        // calls.
        return new PresetFragment();
    }

    @Override
    protected String getInAppPurchasePublicKey() {
        // The same three parts, in the same order, as the watch joins them
        return WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
    }

    /**
     * Every key is added on every pass: the first pass builds the views, the later ones (with
     * null cards) only bind them again.
     */
    @Override
    protected void setUpAllPickersImpl(DataMap config) {
        // The boolean after the card is true for the keys that the watch's own settings pages pass
        // isPremium for, such as BG_BLEND_COLOR, BACKGROUND_IDX and the three widget slots. It is
        // false for BG_COLOR and the other colours that the watch passes true for, so keep the two
        // sides in step.
        CardContainer card = addCard(R.string.config_colors, false);
        // These default colours are the same resources that the watch's SettingsDisplayActivity
        // uses for BG_COLOR, ELEMENTS_COLOR, NEEDLES_COLOR and DIGIT_TEXT_COLOR. Change both sides
        // together so that an unset key shows the same colour on the phone and the watch.
        addColor(card, false, R.string.bgColor, R.array.color_value_array, "BG_COLOR", config, R.color.digitalbg);
        addColor(card, false, R.string.elementsColor, R.array.color_value_array, "ELEMENTS_COLOR", config, R.color.cyan600_color_widgets_center);
        addColor(card, false, R.string.needlesColor, R.array.color_value_array, "NEEDLES_COLOR", config, R.color.bluegrey900_color_watch_background);
        addColor(card, false, R.string.digitTextColor, R.array.color_value_array, "DIGIT_TEXT_COLOR", config, R.color.digital);
        // White here matches the watch's Color.WHITE default for this key.
        addColor(card, true, R.string.bgBlendColor, R.array.color_value_array, "BG_BLEND_COLOR", config, android.R.color.white);

        card = addCard(R.string.cardBackground, true, true);
        // Default index 8 is the same as the watch's BACKGROUND_IDX default. R.array.bg_arrays
        // also sets how many background labels the watch builds.
        addThumb(card, true, R.string.bgIdx, R.array.bg_arrays, "BACKGROUND_IDX", config, 8);
        addSwitch(card, true, R.string.bgSw, "BACKGROUND_SW", config, 0);
        addColor(card, true, R.string.bgCol, R.array.color_value_array, "BACKGROUND_COL", config, android.R.color.black);

        card = addCard(R.string.config_widgets_prem, true, true);
        // The defaults are 7, 0 and 7. In WatchFaceView.getBridgeFromWidgetType, 0 is the weather
        // bridge and 7 returns null.
        addWidgetSpinner(card, true, R.string.widgetLeft, R.array.widget_arrays, "WIDGET_LEFT", config, 7);
        addWidgetSpinner(card, true, R.string.widgetCenter, R.array.widget_arrays, "WIDGET_CENTER", config, 0);
        addWidgetSpinner(card, true, R.string.widgetRight, R.array.widget_arrays, "WIDGET_RIGHT", config, 7);
        addSwitch(card, false, R.string.widgetComplicationHide, "WIDGET_COMPLICATION_HIDE", config, 0);
        addSwitch(card, false, R.string.widgetComplicationTint, "WIDGET_COMPLICATION_TINT", config, 0);
        addSwitch(card, false, R.string.widgetHideBatteryW, "WIDGET_HIDE_BATTERY_W", config, 0);
        addSwitch(card, false, R.string.widgetHideBatteryM, "WIDGET_HIDE_BATTERY_M", config, 0);
        addSpinner(card, false, R.string.heartRefresh, R.array.heartRefresh_arrays, "HEART_REFRESH", config, 2);

        card = addCard(R.string.cardWeather, false);
        addSpinner(card, false, R.string.weatherRefresh, R.array.weatherRefresh_arrays, "WEATHER_REFRESH", config, 1);
        addSpinner(card, false, R.string.weatherUnit, R.array.weatherUnit_arrays, "WEATHER_UNIT", config, 0);
        // This switch takes no config map: its state is the PreferenceHelper key, and its button
        // runs pickWeatherPlace to ask for the position.
        addSwitchForButton(card, false, R.string.weatherManual, R.string.weatherManualDesc, PreferenceHelper.KEY_WEATHER_MANUAL, 0, view -> pickWeatherPlace());
        addUpdateWeatherNowButton(card);

        card = addCard(R.string.cardFit, false);
        addFitConnection(card);
        addSpinner(card, false, R.string.distanceUnit, R.array.distanceUnit_arrays, "DISTANCE_UNIT", config, 0);

        card = addCard(R.string.config_shortcuts_prem, true, true);
        addDescriptor(card, R.string.shortcutsDesc);
        addShortcutSpinner(card, true, R.string.shortcutTLeft, R.array.shortcut_arrays, "SHORTCUT_TLEFT", config, 0);
        addShortcutSpinner(card, true, R.string.shortcutTRight, R.array.shortcut_arrays, "SHORTCUT_TRIGHT", config, 4);
        addShortcutSpinner(card, true, R.string.shortcutBLeft, R.array.shortcut_arrays, "SHORTCUT_BLEFT", config, 3);
        addShortcutSpinner(card, true, R.string.shortcutBRight, R.array.shortcut_arrays, "SHORTCUT_BRIGHT", config, 8);
        addSwitch(card, true, R.string.hideShortcut, "SHORTCUT_HIDE", config, 0);

        card = addCard(R.string.config_interactivity_prem, true, true);
        addDescriptor(card, R.string.interactivDesc);
        addSpinner(card, true, R.string.interactivWidget, R.array.interactivity_arrays, "INTERACTIV_MODE", config, 2);
        addSwitch(card, true, R.string.touchAreas, "TOUCH_AREAS", config, 0);
        addInteractiveAreasButton(card);
        addSwitch(card, true, R.string.locker, R.string.lockerDesc, "LOCKER", config, 0);

        card = addCard(R.string.config_ambient, false);
        addSpinner(card, true, R.string.ambientFull, R.string.ambientFullDesc, R.array.ambientFull_arrays, "AMBIENT_FULL", config, 0);
        // Its values come from color_ambient_array rather than from the colour list that the other
        // colour pickers share.
        addColor(card, false, R.string.ambientColor, R.string.ambientColorDesc, R.array.color_ambient_array, "AMBIENT_LUMINOSITY", config, android.R.color.white, false);
        addSwitch(card, false, R.string.ambientDeco, "AMBIENT_DECO", config, 1);
        addSwitch(card, false, R.string.needlesamb, "NEEDLESAMB", config, 1);
        addSwitch(card, false, R.string.digitalamb, "DIGITALAMB", config, 1);
        addSwitch(card, false, R.string.batteryamb, "BATTERYAMB", config, 1);
        addSwitch(card, false, R.string.dateamb, "DATEAMB", config, 1);
        addSwitch(card, false, R.string.ambientHiddenCard, "AMBIENT_HIDDEN_CARD", config, 0);
        addSwitch(card, false, R.string.burnProtect, "BURNPROTECT", config, 0);
        addSwitch(card, true, R.string.ambientKeep, R.string.ambientKeepDesc, "AMBIENT_KEEP", config, 0);

        card = addCard(R.string.config_general, false);
        // The timezone entries are filled by a TimezonePopulateRunnable instead of a resource
        // array.
        addSpinner(card, true, R.string.timezone, new TimezonePopulateRunnable(), "TIMEZONE", config, 0);
        // A text setting, whose default is given as a string resource, R.string.app_name_wf,
        // rather than as a number.
        addEditText(card, true, R.string.driverName, "DRIVER_NAME", config, R.string.app_name_wf);
        addSwitch(card, false, R.string.brandName, "BRAND_NAME", config, 1);
        addSpinner(card, false, R.string.screenOn, R.string.screenOnDesc, R.array.screenOn_arrays, "SCREEN_ON_DURATION", config, 0);
        addSwitch(card, false, R.string.date, "EUROPEAN_DATE", config, 0);
        addSwitch(card, false, R.string.dateForcedUS, "FORCED_US_DATE", config, 0);
        addSwitch(card, false, R.string.smallDate, "SMALL_DATE", config, 0);
        addSwitch(card, false, R.string.weekIso, "WEEK_ISO", config, 0);
        addSwitch(card, false, R.string.twelveMode, "TWELVE_MODE", config, 0);
        addSwitch(card, false, R.string.leadingZero, "LEADING_ZERO", config, 0);
        addSwitch(card, false, R.string.secondDots, "SECOND_DOTS", config, 1);
        addSwitch(card, false, R.string.smoothAnim, "SMOOTH_ANIM", config, 0);
        addSwitch(card, false, R.string.needles, "NEEDLES", config, 1);
        addSwitch(card, false, R.string.lefty, "LEFTY", config, 0);
        addSwitch(card, false, R.string.bigCard, "BIG_CARD", config, 0);
        addSwitch(card, false, R.string.translucentCard, "TRANSLUCENT_CARD", config, 0);

        card = addCard(R.string.cardVibration, false);
        addSwitch(card, false, R.string.vibrateBlueTooth, "VIBRATE_BLUETOOTH", config, 0);
        addSwitch(card, false, R.string.vibrate, "VIBRATE", config, 0);
        // One selector writes two keys, VIBRATE_FROM and VIBRATE_TO, and both default to 0.
        addHoursSelector(card, "VIBRATE_FROM", "VIBRATE_TO", config, 0, 0);

        card = addCard(R.string.cardPhone, false);
        addSyncPremium(card);
        addBackgroundRestriction(card);
    }

    /**
     * The manual weather place, as "latitude, longitude" copied from a map.
     */
    private void pickWeatherPlace() {
        // The field starts empty each time; the position already stored is not put into it.
        final EditText input = new EditText(this);
        input.setHint(R.string.weatherPlaceHint);
        new AlertDialog.Builder(this)
                .setTitle(R.string.weatherManual)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Example: "48.85, 2.35" splits into "48.85" and " 2.35", which are trimmed
                    // and parsed as latitude and longitude. Any text after a second comma is
                    // ignored.
                    String[] parts = input.getText().toString().split(",");
                    try {
                        // With no comma, parts[1] throws ArrayIndexOutOfBoundsException, and text
                        // that is not a number throws NumberFormatException. Both are
                        // RuntimeExceptions, so nothing is stored and the toast below is shown
                        // instead.
                        PreferenceHelper.setWeatherManualPosition(this, Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                    } catch (RuntimeException e) {
                        Toast.makeText(this, R.string.gmapsDefine, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
