package android.support.wearable.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Wear support library's ComplicationHelperActivity (not served here): the
 * intents that ask the watch's system to choose a complication provider or to grant the
 * complication permission. There is no such system here: the activity closes at once.
 */
public class ComplicationHelperActivity extends Activity {
    public static final String ACTION_START_PROVIDER_CHOOSER = "android.support.wearable.complications.ACTION_START_PROVIDER_CHOOSER";
    public static final String ACTION_REQUEST_PERMISSION = "android.support.wearable.complications.ACTION_REQUEST_PERMISSION";
    public static final String EXTRA_WATCH_FACE_COMPONENT = "android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT";
    public static final String EXTRA_COMPLICATION_ID = "android.support.wearable.complications.EXTRA_COMPLICATION_ID";
    public static final String EXTRA_SUPPORTED_TYPES = "android.support.wearable.complications.EXTRA_SUPPORTED_TYPES";

    public static Intent createProviderChooserHelperIntent(Context context, ComponentName watchFace, int complicationId, int... supportedTypes) {
        return new Intent(context, ComplicationHelperActivity.class)
                .setAction(ACTION_START_PROVIDER_CHOOSER)
                .putExtra(EXTRA_WATCH_FACE_COMPONENT, watchFace)
                .putExtra(EXTRA_COMPLICATION_ID, complicationId)
                .putExtra(EXTRA_SUPPORTED_TYPES, supportedTypes);
    }

    public static Intent createPermissionRequestHelperIntent(Context context, ComponentName watchFace) {
        return new Intent(context, ComplicationHelperActivity.class)
                .setAction(ACTION_REQUEST_PERMISSION)
                .putExtra(EXTRA_WATCH_FACE_COMPONENT, watchFace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It finishes without setResult, so a caller that started it for a result gets
        // RESULT_CANCELED and no provider or permission, where the library's activity passes on
        // the answer from the watch's chooser or permission screen.
        finish();
    }
}
