package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.utils.PreferenceHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Gets the current weather at the phone's position (or the manual place) from the weather service
 * and sends it to the watch.
 */
public class WeatherSequence {

    private static final String TAG = "WeatherSequence";

    /**
     * System property that points the app at another weather server (runs and tests: localhost).
     */
    public static final String PROPERTY_SERVER = "weather.server";

    public static final String PREF_LAST_UPDATE = "WEATHER_LAST_UPDATE";
    public static final String PREF_POSITION_LAT = "WEATHER_POSITION_LAT";
    public static final String PREF_POSITION_LON = "WEATHER_POSITION_LON";

    /**
     * Starts an update on a worker thread.
     */
    public static void updateNow() {
        final Context context = AbstractMobileApplication.getInstance().getApplicationContext();
        new Thread(() -> {
            byte[] data = getWeatherData(context);
            if (data != null) {
                Utils.sendToConnectedNodes(context, BaseConfig.PATH_ENDPOINT_PHONE_WEATHER, data);
            }
        }).start();
    }

    /**
     * Blocks on the network. "noperm" without the location permission (and no manual place).
     *
     * @return what the watch decodes: an int sign * (|temperature x 10| x 1000 + condition id),
     * with the temperature in Celsius and the service's 3-digit condition id; null on failure
     */
    static byte[] getWeatherData(Context context) {
        SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        double lat;
        double lon;
        if (PreferenceHelper.isWeatherManual(context)) {
            lat = PreferenceHelper.getWeatherManualLatitude(context);
            lon = PreferenceHelper.getWeatherManualLongitude(context);
        } else {
            if (!PermissionHelper.getMissingPermissionList(context, BaseConfig.WIDGET_TYPE_WEATHER).isEmpty()) {
                Logger.d(TAG, "getWeatherData: no location permission");
                return "noperm".getBytes(StandardCharsets.UTF_8);
            }
            Location location = getLastLocation(context);
            if (location == null) {
                Logger.w(TAG, "getWeatherData: no position");
                return null;
            }
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        try {
            JSONObject json = new JSONObject(Utils.fetch(getUrl(context, lat, lon)));
            double temperature = json.getJSONObject("main").getDouble("temp");
            int condition = json.getJSONArray("weather").getJSONObject(0).getInt("id");
            Logger.d(TAG, "getWeatherData: " + temperature + " (" + condition + ") at " + lat + ", " + lon);

            prefs.edit().putLong(PREF_LAST_UPDATE, System.currentTimeMillis())
                    .putFloat(PREF_POSITION_LAT, (float) lat)
                    .putFloat(PREF_POSITION_LON, (float) lon)
                    .apply();

            int tenths = (int) Math.round(temperature * 10);
            // The sign is kept outside so that value / 1000 / 10f gives the temperature back.
            int value = (tenths < 0 ? -1 : 1) * (Math.abs(tenths) * 1000 + condition);
            return ByteBuffer.allocate(4).putInt(value).array();
        } catch (IOException | JSONException e) {
            Logger.w(TAG, "getWeatherData: " + e);
            return null;
        }
    }

    private static String getUrl(Context context, double lat, double lon) {
        String server = System.getProperty(PROPERTY_SERVER, context.getString(R.string.weatherServer));
        return String.format(Locale.US, "%s/data/2.5/weather?lat=%.4f&lon=%.4f&units=metric&appid=%s",
                server, lat, lon, AbstractMobileApplication.getInstance().getOwmId());
    }

    private static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            @SuppressWarnings("MissingPermission")
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
