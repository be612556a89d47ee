package fr.beldelin.wear.watch.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.feisar.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class InAppPremiumManagerTest {

    /** An activity with the config screen's theme. */
    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.MobileTheme);
            super.onCreate(savedInstanceState);
        }
    }

    private final List<Boolean> mResults = new ArrayList<>();

    private InAppPremiumManager startManager() {
        FragmentActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        InAppPremiumManager manager = new InAppPremiumManager(activity, mResults::add, "key", true);
        manager.setFragmentLayout(R.layout.fragment_dialog_premium);
        manager.addSkuToBuy("sku_candy", R.id.croissantLayout, R.id.textCroissant, R.string.croissant, "1 €");
        manager.startSetup();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void staysFreeWhenBillingIsUnavailable() {
        InAppPremiumManager manager = startManager();

        assertTrue(manager.isInitialized());
        assertFalse(manager.isPremium());

        // the purchase dialog shows the product; buying it can't start without the store
        manager.onGoPremium();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView candy = dialog.findViewById(R.id.textCroissant);
        assertEquals("A croissant 1 €", candy.getText().toString());
        dialog.findViewById(R.id.croissantLayout).performClick();
        assertEquals("Purchases are not available right now", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isPremium());
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void syncsAStoredPremiumToTheWatch() throws InterruptedException {
        WearableHost.addConnectedNode("watch", "Watch");
        InAppPremiumManager.savePremium(RuntimeEnvironment.getApplication());
        InAppPremiumManager manager = startManager();
        assertTrue(manager.isPremium());

        Thread sync = new InAppPremiumManager.SyncNowThread(manager);
        sync.start();
        while (sync.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(1, WearableHost.getSentMessages().size());
        assertEquals(BaseConfig.BASE_PATH_WITH_FEATURE + "/watchfacepremium", WearableHost.getSentMessages().get(0).path);
    }
}
