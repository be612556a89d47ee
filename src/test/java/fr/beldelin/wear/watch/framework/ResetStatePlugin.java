/*
 * Resets static state that survives from one Robolectric test to the next, just before each test's
 * Application is created.
 */
package fr.beldelin.wear.watch.framework;

import com.google.firebase.FirebaseApp;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * FirebaseApp keeps its instances in a static map that outlives one Robolectric test, so the next
 * Application.onCreate would throw "FirebaseApp name [DEFAULT] already exists!". Robolectric runs
 * this before it creates each test's Application.
 */
public class ResetStatePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        FirebaseApp.clearInstancesForTest();
        // The two host classes, which tests fill with nodes, messages and fitness records, are
        // reset at this same point in each test's setup.
        com.google.android.gms.wearable.WearableHost.reset();
        com.google.android.gms.fitness.FitnessHost.reset();
    }
}
