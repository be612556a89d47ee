/*
 * Runs the phone companion app under Robolectric the way its launcher starts it. PhoneHost pairs a
 * watch whose config item the test supplies, and WearableHost records what the app sends. Most
 * tests reach WatchFaceCompanionConfigActivity through openConfig, find controls by their card tag
 * with row, act on them, then read back the config maps sent to the watch through sentConfigs.
 * Sent messages pile up over the steps of one test, so tests clear them before the action they
 * check and wait with PhoneHost.idle before reading. presetKeys supplies the face's full key set
 * from its first built-in preset.
 */
package fr.beldelin.wear.watch.feisar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHost;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesLoader;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;
import fr.beldelin.wear.watch.frameworkmobile.preview.WatchFacePreviewView;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.ConfigHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.MessagingService;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.FacesServer;

/**
 * The phone app as its launcher starts it, with the data-layer stand-in as the paired watch.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {

    /**
     * The Robolectric application, passed to every helper that stores the premium flag, the
     * welcome flag and the preferences.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A returning user's launch; premium only through the test's own call. */
    private AppCompatActivity openConfig(boolean premium, DataMap watchConfig) {
        // Marks the welcome as done, so launch opens the config screen directly; the first test
        // covers the case where it is not done.
        new WelcomeSession(mContext).setFirstTimeLaunch(false);
        if (premium) {
            // Stored before launch, so the screen is built in its premium state from the start.
            InAppPremiumManager.savePremium(mContext);
        }
        // A null config leaves no watch paired, which the no-watch, ad and data-collection tests
        // rely on.
        if (watchConfig != null) {
            PhoneHost.pairWatch(watchConfig);
        }
        AppCompatActivity activity = (AppCompatActivity) PhoneHost.launch();
        // Not finishing means the launcher activity is itself the config screen and did not hand
        // off to another activity.
        assertFalse(activity.isFinishing());
        return activity;
    }

    /**
     * Cards are tagged "layout_" plus their config key. The result is null when no card has that
     * tag, which the key loop in theCardsAreBuiltFromTheWatchConfigItem counts as a missing
     * control.
     */
    private static View row(Activity activity, String key) {
        return activity.findViewById(R.id.cardsContainer).findViewWithTag("layout_" + key);
    }

    /** The config maps sent to the watch since the last clear. */
    private static List<DataMap> sentConfigs() {
        List<DataMap> sent = new ArrayList<>();
        for (WearableHost.SentMessage message : WearableHost.getSentMessages()) {
            // Only messages to the paired watch on the config path are kept. Battery and premium
            // messages on other paths are skipped, so the counts in the tests see config sends
            // alone.
            if (message.nodeId.equals(PhoneHost.WATCH) && message.path.equals(BaseConfig.BASE_PATH_WITH_FEATURE)) {
                sent.add(DataMap.fromByteArray(message.data));
            }
        }
        return sent;
    }

    private int presetButtonColor(Activity activity) {
        return ((FloatingActionButton) activity.findViewById(R.id.buttonManagePreset)).getBackgroundTintList().getDefaultColor();
    }

    private void assertSentAndRed(Activity activity, String key, int value) {
        PhoneHost.idle(200);
        List<DataMap> sent = sentConfigs();
        // Exactly one config message is expected since the last clear, and it must hold the new
        // value under key.
        assertEquals(1, sent.size());
        assertEquals(value, sent.get(0).getInt(key));
        // The default colour of the preset button's tint list turns red after a single change.
        assertEquals(mContext.getColor(R.color.red600_color_widgets_center), presetButtonColor(activity));
        ((WatchFaceCompanionConfigActivity) activity).resetPresetButton();
        // Resetting the button and clearing the log lets the next step of the same test start from
        // a neutral button and no messages. Without this, the next size check would see two
        // messages.
        WearableHost.clearSentMessages();
    }

    @Test
    public void firstLaunchGoesThroughTheWelcomeToTheConfigScreenAndTheNextLaunchSkipsIt() {
        PhoneHost.pairWatch(new DataMap());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Activity first = PhoneHost.launch();
        // On a first launch the launcher activity finishes and starts the welcome instead.
        assertTrue(first.isFinishing());
        Activity welcome = PhoneHost.next(first);
        assertTrue(welcome instanceof WelcomeActivity);
        Activity config = null;
        // Next is clicked until the welcome starts the config screen, at most 20 times, so a stuck
        // welcome fails the assertion below instead of looping forever.
        for (int i = 0; i < 20 && config == null; i++) {
            welcome.findViewById(R.id.btn_next).performClick();
            PhoneHost.idle(200);
            config = PhoneHost.next(welcome);
        }
        assertTrue(config instanceof WatchFaceCompanionConfigActivity);
        assertFalse(config.isFinishing());
        assertTrue(welcome.isFinishing());
        boolean batterySent = false;
        for (WearableHost.SentMessage message : WearableHost.getSentMessages()) {
            // Any message whose path ends with the phone battery endpoint counts, whatever its
            // prefix.
            batterySent |= message.path.endsWith(BaseConfig.PATH_ENDPOINT_PHONE_BATTERY);
        }
        assertTrue(batterySent);

        Activity second = PhoneHost.launch();
        assertFalse(second.isFinishing());
        // The welcome flag stored by the first run makes this launch stay on its own screen and
        // start nothing.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** An install without its resources, as the app sees it: its corrupted-install layout can't be read. */
    @Implements(Resources.class)
    public static class ShadowCorruptedResources extends ShadowResources {
        @Implementation
        @Override
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Only this one layout fails; every other resource loads normally, so the rest of the
            // app starts as usual.
            if (id == R.layout.activity_corrupted_install) {
                throw new Resources.NotFoundException("not installed");
            }
            return super.loadXmlResourceParser(id, type);
        }
    }

    @Test
    @Config(shadows = ShadowCorruptedResources.class)
    public void aCorruptedInstallOpensItsScreenWhoseButtonOpensTheStorePage() {
        new WelcomeSession(mContext).setFirstTimeLaunch(false);
        Activity config = PhoneHost.launch();
        // The launcher activity gives up and finishes, handing over to the corrupted-install
        // screen.
        assertTrue(config.isFinishing());

        Activity corrupted = PhoneHost.next(config);
        // The screen's first content view holds the text at index 0 and the button at index 1, and
        // the test reaches both by position.
        ViewGroup layout = (ViewGroup) ((ViewGroup) corrupted.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(mContext.getString(R.string.corruptedInstall), ((TextView) layout.getChildAt(0)).getText().toString());
        // The click must open the store listing of this app's own package.
        layout.getChildAt(1).performClick();
        assertEquals("market://details?id=fr.beldelin.wear.watch.feisar", shadowOf(corrupted).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoWatchTheInstallCardShowsAndTheLoadingDialogGoes() {
        Activity activity = openConfig(false, null);

        // With no watch paired, only the install card shows and the settings block is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardinstall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsContainerTop).getVisibility());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        // The loading dialog was created but is no longer showing.
        assertFalse(loading.isShowing());
    }

    @Test
    public void theCardsAreBuiltFromTheWatchConfigItem() {
        // Only four keys are given, so every other card has to fall back to a default.
        DataMap watch = new DataMap();
        watch.putInt("BG_COLOR", 0xFF112233);
        watch.putInt("TWELVE_MODE", 1);
        watch.putInt("WIDGET_LEFT", BaseConfig.WIDGET_TYPE_WATCH);
        watch.putString("DRIVER_NAME", "RACER");
        Activity activity = openConfig(false, watch);

        assertEquals(View.GONE, activity.findViewById(R.id.cardinstall).getVisibility());
        ViewGroup preview = activity.findViewById(R.id.previewContainer);
        assertTrue(preview.getChildAt(preview.getChildCount() - 1) instanceof WatchFacePreviewView);
        assertEquals(0xFF112233, ((ColorPanelView) row(activity, "BG_COLOR").findViewById(R.id.theColor)).getColor());
        assertTrue(((SwitchCompat) row(activity, "TWELVE_MODE").findViewById(R.id.theSwitch)).isChecked());
        // missing keys get the watch's defaults
        assertTrue(((SwitchCompat) row(activity, "SECOND_DOTS").findViewById(R.id.theSwitch)).isChecked());
        // The config stores the widget type code while the spinner shows list positions, so the
        // stored code is read back here as position 4.
        assertEquals(4, ((Spinner) row(activity, "WIDGET_LEFT").findViewById(R.id.theSpinner)).getSelectedItemPosition());
        assertEquals("RACER", ((EditText) row(activity, "DRIVER_NAME").findViewById(R.id.theEditText)).getText().toString());
        // a control for every key of the face (the hours row is tagged with its first key)
        for (String key : presetKeys()) {
            // VIBRATE_TO is exempt because the hours card carries only the tag of its first key;
            // every other preset key needs its own card.
            assertTrue(key, key.equals("VIBRATE_TO") || row(activity, key) != null);
        }
        assertNotNull(row(activity, "TOUCH_AREAS"));
    }

    @Test
    public void aSwitchAColourAndAWidgetChangeEachSendTheirKeyAndTurnThePresetButtonRed() throws Exception {
        // Premium, so the gated widget spinner is enabled for the last step.
        AppCompatActivity activity = openConfig(true, new DataMap());
        // the premium state is synced to the watch once its config item is fetched
        boolean synced = false;
        // Polls up to 50 rounds of PhoneHost.idle(100) for the go-premium message. Afterwards the
        // button is reset and the log cleared, so that sync is not counted as a change.
        for (int i = 0; i < 50 && !synced; i++) {
            PhoneHost.idle(100);
            for (WearableHost.SentMessage message : WearableHost.getSentMessages()) {
                synced |= message.path.equals(BaseConfig.BASE_PATH_WITH_FEATURE + BaseConfig.PATH_ENDPOINT_PHONE_GO_PREMIUM);
            }
        }
        assertTrue(synced);
        ((WatchFaceCompanionConfigActivity) activity).resetPresetButton();
        WearableHost.clearSentMessages();

        row(activity, "TWELVE_MODE").findViewById(R.id.theSwitch).performClick();
        assertSentAndRed(activity, "TWELVE_MODE", 1);

        // Tapping the colour card opens the picker dialog. The colour is set in the picker and
        // then confirmed with its positive button, as a user would.
        row(activity, "ELEMENTS_COLOR").findViewById(R.id.colorlayout).performClick();
        PhoneHost.idle(200);
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        picker.onColorChanged(0xFFE53935);
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSentAndRed(activity, "ELEMENTS_COLOR", 0xFFE53935);

        ((Spinner) row(activity, "WIDGET_RIGHT").findViewById(R.id.theSpinner)).setSelection(BaseConfig.getWidgetIndex(BaseConfig.WIDGET_TYPE_HEART));
        // The spinner is set by the index from getWidgetIndex, yet the sent value must be the type
        // code itself.
        assertSentAndRed(activity, "WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_HEART);
    }

    @Test
    public void applyingTheBeePresetSetsTheControlsAndSendsTheWholePreset() {
        DataMap watch = new DataMap();
        // A watch value that must not survive the preset: afterwards the VIBRATE_FROM button shows
        // 0:00.
        watch.putInt("VIBRATE_FROM", 7);
        AppCompatActivity activity = openConfig(true, watch);
        // Cleared after launch, so only messages caused by applying the preset are read.
        WearableHost.clearSentMessages();

        activity.findViewById(R.id.buttonManagePreset).performClick();
        PhoneHost.idle(200);
        DialogFragment presets = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLoad");
        ListView list = presets.getDialog().findViewById(R.id.presetList);
        int bee = 0;
        // Scans the preset names for Bee; if it were absent, getItem would run past the end and
        // the test would throw.
        while (!"Bee".equals(list.getAdapter().getItem(bee))) {
            bee++;
        }
        // The row view is built through the adapter and clicked, which applies the preset.
        list.getAdapter().getView(bee, null, list).performClick();
        PhoneHost.idle(200);

        assertEquals(-19712, ((ColorPanelView) row(activity, "ELEMENTS_COLOR").findViewById(R.id.theColor)).getColor());
        assertEquals(-1754827, ((ColorPanelView) row(activity, "BG_BLEND_COLOR").findViewById(R.id.theColor)).getColor());
        assertTrue(((SwitchCompat) row(activity, "TWELVE_MODE").findViewById(R.id.theSwitch)).isChecked());
        assertEquals("0:00", ((TextView) row(activity, "VIBRATE_FROM").findViewById(R.id.buttonFrom)).getText().toString());
        // the switches' own listeners send their change first; the whole preset comes last
        List<DataMap> sent = sentConfigs();
        // The last message is the whole preset, so its size must equal the number of preset keys.
        DataMap whole = sent.get(sent.size() - 1);
        assertEquals(presetKeys().size(), whole.size());
        assertEquals(7, whole.getInt("BACKGROUND_IDX"));
        // Teal after a whole preset is applied, where a single change turns the button red.
        assertEquals(mContext.getColor(R.color.teal600_color_widgets_center), presetButtonColor(activity));
        // The applied preset's name is kept in the app preferences under PRESET_NAME.
        assertEquals("Bee", ((MobileApplication) mContext).getPrefs().getString("PRESET_NAME", ""));
    }

    @Test
    public void forAFreeUserTheGatedControlsAreDisabledAndPresetsAnswerWithThePremiumMessage() {
        AppCompatActivity activity = openConfig(false, new DataMap());

        assertFalse(row(activity, "WIDGET_LEFT").findViewById(R.id.theSpinner).isEnabled());
        assertFalse(row(activity, "SHORTCUT_TLEFT").findViewById(R.id.theSpinner).isEnabled());
        assertFalse(row(activity, "LOCKER").findViewById(R.id.theSwitch).isEnabled());
        assertFalse(row(activity, "DRIVER_NAME").findViewById(R.id.theEditText).isEnabled());
        // TWELVE_MODE stays usable, which shows the gating is per control and not for the whole
        // screen.
        assertTrue(row(activity, "TWELVE_MODE").findViewById(R.id.theSwitch).isEnabled());

        activity.findViewById(R.id.buttonManagePreset).performClick();
        PhoneHost.idle(200);
        // For a free user the preset button only toasts the premium message and never adds the
        // dialogLoad fragment.
        assertEquals(mContext.getString(R.string.managerPremiumDesc), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogLoad"));
    }

    @Test
    public void goPremiumOffersTheProductsButBillingFindsNoStoreSoTheUserStaysFree() {
        AppCompatActivity activity = openConfig(false, new DataMap());

        activity.findViewById(R.id.buttonPremium).performClick();
        PhoneHost.idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A croissant 1 €", ((TextView) dialog.findViewById(R.id.textCroissant)).getText().toString());
        // Choosing the product with no billing store available ends in the not-available toast.
        dialog.findViewById(R.id.croissantLayout).performClick();
        PhoneHost.idle(200);

        assertEquals(mContext.getString(R.string.premiumNotAvailable), ShadowToast.getTextOfLatestToast());
        // The premium flag stays unsaved, so the gated controls keep their disabled state.
        assertFalse(InAppPremiumManager.loadPremium(mContext));
        assertFalse(row(activity, "WIDGET_LEFT").findViewById(R.id.theSpinner).isEnabled());
    }

    @Test
    public void fitWidgetPermissionsNotificationsAndBackgroundRestrictionCards() {
        Activity activity = openConfig(true, new DataMap());
        PhoneHost.idle(5100);

        // the centre widget is the weather by default: its missing permission is shown
        assertEquals("Missing permission: Location", ((TextView) row(activity, "WIDGET_CENTER").findViewById(R.id.perm)).getText().toString());
        // choosing the Gmail widget asks for its permissions
        ((Spinner) row(activity, "WIDGET_LEFT").findViewById(R.id.theSpinner)).setSelection(BaseConfig.getWidgetIndex(BaseConfig.WIDGET_TYPE_GMAIL));
        PhoneHost.idle(200);
        // Picking that widget starts PermissionRequestActivity, with the widget type in
        // EXTRA_PERMISSION_TYPE.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(BaseConfig.WIDGET_TYPE_GMAIL, asked.getIntExtra(PermissionRequestActivity.EXTRA_PERMISSION_TYPE, -1));
        // nobody is signed in to Google Fit: the button connects, through the Fit request
        Button connect = activity.findViewById(R.id.buttonConnectGoogleFit);
        // With no Google Fit account signed in, the button offers to connect and is enabled;
        // clicking it starts FitRequestActivity.
        assertEquals(mContext.getString(R.string.connectGoogleAccount), connect.getText().toString());
        assertTrue(connect.isEnabled());
        connect.performClick();
        assertEquals(FitRequestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a message of the topic shows as the app's notification until the user turns the switch off
        MessagingService messaging = Robolectric.setupService(MessagingService.class);
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        messaging.onMessageReceived(topicMessage("A new face"));
        // The first message is posted as a notification whose title is the message title.
        assertEquals("A new face", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Cleared so the count after the switch sees only what the second message posts.
        notifications.cancelAll();
        ((SwitchCompat) activity.findViewById(R.id.mySwitchNotif)).performClick();
        // Turning the switch off makes NotificationHelper inactive, and the next message then
        // posts nothing.
        assertFalse(new NotificationHelper().isActivated());
        messaging.onMessageReceived(topicMessage("Another face"));
        assertEquals(0, shadowOf(notifications).size());
        // the app is still under battery optimization here
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mySwitchBatteryPerm).getVisibility());
    }

    /** A notification message, as Firebase delivers it. */
    private static RemoteMessage topicMessage(String title) {
        Bundle bundle = new Bundle();
        // RemoteMessage reads its notification fields from the gcm.n.* keys, so the title and body
        // arrive as a notification message.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "Out now");
        return new RemoteMessage(bundle);
    }

    @Test
    public void theOtherFacesTheAnnounceAndTheLastFaceComeFromThePublisherFaces() throws Exception {
        // Serves the face list from a test resource folder. FacesLoader is pointed at it through
        // its system property, and the old value is put back in finally so later tests see their
        // own setting.
        FacesServer server = new FacesServer("/standin/faces/");
        String folder = System.getProperty(FacesLoader.PROPERTY_SERVER);
        System.setProperty(FacesLoader.PROPERTY_SERVER, server.getUrl());
        try {
            Activity activity = openConfig(false, new DataMap());
            GridView grid = activity.findViewById(R.id.facesGridView);
            // Waits up to 50 rounds for the grid adapter, since the faces load after the screen
            // opens.
            for (int i = 0; i < 50 && grid.getAdapter() == null; i++) {
                PhoneHost.idle(100);
            }

            assertEquals(2, grid.getAdapter().getCount());
            assertEquals("New face: Aurora", ((TextView) activity.findViewById(R.id.announce)).getText().toString());
            // Clicking the second face opens that face's store page with a referrer appended.
            grid.performItemClick(null, 1, 1);
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                    .startsWith("https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch.nebula&referrer="));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cardlastface).getVisibility());
            ((WatchFaceCompanionConfigActivity) activity).onRemoveLastFace(null);
            // Removing the last face hides its card and stores that face's package under
            // NOLASTFACE.
            assertEquals(View.GONE, activity.findViewById(R.id.cardlastface).getVisibility());
            assertEquals("fr.beldelin.wear.watch.aurora", ((MobileApplication) mContext).getPrefs().getString("NOLASTFACE", ""));
        } finally {
            server.stop();
            System.setProperty(FacesLoader.PROPERTY_SERVER, folder);
        }
    }

    @Test
    public void thisPremiumBasedFaceShowsNoAdAndAsksNoConsentThoughRemoteConfigAllowsAds() {
        Activity activity = openConfig(false, null);

        // Remote config says ads are on, yet the ad container stays empty and consent was never
        // asked, so its status is still UNKNOWN.
        assertTrue(ConfigHelper.CONFIG_BOOLEAN_ID.ADMOB_ACTIVATED.get());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, UserMessagingPlatform.getConsentInformation(mContext).getConsentStatus());
    }

    @Test
    public void theDriverNameRefusesTheSeparators() {
        Activity activity = openConfig(true, new DataMap());
        View row = row(activity, "DRIVER_NAME");
        EditText edit = row.findViewById(R.id.theEditText);
        // Cleared after launch, so the single accepted name is the only config message.
        WearableHost.clearSentMessages();

        // Each separator is refused with the charNotAllowed toast and sends nothing, as the count
        // of one below shows.
        for (String text : new String[]{"A=B", "A|B", "A;B"}) {
            edit.setText(text);
            row.findViewById(R.id.send).performClick();
            assertEquals(mContext.getString(R.string.charNotAllowed), ShadowToast.getTextOfLatestToast());
        }
        edit.setText("RACER");
        row.findViewById(R.id.send).performClick();
        PhoneHost.idle(200);
        List<DataMap> sent = sentConfigs();
        assertEquals(1, sent.size());
        assertEquals("RACER", sent.get(0).getString("DRIVER_NAME"));
    }

    @Test
    public void theDataCollectionDialogStoresItsSwitches() {
        AppCompatActivity activity = openConfig(false, null);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_collect, 0);
        PhoneHost.idle(200);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogCollect")).getDialog();
        SwitchCompat crash = dialog.findViewById(R.id.switchCollectCrash);
        SwitchCompat usage = dialog.findViewById(R.id.switchCollectUsage);
        // Both collection switches start checked, and Crashlytics collection starts enabled.
        assertTrue(crash.isChecked() && usage.isChecked());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        // Unchecking the crash switch turns Crashlytics collection off at once, while usage
        // collection stays allowed.
        crash.performClick();
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        assertFalse(CollectHelper.getInstance().canCollectCrash());
        assertTrue(CollectHelper.getInstance().canCollectUsage());
        // The default of true in getBoolean means this check proves COLLECT_CRASH was actually
        // written as false.
        assertFalse(mContext.getSharedPreferences("COLLECT", Context.MODE_PRIVATE).getBoolean("COLLECT_CRASH", true));
    }

    /** The keys of the face: those of its first built-in preset. */
    private static java.util.Set<String> presetKeys() {
        // The overridden addDefaultPreset loads only the first preset it is given, because later
        // calls find the map already filled. That preset's key set is then used as the face's full
        // key list.
        final Preset preset = new Preset();
        new PresetFragment() {
            @Override
            protected void addDefaultPreset(String name, String data) {
                if (preset.getDataMap().isEmpty()) {
                    preset.loadFromData(name, data);
                }
            }
        }.fillDefault();
        return preset.getDataMap().keySet();
    }
}
