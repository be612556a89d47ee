/*
 * Shows a centred status text that starts as a checking message. Once the connected-node query
 * completes, it is replaced by a connected or missing message.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

/**
 * Checks through the data layer that a phone is connected, and tells where the other settings
 * are: in the companion app on that phone.
 */
public class CompagnionCheckActivity extends Activity {
    private static final String TAG = "CompagnionCheckActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.checkPhoneRunning);
        setContentView(text);

        // The listener runs on the main thread, so it can set the text directly.
        Wearable.getNodeClient(this).getConnectedNodes().addOnCompleteListener(task -> {
            // A failed query, a null result or an empty node list all count as no phone. Any
            // connected node counts as one.
            boolean connected = task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty();
            Logger.d(TAG, "onComplete: phone connected = " + connected);
            text.setText(connected ? R.string.checkPhoneConnected : R.string.checkPhoneMissing);
        });
    }
}
