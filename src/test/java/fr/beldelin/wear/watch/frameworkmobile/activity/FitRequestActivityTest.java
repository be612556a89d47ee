package fr.beldelin.wear.watch.frameworkmobile.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;

import fr.beldelin.wear.watch.feisar.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class FitRequestActivityTest {

    @Test
    public void asksGoogleSignInForFitAccessOnceActivityIsGranted() {
        Activity config = Robolectric.buildActivity(Activity.class).setup().get();
        FitRequestActivity.askForConnection(config, 2);
        Intent request = shadowOf(config).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);

        FitRequestActivity activity = Robolectric.buildActivity(FitRequestActivity.class, request).setup().get();

        // nobody is signed in here: the sign-in screen is asked for the Fit scopes
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        FitnessOptions options = FitRequestActivity.getFitnessOptionsForRequest();
        assertTrue(FitRequestActivity.hasFitPermissionAccess(activity));
        assertFalse(GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(activity, options), options));
    }
}
