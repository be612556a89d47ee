/*
 * Runs a first-launch introduction as a swipeable pager of slides and then opens the app's
 * configuration screen. onCreate sets up edge-to-edge layout, Play Services, messaging and the
 * optional consent helper, then hides the pager until ConfigHelper reports back; only that
 * callback builds mSlidesToDisplay and attaches the adapter. The page-change listener, the Next
 * button and onRequestedNextPageBlocked share mSlidesToDisplay, mPermissionNotif, mConsentDone and
 * mConsentAdded. These flags decide whether the notification-permission or consent slide may be
 * left, and when the consent slide is spliced into the list. The last slide's button marks the
 * first launch as done and starts the next activity.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.BatterySequence;
import fr.beldelin.wear.watch.frameworkmobile.utils.ConfigHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("deprecation")
public class WelcomeActivity extends AppCompatActivity implements IntroViewPager.OnNextPageRequestedListener {

    private static final String TAG = "WelcomeActivity";

    /**
     * Slide ids are not pager positions: each is used directly as an index into the welcome title,
     * description, background, image and dot-colour resource arrays, so those arrays need an entry
     * at every id up to 8.
     */
    public final static int WELCOME_SLIDE_LOGO = 0;
    public final static int WELCOME_SLIDE_INSTALL = 1;
    public final static int WELCOME_SLIDE_APP = 2;
    public final static int WELCOME_SLIDE_SETTINGS = 3;
    public final static int WELCOME_SLIDE_NOTIF = 5;
    public final static int WELCOME_SLIDE_IAB = 6;
    public final static int WELCOME_SLIDE_PREMIUM = 7;
    public final static int WELCOME_SLIDE_DONE = 8;

    /**
     * Ordered slide ids, one per pager page; null until onConfigLoaded runs, and it can grow by
     * one consent slide while paging.
     */
    private ArrayList<Integer> mSlidesToDisplay;

    private IntroViewPager mViewPager;
    private LinearLayout mDotsLayout;
    private Button mBtnNext;
    private View mSeparatorBtn;
    private ProgressBar mProgressBar;
    private IABHelper mIABHelper;
    /**
     * Set once the consent slide has been inserted, so it is never added twice.
     */
    private boolean mConsentAdded = false;
    /**
     * Set once the consent form has been shown; from then on the consent slide can be left.
     */
    private boolean mConsentDone = false;
    /**
     * True only for ad-based apps, then narrowed by the remote config; mIABHelper is created only
     * when this starts true.
     */
    private boolean mWithIAB = false;


    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // With & and | evaluated as (A & B) | (C & D), swiping is blocked on the consent slide
            // until consent is done, or on the notification slide until the permission is settled.
            int currentSlideIdx = mSlidesToDisplay.get(position);
            // Block swipe until IAB consent or notification permission is handled
            boolean swipeBlock = (currentSlideIdx == WELCOME_SLIDE_IAB) & !mConsentDone |
                    (currentSlideIdx == WELCOME_SLIDE_NOTIF) & !mPermissionNotif;
            mViewPager.canSwipe(!swipeBlock);

            // slidesNb is the index just before the trailing DONE slide, or before PREMIUM and
            // DONE when premium-based.
            int slidesNb = mSlidesToDisplay.size() - 1;
            if (AbstractApplication.getInstance().isPremiumBased())
                slidesNb -= 1;
            // Example, non-premium on Android 13+: slides are LOGO, INSTALL, SETTINGS, NOTIF,
            // DONE, so slidesNb is 4. Selecting position 2 inserts the consent slide at index 4,
            // just before DONE. The && chain keeps mIABHelper from being touched when it was never
            // created.
            if (position == slidesNb-2 && mWithIAB && mIABHelper.hasConsentForm() && !mConsentAdded) {
                mConsentAdded = true;
                mSlidesToDisplay.add(slidesNb, WELCOME_SLIDE_IAB); // Insert IAB consent slide
                mViewPager.getAdapter().notifyDataSetChanged();
            }

            // Runs after any insertion, so the dots and the "start" label on the last page use the
            // updated count.
            addBottomDots(position);
            if (position == mSlidesToDisplay.size()-1) {
                mBtnNext.setText(getString(R.string.start));
            } else {
                mBtnNext.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws behind the system bars; the insets listener below pads the root view back inside
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);


        try {
            // Check for Google Play Services on device
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int resultCode = gApi.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                gApi.makeGooglePlayServicesAvailable(this);
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "onCreate: Google Play Services Available exception", e);
        }

        FirebaseMessaging.getInstance().subscribeToTopic("watchface");
        Firebase.getInstance().logEvent("welcome", "open");

        // Lay out behind the status bar
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        // The consent helper is created only for ad-based apps, so every later use of mIABHelper
        // is guarded by mWithIAB.
        if (AbstractApplication.getInstance().isAdBased()) {
            mWithIAB = true;
            mIABHelper = new IABHelper(this, false);
            mIABHelper.checkConsentFormAvailable();
        }

        setContentView(R.layout.activity_welcome);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.blob), (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());

            // Apply insets as padding
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            // Consuming the insets stops child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        mProgressBar = findViewById(R.id.progress_pending);
        mViewPager = findViewById(R.id.view_pager);
        mDotsLayout = findViewById(R.id.layoutDots);
        mBtnNext = findViewById(R.id.btn_next);
        mSeparatorBtn = findViewById(R.id.separatorBtn);

        // Layout transparent status bar
        changeStatusBarColor();

        mViewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        mViewPager.setOnNextPageRequestedListener(this);

        // Make buttons
        mBtnNext.setOnClickListener(v -> {

            int position = mViewPager.getCurrentItem();
            if (position + 1 < mSlidesToDisplay.size()) {

                int currentSlide = mSlidesToDisplay.get(position);
                boolean swipeBlock = (currentSlide == WELCOME_SLIDE_NOTIF) & !mPermissionNotif;
                if (swipeBlock) {
                    checkNotifPermission();
                    return;
                }
                // As for a blocked swipe, consent counts as done once the form is shown, so the
                // next tap moves on.
                swipeBlock = currentSlide == WELCOME_SLIDE_IAB && mWithIAB && mIABHelper.hasConsentForm() && !mConsentDone;
                if (swipeBlock) {
                    mIABHelper.showConsentForm();
                    mConsentDone = true;
                    return;
                }

                // scroll right view
                mViewPager.setCurrentItem(position + 1);

            } else {
                // finished running through pager to here
                Logger.d(TAG, "install done: update phone battery now");
                BatterySequence.updateNow();

                Firebase.getInstance().logEvent("welcome", "finish");
                launchHomeScreen();
            }
        });
        // The pager stays hidden until the config callback has built the slide list it reads.
        mViewPager.setVisibility(View.GONE);

        ConfigHelper.getInstance().init(new ConfigHelper.ConfigInitListener() {
            @Override
            public void onConfigLoaded(boolean success) {
                // The callback may arrive after the activity has gone away; touching its views
                // then is skipped. The success flag is not consulted.
                if (isFinishing() || isDestroyed())
                {
                    // do nothing
                }
                else
                {
                    // Slides and adapter
                    String pkgName = AbstractMobileApplication.getInstance().getShortPackageName();
                    boolean adAuthorized = ConfigHelper.CONFIG_BOOLEAN_ID.ADMOB_ACTIVATED.get() ||
                            ConfigHelper.CONFIG_STRING_ID.ADMOB_PACKAGES_FORCED.contains(pkgName);
                    // Consent is offered only if the app is ad-based and ads are enabled globally
                    // or forced for this package.
                    mWithIAB = adAuthorized & mWithIAB;

                    mSlidesToDisplay = getSlides();

                    mProgressBar.setVisibility(View.GONE);

                    mViewPager.setAdapter(new MyViewPagerAdapter());
                    mViewPager.setVisibility(View.VISIBLE);
                    mBtnNext.setVisibility(View.VISIBLE);
                    mSeparatorBtn.setVisibility(View.VISIBLE);

                    addBottomDots(0);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();


        try {
            // Check for Google Play Services on device
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int resultCode = gApi.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                gApi.makeGooglePlayServicesAvailable(this);
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "onResume: Google Play Services Available exception", e);
        }
    }

    //  Make slides list
    protected ArrayList<Integer> getSlides() {
        boolean isPremiumBased = AbstractApplication.getInstance().isPremiumBased();
        ArrayList<Integer> slides = new ArrayList<>();

        slides.add(WELCOME_SLIDE_LOGO);
        slides.add(WELCOME_SLIDE_INSTALL);
        if (isPremiumBased)
            slides.add(WELCOME_SLIDE_APP);
        slides.add(WELCOME_SLIDE_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            slides.add(WELCOME_SLIDE_NOTIF);
        if (isPremiumBased)
            slides.add(WELCOME_SLIDE_PREMIUM);
        slides.add(WELCOME_SLIDE_DONE);

        return slides;
    }

    //  viewpager adapter
    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is inflated afresh and returned as its own key, which is why
            // isViewFromObject compares by identity.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String[] title = getResources().getStringArray(R.array.welcome_title_pager);
            String[] desc = getResources().getStringArray(R.array.welcome_desc_pager);
            int slideIdx = mSlidesToDisplay.get(position);

            View view = inflater.inflate(R.layout.welcome_slide, container, false);

            TextView titleTxv = view.findViewById(R.id.title);
            TextView descTxv = view.findViewById(R.id.desc);

            ImageView watchPrev = view.findViewById(R.id.preview);
            ImageView wearPrev = view.findViewById(R.id.preview1);
            ImageView phonePrev = view.findViewById(R.id.preview2);

            ImageView slideImage = view.findViewById(R.id.image);

            // The logo title is a format string filled with the app name resolved from the theme
            // attribute appName.
            if (slideIdx == WELCOME_SLIDE_LOGO) {
                TypedValue appNameTyped = new TypedValue();
                getTheme().resolveAttribute(R.attr.appName, appNameTyped, true);
                String formatString = title[slideIdx];
                String appName = appNameTyped.string.toString();
                titleTxv.setText(String.format(formatString, appName));
            } else {
                titleTxv.setText(title[slideIdx]);
            }


            // Previews start hidden and are shown only for the slides that use them: the watch for
            // logo and premium, the wear and phone pair for settings.
            watchPrev.setVisibility(View.GONE);
            wearPrev.setVisibility(View.GONE);
            phonePrev.setVisibility(View.GONE);

            if (slideIdx == WELCOME_SLIDE_LOGO || slideIdx == WELCOME_SLIDE_PREMIUM) {
                watchPrev.setVisibility(View.VISIBLE);
            }

            if (slideIdx == WELCOME_SLIDE_SETTINGS) {
                wearPrev.setVisibility(View.VISIBLE);
                phonePrev.setVisibility(View.VISIBLE);
            }

            view.setBackgroundColor(getResources().getIntArray(R.array.welcome_array_background)[slideIdx]);
            // The TypedArray is recycled right after the drawable is read. The cast requires each
            // entry of the image array to be a bitmap.
            TypedArray bitmapArray = getResources().obtainTypedArray(R.array.welcome_array_images);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) bitmapArray.getDrawable(slideIdx);
            bitmapArray.recycle();
            slideImage.setImageDrawable(bitmapDrawable);
            descTxv.setText(desc[slideIdx]);

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return mSlidesToDisplay.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    //  make swipe dots bottom
    private void addBottomDots(int currentPage) {
        // Rebuilds the whole dot row on every call: one bullet per slide, with the current page
        // using the active colour. Both colours come from the current slide's id, so the entire
        // row takes that slide's palette.
        int colorsActive[];
        int colorsInactive[];
        TextView[] dots = new TextView[mSlidesToDisplay.size()];

        int idx = mSlidesToDisplay.get(currentPage);
        colorsActive = getResources().getIntArray(R.array.welcome_array_dot_active);
        colorsInactive = getResources().getIntArray(R.array.welcome_array_dot_inactive);

        mDotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            //noinspection deprecation
            dots[i].setText(Html.fromHtml("&#8226;"));
            // setTextSize with one argument is in sp.
            dots[i].setTextSize(35);
            dots[i].setTextColor((i == currentPage) ? colorsActive[idx] : colorsInactive[idx]);
            mDotsLayout.addView(dots[i]);
        }
    }

    //  Launch MainActivity
    private void launchHomeScreen() {
        // Clears the first-time flag before starting the configured activity. finish() removes the
        // welcome screen from the back stack.
        WelcomeSession session = new WelcomeSession(getApplicationContext());
        session.setFirstTimeLaunch(false);
        startActivity(new Intent(WelcomeActivity.this, AbstractMobileApplication.getInstance().getConfigClass()));
        finish();
    }

    // Change status bar color
    private void changeStatusBarColor() {
            Window window = this.getWindow();
            // The window must draw system-bar backgrounds for the transparent status-bar colour to
            // take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
    }


    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as the
     * result API requires. A denial that can still show a rationale keeps the slide blocked and
     * explains the permission. Otherwise the user is let through either way.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    mPermissionNotif = true;
                    mViewPager.canSwipe(true);
                } else {
                    // Explain to the user why the permission is needed, otherwise let them go on
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        PermissionHelper.displayInfoToUser(this, Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS));
                    } else {
                        mPermissionNotif = true;
                        mViewPager.canSwipe(true);
                    }
                }
            });
    /**
     * True once notifications are granted, not needed on this Android version, or denied without a
     * rationale to show.
     */
    private boolean mPermissionNotif = false;

    /**
     * Below Android 13 no runtime request exists, so the slide unlocks at once. Otherwise an
     * existing grant unlocks it, and a missing one starts the system request.
     */
    private void checkNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionNotif = true;
                mViewPager.canSwipe(true);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            mPermissionNotif = true;
            mViewPager.canSwipe(true);
        }
    }

    @Override
    public void onRequestedNextPageBlocked() {
        Logger.d(TAG, "onRequestedNextPageBlocked: ");
        int position = mViewPager.getCurrentItem();
        int currentSlide = mSlidesToDisplay.get(position);
        boolean swipeBlock = (currentSlide == WELCOME_SLIDE_NOTIF) & !mPermissionNotif;
        if (swipeBlock) {
            checkNotifPermission();
            return;
        }
        swipeBlock = currentSlide == WELCOME_SLIDE_IAB && mWithIAB && mIABHelper.hasConsentForm() && !mConsentDone;
        if (swipeBlock) {
            mIABHelper.showConsentForm();
            mConsentDone = true;
            mViewPager.postDelayed(() -> mViewPager.canSwipe(true), 2000);
        }
    }
}
