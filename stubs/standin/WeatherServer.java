// Stand-in for the weather web service (OpenWeatherMap's current weather request), for runs and
// tests: a local HTTP server answering GET /data/2.5/weather?lat=..&lon=..&units=..&appid=.. with
// the nearest place of a small data file (lines "name;lat;lon;temperature in C;condition id").
// The host's part starts it and points the app at getUrl() (system property weather.server).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the real service, answers with the nearest listed place, however far it lies from the
 * requested coordinates.
 */
public final class WeatherServer {

    private final HttpServer mServer;
    private final List<String[]> mPlaces = new ArrayList<>();

    /**
     * @param places a data file of places, one a line
     */
    public WeatherServer(InputStream places) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(places, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    mPlaces.add(line.split(";"));
                }
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/data/2.5/weather", this::answer);
        mServer.start();
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                query.put(pair.substring(0, equal), URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
            }
        }
        // Any appid value is accepted here, while the real service answers 401 for a key it does
        // not know.
        if (!query.containsKey("appid")) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : mPlaces) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = Double.parseDouble(place[2]) - lon;
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        double celsius = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        // Only coord, weather id, main.temp, name and cod are sent, while the real response
        // carries more fields, such as humidity and wind.
        send(exchange, 200, String.format(Locale.US,
                "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"id\":%s}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest[1], nearest[2], nearest[4], temp, nearest[0]));
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
