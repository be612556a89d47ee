/*
 * Collects, for the config activity, the ids of the connected watches and of those advertising the
 * face's legacy or WFP capability. verifyInstallation fires three Wearable queries and waits for
 * all of them. It then replaces the three collections together on the main thread and calls back
 * setInstallationVerified. getFirstPeer and the isPeer checks read whatever the last completed run
 * stored, and see empty collections before the first one.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the paired watches and the ones that run this face. The legacy face advertises the app's
 * wear capability; the WFP build advertises the same capability with the "_wfp" suffix.
 */
public class InstallationHelper {

    private static final String TAG = "InstallationHelper";
    private static final String WFP_SUFFIX = "_wfp";

    /**
     * The activity to call back; its application context feeds the Wearable clients.
     */
    private final AbstractWatchFaceCompanionConfigActivity mActivity;

    /**
     * Connected node ids in the order the node client returned them. Empty until a verification
     * completes.
     */
    private List<String> mPeers = new ArrayList<>();
    private Set<String> mLegacyPeers = new HashSet<>();
    private Set<String> mWfpPeers = new HashSet<>();

    public InstallationHelper(AbstractWatchFaceCompanionConfigActivity activity) {
        mActivity = activity;
    }

    /**
     * Queries the connected nodes and both capabilities, then always ends with
     * setInstallationVerified() on the UI thread, even when no watch or no face is found.
     */
    public void verifyInstallation(int attempt) {
        // attempt is only logged here.
        Logger.d(TAG, "verifyInstallation: attempt " + attempt);
        final Context context = mActivity.getApplicationContext();
        final String capability = AbstractMobileApplication.getInstance().getWearCapability();
        final CapabilityClient capabilityClient = Wearable.getCapabilityClient(context);

        final Task<List<Node>> nodesTask = Wearable.getNodeClient(context).getConnectedNodes();
        // FILTER_REACHABLE keeps only the nodes currently reachable that advertise the capability.
        final Task<CapabilityInfo> legacyTask = capabilityClient.getCapability(capability, CapabilityClient.FILTER_REACHABLE);
        final Task<CapabilityInfo> wfpTask = capabilityClient.getCapability(capability + WFP_SUFFIX, CapabilityClient.FILTER_REACHABLE);

        // Listeners without an executor run on the main thread
        Tasks.whenAllComplete(nodesTask, legacyTask, wfpTask).addOnCompleteListener(task -> {
            // whenAllComplete completes even when a task fails, so each result is read only after
            // isSuccessful. A failed query counts as no node.
            mPeers = new ArrayList<>(ids(nodesTask.isSuccessful() ? nodesTask.getResult() : null));
            mLegacyPeers = ids(legacyTask.isSuccessful() ? legacyTask.getResult().getNodes() : null);
            mWfpPeers = ids(wfpTask.isSuccessful() ? wfpTask.getResult().getNodes() : null);
            Logger.d(TAG, "verifyInstallation: peers=" + mPeers + " legacy=" + mLegacyPeers + " wfp=" + mWfpPeers);

            // The activity may have closed while the queries ran. It is then not called back, but
            // the fields are still updated.
            if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                mActivity.setInstallationVerified();
            }
        });
    }

    private static Set<String> ids(Collection<Node> nodes) {
        // LinkedHashSet drops duplicate ids and keeps first-seen order. A null collection yields
        // an empty set.
        Set<String> ids = new LinkedHashSet<>();
        if (nodes != null) {
            for (Node node : nodes) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    /**
     * The first connected watch that runs the face, else the first connected watch, else null.
     */
    public String getFirstPeer() {
        // Example: connected [A, B] with B only in the WFP set returns B. With neither capability
        // anywhere it returns A. With no connected node it returns null.
        for (String peer : mPeers) {
            if (isPeerLegacy(peer) || isPeerWfp(peer)) {
                return peer;
            }
        }
        return mPeers.isEmpty() ? null : mPeers.get(0);
    }

    public boolean isPeerLegacy(String nodeId) {
        return mLegacyPeers.contains(nodeId);
    }

    public boolean isPeerWfp(String nodeId) {
        return mWfpPeers.contains(nodeId);
    }
}
