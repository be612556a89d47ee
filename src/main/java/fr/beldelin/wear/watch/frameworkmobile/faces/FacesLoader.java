package fr.beldelin.wear.watch.frameworkmobile.faces;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the publisher's faces file (faces.json in the faces folder of its site) and hands the
 * table to the listener.
 */
public class FacesLoader {

    private static final String TAG = "FacesLoader";

    /**
     * System property that points the app at another faces folder (runs and tests: localhost).
     */
    public static final String PROPERTY_SERVER = "faces.server";

    private volatile FacesListener mListener;

    public void setFacesListener(FacesListener listener) {
        mListener = listener;
    }

    public void requestFaces() {
        final String folder = System.getProperty(PROPERTY_SERVER,
                AbstractMobileApplication.getInstance().getString(R.string.facesServer));
        final String ownPackage = AbstractMobileApplication.getInstance().getPackageName();
        new Thread(() -> {
            FacesTable table;
            try {
                table = parse(fetch(folder + "faces.json"), ownPackage);
            } catch (IOException | JSONException e) {
                Logger.w(TAG, "requestFaces: " + e);
                table = new FacesTable();
            }
            FacesListener listener = mListener;
            if (listener != null) {
                listener.onFacesLoaded(table);
            }
        }).start();
    }

    /**
     * {"announce": {"title", "titleWfs", "detail", "detailWfs"}, "last": {"link", "image"},
     * "faces": [{"link", "image"}...]}; the app's own face is left out.
     */
    static FacesTable parse(String json, String ownPackage) throws JSONException {
        JSONObject root = new JSONObject(json);
        FacesTable table = new FacesTable();
        JSONObject announce = root.optJSONObject("announce");
        if (announce != null) {
            table.announceTitle = announce.optString("title", null);
            table.announceTitleWfs = announce.optString("titleWfs", null);
            table.announceDetail = announce.optString("detail", null);
            table.announceDetailWfs = announce.optString("detailWfs", null);
        }
        JSONObject last = root.optJSONObject("last");
        if (last != null && !ownPackage.equals(last.getString("link"))) {
            table.mLastFace = new FaceData(last.getString("link"), last.getString("image"));
        }
        ArrayList<FaceData> mine = new ArrayList<>();
        JSONArray faces = root.optJSONArray("faces");
        for (int i = 0; faces != null && i < faces.length(); i++) {
            JSONObject face = faces.getJSONObject(i);
            if (!ownPackage.equals(face.getString("link"))) {
                mine.add(new FaceData(face.getString("link"), face.getString("image")));
            }
        }
        table.mMine = mine.toArray(new FaceData[0]);
        return table;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
