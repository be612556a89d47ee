// Stand-in for the publisher's web site (its faces folder), for runs and tests: a local HTTP
// server giving faces.json and the placeholder images listed in it, from a folder of the class
// path. The host's part starts it and points the app at getUrl() (system property faces.server).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class FacesServer {

    private final HttpServer mServer;
    private final String mFolder;

    /**
     * @param folder class path folder holding faces.json and the images, e.g. "/standin/faces/"
     */
    public FacesServer(String folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/faces/", this::answer);
        mServer.start();
    }

    /**
     * The faces folder, ending with a slash.
     */
    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/faces/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/faces/".length());
        InputStream in = name.isEmpty() || name.contains("/") ? null : FacesServer.class.getResourceAsStream(mFolder + name);
        if (in == null) {
            WeatherServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes;
        try (InputStream input = in) {
            bytes = input.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
