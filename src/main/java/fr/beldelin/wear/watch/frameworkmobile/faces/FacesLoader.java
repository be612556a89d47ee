package fr.beldelin.wear.watch.frameworkmobile.faces;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.io.IOException;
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

    /**
     * The publisher's faces folder: the facesServer resource, unless the system property is set.
     */
    public static String getFolder(Context context) {
        return System.getProperty(PROPERTY_SERVER, context.getString(R.string.facesServer));
    }

    public void requestFaces() {
        final String folder = getFolder(AbstractMobileApplication.getInstance());
        final String ownPackage = AbstractMobileApplication.getInstance().getPackageName();
        new Thread(() -> {
            FacesTable table;
            try {
                table = parse(Utils.fetch(folder + "faces.json"), ownPackage);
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
}
