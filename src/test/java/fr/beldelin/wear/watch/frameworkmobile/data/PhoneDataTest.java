/*
 * Drives the phone side through WearableHost, with a connected node named watch. Either the
 * weather sequence or PhoneListenerService answers the watch's requests, and the test reads back
 * what was sent on each path. setUp registers the node, starts a WeatherServer from a resource
 * file, points the weather property at it and posts a sticky battery broadcast. tearDown undoes
 * the sign-in, the server and the property. sentToWatch is the only way answers are read, and it
 * polls because sending happens on a worker thread.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessHost;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.feisar.MobileApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.List;

import standin.WeatherServer;

/**
 * The phone data the watch shows: sent by the sequences, or answered to the watch's requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class PhoneDataTest {

    private static final String PATH = BaseConfig.BASE_PATH_WITH_FEATURE;
    private WeatherServer mServer;
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can put back the
     * value from before the test.
     */
    private final String mWeatherServer = System.getProperty(WeatherSequence.PROPERTY_SERVER, "");

    @Before
    public void setUp() throws Exception {
        WearableHost.addConnectedNode("watch", "Watch");
        mServer = new WeatherServer(getClass().getResourceAsStream("/standin/weather_places.txt"));
        // The server's URL goes into the property named by WeatherSequence, so this test's weather
        // requests reach this server.
        System.setProperty(WeatherSequence.PROPERTY_SERVER, mServer.getUrl());
        // A sticky broadcast stays available to later receivers: level 42 of scale 100 is what the
        // phone later reports to the watch as 0.42.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // signed out: the library keeps the account beyond one test
        zbn.zba(RuntimeEnvironment.getApplication()).zbb();
        mServer.stop();
        System.setProperty(WeatherSequence.PROPERTY_SERVER, mWeatherServer);
    }

    /** The message sent to the watch on path, waiting for the worker thread. */
    static byte[] sentToWatch(String path) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, so about five
        // seconds pass before it fails; each round rescans the whole sent list.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WearableHost.SentMessage> sent = WearableHost.getSentMessages();
            for (WearableHost.SentMessage message : sent) {
                // The first matching message in the list wins, so a test that asks the same path
                // twice must clear the sent messages between the two answers.
                if (message.nodeId.equals("watch") && message.path.equals(path)) {
                    return message.data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing sent on " + path);
    }

    @Test
    public void weatherUpdateSendsWhatTheWatchDecodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and a fix stamped with the current time, so the
        // sequence has a position to ask the weather for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location oslo = new Location(LocationManager.GPS_PROVIDER);
        oslo.setLatitude(59.9);
        oslo.setLongitude(10.7);
        oslo.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oslo);

        WeatherSequence.updateNow();

        // as AbstractWatchFaceService.onMessageReceived and BridgeWeather decode it
        int value = ByteBuffer.wrap(sentToWatch(PATH + "/phoneweather")).getInt();
        // The int packs a temperature and a code. -43601 / 1000 gives -43 by integer division, and
        // / 10f turns that into -4.3 degrees; |-43601| % 1000 leaves the code 601.
        assertEquals(-4.3f, value / 1000 / 10f, 0.001f);
        assertEquals(601, Math.abs(value) % 1000);
        // The latitude that was used is also saved in the default preferences.
        assertEquals(59.9f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("WEATHER_POSITION_LAT", 0), 0.001f);
    }

    @Test
    public void weatherWithoutLocationPermissionSendsNoPerm() throws Exception {
        // No location permission is granted in this test, so the watch gets the text noperm
        // instead of a packed temperature.
        WeatherSequence.updateNow();

        assertEquals("noperm", new String(sentToWatch(PATH + "/phoneweather")));
    }

    @Test
    public void phoneAnswersTheWatchRequests() throws Exception {
        // Creating the service lets the messages delivered below reach it.
        Robolectric.setupService(PhoneListenerService.class);

        WearableHost.deliverMessage("watch", PATH + "/phonebattery", null);
        WearableHost.deliverMessage("watch", PATH + "/phonegmail", null);

        // 0.42 comes from the sticky 42-of-100 battery broadcast posted in setUp.
        assertEquals(0.42f, ByteBuffer.wrap(sentToWatch(PATH + "/phonebattery")).getFloat(), 0.001f);
        // No permission is granted for Gmail here, so its answer is noperm.
        assertEquals("noperm", new String(sentToWatch(PATH + "/phonegmail")));

        // the tapped "noperm" widget of the watch asks for its permissions on the phone
        WearableHost.deliverMessage("watch", PATH + "/permission", ByteBuffer.allocate(4).putInt(BaseConfig.WIDGET_TYPE_GMAIL).array());
        // Idling lets main-looper work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), asked.getComponent().getClassName());
        // The widget type sent as a four-byte int is handed on as the extra, so the activity knows
        // which permission to ask for.
        assertEquals(BaseConfig.WIDGET_TYPE_GMAIL, asked.getIntExtra(PermissionRequestActivity.EXTRA_PERMISSION_TYPE, -1));
    }

    @Test
    public void fitTotalsOfTodayAnswerTheWatch() throws Exception {
        Robolectric.setupService(PhoneListenerService.class);
        WearableHost.deliverMessage("watch", PATH + "/phonestepscount", null);
        // Without permission and account, steps answer noperm. The sent list is then cleared so
        // that sentToWatch below finds the new answer, not this one.
        assertEquals("noperm", new String(sentToWatch(PATH + "/phonestepscount")));
        WearableHost.clearSentMessages();

        // a user who connected Fit: the permission, and the account as the sign-in library's own
        // sign-in screen records it (its store and its cache of the signed-in account)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The scopes come from the same options the Fit request activity uses, so the account
        // holds exactly the scopes the phone requests.
        List<Scope> scopes = FitRequestActivity.getFitnessOptionsForRequest().getImpliedScopes();
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.fromAccountAndScopes(
                new Account("user@example.com", "com.google"), scopes.get(0), scopes.toArray(new Scope[0])));
        long now = System.currentTimeMillis();
        // One record lies a full day before now, so only today's two records count: 5000 + 234 =
        // 5234 steps.
        FitnessHost.record(DataType.TYPE_STEP_COUNT_DELTA, now - 86_400_000L, 9000);
        FitnessHost.record(DataType.TYPE_STEP_COUNT_DELTA, now, 5000);
        FitnessHost.record(DataType.TYPE_STEP_COUNT_DELTA, now, 234);
        FitnessHost.record(DataType.TYPE_CALORIES_EXPENDED, now, 312.2f);
        FitnessHost.record(DataType.TYPE_DISTANCE_DELTA, now, 4021f);

        WearableHost.deliverMessage("watch", PATH + "/phonestepscount", null);
        WearableHost.deliverMessage("watch", PATH + "/phonecalories", null);
        WearableHost.deliverMessage("watch", PATH + "/phonedistance", null);

        assertEquals(5234, ByteBuffer.wrap(sentToWatch(PATH + "/phonestepscount")).getInt());
        // The float totals are sent as ints, so 312.2 calories arrive as 312.
        assertEquals(312, ByteBuffer.wrap(sentToWatch(PATH + "/phonecalories")).getInt());
        assertEquals(4021, ByteBuffer.wrap(sentToWatch(PATH + "/phonedistance")).getInt());
    }
}
