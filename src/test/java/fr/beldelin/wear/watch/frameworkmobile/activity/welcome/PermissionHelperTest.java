package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import fr.beldelin.wear.watch.feisar.MobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class PermissionHelperTest {

    @Test
    public void listsTheMissingPermissionsOfAWidget() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("Missing permission: Location", PermissionHelper.getMissingPermissions(app, 0));
        assertEquals("Missing permission: Physical activity, Google Fit connection", PermissionHelper.getMissingPermissions(app, 2));
        assertEquals("", PermissionHelper.getMissingPermissions(app, 11));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", PermissionHelper.getMissingPermissions(app, 0));
    }

    @Test
    public void requestActivityAsksOnlyForWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(PermissionRequestActivity.checkAndAskIfNeeded(activity, 4));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, started.getIntExtra(PermissionRequestActivity.EXTRA_PERMISSION_TYPE, -1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, PermissionHelper.PERMISSION_GMAIL);
        assertTrue(PermissionRequestActivity.checkAndAskIfNeeded(activity, 4));
    }
}
