/*
 * Base phone-side settings screen for a watch face. Startup is gated on install integrity and
 * first launch, then the screen builds a drawer, premium purchase handling, promotional links, an
 * optional ad banner and a catalog of other faces. onStart starts an installation check, and
 * setInstallationVerified then picks the peer. It either shows an install card, builds settings at
 * once for one kind of peer, or builds a live preview whose readiness fetches the watch's stored
 * data item, handled in onComplete. Subclasses describe their settings in setUpAllPickersImpl
 * through addCard and the add* helpers. Each helper keeps its view in a map keyed by config key,
 * mirrors the value into mPreset, and on a user change sends a one-key DataMap message to the
 * peer. Premium state arrives through onPremiumResult, which enables or hides every view
 * registered in the premium maps.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.OnCheckedChangeListenerWrapper;
import fr.beldelin.wear.watch.framework.utils.OnItemSelectedListenerWrapper;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.GlideApp;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.CorruptedInstallActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jaredrummler.android.colorpicker.ColorShape;
import fr.beldelin.wear.watch.frameworkmobile.faces.FaceData;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesGridView;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesListener;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesLoader;
import fr.beldelin.wear.watch.frameworkmobile.faces.FacesTable;
import fr.beldelin.wear.watch.frameworkmobile.imagepicker.ImageAdapter;
import fr.beldelin.wear.watch.frameworkmobile.imagepicker.ImagePanelView;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;
import fr.beldelin.wear.watch.frameworkmobile.preview.OnPreviewReadyListener;
import fr.beldelin.wear.watch.frameworkmobile.preview.WatchFacePreviewView;
import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;
import fr.beldelin.wear.watch.frameworkmobile.utils.ConfigHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.InstallationHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.PreferenceHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Subclasses must supply the preset dialog and the billing public key, and they add their cards by
 * overriding setUpAllPickersImpl. They may also override addSkusToBuy and onSwitchChange. The
 * activity registers itself as the listener for the faces catalog, the billing manager, the watch
 * data-item fetch and the preview view, so all four results come back through methods of this
 * class.
 */
