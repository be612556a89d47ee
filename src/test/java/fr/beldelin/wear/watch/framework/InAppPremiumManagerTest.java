package fr.beldelin.wear.watch.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.wearable.WearableHost;

import fr.beldelin.wear.watch.feisar.MobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class InAppPremiumManagerTest {

    private final List<Boolean> mResults = new ArrayList<>();

    private InAppPremiumManager startManager() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InAppPremiumManager manager = new InAppPremiumManager(activity, mResults::add, "key", true);
        manager.addSkuToBuy("sku_candy", 1, 2, android.R.string.ok, "1 €");
        manager.startSetup();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void staysFreeWhenBillingIsUnavailable() {
        InAppPremiumManager manager = startManager();

        assertTrue(manager.isInitialized());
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
