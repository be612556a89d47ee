/*
 * Tracks whether the user owns any registered product. The owner registers products with
 * addSkuToBuy or addDebugSku, then calls startSetup, which hands their ids to a BillingManager.
 * That manager calls back through BillingUpdatesListener with prices and purchases. Every purchase
 * result goes through setPremium, which writes the preference, tells the IInAppPremiumUser and, on
 * the phone, sends a newly gained premium to the watches. onGoPremium shows PremiumDialogFragment,
 * whose rows start purchase flows, and restoreState and dispose keep that dialog bound to a live
 * manager.
 */
package fr.beldelin.wear.watch.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import fr.beldelin.wear.watch.framework.billing.BillingManager;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * INAPP : premium state of the face, from the in-app purchases of its products. The state is kept
 * in the default preferences, the same on the watch and the phone, so it is known before billing
 * answers.
 */
public class InAppPremiumManager implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "InAppPremiumManager";

    /** Default preferences key of the premium flag, the same on the watch and the phone. */
    public static final String PREF_PREMIUM = "IN_APP_PREMIUM";

    /**
     * Fragment tag that restoreState and dispose use to find the dialog again.
     */
    private static final String DIALOG_TAG = "dialogPremium";

    public interface IInAppPremiumUser {
        /**
         * May be called from any thread.
         */
        void onPremiumResult(boolean premium);
    }

    /**
     * A product of the purchase dialog: its row, its label and its price.
     */
    private static class Sku {
        final String mSku;
        final int mLayoutId;
        /**
         * -1 for products added with addSkuToBuy, meaning there is no extra view to show or hide.
         */
        final int mExtraViewId;
        final int mTextViewId;
        final int mTitleId;
        /**
         * Starts as the given default and is replaced by the store's formatted price once product
         * details arrive.
         */
        String mPrice;
        final boolean mDebug;

        Sku(String sku, int layoutId, int extraViewId, int textViewId, int titleId, String price, boolean debug) {
            mSku = sku;
            mLayoutId = layoutId;
            mExtraViewId = extraViewId;
            mTextViewId = textViewId;
            mTitleId = titleId;
            mPrice = price;
            mDebug = debug;
        }
    }

    private final FragmentActivity mActivity;
    private final Context mContext;
    private final IInAppPremiumUser mUser;
    private final String mBase64PublicKey;
    private final boolean mSyncToWatch;
    private final ArrayList<Sku> mSkus = new ArrayList<>();
    private int mFragmentLayout = R.layout.fragment_dialog_premium;
    private BillingManager mBillingManager;
    /**
     * Starts from the stored flag so that isPremium answers before billing has replied.
     */
    private boolean mPremium;
    /**
     * Set by the first onPurchasesUpdated. isInitialized also accepts a billing response code
     * other than not-initialized.
     */
    private boolean mInitialized = false;

    /**
     * @param syncToWatch true on the phone: a premium found by billing is also sent to the watch
     */
    public InAppPremiumManager(FragmentActivity activity, IInAppPremiumUser user, String base64PublicKey, boolean syncToWatch) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mUser = user;
        mBase64PublicKey = base64PublicKey;
        mSyncToWatch = syncToWatch;
        mPremium = loadPremium(mContext);
        Logger.d(TAG, "InAppPremiumManager: stored premium = " + mPremium);
    }

    /**
     * Stores the premium flag (the watch calls it when the phone says the user is premium).
     */
    public static void savePremium(Context context) {
        Logger.d(TAG, "savePremium");
        // Only ever writes true; the flag is cleared in setPremium when billing finds no purchase.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PREMIUM, true).apply();
    }

    /**
     * The stored premium flag.
     */
    public static boolean loadPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PREMIUM, false);
    }

    public boolean isPremium() {
        return mPremium;
    }

    /**
     * True once billing has answered the setup, whatever its answer.
     */
    public boolean isInitialized() {
        // False before startSetup, since mBillingManager is still null.
        return mInitialized || (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() != BillingManager.BILLING_MANAGER_NOT_INITIALIZED);
    }

    public void setFragmentLayout(int layoutResId) {
        mFragmentLayout = layoutResId;
    }

    /**
     * A product shown in the dialog of debuggable builds only.
     */
    public void addDebugSku(String sku, int layoutId, int extraViewId, int textViewId, int titleId, String defaultPrice) {
        mSkus.add(new Sku(sku, layoutId, extraViewId, textViewId, titleId, defaultPrice, true));
    }

    public void addSkuToBuy(String sku, int layoutId, int textViewId, int titleId, String defaultPrice) {
        mSkus.add(new Sku(sku, layoutId, -1, textViewId, titleId, defaultPrice, false));
    }

    /**
     * Connects to billing, then queries the products and the purchases.
     */
    public void startSetup() {
        Logger.d(TAG, "startSetup: ");
        // Only products registered before this call are queried, so add them first.
        ArrayList<String> productIds = new ArrayList<>();
        for (Sku sku : mSkus) {
            productIds.add(sku.mSku);
        }
        mBillingManager = new BillingManager(mActivity, mBase64PublicKey, this);
        mBillingManager.startSetup(productIds);
    }

    /**
     * Binds the purchase dialog that the activity brought back after a re-creation.
     */
    public void restoreState(Bundle savedInstanceState) {
        // A null bundle is a fresh start, with no restored dialog to bind.
        if (savedInstanceState == null) {
            return;
        }
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // A dialog that the FragmentManager re-creates has mManager null, because the field is not
        // saved; this binds it back to this manager.
        if (fragment instanceof PremiumDialogFragment) {
            ((PremiumDialogFragment) fragment).mManager = this;
        }
    }

    /**
     * Opens the purchase dialog with its products.
     */
    public void onGoPremium() {
        Logger.d(TAG, "onGoPremium: ");
        // Showing a DialogFragment after the state is saved would throw IllegalStateException, so
        // the request is dropped in that case.
        if (mActivity.isFinishing() || mActivity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        PremiumDialogFragment dialog = new PremiumDialogFragment();
        dialog.mManager = this;
        dialog.show(mActivity.getSupportFragmentManager(), DIALOG_TAG);
    }

    public void forcePremium() {
        Logger.d(TAG, "forcePremium: ");
        setPremium(true);
    }

    /**
     * Asks billing again for the purchases, once it is connected.
     */
    public void resume() {
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            mBillingManager.queryPurchasesAsync();
        }
    }

    public void dispose() {
        Logger.d(TAG, "dispose: ");
        // dismissAllowingStateLoss still works after the state has been saved.
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment instanceof PremiumDialogFragment) {
            ((PremiumDialogFragment) fragment).dismissAllowingStateLoss();
        }
        if (mBillingManager != null) {
            mBillingManager.destroy();
            // With the manager set to null, resume does nothing and onSkuClicked shows its toast.
            mBillingManager = null;
        }
    }

    private void setPremium(boolean premium) {
        // changed is taken before mPremium is overwritten. The preference and the user are updated
        // on every result, but only a change to premium on the phone starts SyncNowThread. For
        // example, a stored false followed by a found purchase sends once, and the same answer at
        // the next resume sends nothing.
        boolean changed = premium != mPremium;
        mPremium = premium;
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(PREF_PREMIUM, premium).apply();
        if (mUser != null) {
            mUser.onPremiumResult(premium);
        }
        if (changed && premium && mSyncToWatch) {
            new SyncNowThread(this).start();
        }
    }

    private void onSkuClicked(Sku sku) {
        Logger.d(TAG, "onSkuClicked: " + sku.mSku);
        // Having no manager after dispose and having a flow that cannot start both give the same
        // toast.
        if (mBillingManager == null || !mBillingManager.initiatePurchaseFlow(sku.mSku)) {
            Toast.makeText(mContext, R.string.premiumNotAvailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void fillDialog(View view) {
        boolean debuggable = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        for (final Sku sku : mSkus) {
            View row = view.findViewById(sku.mLayoutId);
            // Products whose row is not in the chosen layout are skipped, so one layout may show
            // fewer products.
            if (row == null) {
                continue;
            }
            // Debug products are shown only when the app has FLAG_DEBUGGABLE, and their extra view
            // follows the row's visibility.
            int visibility = (!sku.mDebug || debuggable) ? View.VISIBLE : View.GONE;
            row.setVisibility(visibility);
            if (sku.mExtraViewId != -1 && view.findViewById(sku.mExtraViewId) != null) {
                view.findViewById(sku.mExtraViewId).setVisibility(visibility);
            }
            TextView text = view.findViewById(sku.mTextViewId);
            if (text != null) {
                // The price is the default until onQueryProductDetailsFinished replaces it, so a
                // dialog opened before then shows the default.
                text.setText(mContext.getString(sku.mTitleId) + " " + sku.mPrice);
            }
            row.setOnClickListener(v -> onSkuClicked(sku));
        }
    }

    // BillingUpdatesListener

    @Override
    public void onBillingClientSetupFinished() {
        Logger.d(TAG, "onBillingClientSetupFinished: ");
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
        // An empty list still marks billing as answered and sets premium to false, clearing the
        // stored flag. Any purchase whose products include a registered sku makes premium true.
        mInitialized = true;
        boolean premium = false;
        for (Purchase purchase : purchaseList) {
            for (Sku sku : mSkus) {
                if (purchase.getProducts().contains(sku.mSku)) {
                    premium = true;
                }
            }
        }
        Logger.d(TAG, "onPurchasesUpdated: premium = " + premium);
        setPremium(premium);
    }

    @Override
    public void onQueryProductDetailsFinished(List<ProductDetails> details) {
        for (ProductDetails detail : details) {
            ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
            for (Sku sku : mSkus) {
                // Products without a one-time offer keep their default price.
                if (offer != null && sku.mSku.equals(detail.getProductId())) {
                    sku.mPrice = offer.getFormattedPrice();
                }
            }
        }
    }

    @Override
    public void onInsufficientFunds() {
        // Toasts are shown from the UI thread, so the call is posted there.
        mActivity.runOnUiThread(() -> Toast.makeText(mContext, R.string.premiumInsufficientFunds, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onPurchaseAlreadyOwned(String sku) {
        Logger.d(TAG, "onPurchaseAlreadyOwned: " + sku);
        // The store reports that the user already owns the product, so premium is set without
        // waiting for a purchase query.
        forcePremium();
    }

    /**
     * The purchase dialog: the layout set by setFragmentLayout, one clickable row a product.
     */
    public static class PremiumDialogFragment extends DialogFragment {
        /**
         * Set by onGoPremium or restoreState; it is not part of the saved fragment state.
         */
        InAppPremiumManager mManager;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without a manager the default layout is shown with default texts and no click
            // handlers.
            int layout = mManager != null ? mManager.mFragmentLayout : R.layout.fragment_dialog_premium;
            View view = LayoutInflater.from(requireActivity()).inflate(layout, null);
            if (mManager != null) {
                mManager.fillDialog(view);
            }
            return new AlertDialog.Builder(requireActivity()).setView(view).create();
        }
    }

    /**
     * Sends the premium state to the connected watches (nothing when not premium).
     */
    public static class SyncNowThread extends Thread {
        private final InAppPremiumManager mManager;

        public SyncNowThread(InAppPremiumManager manager) {
            mManager = manager;
        }

        @Override
        public void run() {
            // Reads the state when the thread runs, not when it was created.
            if (mManager.isPremium()) {
                // The path alone carries the message; the payload is empty.
                Utils.sendToConnectedNodes(mManager.mContext, BaseConfig.PATH_ENDPOINT_PHONE_GO_PREMIUM, new byte[0]);
            }
        }
    }

    /**
     * Asks the watches to check the premium state against the phone's (premium or free).
     */
    public static class VerifyNowThread extends Thread {
        private final InAppPremiumManager mManager;

        public VerifyNowThread(InAppPremiumManager manager) {
            mManager = manager;
        }

        @Override
        public void run() {
            // The watches get one path or the other, chosen from the state when the thread runs.
            Utils.sendToConnectedNodes(mManager.mContext, mManager.isPremium() ?
                    BaseConfig.PATH_ENDPOINT_PHONE_GO_VERIFY_PREMIUM : BaseConfig.PATH_ENDPOINT_PHONE_GO_VERIFY_FREE, new byte[0]);
        }
    }
}