public abstract class AbstractWatchFaceCompanionConfigActivity extends AppCompatActivity implements FacesListener, InAppPremiumManager.IInAppPremiumUser,
        OnCompleteListener<DataItem>, OnPreviewReadyListener {

    public static boolean DEBUG_TEST_ALL_SETTINGS;

    /**
     * Action of the local broadcast handled by mSyncPremiumReceiver. When the app is premium based
     * and the user is not yet premium, receiving it forces premium on.
     */
    public static final String PREMIUM_SYNC_INTENT_KEY = "PREMIUM_SYNC";
    private static final String PUBLISHER_PLAYSTORE_URI = "https://play.google.com/store/search?q=pub:ExampleStudio";
    private static final String TAG = "AbstractWatchFaceCompan";

    /**
     * Minimum gap of 60,000 ms, one minute, between two accepted clicks on the verify, premium
     * sync and weather update buttons. A click inside the gap only shows a toast.
     */
    private static final long THRESHOLD_MILLIS = 1000 * 60;
    /**
     * Minimum gap of 6,000 ms between two accepted clicks on the touch areas button. A click
     * inside the gap is ignored without feedback.
     */
    private static final long THRESHOLD_TOUCH_AREAS_MILLIS = 1000 * 6;

    // Shared flag so that the premium sync receiver is registered only once
    private static boolean mSyncPremiumReceiverRegistered = false;

    /**
     * Created in checkForAppUpdate during onCreate and read again in onResume and
     * onClickInstallUpdate. Those later reads depend on onCreate having got past its early exits.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Request code passed to startUpdateFlowForResult for the immediate in-app update flow.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;

    /**
     * Short package name from the application. It is appended to store links, referrer tags and
     * the share message, and it is checked against the remotely forced ad package list.
     */
    private String mPackageName = "";
    protected boolean mForWatch = true;

    /**
     * Order matters here. The two early exits run before setContentView, so an instance that
     * finishes there never touches views. The ad and premium flags are read before
     * initPremiumManager, because onPremiumResult can run from inside it and returns immediately
     * while mIsPremiumBased is still false. The update manager is created here because onResume
     * reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: ");

        Firebase.getInstance().logEvent("app", "start");

        // Check if corrupted application
        if (CorruptedInstallActivity.isInstallCorrupted(this)) {
            Firebase.getInstance().logEvent("app", "corrupted");
            startActivity(new Intent(this, CorruptedInstallActivity.class));
            // finish followed by return skips every later step, including the content view and the
            // update manager. The framework then destroys the activity without starting it, and
            // onDestroy finds the nullable fields still unset.
            finish();
            return;
        }
        Firebase.getInstance().logEvent("app", "validated");

        // Check if first launch, since this is not welcome activity
        WelcomeSession session = new WelcomeSession(getApplicationContext());
        // Only the first launch is sent to the welcome flow. On later launches the session reports
        // false and setup continues.
        if (session.isFirstTimeLaunch()) {
            // Need to handle fresh install
            Firebase.getInstance().logEvent("app", "install");
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        Firebase.getInstance().logEvent("app", "ready");

        // Both flags come from the application singleton and stay fixed for this instance. Most
        // premium and ad branches below test them before looking at the billing manager.
        mIsAdBased = AbstractApplication.getInstance().isAdBased();
        mIsPremiumBased = AbstractApplication.getInstance().isPremiumBased();

        mPackageName = AbstractMobileApplication.getInstance().getShortPackageName();

        // The theme must define appName as a string attribute. If it does not, typedValue.string
        // is null and the toString call throws before any view exists.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.appName, typedValue, true);
        final String appName = typedValue.string.toString();

        // Subscribes the device to the push messaging topic shared by watch faces. The returned
        // task is not observed, so a failure here does not affect startup.
        FirebaseMessaging.getInstance().subscribeToTopic("watchface");

        // Turning off system-window fitting lets the layout draw behind the bars. The listener
        // below then pads the content frame by the bar sizes so nothing is hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_config_drawer);

        // Handle insets for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content_frame), (v, windowInsets) -> {
            // Status and navigation bar insets are combined. For example, a 63 px status bar and a
            // 126 px navigation bar give top padding 63 and bottom padding 126.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Apply the insets as padding to the view.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Consume the insets so they do not reach descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // The progress dialog is shown before any data is known. It is dismissed by showEndInstall
        // after its delay, by setInstallationVerified when no usable peer is found, or by onStop
        // and onDestroy.
        displayPendingConnection(appName);

        // Making the scroll view focusable in touch mode, with focus taken before descendants,
        // lets the container itself take initial focus instead of a descendant such as an edit
        // text.
        ScrollView sv = findViewById(R.id.mainScrollView);
        sv.setFocusableInTouchMode(true);
        sv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // initDrawer needs the resolved app name for the header and the feedback subject. The
        // billing manager must exist before the drawer's donate item or any premium check runs.
        initDrawer(appName);
        initPremiumManager(savedInstanceState);
        initLinks();

        // Installation helper
        mInstallationHelper = new InstallationHelper(this);
        // The preset must exist before any picker calls updatePreset. The installation helper must
        // exist before onStart calls verifyInstallation.
        initPreset();
        initInterface();
        // Creates appUpdateManager and hides the update card until the store reports an update.
        checkForAppUpdate();

        // The remote config callback can arrive after the activity is gone. Ads
        // start at most once per instance, and only when enabled remotely or forced for this short
        // package name.
        ConfigHelper.getInstance().init(success -> {
            if (isFinishing() || isDestroyed())
                return;
            if (mAdsAlreadyInitialized)
                return;
            mAdsAlreadyInitialized = true;

            // Ads start when the remote switch is on, or when the forced package list contains
            // mPackageName. For example, with the switch off and mPackageName in that list, ads
            // still start; with the switch on, the list is never read.
            if (!ConfigHelper.CONFIG_BOOLEAN_ID.ADMOB_ACTIVATED.get()
                    && !ConfigHelper.CONFIG_STRING_ID.ADMOB_PACKAGES_FORCED.contains(mPackageName)) {
                Logger.d(TAG, "ConfigHelper: ads deactivated !");
                return;
            }

            Logger.d(TAG, "ConfigHelper: ads activated !");
            // Both calls return without effect when the app is not ad based. initIAB also skips
            // users who are already premium.
            initIAB();
            initAds();
        });

        // Peer id passed by the watch when it launches this screen. It is null when the app is
        // opened directly, and setInstallationVerified then falls back to the first peer found.
        mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");

        // The faces catalog loads on its own schedule. onFacesLoaded stores the result, and
        // setFacesData shows it only once the installation has also been verified, so whichever of
        // the two events arrives second fills the grid.
        mFacesLoader = new FacesLoader();
        mFacesLoader.setFacesListener(this);
        mFacesLoader.requestFaces();
    }

    /**
     * Registers the purchasable items, each with its layout, label view, label string and
     * displayed price text. The debug item comes first and uses -1 for its label view. Subclasses
     * may override this method, and it runs before the billing setup starts.
     */
    protected void addSkusToBuy() {

        // For debug
        mInAppPremiumManager.addDebugSku("sku_debug", R.id.debugskuLayout, -1, R.id.textDebugsku, R.string.debugSku, "0 €");

        mInAppPremiumManager.addSkuToBuy("sku_candy", R.id.croissantLayout, R.id.textCroissant, R.string.croissant, "1 €");
        mInAppPremiumManager.addSkuToBuy("sku_cheese",R.id.fromageLayout, R.id.textFromage, R.string.fromage, "2 €");
        mInAppPremiumManager.addSkuToBuy("sku_beer",R.id.saucissonLayout, R.id.textSaucisson, R.string.saucisson, "5 €");
        mInAppPremiumManager.addSkuToBuy("sku_wine",R.id.vinLayout, R.id.textVin, R.string.vin,"10 €");
    }

    /**
     * The manager is created, and a premium state it already knows is applied at once so the UI
     * reflects it before billing setup finishes. The dialog layout and items are registered before
     * startSetup, and restoreState then brings back any state saved in the bundle.
     */
    private void initPremiumManager(Bundle savedInstanceState) {

        // The activity is passed both as the context and as the premium user. Purchase results
        // therefore arrive in onPremiumResult.
        mInAppPremiumManager = new InAppPremiumManager(this, this, getInAppPurchasePublicKey(), true);

        if (mInAppPremiumManager.isPremium()) {
            onPremiumResult(true);
        }

        // Custom layout for the premium dialog
        mInAppPremiumManager.setFragmentLayout(R.layout.fragment_dialog_premium);
        addSkusToBuy();

        mInAppPremiumManager.startSetup();
        mInAppPremiumManager.restoreState(savedInstanceState);
    }

    /**
     * Id of the watch this screen configures. It is the target of every config message and the
     * authority of the data-item URI.
     */
    protected String mPeerId;

    /**
     * Loader that fetches the faces catalog and reports back through onFacesLoaded. Its listener
     * is cleared in onDestroy.
     */
    private FacesLoader mFacesLoader;
    /**
     * Last catalog received. It is read by setFacesData and by the last-face click handlers.
     */
    private FacesTable mFacesData;
    private FacesGridView mGridMine;
    /**
     * True between onStart and onStop. The delayed end-of-install step checks it so it does
     * nothing once the screen is no longer visible.
     */
    private boolean mActive = false;

    /**
     * Shows the version label and wires two store buttons through addFaceLink. The rate button
     * opens this app's store page and the other button opens the publisher search, each tagged
     * with a referrer.
     */
    private void initInterface() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            final String appVersion = info.versionName;

            Logger.d(TAG, "initInterface: version = " + appVersion);

            // A versionName of 1.4 is shown as v1.4. If the package lookup fails, the label keeps
            // its layout text.
            TextView tv = findViewById(R.id.version);
            tv.setText(String.format("v%s", appVersion));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For rate our app
        addFaceLink(R.id.buttonRate, "https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch." + mPackageName, "rate_it");

        // For other apps
        addFaceLink(R.id.buttonOther, PUBLISHER_PLAYSTORE_URI, "other_faces");
    }

    /**
     * True until settings have been built once for a legacy peer. After that, helpers guarded by
     * this flag return early, and addCard returns null. The keyed helpers (switch, thumb, color,
     * edit text, spinners) find their existing view under the same key and only rebind values, so
     * the null container is never touched for a key that was already built.
     */
    private boolean mNeedCreateView = true;
    /**
     * Set in onCreate from the application. It gates the consent check and the ad banner.
     */
    protected boolean mIsAdBased = false;
    /**
     * Set in onCreate from the application. When false, premium hints, buy buttons and premium
     * locks stay hidden or off.
     */
    protected boolean mIsPremiumBased = false;

    /**
     * Helper that knows which peers run which kind of watch face. It is created in onCreate before
     * onStart uses it.
     */
    private InstallationHelper mInstallationHelper;

    /**
     * Current value of every bound setting. updatePreset keeps it in step with user changes,
     * applyPreset replaces it whole, and its serialized form is saved after each sent message.
     */
    private Preset mPreset;

    /**
     * If a named preset was saved, its data is loaded under that name. Otherwise the preset starts
     * empty and the pickers fill it with config or default values as they are bound.
     */
    private void initPreset() {

        SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        mPreset = new Preset();
        // An empty name means no preset was chosen, so no stored data is read.
        String presetName = prefs.getString("PRESET_NAME", "");
        if (!presetName.isEmpty()) {
            String data = prefs.getString(presetName, "");
            mPreset.loadFromData(presetName, data);
        }
    }

    /**
     * Live preview shown for legacy peers. It is replaced on each successful verification and its
     * listener is cleared in onDestroy.
     */
    private WatchFacePreviewView mPreviewView;

    @Override
    public void onPreviewReady() {
        if (mPreviewView != null) {
            mPreviewView.setListener(null);
        }
        Uri uri = new Uri.Builder().scheme("wear")
                .path(AbstractMobileApplication.getInstance().getFeaturePath()).authority(mPeerId).build();
        // The task result is delivered to onComplete, which this activity implements.
        Wearable.getDataClient(this).getDataItem(uri).addOnCompleteListener(this);
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread. It runs the
     * 5-second re-enable runnables. onStop removes only the fit button runnable, while onDestroy
     * clears all pending work.
     */
    Handler mHandler = new Handler();
    public Handler getHandler() { return mHandler; }

    /**
     * Wires the privacy link, two social follow targets, sharing and the web site. Every browser
     * target goes through startWebActivity, which starts nothing when no exported handler
     * resolves.
     */
    private void initLinks() {
        TextView text = findViewById(R.id.mySwitchPolicy);
        text.setClickable(true);
        // LinkMovementMethod is what makes the anchor inside the HTML text open on tap. Without
        // it, the link would show as plain text.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml("<a href='https://www.studio.example/privacy-policy/'>Privacy Policy</a>"));

        // One listener is shared by the small icon and the large button so both log the same event
        // and open the same profile.
        View.OnClickListener instagramListener = view -> {
            Firebase.getInstance().logEvent("follow", "instagram");
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/_u/example_studio/"));
            instagramIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startWebActivity(instagramIntent);
        };

        // For follow instagram
        findViewById(R.id.followI).setOnClickListener(instagramListener);
        // Second view using the same follow listener as the icon above.
        findViewById(R.id.buttonFollowInstagram).setOnClickListener(instagramListener);

        // Same pattern as the first follow listener: one analytics event, then a browsable view
        // intent through startWebActivity.
        View.OnClickListener twitterListener = view -> {
            Firebase.getInstance().logEvent("follow", "twitter");
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/example_author/"));
            twitterIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startWebActivity(twitterIntent);
        };

        // For follow twitter
        findViewById(R.id.followT).setOnClickListener(twitterListener);
        findViewById(R.id.buttonFollowTwitter).setOnClickListener(twitterListener);

        // For share the app
        findViewById(R.id.buttonShare).setOnClickListener(view -> {
            // The app name is resolved from the theme again when the button is clicked, because
            // the value from onCreate is not kept in a field.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(R.attr.appName, typedValue, true);
            // The formatted message gets the short package name appended. With name X and package
            // abc, the text is the shareMessage string built with X, followed by abc.
            String shareMessage = getString(R.string.shareMessage, typedValue.string) + mPackageName;
            Firebase.getInstance().logEvent("share", "open");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(shareIntent,"Share this watch face"));
        });

        // For follow web page
        findViewById(R.id.buttonFollowWeb).setOnClickListener(view -> {
            // Same pattern as the follow listeners: one analytics event, then the site through
            // startWebActivity.
            Firebase.getInstance().logEvent("follow", "web");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/"));
            webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startWebActivity(webIntent);
        });
    }

    /**
     * Consent-form helper. It is created only for ad-based apps when the user is not premium.
     */
    private IABHelper mIABHelper;
    /**
     * Billing and premium state manager. It is created in initPremiumManager and disposed in
     * onDestroy.
     */
    protected InAppPremiumManager mInAppPremiumManager;

    /**
     * Called from the remote config callback just before initAds. The consent check is started
     * only for ad-based apps whose user is not premium.
     */
    public void initIAB() {

        if (mIsAdBased) {
            // Check if premium to consider the necessity of showing IAB
            if (!mInAppPremiumManager.isPremium()) {
                mIABHelper = new IABHelper(this, true);
                // Launch the check of consent form
                mIABHelper.checkConsentFormAvailable();
            }
        }
    }

    /**
     * Primary banner. It is created hidden in initAds and made visible only after a successful
     * load.
     */
    protected AdView mAdView = null;
    /**
     * Fallback banner, created only after the primary fails to load. It replaces the primary
     * inside the ad container.
     */
    protected AdView mAdViewBackUp = null;

    /**
     * The unit ids are read from the application singleton when the enum is first used, which
     * happens in initAds. An empty id for a type means no banner of that type is ever created.
     */
    enum ADTYPE {
        BASE(AbstractMobileApplication.getInstance().getAdUnitId()),
        BACKUP(AbstractMobileApplication.getInstance().getAdUnitIdBackup());

        /**
         * Ad unit id of this banner type. It may be empty.
         */
        private final String mAdUnitId;

        ADTYPE(String adUnit) {
            this.mAdUnitId = adUnit;
        }
    }

    /**
     * Returns null when the type has no unit id. Otherwise it clears the ad container before
     * adding the new hidden view, so creating the backup removes the primary banner from the
     * screen.
     */
    private AdView createAdView(ADTYPE adType) {
        // No ad unit defined
        if (TextUtils.isEmpty(adType.mAdUnitId)) {
            return null;
        }

        AdView adView = new AdView(this);
        adView.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The container must be present in the content layout, because findViewById is not
        // null-checked here.
        LinearLayout adContainer = findViewById(R.id.adContainer);
        adContainer.removeAllViews();
        adContainer.addView(adView, params);

        return adView;
    }

    /**
     * Returns null when the type has no unit id. Otherwise it builds a large anchored adaptive
     * banner request sized to the full screen width in dp.
     */
    private BannerAdRequest createAdRequest(ADTYPE adType) {
        // No ad unit defined
        if (TextUtils.isEmpty(adType.mAdUnitId)) {
            return null;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float widthPixels = dm.widthPixels;
        float density = dm.density;
        // Pixel width is divided by density to get dp. For example, 1080 px at density 2.625 gives
        // 411.43, which the int cast truncates to 411.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(this, adWidth);

        return new BannerAdRequest.Builder(adType.mAdUnitId, adSize).build();
    }

    /**
     * Attaches logging-only callbacks to a loaded banner. The type label, BASE or BACKUP, tells
     * the two banners apart in the log.
     */
    private void activateAd(final String type, final BannerAd bannerAd) {
        bannerAd.setBannerAdRefreshCallback(new BannerAdRefreshCallback() {
            @Override
            public void onAdRefreshed() {
                Logger.d(TAG, "onAdRefreshed: " + type + " refreshed");
            }

            @Override
            public void onAdFailedToRefresh(LoadAdError loadAdError) {
                Logger.d(TAG, "onAdFailedToRefresh: " + type + " failed to refresh! error code: " + loadAdError);
            }
        });

        bannerAd.setAdEventCallback(new BannerAdEventCallback() {
            @Override
            public void onAdImpression() {
                Logger.d(TAG, "onAdImpression: " + type + " recorded an impression.");
            }

            @Override
            public void onAdClicked() {
                Logger.d(TAG, "onAdClicked: " + type + " clicked.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Logger.d(TAG, "onAdShowedFullScreenContent: " + type + " showed full screen content.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Logger.d(TAG, "onAdDismissedFullScreenContent: " + type + " dismissed full screen content.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull FullScreenContentError fullScreenContentError) {
                Logger.w(TAG, "onAdFailedToShowFullScreenContent: " + type + " failed to show full screen content: " + fullScreenContentError);
            }
        });
    }
    /**
     * Guards the remote config callback so ads are initialized at most once per activity instance.
     */
    private boolean mAdsAlreadyInitialized = false;

    /**
     * Flow: create the hidden primary view, initialize the ads SDK on a worker thread, then on the
     * UI thread load the primary banner unless the user is premium. If that load fails, a backup
     * view and request are built and loaded. Each successful load makes its view visible, and
     * onPremiumResult hides both banners if premium arrives later.
     */
    private void initAds() {

        if (!mIsAdBased) {
            return;
        }

        // If the primary view cannot be created, the SDK is never initialized and no backup is
        // tried either.
        Logger.d(TAG, "initAds: create BASE");
        mAdView = createAdView(ADTYPE.BASE);
        if (mAdView == null) {
            Logger.d(TAG, "initAds: No BASE adView created");
            return;
        }
        // Start loading ads after initialization complete.
        new Thread(
                () -> {
                    // Initialization runs off the UI thread. Its completion callback may arrive on
                    // another thread, which is why each view change below goes through
                    // runOnUiThread.
                    try {
                        MobileAds.initialize(this, new InitializationConfig.Builder(AbstractMobileApplication.getInstance().getAdAppId()).build(), initializationStatus -> {
                            Logger.d(TAG, "onInitializationComplete: DONE!");
                            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                            for (String adapterClass : statusMap.keySet()) {
                                AdapterStatus status = statusMap.get(adapterClass);
                                if (status != null) {
                                    Logger.d(TAG, "onInitializationComplete: " + String.format(
                                            "Adapter name: %s, Status code: %s, Description: %s, Latency: %d",
                                            adapterClass, status.getInitializationState(), status.getDescription(), status.getLatency()));
                                }
                            }

                            // The activity may have been closed while the SDK started up.
                            // Returning here skips every view operation below.
                            if (isDestroyed() || isFinishing())
                                return;

                            runOnUiThread(() -> {
                                // Premium may have been granted during initialization, so it is
                                // checked again before any request is sent.
                                if ((mInAppPremiumManager != null) && mInAppPremiumManager.isPremium()) {
                                    Logger.d(TAG, "onInitializationComplete: Premium... Do not load ads!");
                                    return;
                                }
                                // A null request means the primary unit id is empty. In that case
                                // nothing is loaded and the view stays hidden.
                                BannerAdRequest adRequest = createAdRequest(ADTYPE.BASE);
                                if (adRequest != null) {
                                    Logger.d(TAG, "onInitializationComplete: load BASE");
                                    mAdView.loadAd(adRequest, new AdLoadCallback<BannerAd>() {
                                        @Override
                                        public void onAdLoaded(@NonNull final BannerAd ad) {
                                            Logger.d(TAG, "onAdLoaded: BASE is loaded!");

                                            // Load results can arrive after the screen has closed,
                                            // so each result callback checks the lifecycle before
                                            // touching views.
                                            if (isDestroyed() || isFinishing())
                                                return;

                                            runOnUiThread(() -> mAdView.setVisibility(View.VISIBLE));

                                            // Set the ad's callbacks.
                                            activateAd("BASE", ad);
                                        }

                                        @Override
                                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                            Logger.d(TAG, "onAdFailedToLoad: BASE failed to load! error code: " + loadAdError);

                                            // A failed primary load leads to the backup only while
                                            // the activity is still alive.
                                            if (isDestroyed() || isFinishing())
                                                return;

                                            // Creating a second ad for back up
                                            runOnUiThread(() -> {
                                                // A missing billing manager counts as not premium
                                                // here, so the backup still loads.
                                                if ((mInAppPremiumManager == null) || !mInAppPremiumManager.isPremium()) {
                                                    Logger.d(TAG, "onAdFailedToLoad: create BACKUP");
                                                    // This replaces the primary banner in the container,
                                                    // as createAdView clears it first.
                                                    mAdViewBackUp = createAdView(ADTYPE.BACKUP);
                                                    if (mAdViewBackUp == null) {
                                                        Logger.d(TAG, "onAdFailedToLoad: No BACKUP adView created");
                                                        return;
                                                    }

                                                    BannerAdRequest adRequestBackUp = createAdRequest(ADTYPE.BACKUP);
                                                    if (adRequestBackUp != null) {
                                                        Logger.d(TAG, "onAdFailedToLoad: load BACKUP");
                                                        // The field is read through the outer instance
                                                        // because this callback is an anonymous class nested
                                                        // inside lambdas.
                                                        AbstractWatchFaceCompanionConfigActivity.this.mAdViewBackUp.loadAd(adRequestBackUp, new AdLoadCallback<BannerAd>() {
                                                            @Override
                                                            public void onAdLoaded(@NonNull final BannerAd ad) {
                                                                Logger.d(TAG, "onAdLoaded: BACKUP is loaded!");

                                                                if (isDestroyed() || isFinishing())
                                                                    return;

                                                                runOnUiThread(() -> AbstractWatchFaceCompanionConfigActivity.this.mAdViewBackUp.setVisibility(View.VISIBLE));
                                                                // Set the ad's callbacks.
                                                                activateAd("BACKUP", ad);
                                                            }

                                                            @Override
                                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                                Logger.d(TAG, "onAdFailedToLoad: BACKUP failed to load! error code: " + loadAdError);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        });
                    } catch (Exception e) {
                        // Any failure during initialization is only logged. The screen continues
                        // without ads.
                        Logger.w(TAG, "initAds: Ad initialize fail...");
                    }
                }).start();
    }

    /**
     * Called on each click of the preset button. The returned dialog fragment is shown under the
     * tag dialogLoad.
     */
    protected abstract AbstractPresetFragment getPresetFragmentInstance();

    /**
     * Kept so the drawer can be opened from the toolbar and closed after a menu choice.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Pads the navigation view for the bars, fills the header with the app name, installs the
     * toolbar with a menu icon as its home button, and handles every menu item. Each item logs one
     * analytics event.
     */
    private void initDrawer(final String appName) {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Handle insets for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, (view, windowInsets) -> {
            // The top inset is left out on purpose, so the menu list starts right under the
            // header.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Apply the insets as padding to the view (ignore top for menu).
            view.setPadding(insets.left, 0, insets.right, insets.bottom);
            // Consume the insets so they do not reach descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // The layout must declare a header view at index 0, because getHeaderView is not
        // null-checked.
        View header = navigationView.getHeaderView(0);
        TextView drawerNameView = header.findViewById(R.id.drawer_name);
        drawerNameView.setText(getResources().getString(R.string.drawer_name, appName));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden and the home button shows the menu icon. onOptionsItemSelected turns
        // a tap on it into opening the drawer.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // Every branch falls through to closing the drawer and returning true, so any selection
        // counts as handled.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.nav_permissions) {
                Firebase.getInstance().logEvent("nav", "permissions");
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                // The flag starts the settings screen as a new task. If it cannot start, the
                // failure is only logged and the explanation toast is not shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.permission_explain, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Logger.d(TAG, "onNavigationItemSelected: Can not open settings");
                }
            } else if (itemId == R.id.nav_trouble) {
                Firebase.getInstance().logEvent("nav", "trouble");
                Intent faqIntent = new Intent(Intent.ACTION_VIEW);
                faqIntent.setData(Uri.parse("https://www.studio.example/faq/"));
                startWebActivity(faqIntent);
            } else if (itemId == R.id.nav_feedback) {
                Firebase.getInstance().logEvent("nav", "report");
                String toemail = "contact@studio.example";
                // Subject and body are URI-encoded so spaces and symbols survive in the mailto
                // query. The subject is the feedback title followed directly by the app name.
                String subject = Uri.encode(getResources().getString(R.string.feedback_title) + appName);
                String message = Uri.encode(getResources().getString(R.string.feedback_content));

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto: " + toemail + "?subject=" + subject + "&body=" + message));

                try {
                    // When no mail client matches, the toast explains why nothing opened.
                    startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AbstractWatchFaceCompanionConfigActivity.this, R.string.noEmailClient, Toast.LENGTH_SHORT).show();
                }
            } else if (itemId == R.id.nav_donate) {
                Firebase.getInstance().logEvent("nav", "donate");
                // Opens the premium purchase flow. The result later comes back through
                // onPremiumResult.
                mInAppPremiumManager.onGoPremium();
            } else if (itemId == R.id.nav_collect) {
                Firebase.getInstance().logEvent("nav", "collect");
                // Fragment references are kept so onPause can dismiss them.
                mCollectFragment = new CollectFragment();
                mCollectFragment.show(getSupportFragmentManager(), "dialogCollect");
            } else if (itemId == R.id.nav_translate) {
                Firebase.getInstance().logEvent("nav", "translate");
                mTranslateFragment = new TranslateFragment();
                mTranslateFragment.show(getSupportFragmentManager(), "dialogTranslate");
            } else if (itemId == R.id.nav_star) {
                Firebase.getInstance().logEvent("nav", "star");
                try {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch." + mPackageName));
                    // The intent is pinned to the store app. When the store is missing, starting
                    // fails and the catch shows a toast.
                    rateIntent.setPackage("com.android.vending");
                    startActivity(rateIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
            } else if (itemId == R.id.nav_watchfaces) {
                Firebase.getInstance().logEvent("nav", "watchfaces");
                try {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    rateIntent.setData(Uri.parse(PUBLISHER_PLAYSTORE_URI));
                    rateIntent.setPackage("com.android.vending");
                    startActivity(rateIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
            } else if (itemId == R.id.nav_web) {
                Firebase.getInstance().logEvent("nav", "web");
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://www.studio.example/"));
                startWebActivity(webIntent);
            } else if (itemId == R.id.nav_privacy) {
                Firebase.getInstance().logEvent("nav", "privacy");
                Intent privIntent = new Intent(Intent.ACTION_VIEW);
                privIntent.setData(Uri.parse("https://www.studio.example/privacy-policy/"));
                startWebActivity(privIntent);
            }
            // Runs after every branch, including those whose start attempt failed.
            mDrawerLayout.closeDrawers();
            return true;
        });
    }

    /**
     * Opens a web or mail intent only when the default resolved activity exists and is exported.
     * If nothing resolves, nothing starts and no message is shown. The toast appears only when
     * starting throws.
     */
    private void startWebActivity(Intent intent) {
        try {
            // MATCH_DEFAULT_ONLY limits resolution to activities that accept the default category,
            // which is how implicit view intents are delivered.
            ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.exported) {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds a store button that logs its label and opens the given store URI. A referrer naming
     * this app is appended.
     */
    private void addFaceLink(int id, final String uri, final String eventLabel) {
        findViewById(id).setOnClickListener(view -> {
            Firebase.getInstance().logEvent("button", eventLabel);
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                // The referrer is percent-encoded. For package abc the suffix is
                // &referrer=utm_source%3Dabc%26utm_medium%3Dapp, which decodes to
                // utm_source=abc&utm_medium=app. It assumes the given URI already has a query
                // string.
                rateIntent.setData(Uri.parse(uri + "&referrer=utm_source%3D" + mPackageName + "%26utm_medium%3Dapp"));
                rateIntent.setPackage("com.android.vending");
                startActivity(rateIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the newest catalog and tries to show it. The display waits until the installation is
     * verified.
     */
    @Override
    public void onFacesLoaded(FacesTable facesTable) {
        Logger.d(TAG, "onFacesLoaded: Faces loaded, refresh!");
        mFacesData = facesTable;
        setFacesData();
    }

    /**
     * Returns until both the catalog and the verification are in place. It is called from
     * onFacesLoaded and setInstallationVerified, and the work is posted to the UI thread.
     */
    private void setFacesData() {
        if ((mFacesData == null) || !mInstallationVerified)
            return;

        // Captured so the posted runnable can check whether this activity was destroyed and use it
        // as the image loader's context.
        AbstractWatchFaceCompanionConfigActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "run: Populate grid");
                // The runnable may run after the activity is gone, and then the views must not be
                // touched.
                if (activity.isDestroyed()) {
                    return;
                }

                // Announce
                final View announceCard = findViewById(R.id.cardAnnounce);
                // The announcement is shown only when a peer is known. Peers that report WFP get
                // the separate WFP title and detail fields.
                final boolean hasPeer = mPeerId != null;
                final boolean peerWfp = hasPeer && mInstallationHelper.isPeerWfp(mPeerId);

                if (hasPeer) {
                    // A null title for the selected variant hides the whole card.
                    String title = peerWfp ? mFacesData.announceTitleWfs : mFacesData.announceTitle;
                    if (title != null) {
                        announceCard.setVisibility(View.VISIBLE);
                        TextView announce = announceCard.findViewById(R.id.announce);
                        announce.setText(Html.fromHtml(title));

                        // The title pulses from 40% to full opacity over 500 ms, reverses, and
                        // repeats without end.
                        AlphaAnimation alphaAnim = new AlphaAnimation(0.4f,1.0f);
                        alphaAnim.setDuration(500);
                        alphaAnim.setStartOffset(20);
                        alphaAnim.setRepeatMode(Animation.REVERSE);
                        alphaAnim.setRepeatCount(Animation.INFINITE);
                        announce.startAnimation(alphaAnim);

                        // Without a detail, the card stays visible but gets no click listener.
                        String detail = peerWfp ? mFacesData.announceDetailWfs : mFacesData.announceDetail;
                        if (detail != null) {
                            announceCard.setClickable(true);
                            announceCard.setOnClickListener(view -> {
                                mAnnounceFragment = new AnnounceFragment(detail);
                                mAnnounceFragment.show(getSupportFragmentManager(), "dialogAnnounce");
                            });
                        }
                    } else {
                        announceCard.setVisibility(View.GONE);
                    }
                } else {
                    announceCard.setVisibility(View.GONE);
                }

                // Last face
                SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
                // Link of the last face the user dismissed, written by onRemoveLastFace. Only that
                // exact face stays hidden, so a new last face appears again.
                final String noLastFace = prefs.getString("NOLASTFACE", "");
                final FaceData last = mFacesData.mLastFace;
                final View lastFace = findViewById(R.id.cardlastface);
                // Example: a saved link a.b.c with a catalog last face a.b.c hides the card; a
                // last face a.b.d shows it.
                if ((last == null) || noLastFace.equals(last.getLink())) {
                    // No last face or dismissed by the user
                    lastFace.setVisibility(View.GONE);
                } else {
                    lastFace.setVisibility(View.VISIBLE);
                    ImageView lastImage = lastFace.findViewById(R.id.imageLastFace);
                    // The image is loaded from the local faces folder under the face's image name,
                    // with a bundled placeholder shown until it arrives.
                    GlideApp.with(activity)
                            .load(FacesLoader.getFolder(activity) + last.getImage())
                            .placeholder(R.drawable.lastface)
                            .into(lastImage);
                }

                // Grid
                mGridMine = findViewById(R.id.facesGridView);
                // The click listener is bound to the same array the adapter shows, so each
                // position maps to one face.
                addOnItemClickListener(mGridMine, mFacesData.mMine, mPackageName);
                mGridMine.setAdapter(new FacesAdapter(activity, mFacesData.mMine));
            }

            // Each click opens the tapped face's store page with this app's referrer. The last
            // segment of the package is logged, for example face for com.x.face.
            private void addOnItemClickListener(FacesGridView grid, final FaceData[] data, final String packageName) {
                grid.setOnItemClickListener((parent, v, position, id) -> {
                    // getLink holds the face's package id, which is placed in the store URL.
                    final String packageToOpen = data[position].getLink();
                    final String toLaunch = "https://play.google.com/store/apps/details?id=" + packageToOpen;
                    final String urlUTM = "&referrer=utm_source%3D" + packageName + "%26utm_medium%3Dapp";

                    // Pattern.quote is needed because split takes a regex, and a bare dot would
                    // match every character.
                    String[] packageArray = packageToOpen.split(Pattern.quote("."));
                    Firebase.getInstance().logEvent("face", packageArray[packageArray.length - 1]);
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                        rateIntent.setData(Uri.parse(toLaunch + urlUTM));
                        rateIntent.setPackage("com.android.vending");
                        startActivity(rateIntent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Each start triggers a fresh verification. The faces grid and settings wait for it again
     * because mInstallationVerified is reset here.
     */
    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart: ");
        super.onStart();

        // Read by showEndInstall's delayed task to decide whether to run.
        mActive = true;

        // The fit button is disabled with a spinner and no timed re-enable. It stays that way
        // until a legacy settings build runs updateUIFromFitnessPermission.
        setFitButtonTo(R.string.connectGoogleAccount, false);

        // No installation verified
        mInstallationVerified = false;

        // Start the verification of installation, the UI is updated once verified
        mInstallationHelper.verifyInstallation(0);
    }

    /**
     * Dismisses the dialogs and drops the premium receiver while the screen is hidden. Only the
     * fit button's pending runnable is cancelled here, so the other 5-second re-enable tasks may
     * still fire while stopped.
     */
    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop: ");
        mActive = false;

        // A showing dialog would otherwise be left attached to a window that is no longer visible.
        dismissProgressDialog();

        dismissThumbsDialog();

        // The registration flag is static, so this also lets the next setUpAllPickers register
        // again.
        unregisterSyncPremiumReceiver();

        // Remove any callback
        mHandler.removeCallbacks(mRunButtonEnable);

        super.onStop();
    }

    /**
     * Each holds the drawer or announce dialog it opened, so onPause can dismiss it.
     */
    private CollectFragment mCollectFragment;
    private TranslateFragment mTranslateFragment;
    private AnnounceFragment mAnnounceFragment;

    /**
     * Visible dialog fragments are dismissed and every reference is cleared, whether it was
     * showing or not. Reopening any of them therefore builds a new fragment.
     */
    @Override
    public void onPause() {
        Logger.d(TAG, "onPause: ");
        // To avoid the lost of dialog
        if (mCollectFragment != null) {
            if (mCollectFragment.isVisible()) {
                mCollectFragment.dismiss();
            }
        }
        // Cleared even when nothing was shown, so no stale fragment is kept.
        mCollectFragment = null;
        if (mTranslateFragment != null) {
            if (mTranslateFragment.isVisible()) {
                mTranslateFragment.dismiss();
            }
        }
        mTranslateFragment = null;
        if (mAnnounceFragment != null) {
            if (mAnnounceFragment.isVisible()) {
                mAnnounceFragment.dismiss();
            }
        }
        mAnnounceFragment = null;
        super.onPause();
    }

    /**
     * Labels that depend on preferences or system state are refreshed on every return, since they
     * may have changed while the screen was away. An immediate update that was already started is
     * also resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: ");

        // The weather date and place may have changed while the activity was paused.
        updateLastWeatherDate();
        updateLastWeatherLocation();
        // The user may have changed the battery settings in the system screen opened from the
        // battery card.
        updateBatteryRestriction();

        // Null only when onCreate exited early.
        if (mInAppPremiumManager != null) {
            mInAppPremiumManager.resume();
        }

        // Resume an update flow already started
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Only an update already in progress is resumed. A merely available update waits for
            // the user to tap the update card.
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startAppUpdate(info);
            }
        });
    }

    /**
     * Releases the listener references, ad views, billing manager and pending handler work so none
     * of them outlives the screen.
     */
    @Override
    public void onDestroy() {
        dismissThumbsDialog();
        dismissProgressDialog();

        // Clearing the listener stops a late catalog result from reaching a destroyed activity.
        if (mFacesLoader != null) {
            mFacesLoader.setFacesListener(null);
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mAdViewBackUp != null) {
            mAdViewBackUp.destroy();
        }
        if (mInAppPremiumManager != null) {
            mInAppPremiumManager.dispose();
        }

        // Remove any callback
        mHandler.removeCallbacksAndMessages(null);

        // Clearing the listener stops a late preview callback from starting a data fetch.
        if (mPreviewView != null) {
            mPreviewView.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Looks up a place name for the stored weather position on a worker thread, because the
     * geocoder call blocks, then sets the label on the UI thread. It does nothing when the layout
     * has no such label.
     */
    private void updateLastWeatherLocation() {
        final TextView location = findViewById(R.id.descWeatherLocation);
        if (location == null)
            return;

        new Thread(() -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // A missing position reads as 0, 0, and that point is then looked up and shown like
            // any other.
            final float fdlat = prefs.getFloat("WEATHER_POSITION_LAT", 0);
            final float fdlon = prefs.getFloat("WEATHER_POSITION_LON", 0);

            // The coordinates are truncated to three decimals with floor. For example, 48.85661
            // becomes 48.856 and -2.35222 becomes -2.353, because floor rounds toward negative
            // infinity.
            double dlat = Math.floor(fdlat * 1000) / 1000.0;
            double dlon = Math.floor(fdlon * 1000) / 1000.0;

            Logger.d(TAG, "retrieve: location dlat=" + dlat);
            Logger.d(TAG, "retrieve: location dlon=" + dlon);

            // Results use the device's default locale.
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            // The coordinate string is the fallback when no address is found or the lookup throws.
            String loc = dlat + ", " + dlon;

            List<Address> addresses;
            try {
                // Only the best match is requested.
                addresses = geocoder.getFromLocation(dlat, dlon, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String locality = address.getLocality();
                    String country = address.getCountryCode();
                    String postal = address.getPostalCode();

                    // The locality replaces the coordinates only when present. Without it, the
                    // country and postal code are appended to the coordinate text.
                    if (locality != null) {
                        loc = locality;
                    }
                    // Layout examples: locality Town, country FR, postal 12345 gives Town,
                    // newline, FR 12345. With no country it gives Town, newline, 12345.
                    if (country != null) {
                        loc += "\n" + country;
                        if (postal != null) {
                            loc += " " + postal;
                        }
                    } else if (postal != null) {
                        loc += "\n" + postal;
                    }
                    Logger.d(TAG, "retrieve: location locality=" + loc);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Lambdas need an effectively final copy of the text.
            final String finalLoc = loc;

            // The view is captured before the thread starts, so the label that was looked up is
            // the one updated.
            runOnUiThread(() -> location.setText(finalLoc));
        }).start();
    }

    /**
     * Shows the last weather update time in the device's local time zone, in the pattern
     * yyyy-MM-dd HH:mm. When no time is stored, the label keeps its current text.
     */
    @SuppressLint("SimpleDateFormat")
    private void updateLastWeatherDate() {
        final TextView last = findViewById(R.id.descWeatherLastUpdate);
        if (last == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Zero means the weather has never been updated, or the key is missing.
        long value = prefs.getLong("WEATHER_LAST_UPDATE", 0);
        if (value > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = new Date();
            date.setTime(value);
            last.setText(formatter.format(date));
        }
    }

    /**
     * True once the installation check has finished for this start. It gates setFacesData and lets
     * onPremiumResult refresh the verify row.
     */
    private boolean mInstallationVerified = false;

    /**
     * Applies only to WFP peers in premium-based apps. It hides the preset button, shows the
     * verify row with a title matching the premium state, and throttles verification requests to
     * one per minute. It runs again from onPremiumResult, which refreshes the title and rebinds
     * the button.
     */
    private void adaptWfpVerifyContent() {
        if ((mPeerId != null) && mInstallationHelper.isPeerWfp(mPeerId)
                && mIsPremiumBased) {

            // Deactivate quick save access
            deactivatePresetButton();

            // Adapt UI
            findViewById(R.id.premiumSyncSeparator).setVisibility(View.VISIBLE);
            // The separator and the verify row are hidden again by setInstallationVerified when no
            // usable peer exists.
            findViewById(R.id.verifyPremiumLayout).setVisibility(View.VISIBLE);
            TextView verifyTitle = findViewById(R.id.verifyPremiumTitle);
            // The title text depends on the premium state at the moment this method runs.
            verifyTitle.setText(Html.fromHtml(getResources().getString(mInAppPremiumManager.isPremium() ?
                    R.string.verifyPremium : R.string.verifyFree)));

            Button verifyButton = findViewById(R.id.verifyPremiumButton);
            // The click starts a background verification, disables the button, and shows a spinner
            // for 5 seconds. The re-enable is pending on the handler meanwhile.
            verifyButton.setOnClickListener(view -> {
                // Manage click
                final long time = System.currentTimeMillis();
                // lastClickVerifyMillis starts at 0, so the first click always passes. Clicks at 0
                // s and 30 s give one request and one wait toast; a click at 61 s is accepted.
                if (time - lastClickVerifyMillis > THRESHOLD_MILLIS) {
                    Logger.d(TAG, "onClick: Launching an update of premium.");
                    (new InAppPremiumManager.VerifyNowThread(mInAppPremiumManager)).start();
                    lastClickVerifyMillis = time;
                    ProgressBar progress = findViewById(R.id.verifyPremiumProgressBar);
                    progress.setIndeterminate(true);
                    progress.setVisibility(View.VISIBLE);
                    verifyButton.setEnabled(false);
                    Toast.makeText(getBaseContext(), R.string.verifyRequestToast, Toast.LENGTH_SHORT).show();
                    // Set a timer
                    mHandler.removeCallbacks(mRunVerifyPremiumEnable);
                    // Any earlier re-enable is removed first, so only one is pending.
                    mHandler.postDelayed(mRunVerifyPremiumEnable, 5000);
                } else {
                    Logger.d(TAG, "onClick: Wait before an update of premium.");
                    Toast.makeText(getBaseContext(), R.string.verifyRequestNotNowToast, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Time of the last accepted verify click, compared against THRESHOLD_MILLIS.
     */
    private long lastClickVerifyMillis = 0;

    // Called once the installation on the peers is verified
    public void setInstallationVerified() {
        // Marks the installation as verified, picks a peer if none was passed in, and shows the
        // catalog. For a WFP peer the settings are built at once without watch data. For a legacy
        // peer the preview is rebuilt, and the settings follow the data fetch. With neither, the
        // install card is shown and the settings use defaults.
        mInstallationVerified = true;

        // No node id, assign one
        if (mPeerId == null) {
            // May still be null when no peer was found, which leads to the install card branch.
            mPeerId = mInstallationHelper.getFirstPeer();
        }

        // Shows the catalog now if it already arrived.
        setFacesData();

        // A peer is ready only if it reports either a legacy or a WFP installation.
        final boolean ready = (mPeerId != null)
                && (mInstallationHelper.isPeerLegacy(mPeerId) || mInstallationHelper.isPeerWfp(mPeerId));

        if (ready) {
            // The WFP check comes first, so a peer that reports both kinds is handled as WFP.
            if (mInstallationHelper.isPeerWfp(mPeerId)) {
                // Do not wait for the watch data
                setUpAllPickers(null);
                // Update UI
                adaptWfpVerifyContent();
                // With no preview or fetch on this path, the end-of-install step is triggered
                // directly.
                showEndInstall();
                return;
            }

            // Hide install card
            findViewById(R.id.cardinstall).setVisibility(View.GONE);

            Logger.d(TAG, "verifyNodeAndUpdateUI: Installed on all devices");

            // getString returns the resolved text, so the toast shows the message rather than a
            // resource id.
            Toast.makeText(getApplicationContext(), getString(R.string.check_installed), Toast.LENGTH_SHORT).show();

            // Build the preview
            ImageView image = findViewById(R.id.previewImg);
            // The static preview image gives way to the live preview view added below.
            image.setVisibility(View.GONE);

            // The preview calls onPreviewReady, which fetches the watch data. The settings are
            // built when that fetch completes in onComplete.
            // A verification runs on every start: the preview of the previous one is replaced.
            RelativeLayout layout = findViewById(R.id.previewContainer);
            // The previous preview is detached and removed first, so each verification leaves
            // exactly one preview in the container.
            if (mPreviewView != null) {
                mPreviewView.setListener(null);
                layout.removeView(mPreviewView);
            }
            mPreviewView = new WatchFacePreviewView(getBaseContext());
            mPreviewView.setListener(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The preview fills the container.
            layout.addView(mPreviewView, params);
        } else {
            // Show the install card
            findViewById(R.id.cardinstall).setVisibility(View.VISIBLE);
            // The premium verify row is for WFP peers only. It is hidden here in case an earlier
            // start showed it.
            findViewById(R.id.premiumSyncSeparator).setVisibility(View.GONE);
            findViewById(R.id.verifyPremiumLayout).setVisibility(View.GONE);
            // Settings are built from defaults. The per-peer settings containers stay hidden
            // because no legacy peer is known.
            setUpAllPickers(null);
            // No fetch follows on this path, so the loading dialog is closed here.
            dismissProgressDialog();
        }
    }

    /**
     * Posted 5 seconds after an accepted verify click. It re-enables the button and hides the
     * spinner whether or not the request finished.
     */
    private final Runnable mRunVerifyPremiumEnable = () -> {
        Button button = findViewById(R.id.verifyPremiumButton);
        button.setEnabled(true);
        ProgressBar progress = findViewById(R.id.verifyPremiumProgressBar);
        progress.setVisibility(View.INVISIBLE);
    };

    /**
     * Posted 5 seconds after an accepted touch areas click, turning the button back on.
     */
    private final Runnable mRunTouchAreasEnable = () -> {
        Button button = findViewById(R.id.buttonTouchAreas);
        button.setEnabled(true);
        ProgressBar progress = findViewById(R.id.buttonTouchAreasProgressBar);
        progress.setVisibility(View.INVISIBLE);
    };

    /**
     * Posted 5 seconds after an accepted premium sync click, turning the button back on.
     */
    private final Runnable mRunPremiumEnable = () -> {
        Button button = findViewById(R.id.buttonSyncPremium);
        button.setEnabled(true);
        ProgressBar progress = findViewById(R.id.syncPremiumProgressBar);
        progress.setVisibility(View.INVISIBLE);
    };

    /**
     * Also refreshes the weather date and place, since the update may have finished during the 5
     * seconds. It runs at once when a click is refused.
     */
    private final Runnable mRunWeatherEnable = () -> {
        updateLastWeatherDate();
        updateLastWeatherLocation();
        Button button = findViewById(R.id.buttonWeather);
        button.setEnabled(true);
        ProgressBar progress = findViewById(R.id.weatherProgressBar);
        progress.setVisibility(View.INVISIBLE);
    };

    /**
     * Posted 5 seconds after a fit button change that asked for a later re-enable. onStop removes
     * it.
     */
    private final Runnable mRunButtonEnable = () -> {
        Button button = findViewById(R.id.buttonConnectGoogleFit);
        button.setEnabled(true);
        ProgressBar progress = findViewById(R.id.buttonConnectProgressBar);
        progress.setVisibility(View.INVISIBLE);
    };

    // Data of the watch face, used for legacy devices
    @Override
    public void onComplete(@NonNull Task<DataItem> task) {
        // A premium sync with the watch starts and the preset button is shown whatever the fetch
        // outcome. A successful fetch that holds a DataMap builds the settings from the watch's
        // values. A failed or empty fetch, or any exception while parsing or building, ends in a
        // build from defaults.
        if (isDestroyed() || isFinishing())
            return;
        // Sync premium state with the watch
        (new InAppPremiumManager.SyncNowThread(mInAppPremiumManager)).start();

        // Activate quick save access
        activatePresetButton();

        // A failed task and a null item both fall through to the defaults below.
        if (task.isSuccessful()) {
            DataItem dataItem = task.getResult();
            if (dataItem != null) {
                try {
                    // Turns the raw data item into the DataMap the pickers read their initial
                    // values from.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();

                    // The return skips the default build below only when this build succeeds.
                    setUpAllPickers(config);
                    // Remove the loading card
                    showEndInstall();
                    return;
                } catch (Exception e) {
                    Logger.d(TAG, "onSuccess: Unexpected exception " + e.getMessage());
                }
            }
        }
        // Defaults are used when the watch has no stored data.
        setUpAllPickers(null);
        showEndInstall();
    }

    /**
     * Every bound switch by config key, filled by setUpSwitch. It lets applyPreset find switches,
     * lets addSwitch reuse one on a rebuild, and can be read by subclasses.
     */
    protected final HashMap<String, SwitchCompat> mMapSwitches = new HashMap<>();
    /**
     * Config keys of widget spinners. addWidgetSpinner refills it on each build, applyOnSpinner
     * uses it to convert stored widget types to positions, and the fit permission loops walk it.
     */
    private final ArrayList<String> mWidgetConfigKeys = new ArrayList<>();

    /**
     * Builds or rebinds the whole settings area. A null config means every picker takes its
     * default. The notification switch and install card run on every path, the per-peer settings
     * only for a legacy peer, and the premium receiver is registered at the end.
     */
    private void setUpAllPickers(final DataMap config) {
        // Cleared because addWidgetSpinner appends on every build, including rebuilds.
        mWidgetConfigKeys.clear();

        // Notifications switch, disabled for non premium users when premium based
        SwitchCompat mySwitchNotif = findViewById(R.id.mySwitchNotif);
        // The notification switch is backed by a local flag, not by the watch config, so it is set
        // up even without a peer.
        setUpPrefSwitchNotif(mySwitchNotif);

        // In premium-based apps the switch works only for premium users. Registering it lets
        // onPremiumResult enable it later.
        if (mIsPremiumBased) {
            // Disabled for premium
            mySwitchNotif.setEnabled(mInAppPremiumManager.isPremium());
            mMapPremiumViews.put("NOTIF", mySwitchNotif);
        }

        // Activate all settings
        final View container = findViewById(R.id.cardsContainer);
        // Shown on every path. Which inner containers appear depends on the peer kind below.
        container.setVisibility(View.VISIBLE);

        Button premiumButton = findViewById(R.id.cardinstall).findViewById(R.id.buttonPremium);
        // The buy button shows only when the app is premium based and the user is not premium. It
        // is registered so onPremiumResult can hide it.
        premiumButton.setVisibility(mIsPremiumBased && !mInAppPremiumManager.isPremium() ? View.VISIBLE : View.GONE);
        mMapPremiumButtons.put("cardinstall", premiumButton);

        // Settings are only built for legacy peers
        if ((mPeerId != null) && mInstallationHelper.isPeerLegacy(mPeerId)) {

            // Display top && non top settings
            container.findViewById(R.id.settingsContainerTop).setVisibility(View.VISIBLE);
            // Both containers are shown for legacy peers. addCard sends the first card to the top
            // one and the rest to the other.
            container.findViewById(R.id.settingsContainer).setVisibility(View.VISIBLE);

            // Subclasses add their cards here. On a rebuild the add* helpers reuse existing views
            // by key.
            setUpAllPickersImpl(config);
            // Runs after the subclass build, so the fit button and the widget permission labels
            // already exist.
            updateUIFromFitnessPermission();

            // Views are created only once
            mNeedCreateView = false;
        } else {
            // Non displayed so do not create anything
            container.findViewById(R.id.settingsContainerTop).setVisibility(View.GONE);
            // Without a legacy peer the subclass build is skipped, so no setting views are
            // created.
            container.findViewById(R.id.settingsContainer).setVisibility(View.GONE);
        }

        // The registration happens at most once until onStop unregisters it.
        registerSyncPremiumReceiver();
    }

    // Register the premium sync receiver only once
    private void registerSyncPremiumReceiver() {

        // The flag is static, so it is shared by every instance of any subclass in the process. A
        // register call that finds it set adds nothing.
        if (mSyncPremiumReceiverRegistered) {
            return;
        }
        mSyncPremiumReceiverRegistered = true;
        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(mSyncPremiumReceiver, new IntentFilter(PREMIUM_SYNC_INTENT_KEY));
    }

    /**
     * Does nothing unless the shared flag is set. Clearing it lets a later build register again.
     */
    private void unregisterSyncPremiumReceiver() {

        if (mSyncPremiumReceiverRegistered) {
            mSyncPremiumReceiverRegistered = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncPremiumReceiver);
        }
    }
    /**
     * Listens for the premium sync broadcast from elsewhere in the app. When premium based and not
     * yet premium, it forces premium on, and the manager then reports through onPremiumResult.
     */
    private final BroadcastReceiver mSyncPremiumReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.d(TAG, "onReceive: Sync premium");

            // Update if not set and premium
            if (mIsPremiumBased && !mInAppPremiumManager.isPremium()) {
                mInAppPremiumManager.forcePremium();
            }
        }
    };

    /**
     * After 500 ms, and only if the screen is still started, this sets up the rating prompt and
     * closes the loading dialog. If the screen stopped in the meantime, the dialog was already
     * closed by onStop.
     */
    private void showEndInstall() {
        // The new Handler uses the calling thread's looper. The delay gives the settings a moment
        // to appear before the rating prompt is considered.
        new Handler().postDelayed(() -> {
            if (!mActive) {
                return;
            }
            // With these settings, the rating prompt can appear once at least one day has passed
            // since install and the app has been launched at least three times. After Later, it
            // waits one day. monitor also records this launch.
            AppRate.with(this)
                    .setStoreType(StoreType.GOOGLEPLAY)
                    .setInstallDays(1)
                    .setLaunchTimes(3)
                    .setRemindInterval(1)
                    .setShowLaterButton(true)
                    .setCancelable(false)
                    .monitor();

            // Shows the prompt only when every condition set above holds.
            AppRate.showRateDialogIfMeetsConditions(this);

            dismissProgressDialog();
        }, 500);
    }

    /**
     * Public key passed to the billing manager in initPremiumManager.
     */
    protected abstract String getInAppPurchasePublicKey();

    /**
     * Loading dialog opened in onCreate and closed by dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Thumbnail picker dialog last shown by setUpThumbs. It is closed after a choice and by onStop
     * and onDestroy.
     */
    private AlertDialog mThumbsDialog;

    /**
     * The dialog cannot be cancelled by the user, so it stays up until code dismisses it.
     */
    private void displayPendingConnection(String appName) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(appName);
        mProgressDialog.setMessage(getResources().getString(R.string.loadingData));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Does nothing when no thumbnail dialog was opened or it is already closed.
     */
    private void dismissThumbsDialog() {
        if (mThumbsDialog != null) {
            if (mThumbsDialog.isShowing()) {
                mThumbsDialog.dismiss();
            }
        }
    }

    /**
     * The toolbar's home button, set up in initDrawer, opens the drawer from the start edge.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the serialized preset as the current data with an asynchronous apply. It runs on a
     * worker thread started by sendRawConfigUpdateMessage.
     */
    private void saveCurrentPreset() {
        // The serialized form of the preset is stored as one string under CURRENT_DATA.
        final String data = mPreset.saveToData();
        Logger.d(TAG, "saveCurrentPreset: data = " + data);
        SharedPreferences.Editor editor = AbstractMobileApplication.getInstance().getPrefs().edit();
        editor.putString("CURRENT_DATA", data);
        editor.apply();
    }

    /**
     * Click handler for the preset button. In premium-based apps it only shows a toast to
     * non-premium users. Everyone else gets the subclass's preset dialog.
     */
    public void onManagePreset(View view) {
        Logger.d(TAG, "onManagePreset: Load preset clicked.");

        if (mIsPremiumBased && !mInAppPremiumManager.isPremium()) {
            // The toast is wrapped so any failure showing it is only logged.
            try {
                Toast.makeText(getApplicationContext(), R.string.managerPremiumDesc, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.w(TAG, "onManagePreset: something went wrong with toast");
            }
            return;
        }

        Firebase.getInstance().logEvent("preset", "open");
        getPresetFragmentInstance().show(getSupportFragmentManager(), "dialogLoad");
    }

    /**
     * Gives the preset dialog access to the live preset.
     */
    public Preset getPreset() {
        return mPreset;
    }

    /**
     * Strings go to edit texts. An int is offered to switches first (1 means on), then colors,
     * then thumbs, then hour selectors, and finally spinners. The first map that owns the key
     * takes it and the rest are skipped.
     */
    public void applyPreset(Preset preset) {
        // Each value passes through only the view-update helpers, which do not touch mPreset. The
        // preset object itself replaces mPreset after the loop.
        DataMap dataMap = preset.getDataMap();
        for (String key : dataMap.keySet()) {
            // Keys come from keySet, so this check holds for every key reached.
            if (!dataMap.containsKey(key)) {
                continue;
            }
            Logger.d(TAG, "applyPreset: apply key=" + key);
            Object value = dataMap.get(key);
            // Null values are skipped. Only String and Integer values are applied; other types in
            // the map are ignored.
            if (value == null) {
                continue;
            }
            if (value instanceof String) {
                applyOnEditText(key, (String) value, true);
            } else if (value instanceof Integer) {
                // An int goes to a switch as on only when it equals 1. For example, 2 on a switch
                // key turns the switch off.
                final int intValue = (Integer) value;
                // Try each kind of setting until one owns the key
                if (!applyOnSwitch(key, intValue == 1, true, true)
                        && !applyOnColor(key, intValue)
                        && !applyOnThumb(key, intValue)
                        && !applyOnTextHour(key, intValue)) {
                    // Reached only when no switch, color, thumb or hour map owns the key. If no
                    // spinner owns it either, the value is dropped.
                    applyOnSpinner(key, intValue, true);
                }
            }
        }
        // The preset replaces mPreset only after the loop, so the helpers above compare against
        // the old preset.
        mPreset = preset;
        // Teal marks the preset as unmodified.
        resetPresetButton();
        // The whole map goes to the watch in one message, and the new preset is then saved as the
        // current data.
        sendRawConfigUpdateMessage(dataMap);
        Logger.d(TAG, "applyPreset: Sent watch face config message: Whole preset");
    }

    /**
     * Turns the preset button red to show unsaved changes. Non-premium users of premium-based apps
     * keep the teal color, but only once the billing manager is initialized.
     */
    private void setUiPresetUpdated() {
        // Before initialization the premium test is not applied, so an early change still turns
        // the button red.
        if (mIsPremiumBased && mInAppPremiumManager.isInitialized() && !mInAppPremiumManager.isPremium()) {
            return;
        }
        setPresetButtonColor(R.color.red600_color_widgets_center);
    }

    /**
     * Teal is the unmodified color. Loading a preset, and a non-premium result in a premium-based
     * app, both restore it.
     */
    public void resetPresetButton() {
        setPresetButtonColor(R.color.teal600_color_widgets_center);
    }

    /**
     * Hidden for WFP peers, where quick preset access is off.
     */
    public void deactivatePresetButton() {
        FloatingActionButton button = findViewById(R.id.buttonManagePreset);
        button.setVisibility(View.GONE);
    }

    /**
     * Shown after the legacy data fetch in onComplete.
     */
    public void activatePresetButton() {
        FloatingActionButton button = findViewById(R.id.buttonManagePreset);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * A single-entry tint list applies the given color resource to the floating button.
     */
    private void setPresetButtonColor(int colorId) {
        FloatingActionButton button = findViewById(R.id.buttonManagePreset);
        button.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(colorId)}));
    }

    /**
     * Returns true only when the preset accepts the value, marking the button red. Every user
     * handler sends a message only when this and the matching view helper both return true.
     */
    private boolean updatePreset(String configKey, String value) {
        if (mPreset.setStringValue(configKey, value)) {
            setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Switch values are stored as 1 for on and 0 for off.
     */
    private boolean updatePreset(String configKey, boolean value) {
        if (mPreset.setIntValue(configKey, value ? 1 : 0)) {
            setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Used for colors, thumbs, hours and spinner values, which are all stored as plain ints.
     */
    private boolean updatePreset(String configKey, int value) {
        if (mPreset.setIntValue(configKey, value)) {
            setUiPresetUpdated();
            return true;
        }
        return false;
    }

    /**
     * Returns true when an hour label owns the key. Hours are shown as H:00, so 7 shows 7:00 and
     * 18 shows 18:00; minutes are always 0.
     */
    private boolean applyOnTextHour(String configKey, int value) {
        if (mMapTextHour.containsKey(configKey)) {
            TextView hour = mMapTextHour.get(configKey);
            if (hour != null) {
                hour.setText(String.format("%d:%02d", value, 0));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when an edit text owns the key. updateView false is used by the send button,
     * where the field already shows the typed text.
     */
    private boolean applyOnEditText(String configKey, String value, boolean updateView) {
        if (mMapTexts.containsKey(configKey)) {
            if (updateView) {
                EditText editText = mMapTexts.get(configKey);
                if (editText != null) {
                    editText.setText(value);
                }
            }
            // The preview follows every owned key, including when the text field itself is left
            // unchanged.
            if (mPreviewView != null) {
                mPreviewView.updateUiForKey(configKey, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when a switch owns the key. The setup pass uses notifyChange false, so the
     * subclass hook fires only on user toggles and applied presets. Listeners pass updateView
     * false because the switch already moved.
     */
    private boolean applyOnSwitch(String configKey, boolean value, boolean updateView, boolean notifyChange) {
        if (mMapSwitches.containsKey(configKey)) {
            // Setting the switch here may trigger its change listener.
            if (updateView) {
                SwitchCompat theSwitch = mMapSwitches.get(configKey);
                if (theSwitch != null) {
                    theSwitch.setChecked(value);
                }
            }
            if (notifyChange) {
                onSwitchChange(configKey);
            }
            if (mPreviewView != null) {
                mPreviewView.updateUiForKey(configKey, value ? 1 : 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when a color selector owns the key. The value is kept in mMapColors because the
     * picker dialog preselects from there.
     */
    private boolean applyOnColor(String configKey, int value) {
        if (mMapColorSelectors.containsKey(configKey)) {
            // Stored before the view update so a dialog opened next shows this color.
            mMapColors.put(configKey, value);
            ColorPanelView colorSelector = mMapColorSelectors.get(configKey);
            if (colorSelector != null) {
                colorSelector.setColor(value);
            }
            if (mPreviewView != null) {
                mPreviewView.updateUiForKey(configKey, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when a thumbnail selector owns the key. The index goes to mMapThumbs, which the
     * grid dialog reads to mark the current choice.
     */
    private boolean applyOnThumb(String configKey, int value) {
        if (mMapThumbSelectors.containsKey(configKey)) {
            // Stored before the view update, like colors.
            mMapThumbs.put(configKey, value);
            ImagePanelView thumbSelector = mMapThumbSelectors.get(configKey);
            if (thumbSelector != null) {
                thumbSelector.setThumb(value);
            }
            if (mPreviewView != null) {
                mPreviewView.updateUiForKey(configKey, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when a spinner owns the key. Widget spinners store a widget type, not a
     * position, so the value is mapped to a position with getWidgetIndex. Other spinners use the
     * value as the position directly.
     */
    private boolean applyOnSpinner(String configKey, int value, boolean updateView) {
        if (mMapSpinners.containsKey(configKey)) {
            if (updateView) {
                // Widget values are not spinner positions
                final int position = mWidgetConfigKeys.contains(configKey) ? BaseConfig.getWidgetIndex(value) : value;
                // updateView false is used from selection listeners, where the spinner already
                // shows the choice.
                Spinner spinner = mMapSpinners.get(configKey);
                if (spinner != null) {
                    spinner.setSelection(position);
                }
            }
            // The preview always gets the stored value, never the converted position.
            if (mPreviewView != null) {
                mPreviewView.updateUiForKey(configKey, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Binds an edit text to a string key. The initial text comes from the config or the default.
     * Reset restores the default, and send pushes the typed text, both only when the preset and
     * view accept the key.
     */
    private void setUpEditText(final EditText editText, final String configKey, DataMap config, final String defaultValue, Button reset, Button send) {
        // A null config means the default is used. A config without the key falls back to the
        // default as well.
        final String value = (config != null ? config.getString(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpEditText: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        // Registered before the helpers below, which look the key up in this map.
        mMapTexts.put(configKey, editText);
        updatePreset(configKey, value);
        applyOnEditText(configKey, value, true);

        // Reset puts the default back in both the preset and the field.
        reset.setOnClickListener(view -> {
            final boolean major = updatePreset(configKey, defaultValue);
            final boolean minor = applyOnEditText(configKey, defaultValue, true);
            if (major && minor) {
                sendStrConfigUpdateMessage(configKey, defaultValue);
            }
        });

        // Send takes the current field text as it is.
        send.setOnClickListener(view -> {
            // The config data reserves these characters as separators. For example, a=b is
            // rejected with a toast, and nothing is stored or sent.
            final String text = editText.getText().toString();
            // Characters used as separators in the config data
            if (text.contains("=") || text.contains("|") || text.contains(";")) {
                Toast.makeText(getBaseContext(), R.string.charNotAllowed, Toast.LENGTH_SHORT).show();
                return;
            }
            // updateView false, because the field already shows this text.
            final boolean major = updatePreset(configKey, text);
            final boolean minor = applyOnEditText(configKey, text, false);
            if (major && minor) {
                sendStrConfigUpdateMessage(configKey, text);
            }
        });
    }

    /**
     * The switch is on only when the notification helper's flag is on and, on Android 13 and
     * later, the system allows this app's notifications. Turning it on there asks for the
     * notification permission before storing the new state.
     */
    private void setUpPrefSwitchNotif(SwitchCompat theSwitch) {
        boolean activated = new NotificationHelper().isActivated();
        // From Android 13 notifications need a runtime permission, so a refused permission shows
        // as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activated &= NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
        Logger.d(TAG, "setUpPrefSwitchNotif: value=" + activated);

        theSwitch.setChecked(activated);
        // The switch is backed by the notification helper, not the watch config, so no message is
        // sent.
        theSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(activated, (buttonView, isChecked) -> {
            Logger.d(TAG, "onCheckedChanged: isChecked = " + isChecked);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isChecked) {
                PermissionRequestActivity.checkAndAskIfNeeded(this, BaseConfig.PERMISSION_TYPE_NOTIFICATION);
            }
            // The helper stores the new state even if the permission request is still pending.
            new NotificationHelper().activate(isChecked);
        }));
    }

    /**
     * Binds a switch stored as 1 or 0 in the application preferences, paired with an action button
     * that is enabled only while the switch is on. Changes stay on the phone, and the weather
     * button label follows the switch.
     */
    private void setUpSwitchForButton(SwitchCompat theSwitch, final String configKey, int defaultValue, final Button button) {
        final SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        // The value lives in preferences, not in the watch config, so no preset or watch message
        // is involved.
        final int value = prefs.getInt(configKey, defaultValue);
        Logger.d(TAG, "setUpSwitchForButton: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        final boolean checked = value == 1;
        theSwitch.setChecked(checked);
        if (button != null) {
            button.setEnabled(checked);
        }

        // On each change the preference is written, a hint toast appears when switched on, the
        // weather button label switches between its manual and automatic texts, and the paired
        // button follows.
        theSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(checked, (buttonView, isChecked) -> {
            Logger.d(TAG, "onCheckedChanged: isChecked = " + isChecked);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(configKey, isChecked ? 1 : 0);
            editor.apply();
            if (isChecked) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.gmapsDefine), Toast.LENGTH_LONG).show();
            }
            // The weather button may be missing when the subclass adds no weather card, hence the
            // null check.
            Button weatherButton = findViewById(R.id.buttonWeather);
            if (weatherButton != null) {
                weatherButton.setText(isChecked ? R.string.updateWeatherNowManual : R.string.updateWeatherNow);
            }
            if (button != null) {
                button.setEnabled(isChecked);
            }
        }));
    }

    /**
     * Binds a spinner stored in preferences as a position. A stored value past the end resets to
     * 0; for example, 5 with three entries selects position 0. Selections are written back locally
     * and are neither sent to the watch nor kept in the preset.
     */
    private void setUpPrefSpinner(Spinner spinner, final String configKey, int defaultValue) {
        int value = AbstractMobileApplication.getInstance().getPrefs().getInt(configKey, defaultValue);
        Logger.d(TAG, "setUpPrefSpinner: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");
        // Guards against a stored position from an older, longer entry list.
        if (value >= spinner.getCount()) {
            value = 0;
        }
        spinner.setSelection(value);

        // Each selection overwrites the stored position with an asynchronous apply.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "onItemSelected: position = " + position + " (" + parent.getItemAtPosition(position).toString() + ")");
                SharedPreferences.Editor editor = AbstractMobileApplication.getInstance().getPrefs().edit();
                editor.putInt(configKey, position);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
    }

    /**
     * The install button shows only when the fitness app package is not found. The connect button
     * toggles: without access it asks for a connection; with fit permissions on the account it
     * revokes them.
     */
    private void setUpFitConnection(Button installButton, final Button connectButton) {
        PackageManager manager = getPackageManager();
        int installVisibility = View.VISIBLE;
        try {
            // Package lookup throws when the app is absent. That leaves the install button
            // visible.
            manager.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
            installVisibility = View.GONE;
        } catch (PackageManager.NameNotFoundException e) {
            // Google Fit not installed, keep the install button
        }
        // Visibility is computed once, when the card is built.
        installButton.setVisibility(installVisibility);

        installButton.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: Install Google Account");
            try {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness"));
                installIntent.setPackage("com.android.vending");
                startActivity(installIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
            }
        });

        // Three outcomes: no platform permission leads to a connection request, existing account
        // permissions lead to a revoke, and anything else leads to a connection request.
        connectButton.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: Define Google Account");
            // Without platform-level access there is nothing to revoke, so a connection is
            // requested instead.
            if (!FitRequestActivity.hasFitPermissionAccess(this)) {
                Logger.d(TAG, "No permission: request...");
                FitRequestActivity.askForConnection(this, BaseConfig.WIDGET_TYPE_NONE);
                return;
            }
            final FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
            // The button is disabled during the revoke to stop repeated taps while the request
            // runs.
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(this, fitnessOptions), fitnessOptions)) {
                Logger.d(TAG, "onClick: Already connected: disable");
                connectButton.setEnabled(false);
                GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder().addExtension(fitnessOptions).build())
                        .revokeAccess()
                        .addOnCompleteListener(task -> {
                            Logger.d(TAG, "Revoked Google Fit " + task.isSuccessful());
                            // On success the button goes back to its connect label with a timed
                            // re-enable, and every widget permission label is refreshed.
                            if (task.isSuccessful()) {
                                Logger.d(TAG, "Disabled Google Fit");
                                setFitButtonTo(R.string.connectGoogleAccount, true);
                                // Permission labels of widgets that rely on fit data are
                                // refreshed.
                                for (int i = 0; i < mWidgetConfigKeys.size(); i++) {
                                    updateCheckPermForFit(mWidgetConfigKeys.get(i));
                                }
                                Toast.makeText(this, R.string.toastDisconnectGoogleAccount, Toast.LENGTH_SHORT).show();
                            } else {
                                // On failure the button is re-enabled and the connected state is
                                // kept.
                                Logger.d(TAG, "There was an error disabling Google Fit");
                                connectButton.setEnabled(true);
                                Toast.makeText(this, R.string.toastErrorDisconnectGoogleAccount, Toast.LENGTH_SHORT).show();
                            }
                        });
                return;
            }
            Logger.d(TAG, "No auth: request...");
            FitRequestActivity.askForConnection(this, BaseConfig.WIDGET_TYPE_NONE);
        });
    }

    /**
     * Shows the missing permissions for a widget type, or hides the label when none are missing. A
     * null label is ignored.
     */
    private void setPermText(TextView permView, int widget) {
        if (permView == null) {
            return;
        }
        // The text comes from the helper for this widget type. An empty string means nothing is
        // missing.
        final String missingPermissions = PermissionHelper.getMissingPermissions(this, widget);
        if (!missingPermissions.isEmpty()) {
            permView.setVisibility(View.VISIBLE);
            permView.setText(missingPermissions);
        } else {
            permView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the widget type stored for the key in the preset. Only the running, calories and
     * distance widgets, which rely on fit data, refresh their label here.
     */
    private void updateCheckPermForFit(String configKey) {
        DataMap dataMap = mPreset.getDataMap();
        // Keys not yet in the preset are skipped.
        if (dataMap.containsKey(configKey)) {
            final int widget = dataMap.getInt(configKey);
            // Widgets relying on Google Fit
            if (widget == BaseConfig.WIDGET_TYPE_RUNNER || widget == BaseConfig.WIDGET_TYPE_CALORIES || widget == BaseConfig.WIDGET_TYPE_DISTANCE) {
                // The label was registered by setUpWidgetSpinner under the same key.
                setPermText(mMapSpinnerPerm.get(configKey), widget);
            }
        }
    }

    /**
     * Accepts null because addCard returns null on rebuilds.
     */
    protected void forceNoSeparator(CardContainer containerInfo) {
        if (containerInfo == null)
            return;

        containerInfo.forceNoSeparator();
    }

    /**
     * Finds the row a helper tagged with layout_ followed by the key. For example, key COLOR gives
     * tag layout_COLOR.
     */
    protected View getViewFromConfigKey(String configKey) {
        String tagKey = "layout_" + configKey;
        return getViewFromTag(tagKey);
    }

    /**
     * The lower container is searched first, then the top one. The first view carrying the tag
     * wins.
     */
    private View getViewFromTag(String tagKey) {
        View view = findViewById(R.id.settingsContainer).findViewWithTag(tagKey);
        if (view == null) {
            view = findViewById(R.id.settingsContainerTop).findViewWithTag(tagKey);
        }
        return view;
    }

    /**
     * Counts cards since creation. Only the first card goes to the top container. The count is
     * never reset, which works because addCard stops creating cards after the first build.
     */
    private int mCardCount = 0;

    /**
     * Builds a card whose title hint is hidden and whose items may show their own hints.
     */
    protected CardContainer addCard(int titleId, boolean set) {
        return addCard(titleId, false, set);
    }

    /**
     * Creates a titled card on the first build only, and returns null afterward. In premium-based
     * apps the premium argument shows a title hint and marks the card premium, while the set
     * argument shows a buy button, each hidden once the user is premium.
     */
    protected CardContainer addCard(int titleId, boolean premium, boolean set) {
        if (!mNeedCreateView)
            return null;

        // Controls the title hint and the premium flag of the card.
        boolean setLoc = mIsPremiumBased && premium;

        // Controls the buy button.
        boolean premiumLoc = mIsPremiumBased && set;

        ViewGroup parentLayout;
        // Example: the first card goes to the top container and the second and later cards go
        // below.
        if (mCardCount == 0) {
            parentLayout = findViewById(R.id.settingsContainerTop);
        } else {
            parentLayout = findViewById(R.id.settingsContainer);
        }

        // Inflated with its parent for layout params but not attached, then added explicitly.
        View card = LayoutInflater.from(this).inflate(R.layout.card_empty, parentLayout, false);

        // Add in
        parentLayout.addView(card);

        // Incremented after the add, so the next card goes to the lower container.
        mCardCount++;

        TextView title = card.findViewById(R.id.title);
        title.setText(titleId);

        TextView mPremium = card.findViewById(R.id.titlePremium);
        // Visible only for a premium card in a premium-based app when the user is not premium.
        mPremium.setVisibility(setLoc ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE);
        // Hints are keyed by card title so onPremiumResult can hide them all.
        mMapPremiumHints.put("card_" + titleId, mPremium);

        View mBuyButton = card.findViewById(R.id.buttonPremium);
        // The buy button uses the same visibility rule, driven by the set argument.
        mBuyButton.setVisibility(premiumLoc ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE);
        mMapPremiumButtons.put("card_" + titleId, mBuyButton);

        // Items in a premium card hide their own premium hints, because the card title already
        // shows one.
        return new CardContainer(card, setLoc);
    }

    /**
     * Adds a separator line without scheduling another after it, so two separators never follow
     * each other.
     */
    protected void addSeparator(CardContainer containerInfo) {
        if (!mNeedCreateView)
            return;

        // Passing false means the next inflated view gets no separator before it.
        containerInfo.inflateInCard(R.layout.mob_settings_separator, false);
    }

    /**
     * Adds a line of descriptive text with no separator after it.
     */
    protected void addDescriptor(CardContainer containerInfo, int textId) {
        if (!mNeedCreateView)
            return;

        View desc = containerInfo.inflateInCard(R.layout.mob_settings_descriptor, false);
        TextView info = desc.findViewById(R.id.desc);
        info.setText(textId);
    }

    /**
     * Adds an info row whose button switches between the short and long descriptions, changing its
     * label to match.
     */
    protected void addInfo(CardContainer containerInfo, int titleResId, int smallDescriptionResId, int descResId) {

        if (!mNeedCreateView)
            return;

        // Followed by a separator before the next item.
        View info = containerInfo.inflateInCard(R.layout.mob_settings_info);

        TextView title = info.findViewById(R.id.mySwitchInfoTitle);
        title.setText(titleResId);

        TextView smallDescription = info.findViewById(R.id.mySwitchInfoSmallDesc);
        smallDescription.setText(smallDescriptionResId);

        TextView desc = info.findViewById(R.id.mySwitchInfoDesc);
        desc.setText(Html.fromHtml(getResources().getString(descResId)));

        // Change the button below
        Button moreDataButton = info.findViewById(R.id.buttonInfo);
        // The long text's visibility decides which way the toggle goes.
        moreDataButton.setOnClickListener(view -> {
            // Switch view show the large description
            if (desc.getVisibility() == View.VISIBLE) {
                smallDescription.setVisibility(View.VISIBLE);
                desc.setVisibility(View.GONE);
                moreDataButton.setText(R.string.moreDataButton);
            } else {
                smallDescription.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
                moreDataButton.setText(R.string.moreDataButtonClose);
            }
        });
    }

    /**
     * Adds a button that asks every connected watch to show its touch areas. Accepted clicks are
     * at least 6 seconds apart, and the button comes back after 5 seconds.
     */
    protected void addInteractiveAreasButton(CardContainer containerInfo) {
        if (!mNeedCreateView)
            return;

        View touchAreas = containerInfo.inflateInCard(R.layout.mob_settings_touchareas);
        Button touchAreasButton = touchAreas.findViewById(R.id.buttonTouchAreas);
        // Clicks inside the 6-second window are dropped with no toast.
        touchAreasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manage click
                final long time = System.currentTimeMillis();
                // The first click always passes, because the last click time starts at 0.
                if (time - lastClickTouchAreasMillis > THRESHOLD_TOUCH_AREAS_MILLIS) {
                    Logger.d(TAG, "onClick: Launching button.");
                    (new TouchAreasThread(AbstractWatchFaceCompanionConfigActivity.this)).start();
                    // Recorded only for accepted clicks, so refused clicks do not extend the
                    // window.
                    lastClickTouchAreasMillis = time;

                    ProgressBar progress = findViewById(R.id.buttonTouchAreasProgressBar);
                    progress.setIndeterminate(true);
                    progress.setVisibility(View.VISIBLE);
                    touchAreasButton.setEnabled(false);
                    Toast.makeText(getBaseContext(), R.string.toastSendSuccess, Toast.LENGTH_SHORT).show();

                    // Set a timer
                    mHandler.removeCallbacks(mRunTouchAreasEnable);
                    // Any earlier pending re-enable is removed first.
                    mHandler.postDelayed(mRunTouchAreasEnable, 5000);
                }
            }
        });
    }

    /**
     * Premium-based apps only. The button pushes the premium state to the watch, at most once per
     * minute, and only for premium users.
     */
    protected void addSyncPremium(CardContainer containerInfo) {
        if (!mIsPremiumBased || !mNeedCreateView)
            return;

        View premiumView = containerInfo.inflateInCard(R.layout.mob_settings_updatepremium);
        Button syncButton = premiumView.findViewById(R.id.buttonSyncPremium);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-premium users only get a toast, and their clicks do not start the minute
                // window.
                if (!mInAppPremiumManager.isPremium()) {
                    Toast.makeText(getBaseContext(), R.string.syncPremiumNotToast, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Manage click
                final long time = System.currentTimeMillis();
                // The minute window works like the verify button's: the first click passes, and
                // later ones need 60,000 ms since the last accepted click.
                if (time - lastClickPremiumMillis > THRESHOLD_MILLIS) {
                    Logger.d(TAG, "onClick: Launching an update of premium.");
                    (new InAppPremiumManager.SyncNowThread(mInAppPremiumManager)).start();
                    lastClickPremiumMillis = time;
                    ProgressBar progress = findViewById(R.id.syncPremiumProgressBar);
                    progress.setIndeterminate(true);
                    progress.setVisibility(View.VISIBLE);
                    syncButton.setEnabled(false);
                    Toast.makeText(getBaseContext(), R.string.syncPremiumToast, Toast.LENGTH_SHORT).show();
                    // Set a timer
                    mHandler.removeCallbacks(mRunPremiumEnable);
                    mHandler.postDelayed(mRunPremiumEnable, 5000);
                } else {
                    Logger.d(TAG, "onClick: Wait before an update of premium.");
                    Toast.makeText(getBaseContext(), R.string.syncPremiumNotNowToast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Views that are enabled only for premium users, by key. onPremiumResult enables or disables
     * all of them.
     */
    private final Map<String, View> mMapPremiumViews = new ConcurrentHashMap<>();
    /**
     * Same as the full form without a summary line (-1).
     */
    protected void addSwitch(CardContainer containerInfo, boolean premium, int titleId, String configKey, DataMap config, int defaultValue) {
        addSwitch(containerInfo, premium, titleId, -1, configKey, config, defaultValue);
    }

    /**
     * Last accepted click times for premium sync, weather update and touch areas, each compared
     * with its own threshold.
     */
    private long lastClickPremiumMillis = 0;
    private long lastClickMillis = 0;
    private long lastClickTouchAreasMillis = 0;

    /**
     * Shows the battery card's switch row when the app is background restricted (Android 9 and
     * later) or is not exempt from battery optimization. It is hidden only when neither holds.
     */
    private void updateBatteryRestriction() {
        // Check background and battery optimization
        View batterySwitchView = findViewById(R.id.mySwitchBatteryPerm);
        // Missing when the subclass adds no battery card.
        if (batterySwitchView != null) {
            // Background restriction only exists from Android 9, so older versions count as not
            // restricted.
            boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isBackgroundRestricted();
            boolean ignoringOptimizations = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
            // Example: unrestricted but optimized shows the row; unrestricted and exempt hides it.
            boolean activate = restricted || !ignoringOptimizations;
            batterySwitchView.setVisibility(activate ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Builds a switch row on the first call for a key and reuses it afterward. Premium switches in
     * premium-based apps start disabled for non-premium users. The value is always rebound from
     * the config.
     */
    protected void addSwitch(CardContainer containerInfo, boolean premium, int titleId, int summaryId, final String configKey, DataMap config, int defaultValue) {

        // Premium locking applies only in premium-based apps.
        boolean premiumLoc = mIsPremiumBased && premium;

        View switchView = null;
        SwitchCompat theSwitch;

        // For premium reasons
        theSwitch = mMapSwitches.get(configKey);
        // On a rebuild the stored switch is found and only its value is rebound.
        if (theSwitch == null) {

            // Inflated with a separator scheduled before the next item.
            switchView = containerInfo.inflateInCard(R.layout.mob_settings_switch);
            String tagKey = "layout_" + configKey;
            switchView.setTag(tagKey);

            theSwitch = switchView.findViewById(R.id.theSwitch);
            theSwitch.setText(titleId);

            final TextView bigSummary = switchView.findViewById(R.id.desc);
            final TextView mPremium = switchView.findViewById(R.id.premium);
            if (summaryId != -1) {
                bigSummary.setText(summaryId);
            } else {
                bigSummary.setVisibility(View.GONE);
            }
            // The hint shows only when the item is premium, its card is not a premium card, and
            // the user is not premium.
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);

            // Registered so onPremiumResult can enable it once premium is granted.
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, theSwitch);
                theSwitch.setEnabled(mInAppPremiumManager.isPremium());
            }
        }
        // Runs on both first builds and rebuilds.
        setUpSwitch(theSwitch, configKey, config, defaultValue);
    }

    /**
     * Binds a switch to a config int where 1 is on and anything else is off. The preset and view
     * are set first; a later user toggle updates the preset, runs the change hook, and sends the
     * new value.
     */
    private void setUpSwitch(final SwitchCompat theSwitch, final String configKey, DataMap config, int defaultValue) {

        // A missing config or key uses the default.
        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpSwitch: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        // Registered before applyOnSwitch, which looks the key up here.
        mMapSwitches.put(configKey, theSwitch);
        updatePreset(configKey, value == 1);
        applyOnSwitch(configKey, value == 1, true, false);

        // The wrapper gets the initial state alongside the real listener.
        theSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(value == 1, (buttonView, isChecked) -> {
            // The state is read from the switch itself.
            final int checked = theSwitch.isChecked() ? 1 : 0;
            final boolean major = updatePreset(configKey, checked != 0);
            final boolean minor = applyOnSwitch(configKey, checked != 0, false, true);
            // Sent only when both the preset and the view accepted the key.
            if (major && minor) {
                sendConfigUpdateMessage(configKey, checked);
            }
        }));
    }

    /**
     * Adds a from–to hour row for two keys. The row is tagged with the from key only.
     */
    protected void addHoursSelector(CardContainer containerInfo, String configKeyFrom, String configKeyTo, DataMap config, int defaultValueFrom, int defaultValueTo) {
        if (!mNeedCreateView)
            return;

        View view = containerInfo.inflateInCard(R.layout.mob_settings_fromto);
        // getViewFromConfigKey finds this row only by the from key.
        String tagKey = "layout_" + configKeyFrom;
        view.setTag(tagKey);

        TextView buttonFrom = view.findViewById(R.id.buttonFrom);
        TextView buttonTo = view.findViewById(R.id.buttonTo);

        // Each label binds its own key and default.
        setUpHourSelector(buttonFrom, configKeyFrom, config, defaultValueFrom);
        setUpHourSelector(buttonTo, configKeyTo, config, defaultValueTo);
    }

    /**
     * Same as addThumb with no summary and black selection on.
     */
    protected void addBlackThumb(CardContainer containerInfo, boolean premium, int titleId, int thumbArrayId, String configKey, DataMap config, int defaultValue) {
        addThumb(containerInfo, premium, titleId, -1, thumbArrayId, configKey, config, defaultValue, true);
    }

    /**
     * Current thumbnail index by key, read by the grid dialog to mark the selection.
     */
    private final HashMap<String, Integer> mMapThumbs = new HashMap<>();
    /**
     * Thumbnail selector views by key, used to detect rebuilds and to show the chosen image.
     */
    private final HashMap<String, ImagePanelView> mMapThumbSelectors = new HashMap<>();

    /**
     * No summary, normal selection, count -1.
     */
    protected void addThumb(CardContainer containerInfo, boolean premium, int titleId, int thumbArrayId, String configKey, DataMap config, int defaultValue) {
        addThumb(containerInfo, premium, titleId, -1, thumbArrayId, configKey, config, defaultValue, false);
    }

    protected void addThumb(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int thumbArrayId, String configKey, DataMap config, int defaultValue) {
        addThumb(containerInfo, premium, titleId, summaryId, thumbArrayId, configKey, config, defaultValue, false);
    }

    /**
     * Passes count -1 to the full form.
     */
    protected void addThumb(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int thumbArrayId, String configKey, DataMap config, int defaultValue, boolean blackSelection) {
        addThumb(containerInfo, premium, titleId, summaryId, thumbArrayId, -1, configKey, config, defaultValue, blackSelection);
    }

    /**
     * Builds a thumbnail row on the first call for a key, or finds the existing row by its tag,
     * then binds the grid picker. Whether choices are allowed is fixed now: premium users, or
     * items not marked premium.
     */
    protected void addThumb(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int thumbArrayId, int count, String configKey, DataMap config, int defaultValue, boolean blackSelection) {

        boolean premiumLoc = mIsPremiumBased && premium;

        View thumbView = null;
        // An existing selector means this is a rebuild, and its row is found by tag instead of
        // inflated.
        ImagePanelView thumbSelector = mMapThumbSelectors.get(configKey);
        LinearLayout lay;
        // Inflated with a separator scheduled before the next item.
        if (thumbSelector == null) {

            thumbView = containerInfo.inflateInCard(R.layout.mob_settings_thumb);
            String tagKey = "layout_" + configKey;
            thumbView.setTag(tagKey);

            // Add the title to the card
            TextView title = thumbView.findViewById(R.id.title);
            title.setText(titleId);

            thumbSelector = thumbView.findViewById(R.id.theThumb);
            lay = thumbView.findViewById(R.id.colorlayout);

            final TextView bigSummary = thumbView.findViewById(R.id.desc);
            final TextView mPremium = thumbView.findViewById(R.id.premium);
            if (summaryId != -1) {
                bigSummary.setText(summaryId);
            } else {
                bigSummary.setVisibility(View.GONE);
            }
            // Same hint rule as the other premium items.
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);

        } else {
            // The row is found by the layout_ tag set on the first build.
            String tagKey = "layout_" + configKey;
            thumbView = getViewFromTag(tagKey);
            lay = thumbView.findViewById(R.id.colorlayout);
        }

        // Fixed when the listener is bound. A change in premium state is reflected only on the
        // next build.
        final boolean allowLoc = (mInAppPremiumManager.isPremium() || !premiumLoc);
        setUpThumbs(thumbSelector, lay, thumbArrayId, count, configKey, config, defaultValue, titleId, blackSelection, allowLoc);
    }

    /**
     * Binds a thumbnail key. The preset and view get the initial index, and a tap on the row opens
     * a three-column grid dialog. A permitted pick updates and sends the index; a refused pick
     * only shows a toast. The dialog closes either way.
     */
    protected void setUpThumbs(ImagePanelView thumbSelector, LinearLayout lay, final int thumbArrayId, final int count, final String configKey, DataMap config, int defaultValue, final int titleId, final boolean blackSelection, final boolean allow) {

        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpThumbs: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        // The selector reads its images from the given array resource.
        thumbSelector.setThumbIds(thumbArrayId);
        // Black selection is applied to the selector, and also passed to the grid adapter below.
        if (blackSelection) {
            thumbSelector.setToBlack();
        }
        // Registered before applyOnThumb, which looks the key up here.
        mMapThumbSelectors.put(configKey, thumbSelector);
        updatePreset(configKey, value);
        applyOnThumb(configKey, value);

        // The whole row is clickable, not only the image.
        lay.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: ");
            GridView grid = new GridView(view.getContext());
            // A key with no stored index marks position 0 in the grid.
            Integer selected = mMapThumbs.get(configKey);
            grid.setAdapter(new ImageAdapter(view.getContext(), thumbArrayId, count, selected == null ? 0 : selected, blackSelection, allow));
            // Three columns that stretch to fill the width, with the same spacing in both
            // directions.
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing));
            grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setGravity(Gravity.CENTER);
            grid.setOnItemClickListener((parent, itemView, position, id) -> {
                Logger.d(TAG, "onItemClick: position = " + position);
                // Disallowed picks change nothing and only explain why.
                if (allow) {
                    final boolean major = updatePreset(configKey, position);
                    final boolean minor = applyOnThumb(configKey, position);
                    if (major && minor) {
                        sendConfigUpdateMessage(configKey, position);
                    }
                } else {
                    Context context = itemView.getContext();
                    Toast.makeText(context, context.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                }
                // Closes the dialog stored in mThumbsDialog.
                dismissThumbsDialog();
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setView(grid);
            builder.setTitle(titleId);
            // Kept so onStop, onDestroy and the item click can close it.
            mThumbsDialog = builder.show();
        });
    }

    /**
     * Custom colors are allowed in this short form.
     */
    protected void addColor(CardContainer containerInfo, boolean premium, int titleId, int colorArrayId, String configKey, DataMap config, int defaultValueId) {
        addColor(containerInfo, premium, titleId, -1, colorArrayId, configKey, config, defaultValueId, true);
    }

    protected void addColor(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int colorArrayId, String configKey, DataMap config, int defaultValueId) {
        addColor(containerInfo, premium, titleId, summaryId, colorArrayId, configKey, config, defaultValueId, true);
    }

    private final HashMap<String, Integer> mMapColors = new HashMap<>();
    private final HashMap<String, ColorPanelView> mMapColorSelectors = new HashMap<>();

    /**
     * Builds a color row on the first call for a key, or finds the existing row by tag.
     * defaultValueId is a color resource resolved to a color int before binding.
     */
    protected void addColor(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int colorArrayId, String configKey, DataMap config, int defaultValueId, boolean withCustomColors) {

        boolean premiumLoc = mIsPremiumBased && premium;

        View colorView = null;
        // An existing selector means this is a rebuild.
        ColorPanelView colorSelector = mMapColorSelectors.get(configKey);
        LinearLayout lay;
        if (colorSelector == null) {
            colorView = containerInfo.inflateInCard(R.layout.mob_settings_color);
            String tagKey = "layout_" + configKey;
            colorView.setTag(tagKey);

            // Add the title to the card
            TextView title = colorView.findViewById(R.id.title);
            title.setText(titleId);

            colorSelector = colorView.findViewById(R.id.theColor);
            lay = colorView.findViewById(R.id.colorlayout);
            final TextView bigSummary = colorView.findViewById(R.id.desc);
            final TextView mPremium = colorView.findViewById(R.id.premium);
            if (summaryId != -1) {
                bigSummary.setText(summaryId);
            } else {
                bigSummary.setVisibility(View.GONE);
            }
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);
            // The whole clickable row is registered, so disabling it blocks the picker.
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, lay);
                lay.setEnabled(mInAppPremiumManager.isPremium());
            }
        } else {
            String tagKey = "layout_" + configKey;
            // The row is found by the tag set on the first build.
            colorView = getViewFromTag(tagKey);
            lay = colorView.findViewById(R.id.colorlayout);
        }

        // colorArrayId is read in setUpColor as a typed array of
        // preset colors. The default resource id is resolved to a color here.
        setUpColor(colorSelector, lay, colorArrayId, configKey, config, getResources().getColor(defaultValueId), titleId, withCustomColors);
    }

    /**
     * Binds a color key. The preset and view get the config or default color, and a tap opens a
     * preset-color picker, with custom colors optional. A chosen color is stored, shown and sent.
     */
    protected void setUpColor(ColorPanelView colorSelector, LinearLayout lay, final int colorArrayId, final String configKey, DataMap config, final int defaultValue, final int titleId, final boolean withCustomColors) {

        // A missing config or key uses the default color.
        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        // Both colors are logged as int and hex.
        Logger.d(TAG, "setUpColor: " + configKey + " to value=" + value + "|" + Utils.colorToHexString(value)
                + "(def=" + defaultValue + "|" + Utils.colorToHexString(defaultValue) + ")");

        // Registered before applyOnColor, which looks the key up here.
        mMapColorSelectors.put(configKey, colorSelector);
        updatePreset(configKey, value);
        applyOnColor(configKey, value);

        // The preset colors are read at each tap, not at build time.
        lay.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: ");
            // Entries that are not colors take the default color. The typed array is recycled
            // right after reading.
            TypedArray colorArray = getResources().obtainTypedArray(colorArrayId);
            int[] presets = new int[colorArray.length()];
            for (int i = 0; i < colorArray.length(); i++) {
                // Fallback color for an entry that cannot be read as a color.
                presets[i] = colorArray.getColor(i, defaultValue);
            }
            colorArray.recycle();

            // No alpha slider and no shades. The dialog opens on the color last stored in
            // mMapColors.
            ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                    .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                    .setDialogTitle(titleId)
                    .setColorShape(ColorShape.CIRCLE)
                    .setPresets(presets)
                    .setAllowPresets(true)
                    .setAllowCustom(withCustomColors)
                    .setShowAlphaSlider(false)
                    .setShowColorShades(false)
                    .setColor(mMapColors.get(configKey))
                    .create();
            // onColorSelected sends a color only when the preset and view both accepted it.
            dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                @Override
                public void onColorSelected(int dialogId, int color) {
                    Logger.d(TAG, "onColorSelected: final value:" + color + " " + Utils.colorToHexString(color));
                    final boolean major = updatePreset(configKey, color);
                    final boolean minor = applyOnColor(configKey, color);
                    if (major && minor) {
                        sendConfigUpdateMessage(configKey, color);
                    }
                }

                @Override
                public void onDialogDismissed(int dialogId) {
                    Logger.d(TAG, "onColorSelected: dismissed");
                }
            });
            // Showing a fragment on a finishing activity would fail, so the dialog is skipped
            // then.
            if (!isFinishing() && !isDestroyed()) {
                dialog.show(getSupportFragmentManager(), "color-picker-dialog");
            }
        });
    }

    /**
     * Buy buttons by key. onPremiumResult hides them all once premium.
     */
    private final Map<String, View> mMapPremiumButtons = new ConcurrentHashMap<>();
    /**
     * Premium hint labels by key. They are hidden when premium is granted.
     */
    private final Map<String, View> mMapPremiumHints = new ConcurrentHashMap<>();

    /**
     * Adds a button that requests an immediate weather update, at most once per minute. In
     * automatic mode it first checks location permission. The labels are refreshed now and again 5
     * seconds after an accepted click.
     */
    protected void addUpdateWeatherNowButton(CardContainer containerInfo) {
        if (!mNeedCreateView)
            return;

        // Inflated with a separator scheduled before the next item.
        View updateView = containerInfo.inflateInCard(R.layout.mob_settings_updateweather);

        updateLastWeatherDate();
        updateLastWeatherLocation();

        // The label says manual or automatic according to the stored mode. The paired switch
        // changes it live.
        boolean weatherManual = PreferenceHelper.isWeatherManual(getApplicationContext());
        final Button updateButton = updateView.findViewById(R.id.buttonWeather);
        updateButton.setText(weatherManual ? R.string.updateWeatherNowManual : R.string.updateWeatherNow);

        // Accepted clicks need 60,000 ms since the last accepted one. A refused click gets a toast
        // and an immediate re-enable.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manage click
                final long time = System.currentTimeMillis();
                if (time - lastClickMillis > THRESHOLD_MILLIS) {
                    Logger.d(TAG, "onClick: Launching an update of weather.");
                    // In manual mode no permission is needed. Otherwise the update starts only if
                    // the permission check passes right away.
                    if (PreferenceHelper.isWeatherManual(getApplicationContext())
                            || PermissionRequestActivity.checkAndAskIfNeeded(AbstractWatchFaceCompanionConfigActivity.this, BaseConfig.WIDGET_TYPE_WEATHER)) {
                        // The click time is recorded only when an update starts, so a click that
                        // triggers a permission request does not use up the minute.
                        WeatherSequence.updateNow();
                        lastClickMillis = time;
                        ProgressBar progress = findViewById(R.id.weatherProgressBar);
                        progress.setIndeterminate(true);
                        progress.setVisibility(View.VISIBLE);
                        updateButton.setEnabled(false);
                        // Set a timer
                        mHandler.removeCallbacks(mRunWeatherEnable);
                        mHandler.postDelayed(mRunWeatherEnable, 5000);
                    }
                } else {
                    // The same refresh runs right away, so the button and labels end in their idle
                    // state.
                    Logger.d(TAG, "onClick: Wait before an update of weather.");
                    Toast.makeText(getBaseContext(), R.string.updateWeatherToast, Toast.LENGTH_SHORT).show();
                    mRunWeatherEnable.run();
                }
            }
        });
    }

    /**
     * Hour labels by key, so applyOnTextHour can update them.
     */
    private final HashMap<String, TextView> mMapTextHour = new HashMap<>();

    /**
     * Binds an hour key to a label. A tap opens a 24-hour time picker starting at the hour stored
     * in the preset. Only the hour is kept and sent; the minutes are dropped.
     */
    private void setUpHourSelector(TextView button, final String configKey, DataMap config, int defaultValueHour) {

        // A missing config or key uses the default hour.
        final int valueHour = (config != null ? config.getInt(configKey, defaultValueHour) : defaultValueHour);
        Logger.d(TAG, "setUpHourSelector: " + configKey + " to value=" + valueHour + "(def=" + defaultValueHour + ")");

        // Registered before applyOnTextHour, which looks the key up here.
        mMapTextHour.put(configKey, button);
        updatePreset(configKey, valueHour);
        applyOnTextHour(configKey, valueHour);

        // The picker is created at each tap, so it opens on the latest hour.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The starting hour is read from the preset, falling back to the bound value. The
                // minute starts at 0.
                TimePickerDialog tp = new TimePickerDialog(AbstractWatchFaceCompanionConfigActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                // Only the hour is stored. selectedMinute is not used.
                                final boolean major = updatePreset(configKey, selectedHour);
                                final boolean minor = applyOnTextHour(configKey, selectedHour);
                                if (major && minor) {
                                    sendConfigUpdateMessage(configKey, selectedHour);
                                }
                            }
                        }, mPreset.getDataMap().getInt(configKey, valueHour), 0, true);
                // The picker is titled with the time selection string.
                tp.setTitle(R.string.selectTime);
                tp.show();
            }
        });
    }

    /**
     * Adds the battery card with buttons for the app's system settings and the battery
     * optimization list. If either screen is missing, the battery FAQ page opens instead.
     */
    protected void addBackgroundRestriction(CardContainer containerInfo) {
        if (!mNeedCreateView)
            return;

        // The fixed tag lets the row be found like the keyed rows.
        containerInfo.inflateInCard(R.layout.mob_settings_battery).setTag("layout_bgrestrict");

        // Sets the switch row's visibility now that the card exists.
        updateBatteryRestriction();

        // Found through the activity, so the first matching button in the whole layout is used.
        Button appSettings = findViewById(R.id.buttonBatteryApp);
        appSettings.setOnClickListener(view -> {
                    Logger.d(TAG, "onClick: battery app");
                    Firebase.getInstance().logEvent("battery", "app");
                    // The app details screen is where background and battery settings for this
                    // package are found.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        Toast.makeText(this, R.string.battery_app_explain, Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        // Opened only when the settings screen is missing.
                        goToBatteryFaq();
                    }
                }
        );


        // Also found through the activity, like the app settings button.
        Button batterySettings = findViewById(R.id.buttonBatterySettings);
        batterySettings.setOnClickListener(view -> {
                    Logger.d(TAG, "onClick: battery settings");
                    Firebase.getInstance().logEvent("battery", "settings");
                    Intent intent = new Intent();
                    // Opens the system list of battery optimization exemptions.
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    try {
                        startActivity(intent);
                        Toast.makeText(this, R.string.battery_settings_explain, Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        goToBatteryFaq();
                    }
                }
        );
    }

    /**
     * Opens the battery FAQ through startWebActivity, so nothing happens when no browser resolves.
     */
    private void goToBatteryFaq() {
        Intent faqIntent = new Intent(Intent.ACTION_VIEW);
        faqIntent.setData(Uri.parse("https://www.studio.example/faq/how-to-turn-off-battery-optimization/"));
        startWebActivity(faqIntent);
    }

    /**
     * Adds a preference-backed switch paired with a subclass action button, on the first build
     * only. The switch is locked for non-premium users of premium-based apps.
     */
    protected void addSwitchForButton(CardContainer containerInfo, boolean premium, int titleId, int summaryId, final String configKey, int defaultValue, View.OnClickListener listener) {

        // Computed before the build check, which does not affect the result.
        boolean premiumLoc = mIsPremiumBased && premium;

        // Unlike addSwitch, there is no reuse path: on a rebuild this row is simply left as it is.
        if (!mNeedCreateView)
            return;

        // Inflated with a separator scheduled before the next item.
        View switchButton = containerInfo.inflateInCard(R.layout.mob_settings_switchforbutton);
        String tagKey = "layout_" + configKey;
        switchButton.setTag(tagKey);

        // Add the title to the card
        TextView title = switchButton.findViewById(R.id.title);
        title.setText(titleId);

        SwitchCompat theSwitch = switchButton.findViewById(R.id.theSwitch);

        // The button runs the subclass's listener. setUpSwitchForButton enables it only while the
        // switch is on.
        Button theButton = switchButton.findViewById(R.id.theButton);
        theButton.setOnClickListener(listener);

        final TextView bigSummary = switchButton.findViewById(R.id.desc);
        final TextView mPremium = switchButton.findViewById(R.id.premium);
        if (summaryId != -1) {
            bigSummary.setText(summaryId);
        } else {
            bigSummary.setVisibility(View.GONE);
        }
        // Same hint rule as the other premium items.
        mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
        mMapPremiumHints.put(configKey, mPremium);
        if (premiumLoc) {
            mMapPremiumViews.put(configKey, theSwitch);
            theSwitch.setEnabled(mInAppPremiumManager.isPremium());
        }

        // Preferences hold this switch, not the watch config.
        setUpSwitchForButton(theSwitch, configKey, defaultValue, theButton);
    }

    /**
     * Hook for subclasses, run when a switch changes through a user toggle or an applied preset.
     * It is not run during the initial bind.
     */
    protected void onSwitchChange(String key) {

    }

    /**
     * Edit texts by key, used for reuse on rebuild and by applyOnEditText.
     */
    private final HashMap<String, EditText> mMapTexts = new HashMap<>();

    /**
     * Builds an edit text row on the first call for a key, or reuses the registered field. The
     * default is a string resource. The reset and send buttons are looked up in the field's parent
     * row.
     */
    protected void addEditText(CardContainer containerInfo, boolean premium, int titleId, final String configKey, DataMap config, int defaultValueId) {

        // Premium locking applies only in premium-based apps.
        boolean premiumLoc = mIsPremiumBased && premium;

        View editTextView = null;
        // An existing field means a rebuild, and then only the binding below runs.
        EditText editText = mMapTexts.get(configKey);
        if (editText == null) {
            editTextView = containerInfo.inflateInCard(R.layout.mob_settings_edittext);
            String tagKey = "layout_" + configKey;
            editTextView.setTag(tagKey);

            // Add the title to the card
            TextView title = editTextView.findViewById(R.id.title);
            title.setText(titleId);

            editText = editTextView.findViewById(R.id.theEditText);
            final TextView mPremium = editTextView.findViewById(R.id.premium);
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, editText);
                editText.setEnabled(mInAppPremiumManager.isPremium());
            }
        }

        // The reset and send buttons must be siblings of the field inside its direct parent.
        View row = (View) editText.getParent();
        Button reset = row.findViewById(R.id.reset);
        Button send = row.findViewById(R.id.send);
        // The default string is resolved from its resource before binding.
        setUpEditText(editText, configKey, config, getResources().getString(defaultValueId), reset, send);
    }

    /**
     * Every kind of spinner by key: widget, shortcut, plain and preference spinners.
     */
    private final HashMap<String, Spinner> mMapSpinners = new HashMap<>();
    /**
     * Permission labels of widget spinners by key, refreshed after fit permission changes.
     */
    private final HashMap<String, TextView> mMapSpinnerPerm = new HashMap<>();

    /**
     * Builds or reuses a widget spinner row. The key is added to the widget list on every call, so
     * stored values are read as widget types and fit permission refreshes include it.
     */
    protected void addWidgetSpinner(CardContainer containerInfo, boolean premium, int titleId, int entriesId, final String configKey, DataMap config, int defaultValue) {

        // Used for fit
        mWidgetConfigKeys.add(configKey);

        // Premium locking applies only in premium-based apps.
        boolean premiumLoc = mIsPremiumBased && premium;

        // An existing spinner means a rebuild, and its row is found by tag.
        Spinner spinner = mMapSpinners.get(configKey);
        View view;
        if (spinner == null) {

            view = containerInfo.inflateInCard(R.layout.mob_settings_widgetspinner);
            String tagKey = "layout_" + configKey;
            view.setTag(tagKey);

            // Add the title to the card
            TextView title = view.findViewById(R.id.title);
            title.setText(titleId);

            // Layout spinner
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AbstractWatchFaceCompanionConfigActivity.this, entriesId, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinner = view.findViewById(R.id.theSpinner);
            // Entries come from the given string array resource.
            spinner.setAdapter(adapter);
            spinner.setPromptId(titleId);

            final TextView mPremium = view.findViewById(R.id.premium);
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, spinner);
                spinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        } else {
            String tagKey = "layout_" + configKey;
            // The row is found by the tag set on the first build.
            view = getViewFromTag(tagKey);
        }

        // The complication button and the permission label come from the same row layout.
        ImageButton reset = view.findViewById(R.id.complicationResetButton);
        TextView permView = view.findViewById(R.id.perm);
        setUpWidgetSpinner(spinner, permView, reset, configKey, config, defaultValue);
    }

    /**
     * Binds a widget spinner whose stored value is a widget type, not a position. Types map to
     * positions with getWidgetIndex and back with getWrappedWidget. Picking a widget updates its
     * permission label, shows the complication button when needed, asks for the right permission,
     * then stores and sends the type.
     */
    private void setUpWidgetSpinner(Spinner spinner, final TextView permView, final ImageButton buttonView, final String configKey, DataMap config, int defaultValue) {

        // A missing config or key uses the default type.
        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpWidgetSpinner: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        // Registered so fit permission refreshes can update this label later.
        mMapSpinnerPerm.put(configKey, permView);
        // The label starts with the missing permissions of the initial widget.
        setPermText(permView, value);
        mMapSpinners.put(configKey, spinner);

        // Tells every connected watch which key to configure as a complication, then returns. The
        // toast is shown before the send, so it does not reflect the outcome.
        buttonView.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: complication define");
            Toast.makeText(getBaseContext(), R.string.toastSendSuccess, Toast.LENGTH_SHORT).show();
            // The node lookup blocks on Tasks.await, so it runs on a worker thread.
            new Thread(() -> {
                Logger.d(TAG, "run: complication define...");
                try {
                    // Every connected node gets the message, not only mPeerId.
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                    for (Node n : nodes) {
                        // The payload is the key's bytes in the platform default charset, sent
                        // under the feature path with /confcomp appended.
                        messageClient.sendMessage(n.getId(), AbstractApplication.getInstance().getFeaturePath() + "/confcomp", configKey.getBytes());
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        });
        // Complication widget has a define button
        buttonView.setVisibility(value == BaseConfig.WIDGET_TYPE_COMPLICATION ? View.VISIBLE : View.GONE);

        // The preset stores the widget type.
        updatePreset(configKey, value);
        applyOnSpinner(configKey, value, true);

        // The wrapper starts from the position of the initial type, matching what applyOnSpinner
        // selected.
        final int widgetIndex = BaseConfig.getWidgetIndex(value);
        // Selecting a position converts it back to a widget type before anything is stored or
        // sent.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(widgetIndex, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, if type 7 sits at position 2, getWidgetIndex(7) is 2 and
                // getWrappedWidget(2) is 7.
                final int wrappedWidget = BaseConfig.getWrappedWidget(position);
                Logger.d(TAG, "onItemSelected: position = " + position + " wrappedWidget = " + wrappedWidget
                        + " (" + parent.getItemAtPosition(position).toString() + ")");
                // The label follows the newly picked widget at once.
                setPermText(permView, wrappedWidget);
                // The complication type gets the define button and needs no permission request.
                if (wrappedWidget == BaseConfig.WIDGET_TYPE_COMPLICATION) {
                    buttonView.setVisibility(View.VISIBLE);
                } else {
                    buttonView.setVisibility(View.GONE);
                    // Widgets that do not rely on fit data go through the regular permission
                    // request for their type.
                    if (wrappedWidget != BaseConfig.WIDGET_TYPE_RUNNER && wrappedWidget != BaseConfig.WIDGET_TYPE_CALORIES && wrappedWidget != BaseConfig.WIDGET_TYPE_DISTANCE) {
                        // The widget type tells the permission activity which permissions to
                        // check.
                        PermissionRequestActivity.checkAndAskIfNeeded(AbstractWatchFaceCompanionConfigActivity.this, wrappedWidget);
                    } else {
                        // Widgets relying on Google Fit
                        FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
                        // Fit-based widgets ask for a connection when platform access or account
                        // permissions are missing.
                        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(AbstractWatchFaceCompanionConfigActivity.this, fitnessOptions);
                        // Either missing piece leads to the same connection request for this
                        // widget.
                        if (!FitRequestActivity.hasFitPermissionAccess(AbstractWatchFaceCompanionConfigActivity.this)
                                || !GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                            FitRequestActivity.askForConnection(AbstractWatchFaceCompanionConfigActivity.this, wrappedWidget);
                        }
                    }
                }
                // The type is stored and sent, not the position.
                final boolean major = updatePreset(configKey, wrappedWidget);
                final boolean minor = applyOnSpinner(configKey, wrappedWidget, false);
                if (major && minor) {
                    sendConfigUpdateMessage(configKey, wrappedWidget);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
    }

    /**
     * Builds or reuses a shortcut spinner in the widget row layout. Its values are plain
     * positions, and a define button appears for the custom shortcut.
     */
    protected void addShortcutSpinner(CardContainer containerInfo, boolean premium, int titleId, int entriesId, final String configKey, DataMap config, int defaultValue) {

        boolean premiumLoc = mIsPremiumBased && premium;

        // An existing spinner means a rebuild, and its row is found by tag.
        Spinner spinner = mMapSpinners.get(configKey);
        View view;
        if (spinner == null) {

            // Same row layout as widget spinners, so the define button and the permission label
            // are both present.
            view = containerInfo.inflateInCard(R.layout.mob_settings_widgetspinner);
            String tagKey = "layout_" + configKey;
            view.setTag(tagKey);

            // Add the title to the card
            TextView title = view.findViewById(R.id.title);
            title.setText(titleId);

            // Layout spinner
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AbstractWatchFaceCompanionConfigActivity.this, entriesId, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinner = view.findViewById(R.id.theSpinner);
            spinner.setAdapter(adapter);
            spinner.setPromptId(titleId);

            final TextView mPremium = view.findViewById(R.id.premium);
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, spinner);
                spinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        } else {
            String tagKey = "layout_" + configKey;
            view = getViewFromTag(tagKey);
        }

        // The define button and the label come from this row. The label is hidden right away by
        // the setup below.
        ImageButton reset = view.findViewById(R.id.complicationResetButton);
        TextView permView = view.findViewById(R.id.perm);
        setUpShortcutSpinner(spinner, permView, reset, configKey, config, defaultValue);
    }

    /**
     * Binds a shortcut spinner whose value equals the position. The custom shortcut shows a button
     * that sends the key to every connected watch under /confshortcut.
     */
    private void setUpShortcutSpinner(Spinner spinner, TextView permView, final ImageButton buttonView, final String configKey, DataMap config, int defaultValue) {

        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpSpinner: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        // Registered before applyOnSpinner, which looks the key up here.
        mMapSpinners.put(configKey, spinner);
        // Shortcuts need no permissions, so the label is always hidden.
        permView.setVisibility(View.GONE);

        // Sends on a worker thread because the node lookup blocks. Unlike the complication button,
        // no toast is shown.
        buttonView.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: shortcut define");
            new Thread(() -> {
                Logger.d(TAG, "run: shortcut define...");
                try {
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                    for (Node n : nodes) {
                        // The payload is the key's bytes in the platform default charset.
                        messageClient.sendMessage(n.getId(), AbstractApplication.getInstance().getFeaturePath() + "/confshortcut", configKey.getBytes());
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        });
        // Custom shortcut has a define button
        buttonView.setVisibility(value == BaseConfig.SHORTCUT_CUSTOM ? View.VISIBLE : View.GONE);

        // Shortcut keys are not in the widget list, so the value is used directly as the position.
        updatePreset(configKey, value);
        applyOnSpinner(configKey, value, true);

        // Each pick shows or hides the define button, then stores and sends the position.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "onItemSelected: position = " + position + " (" + parent.getItemAtPosition(position).toString() + ")");
                // The button follows the custom shortcut position.
                buttonView.setVisibility(position == BaseConfig.SHORTCUT_CUSTOM ? View.VISIBLE : View.GONE);
                final boolean major = updatePreset(configKey, position);
                final boolean minor = applyOnSpinner(configKey, position, false);
                if (major && minor) {
                    sendConfigUpdateMessage(configKey, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
    }

    /**
     * Resource entries, no summary, values from the watch config.
     */
    protected void addSpinner(CardContainer containerInfo, boolean premium, int titleId, int entriesId, String configKey, DataMap config, int defaultValue) {
        addSpinner(containerInfo, premium, titleId, -1, entriesId, configKey, config, defaultValue, false, null);
    }

    /**
     * Entries come from the given runnable instead of a resource.
     */
    protected void addSpinner(CardContainer containerInfo, boolean premium, int titleId, SpinnerPopulateRunnable runnable, String configKey, DataMap config, int defaultValue) {
        addSpinner(containerInfo, premium, titleId, -1, -1, configKey, config, defaultValue, false, runnable);
    }

    /**
     * Resource entries with a summary line.
     */
    protected void addSpinner(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int entriesId, String configKey, DataMap config, int defaultValue) {
        addSpinner(containerInfo, premium, titleId, summaryId, entriesId, configKey, config, defaultValue, false, null);
    }

    /**
     * Fills a spinner with entries built in code instead of a string resource. setSpinner must be
     * called before run; addSpinner does so on the first build.
     */
    public static class SpinnerPopulateRunnable implements Runnable {

        /**
         * Target spinner, set by addSpinner before run.
         */
        protected Spinner mSpinnerView = null;

        /**
         * Entries to show. Subclasses may build them in initialize instead of passing them in.
         */
        protected ArrayList<String> mValues;

        /**
         * For subclasses that build mValues themselves in initialize.
         */
        SpinnerPopulateRunnable() {

        }

        /**
         * Takes a ready list of entries.
         */
        public SpinnerPopulateRunnable(ArrayList<String> values) {
            mValues = values;
        }


        /**
         * Without a spinner it only logs a warning and does nothing.
         */
        @Override
        public void run() {
            if (mSpinnerView == null) {
                Logger.w(TAG, "run: No spinner defined...");
                return;
            }
            // Builds the entries and adapter.
            initialize();
        }

        /**
         * Called by addSpinner before run.
         */
        public void setSpinner(Spinner spinner) {
            mSpinnerView = spinner;
        }

        /**
         * Uses the standard spinner item layouts with the entries in mValues.
         */
        protected void initialize() {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mSpinnerView.getContext(),
                    android.R.layout.simple_spinner_item, mValues);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            mSpinnerView.setAdapter(adapter);
        }
    }

    /**
     * Fills a spinner with a first fixed entry followed by one readable label per time zone id
     * listed in the timezones array. Position 0 is the fixed entry and position k is the k-th id,
     * as long as every id adds a label.
     */
    public static class TimezonePopulateRunnable extends SpinnerPopulateRunnable {

        /**
         * Builds mValues and widens the drop-down before the base class attaches the adapter.
         */
        @Override
        protected void initialize() {
            final Context context = mSpinnerView.getContext();
            // Time zone ids are read from the timezones string array.
            final String[] timezones = context.getResources().getStringArray(R.array.timezones);
            mValues = new ArrayList<>();
            // This fixed first entry takes position 0, so every time zone sits one position later.
            mValues.add(context.getResources().getString(R.string.timezone1));
            for (String rawZone : timezones) {
                try {
                    // An id that throws is skipped with a log, which shifts every later entry up
                    // by one position.
                    final TimeZone timezone = TimeZone.getTimeZone(rawZone);
                    mValues.add(Utils.displayTimeZone(timezone));
                } catch (Exception e) {
                    Logger.d(TAG, "initialize: Unknown timezone " + rawZone);
                }
            }
            // The drop-down is widened to 200 dp so the time zone labels fit.
            mSpinnerView.setDropDownWidth(DrawingUtils.dpToPx(context, 200));

            // Launch the build
            super.initialize();
        }
    }

    /**
     * Builds a plain spinner row on the first call for a key, with entries from the runnable or
     * from a resource. The value is then bound either to preferences or to the watch config. On a
     * rebuild only the binding runs.
     */
    private void addSpinner(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int entriesId, String configKey, DataMap config, int defaultValue, boolean usePref, SpinnerPopulateRunnable runnable) {

        boolean premiumLoc = mIsPremiumBased && premium;

        // An existing spinner means a rebuild.
        Spinner spinner = mMapSpinners.get(configKey);
        if (spinner == null) {

            View view = containerInfo.inflateInCard(R.layout.mob_settings_spinner);
            String tagKey = "layout_" + configKey;
            view.setTag(tagKey);

            // Add the title to the card
            TextView title = view.findViewById(R.id.title);
            title.setText(titleId);

            // Apply the adapter to the spinner
            spinner = view.findViewById(R.id.theSpinner);
            // The runnable wins over entriesId, which the runnable overload passes as -1.
            if (runnable != null) {
                runnable.setSpinner(spinner);
                // Launch populate-build finalization
                runnable.run();
            } else {
                // Layout spinner
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AbstractWatchFaceCompanionConfigActivity.this, entriesId, android.R.layout.simple_spinner_item);
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }

            // The prompt is titled with the setting's title.
            spinner.setPromptId(titleId);

            final TextView bigSummary = view.findViewById(R.id.desc);
            final TextView mPremium = view.findViewById(R.id.premium);
            if (summaryId != -1) {
                bigSummary.setText(summaryId);
            } else {
                bigSummary.setVisibility(View.GONE);
            }
            mPremium.setVisibility(premiumLoc ? (containerInfo.isNotPremiumCard() ? (mInAppPremiumManager.isPremium() ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
            mMapPremiumHints.put(configKey, mPremium);
            if (premiumLoc) {
                mMapPremiumViews.put(configKey, spinner);
                spinner.setEnabled(mInAppPremiumManager.isPremium());
            }
        }
        // Preference spinners are local only. The others follow the watch config and the preset.
        if (usePref) {
            setUpPrefSpinner(spinner, configKey, defaultValue);
        } else {
            setUpSpinner(spinner, configKey, config, defaultValue);
        }
    }

    /**
     * Binds a spinner whose value is used as its position, except for keys in the widget list,
     * which applyOnSpinner converts. A pick stores and sends the position.
     */
    private void setUpSpinner(Spinner spinner, final String configKey, DataMap config, int defaultValue) {

        final int value = (config != null ? config.getInt(configKey, defaultValue) : defaultValue);
        Logger.d(TAG, "setUpSpinner: " + configKey + " to value=" + value + "(def=" + defaultValue + ")");

        mMapSpinners.put(configKey, spinner);
        updatePreset(configKey, value);
        applyOnSpinner(configKey, value, true);

        // The wrapper gets the initial value alongside the real listener.
        spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(value, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "onItemSelected: position = " + position + " (" + parent.getItemAtPosition(position).toString() + ")");
                final boolean major = updatePreset(configKey, position);
                final boolean minor = applyOnSpinner(configKey, position, false);
                if (major && minor) {
                    sendConfigUpdateMessage(configKey, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
    }

    /**
     * Preference spinners are built only on the first build, and no watch config is involved.
     */
    protected void addPrefSpinner(CardContainer containerInfo, boolean premium, int titleId, int summaryId, int entriesId, String configKey, int defaultValue) {
        if (!mNeedCreateView)
            return;

        // A null config and usePref true route the binding to preferences.
        addSpinner(containerInfo, premium, titleId, summaryId, entriesId, configKey, null, defaultValue, true, null);
    }

    /**
     * Adds the fit card on the first build and wires its install and connect buttons.
     */
    protected void addFitConnection(CardContainer containerInfo) {
        if (!mNeedCreateView)
            return;

        View view = containerInfo.inflateInCard(R.layout.mob_settings_fit);
        view.setTag("layout_fit");

        // Both buttons are found through the activity, so the first matching buttons in the layout
        // are used.
        Button connectButton = findViewById(R.id.buttonConnectGoogleFit);
        Button installButton = findViewById(R.id.buttonInstallGoogleFit);

        // Setup logic to react to the clicks
        setUpFitConnection(installButton, connectButton);
    }

    /**
     * Sends the given map as one message to the peer at the feature path, with a toast. Then saves
     * the current preset on a worker thread. Without a peer nothing is sent, but the preset is
     * still saved.
     */
    private void sendRawConfigUpdateMessage(DataMap config) {
        if (mPeerId != null) {
            // The map is sent as its serialized bytes. The returned task is not observed, so the
            // toast appears before the delivery result is known.
            Wearable.getMessageClient(this).sendMessage(mPeerId, AbstractMobileApplication.getInstance().getFeaturePath(), config.toByteArray());
            Toast.makeText(getApplicationContext(), R.string.configsent, Toast.LENGTH_SHORT).show();
        }
        // The save runs on a worker thread, and saveCurrentPreset writes with an asynchronous
        // apply.
        new Thread(this::saveCurrentPreset).start();
    }

    /**
     * Wraps one int setting in a new DataMap, so only the changed key reaches the watch.
     */
    private void sendConfigUpdateMessage(String configKey, int value) {
        DataMap config = new DataMap();
        config.putInt(configKey, value);
        sendRawConfigUpdateMessage(config);
        // The value is logged in hex, which reads naturally for colors.
        Logger.d(TAG, "sendConfigUpdateMessage: Sent watch face config message: " + configKey + " -> " + Integer.toHexString(value));
    }

    /**
     * String counterpart of sendConfigUpdateMessage, used by the edit text buttons.
     */
    private void sendStrConfigUpdateMessage(String configKey, String value) {
        DataMap config = new DataMap();
        config.putString(configKey, value);
        sendRawConfigUpdateMessage(config);
        Logger.d(TAG, "sendStrConfigUpdateMessage: Sent watch face config message: " + configKey + " -> " + value);
    }

    /**
     * Sets the fit button label and disables it behind a spinner, cancelling any pending
     * re-enable. With enableLater the button comes back after 5 seconds; without it, it stays
     * disabled until a later call.
     */
    private void setFitButtonTo(int textId, boolean enableLater) {
        Button button = findViewById(R.id.buttonConnectGoogleFit);
        if (button != null) {
            button.setText(textId);
            // The button is disabled on every call. Only the timed runnable turns it back on.
            button.setEnabled(false);
            ProgressBar progress = findViewById(R.id.buttonConnectProgressBar);
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
            // Removed first so only one re-enable is ever pending.
            mHandler.removeCallbacks(mRunButtonEnable);
            if (enableLater) {
                mHandler.postDelayed(mRunButtonEnable, 5000);
            }
        }
    }

    /**
     * Sets the fit button to disconnect when both platform access and account fit permissions are
     * present, then refreshes every widget permission label. Otherwise it sets the button to
     * connect. Both paths re-enable the button after 5 seconds.
     */
    private void updateUIFromFitnessPermission() {
        Logger.d(TAG, "buildCheckFitnessClient: ");
        FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(this, fitnessOptions);
        // Both checks must pass for the connected state.
        if (FitRequestActivity.hasFitPermissionAccess(this) && GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            Logger.d(TAG, "Fitness permission are granted");
            setFitButtonTo(R.string.disconnectGoogleAccount, true);
            for (int i = 0; i < mWidgetConfigKeys.size(); i++) {
                updateCheckPermForFit(mWidgetConfigKeys.get(i));
            }
            return;
        }
        Logger.d(TAG, "Fitness permission are revoked");
        // Labels are not refreshed on this path.
        setFitButtonTo(R.string.connectGoogleAccount, true);
    }

    /**
     * Subclasses add their cards here with the add* helpers. config is null when the watch sent no
     * data. It runs on the first legacy build and on later rebuilds.
     */
    protected void setUpAllPickersImpl(DataMap config) {
        // Nothing to do
    }

    /**
     * Worker thread that asks every connected watch to show its touch areas. It keeps only a weak
     * reference, so the activity can be collected while the thread waits on the node lookup.
     */
    public static class TouchAreasThread extends Thread {

        /**
         * A weak reference, so a pending lookup does not keep a closed activity alive.
         */
        private final WeakReference<Activity> mActivityRef;

        public TouchAreasThread(Activity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // The activity may already be collected, in which case the thread ends.
            final Activity activity = mActivityRef.get();
            if (activity == null) {
                return;
            }

            // Checked before the blocking lookup and again after it, since the screen may close
            // while waiting.
            if (activity.isDestroyed() || activity.isFinishing()) {
                Logger.d(TAG, "displayInteractiveAreas: activity not available anymore");
                return;
            }
            Logger.d(TAG, "displayInteractiveAreas: execute");
            try {
                // Blocks until the connected nodes are known, which is why this runs off the UI
                // thread.
                List<Node> nodes = Tasks.await(Wearable.getNodeClient(activity).getConnectedNodes());
                Logger.d(TAG, "displayInteractiveAreas: Nodes request succeeded.");

                // The lookup may have taken long enough for the screen to close.
                if (activity.isFinishing() || activity.isDestroyed() || nodes == null) {
                    return;
                }

                Logger.d(TAG, "displayInteractiveAreas: send on " + nodes.size());
                // Send intent as message
                for (Node n : nodes) {
                    // Each node gets an empty message on the feature path with
                    // /watchfacetouchareas appended.
                    Wearable.getMessageClient(activity)
                            .sendMessage(n.getId(), AbstractApplication.getInstance().getFeaturePath()
                                    + "/watchfacetouchareas", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the update card and asks the store whether an update is available. The card appears
     * only when one is.
     */
    private void checkForAppUpdate() {
        View update = findViewById(R.id.cardnewupdate);
        // Hidden first, so the card shows only after a positive answer.
        update.setVisibility(View.GONE);

        // Kept in a field for onResume and onClickInstallUpdate.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Only a success listener is attached. A failed query leaves the card hidden.
        appUpdateInfoTask.addOnSuccessListener(info -> {
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        update.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * Starts the immediate, blocking update flow under this activity's request code. A failure to
     * start is only printed.
     */
    private void startAppUpdate(AppUpdateInfo info) {
        try {
            // The immediate type runs a full-screen update that blocks the app until it finishes.
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the update card. It asks the store again and starts the immediate flow
     * only if an update is still available.
     */
    public void onClickInstallUpdate(View view) {
        Firebase.getInstance().logEvent("inappupdate", "go");
        // Fresh info is needed, because the flow has to be started with current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(info -> {
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        startAppUpdate(info);
                    }
                }
        );
    }

    /**
     * Hides the last-face card and stores that face's link, so setFacesData keeps it hidden until
     * the catalog's last face changes.
     */
    public void onRemoveLastFace(View view) {
        View lastFace = findViewById(R.id.cardlastface);
        lastFace.setVisibility(View.GONE);
        SharedPreferences.Editor editNoLastFace = AbstractMobileApplication.getInstance().getPrefs().edit();
        // The link identifies the dismissed face. setFacesData compares against it.
        editNoLastFace.putString("NOLASTFACE", mFacesData.mLastFace.getLink());
        editNoLastFace.apply();
    }

    /**
     * Opens the last face's store page with this app's referrer and logs the last segment of its
     * package.
     */
    public void onGoLastFace(View view) {
        final String packageToOpen = mFacesData.mLastFace.getLink();
        final String toLaunch = "https://play.google.com/store/apps/details?id=" + packageToOpen;
        final String urlUTM = "&referrer=utm_source%3D" + mPackageName + "%26utm_medium%3Dapp";

        // split takes a regex, so the dot is quoted. For example, com.x.face logs face.
        String[] packageArray = packageToOpen.split(Pattern.quote("."));
        Firebase.getInstance().logEvent("lastface", packageArray[packageArray.length - 1]);
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse(toLaunch + urlUTM));
            rateIntent.setPackage("com.android.vending");
            startActivity(rateIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
        }
    }

    // To be able to pass views in each layout
    public class CardContainer {

        /**
         * Card view whose content area receives every inflated setting row. The container is
         * created by addCard and passed to each add* helper, so rows land in the right card.
         */
        private final View mCard;
        /**
         * Whether the card title already carries the premium hint. Items use it to hide their own
         * hints.
         */
        private final boolean mPremiumCard;
        /**
         * When true, a separator is inserted before the next inflated row. For example, inflating
         * A and then B with the defaults gives A, separator, B.
         */
        private boolean mAddSeparatorNext = false;

        /**
         * Built only by addCard.
         */
        public CardContainer(View view, boolean premiumCard) {
            mCard = view;
            mPremiumCard = premiumCard;
        }

        /**
         * Items in a premium card hide their own hints, so the card does not show repeated premium
         * labels.
         */
        public boolean isNotPremiumCard() {
            return !mPremiumCard;
        }

        /**
         * Schedules a separator before whatever is inflated next.
         */
        public View inflateInCard(int resId) {
            return inflateInCard(resId, true);
        }

        /**
         * Cancels a separator scheduled by the previous row.
         */
        public void forceNoSeparator() {
            mAddSeparatorNext = false;
        }

        /**
         * Adds the layout to the card's content area, placing any pending separator first.
         * addSeparator is false for separators and descriptors, so two separators never stack.
         */
        public View inflateInCard(int resId, boolean addSeparator) {
            // Cleared before addSeparator calls back into this method. Otherwise the separator
            // would add another separator in front of itself.
            if (mAddSeparatorNext) {
                mAddSeparatorNext = false;
                addSeparator(CardContainer.this);
            }
            // The separator is added before the next inflated view
            mAddSeparatorNext = addSeparator;

            // Every card layout must contain this content area.
            LinearLayout parentLayout = mCard.findViewById(R.id.layoutContent);
            View inflatedView = LayoutInflater.from(mCard.getContext()).inflate(resId, parentLayout, false);
            parentLayout.addView(inflatedView);
            return inflatedView;
        }
    }

    /**
     * Click handler for buy buttons. Premium users of premium-based apps get a toast; everyone
     * else starts the purchase flow.
     */
    public void onGoPremiumClicked(View view) {
        Logger.d(TAG, "onGoPremiumClicked: Go premium clicked.");

        // In non-premium-based apps this check never passes, so the purchase flow always opens
        // there.
        if (mIsPremiumBased && mInAppPremiumManager.isPremium()) {
            Toast.makeText(getBaseContext(), R.string.alreadypremium, Toast.LENGTH_SHORT).show();
            Logger.d(TAG, "onGoPremiumClicked: No need! You're already premium. Isn't that awesome?");
            return;
        }

        // The purchase result later arrives through onPremiumResult.
        mInAppPremiumManager.onGoPremium();
    }

    /**
     * Applies a premium state from the billing manager. In premium-based apps it shows the logo
     * and enables every registered premium view. Premium also hides ads, hints and buy buttons and
     * refreshes the verify row; non-premium resets the preset button color.
     */
    @Override
    public void onPremiumResult(boolean premium) {
        Logger.d(TAG, "onPremiumResult: isPremium = " + premium);

        // Nothing to update when not premium based
        if (!mIsPremiumBased)
            return;

        // The manager may report from another thread, so every view change is posted to the UI
        // thread.
        runOnUiThread(() -> {
            // Activate premium
            findViewById(R.id.premiumLogo).setVisibility(premium ? View.VISIBLE : View.INVISIBLE);
            // The map is concurrent, so views registered meanwhile by the builders do not break
            // this loop.
            for (Map.Entry<String, View> view : mMapPremiumViews.entrySet()) {
                view.getValue().setEnabled(premium);
            }

            // No ads and no premium hints
            if (premium) {
                // Ads
                if (mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                }
                if (mAdViewBackUp != null) {
                    mAdViewBackUp.setVisibility(View.GONE);
                }
                for (Map.Entry<String, View> view : mMapPremiumHints.entrySet()) {
                    view.getValue().setVisibility(View.GONE);
                }
                for (Map.Entry<String, View> view : mMapPremiumButtons.entrySet()) {
                    view.getValue().setVisibility(View.GONE);
                }
                // Refreshes the WFP verify row and its title once verification has happened.
                // Before that, setInstallationVerified builds it.
                if (mInstallationVerified) {
                    adaptWfpVerifyContent();
                }
            } else {
                // Reset preset since not premium
                resetPresetButton();
            }
        });
    }
}
