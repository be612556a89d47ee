/*
 * Scripts a first run of the phone app against a paired watch and a local faces server, saving
 * four screenshots. It first seeds the watch's config item and the faces server URL, and grants
 * the notification permission. It then uses PhoneHost to launch the app and follow the launcher to
 * the welcome activity. Next is clicked until the welcome starts another activity. The config
 * screen, its whole scroll content and the opened drawer are captured last. The server is stopped
 * and the system property cleared only after every screenshot is written.
 */
package fr.beldelin.wear.watch.feisar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkmobile.faces.FacesLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

import standin.FacesServer;

/**
 * Runs the phone app as a first-time user does, with a paired watch that runs the face: the
 * welcome slides, then the config screen and its drawer, saved as PNG files (not a test;
 * surefire's default includes skip it): mvn -B -o test -Dtest=PhoneRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class PhoneRun {

    /**
     * Runs at 400×800 dp (from the class qualifiers) with native graphics, so the views really
     * draw into the bitmaps.
     */
    @Test
    public void run() throws IOException {
        // the watch's config item, as its settings left it
        DataMap config = new DataMap();
        config.putInt("BG_COLOR", 0xFF263238);
        config.putInt("ELEMENTS_COLOR", 0xFFFFB300);
        config.putInt("WIDGET_LEFT", 1);
        config.putInt("WIDGET_CENTER", 0);
        config.putInt("WIDGET_RIGHT", 18);
        config.putInt("TWELVE_MODE", 1);
        config.putString("DRIVER_NAME", "FEISAR");
        // Paired before the app launches, so the watch node and its item already exist when the
        // first activity starts.
        PhoneHost.pairWatch(config);
        // the publisher's site, on this machine
        FacesServer faces = new FacesServer("/standin/faces/");
        // Set before launch, so the property is already present when the app starts.
        System.setProperty(FacesLoader.PROPERTY_SERVER, faces.getUrl());
        // the user allows notifications when the welcome asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The launcher activity itself is not captured. next follows the first activity it
        // started, here the welcome slides.
        Activity welcome = PhoneHost.next(PhoneHost.launch());
        File welcomePng = PhoneHost.screenshot(welcome.getWindow().getDecorView(), "phone-welcome.png");
        Activity configScreen = null;
        // At most 20 clicks, each followed by 500 ms of looper time. The loop stops as soon as the
        // welcome starts an activity. If none appears, configScreen stays null and the later
        // getWindow call throws NullPointerException.
        for (int i = 0; i < 20 && configScreen == null; i++) {
            welcome.findViewById(R.id.btn_next).performClick();
            PhoneHost.idle(500);
            configScreen = PhoneHost.next(welcome);
        }
        // Two more seconds for the config screen's posted and asynchronous work before the first
        // capture.
        PhoneHost.idle(2000);

        View screen = configScreen.getWindow().getDecorView();
        File configPng = PhoneHost.screenshot(screen, "phone-config.png");
        ScrollView scroll = configScreen.findViewById(R.id.mainScrollView);
        // The scroll view's only child is drawn at its full laid-out height, so cards below the
        // visible area are included.
        File cardsPng = PhoneHost.screenshot(scroll.getChildAt(0), "phone-config-cards.png");
        ((DrawerLayout) configScreen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Gives the drawer's open animation time to finish, so the capture shows it fully open.
        PhoneHost.idle(1000);
        // The same decor view is captured again, now with the drawer drawn over the screen.
        File drawerPng = PhoneHost.screenshot(screen, "phone-drawer.png");

        faces.stop();
        System.clearProperty(FacesLoader.PROPERTY_SERVER);
        System.out.println("Phone app: " + welcomePng.getAbsolutePath() + ", " + configPng.getAbsolutePath()
                + ", " + cardsPng.getAbsolutePath() + " and " + drawerPng.getAbsolutePath());
    }
}
