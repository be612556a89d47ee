/*
 * Starts a view intent on the publisher store link from resources and finishes at once. openStore
 * is shared with CompagnionRateActivity.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

/**
 * Opens the publisher's other watch faces in the watch's Play Store, then closes.
 */
public class CompagnionWFActivity extends Activity {
    private static final String TAG = "CompagnionWFActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openStore(this, getString(R.string.publisherStoreUri), TAG);
        // Finishing right after starting leaves only the store screen, or the toast, on top.
        finish();
    }

    /**
     * Opens a Play Store link on the watch; without a store app, says so.
     */
    static void openStore(Activity activity, String uri, String tag) {
        Logger.d(tag, "openStore: " + uri);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // When no activity handles the link, a short toast is shown instead, and the caller
            // still finishes.
            Toast.makeText(activity, R.string.noStore, Toast.LENGTH_SHORT).show();
        }
    }
}
