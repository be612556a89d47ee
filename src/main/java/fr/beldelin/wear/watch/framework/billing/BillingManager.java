/*
 * Wraps the Play Billing client for one-time in-app products: it connects, loads product details
 * and owned purchases, launches purchase flows, and verifies, records and acknowledges purchases,
 * reporting outcomes to a BillingUpdatesListener. Client calls go through executeServiceRequest,
 * which runs them at once when connected or otherwise starts a connection and runs them after a
 * successful setup. Product details land in a map keyed by product id, and verified purchases land
 * in mPurchases, which a purchase query clears before replaying its result through
 * onPurchasesUpdated. Callers construct the manager, call startSetup with the product ids, and
 * call destroy when done.
 */
package fr.beldelin.wear.watch.framework.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * INAPP : In App payment utilities
 */
public class BillingManager implements PurchasesUpdatedListener,
        ProductDetailsResponseListener {
    private static final String TAG = "BillingManager";


    // State
    private final List<Purchase> mPurchases = new ArrayList<>();

    private BillingClient mBillingClient;
    /**
     * Set true only on an OK setup result and false on disconnect; it decides whether
     * executeServiceRequest runs a request directly or reconnects first.
     */
    private boolean mIsServiceConnected;
    private Activity mActivity;
    /**
     * Unknown responseCode
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Stays at -1 until the first setup callback, then holds the latest setup response code,
     * whether or not it was OK.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Product details by product id, filled from ProductDetailsResponseListener
     */
    private final HashMap<String, ProductDetails> mProductsWithProductDetails = new HashMap<>();
    /**
     * Static, so the key given to the latest constructor applies to every instance;
     * verifyValidSignature throws while it still holds the placeholder text.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    /**
     * Ids stored by startSetup and reused by the delayed retry in onProductDetailsResponse.
     */
    private ArrayList<String> mProductIds = new ArrayList<>();
    /**
     * True while a retried details query is outstanding, so a second failure is logged instead of
     * scheduling another retry; it is reset to false when that retry fails.
     */
    boolean mIsQueryRetry = false;
    /**
     * Created without a looper argument, so it posts to the constructing thread's looper; it only
     * carries the one-second retry, which destroy cancels.
     */
    private final Handler mHandler = new Handler();

    // Listener used to send messages back to the App
    public interface BillingUpdatesListener {

        /**
         * Called after a successful connection, just before product details and purchases are
         * queried.
         */
        void onBillingClientSetupFinished();

        /**
         * Receives the manager's own mPurchases list, holding the verified purchases.
         */
        void onPurchasesUpdated(final List<Purchase> purchaseList);

        /**
         * Called only on an OK response, with the response's list, which may be empty.
         */
        void onQueryProductDetailsFinished(List<ProductDetails> details);

        /**
         * Called when the purchase result's sub-response code is 1; no other handling follows for
         * that result.
         */
        void onInsufficientFunds();

        /**
         * Receives the product id when a matching purchase is already in mPurchases or
         * launchBillingFlow answers ITEM_ALREADY_OWNED.
         */
        void onPurchaseAlreadyOwned(String sku);
    }

    // Listener to interact with the App
    private BillingUpdatesListener mBillingUpdatesListener;

    // Creates the billing client; call startSetup() to connect
    public BillingManager(Activity activity, String key, BillingUpdatesListener listener) {
        Logger.d(TAG, "Creating Billing client.");
        mActivity = activity;
        BASE_64_ENCODED_PUBLIC_KEY = key;
        mBillingUpdatesListener = listener;
        // Pending purchases of one-time products are allowed to arrive, but onPurchasesUpdated
        // only handles those in PURCHASED state; no connection is started here, startSetup does
        // that.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
        Logger.d(TAG, "Starting setup.");
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult result) {
        // Cleared on every response, failures included, so getProductDetail returns null until a
        // later OK response refills the map.
        mProductsWithProductDetails.clear();
        int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Logger.i(TAG, "onProductDetailsResponse() " + responseCode + " " + debugMessage);

        if(responseCode == BillingClient.BillingResponseCode.OK){
            final List<ProductDetails> productDetailsList = result.getProductDetailsList();
            if (productDetailsList.isEmpty()) {
                Logger.w(TAG, "onProductDetailsResponse: null ProductDetails list");
            } else {
                Logger.i(TAG, "onProductDetailsResponse: count=" + productDetailsList.size());
                for (final ProductDetails details : productDetailsList) {
                    Logger.d(TAG, "onProductDetailsResponse: details=" + details.toString());
                    mProductsWithProductDetails.put(details.getProductId(), details);
                }
            }
            // Products the store could not return are only logged with their status code; they
            // never enter the map.
            for(final UnfetchedProduct product : result.getUnfetchedProductList()) {
                Logger.w(TAG, "onProductDetailsResponse: Product not retrieved: "+product.getProductId()+" | Reason (StatusCode) : "+product.getStatusCode());
            }
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onQueryProductDetailsFinished(productDetailsList);
            }

        } else if(mIsQueryRetry){
            mIsQueryRetry = false;
            Logger.w(TAG, "onProductDetailsResponse: already a retry, skip...");
        } else {
            Logger.w(TAG, "onProductDetailsResponse: failure, retry...");
            // Drops any earlier queued retry so at most one retry is pending.
            mHandler.removeCallbacksAndMessages(null);
            // Example: the first query fails, so after 1000 ms it is re-sent with mIsQueryRetry
            // true; if that also fails, the flag is reset and no further retry is scheduled.
            mHandler.postDelayed(() -> {
                // Skips the retry once destroy has nulled the activity or the activity is
                // finishing.
                if(mActivity != null && !mActivity.isFinishing()){
                    mIsQueryRetry = true;
                    queryProductDetailsAsync(BillingClient.ProductType.INAPP, mProductIds);
                }

            }, 1000);
        }
    }

    /**
     * Returns null for ids whose details have not been loaded or that the store did not return.
     */
    public ProductDetails getProductDetail(final String productId) {
        return mProductsWithProductDetails.get(productId);
    }

    public void startSetup(final ArrayList<String> productIds) {
        Logger.d(TAG, "startSetup: ");
        // Stored before connecting so the retry path can reuse the same ids.
        mProductIds = productIds;
        // The runnable only runs when setup reports OK; on failure nothing is queried and the
        // listener hears nothing.
        startServiceConnection(() -> {
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
            Logger.d(TAG, "Setup successful. Querying inventory.");
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, mProductIds);
            queryPurchasesAsync();
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, final List<Purchase> purchases) {
        final int responseCode = result.getResponseCode();
        final int subResponseCode = result.getOnPurchasesUpdatedSubResponseCode();

        Logger.d(TAG, "onPurchasesUpdated: " + responseCode + " (" + subResponseCode + ") " + result.getDebugMessage());

        // Checked before the main response code, so this case short-circuits the switch below.
        if(subResponseCode == 1){
            Logger.w(TAG, "onPurchasesUpdated: Insufficient funds!");
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onInsufficientFunds();
            }
            return;
        }

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Each PURCHASED item is verified and appended to mPurchases; pending ones are
                // skipped, and the listener then gets the whole accumulated list, not just this
                // batch.
                for (final Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                    }
                }
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logger.i(TAG, "onPurchasesUpdated: user cancelled the purchase flow - skipping");
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                Logger.i(TAG, "onPurchasesUpdated: network error - skipping");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Logger.i(TAG, "onPurchasesUpdated: user already owns this item - skipping");
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Logger.w(TAG, "onPurchasesUpdated: " + "Developer error means that Google Play " + "does not recognize the configuration. If you are just getting started, " + "make sure you have configured the application correctly in the " + "Google Play Console. The SKU product ID must match and the APK you " + "are using must be signed with release keys.");
                // falls through to also log the unknown result
            default:
                Logger.w(TAG, "onPurchasesUpdated: Got unknown billingResult: " + result);
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {
        Logger.d(TAG, "acknowledgePurchase: getPurchaseState="+purchase.getPurchaseState() +" isAcknowledged="+purchase.isAcknowledged());

        // Only purchased and not yet acknowledged items are acknowledged, so a repeated delivery
        // does not send a second request.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            Logger.d(TAG, "acknowledgePurchase: required!");

            executeServiceRequest(() -> {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The request may run after a reconnection, by which time destroy may have nulled
                // the client.
                if(mBillingClient == null){
                    return;
                }
                // The acknowledgement result is only logged; a failure is not retried here.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> Logger.d(TAG, "acknowledgePurchase: " + result.getResponseCode() + " " + result.getDebugMessage()));
            });
        }
    }

    /**
     * Start a purchase flow
     */
    public boolean initiatePurchaseFlow(@NonNull final String productId) {
        // Returns false only when details are not loaded; true means the request was queued, not
        // that the flow launched.
        final ProductDetails details = mProductsWithProductDetails.get(productId);
        if (details == null) {
            return false;
        }

        executeServiceRequest(() -> {
            Logger.d(TAG, "Launching in-app purchase flow");
            final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                    .build());

            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // report the purchase if already owned
            if (getPurchaseFromProduct(productId)!=null){
                Logger.d(TAG, "launchBillingFlow: already owning "+productId);
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onPurchaseAlreadyOwned(productId);
                }
            } else if(mBillingClient != null && mActivity != null){
                // This result only reports whether the flow started; the purchase outcome arrives
                // later in onPurchasesUpdated.
                final BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                final int response = responseCode.getResponseCode();
                Logger.d(TAG, "launchBillingFlow: BillingResponse " + response + " " + responseCode.getDebugMessage());
                if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && mBillingUpdatesListener != null){
                    mBillingUpdatesListener.onPurchaseAlreadyOwned(productId);
                }
            }
        });
        return true;
    }

    private Purchase getPurchaseFromProduct(final String productId){
        // Linear scan returning the first purchase whose product list contains the id, or null.
        for(final Purchase purchase : mPurchases){
            if(purchase.getProducts().contains(productId)){
                return purchase;
            }
        }
        return null;
    }

    public Context getContext() {
        // Null after destroy.
        return mActivity;
    }

    // Shutdown the billing manager and clean-up
    public void destroy() {
        Logger.d(TAG, "Destroying the manager.");

        // Connection is ended only when ready; the references are then nulled so queued requests
        // that check the client return early.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mActivity = null;
        mBillingUpdatesListener = null;
        // Cancels a pending product-details retry.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Query the product details for the given product ids
     *
     * @param productType (from BillingClient.ProductType)
     *                    BillingClient.ProductType.INAPP
     *                    BillingClient.ProductType.SUBS
     * @param productIds  the itemIds
     */
    public void queryProductDetailsAsync(@NonNull final String productType, @NonNull final List<String> productIds) {
        executeServiceRequest(() -> {
            // One Product entry per id, all with the same type.
            final ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (final String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
            }
            if(mBillingClient == null){
                return;
            }
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            // The result comes back to onProductDetailsResponse because this class is the response
            // listener.
            mBillingClient.queryProductDetailsAsync(params, this);
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


    /**
     * Verify a purchase, record it and acknowledge it
     *
     * @param purchase a purchased item
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase failing verification is neither recorded nor acknowledged.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Logger.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);

        // Recorded before acknowledging, so it is reported even if the acknowledgement later
        // fails.
        acknowledgePurchase(purchase);
    }

    /**
     * Handle a result from querying of purchases and report an updated list
     *
     * @param purchases from queryPurchasesAsync(BillingClient.ProductType.INAPP).
     */
    private void onQueryPurchasesFinished(final ArrayList<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, then quit
        if (mBillingClient == null) {
            // Destroy ran while the query was in flight.
            Logger.w(TAG, "Billing client was null - quitting");
            return;
        }

        Logger.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();

        // Replays the query result through the same path as live updates, with a built OK result,
        // so only verified PURCHASED items rebuild the list; a failed query passes an empty list
        // and the listener receives an empty list.
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
    }

    /**
     * Start an async query for purchases from a user's Google Play library.
     */
    public void queryPurchasesAsync() {
        executeServiceRequest(() -> {
            // Captured before the async call so the callback can log how long the query took.
            final long startTime = System.currentTimeMillis();

            if(mBillingClient == null){
                return;
            }

            final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

            mBillingClient.queryPurchasesAsync(params, (result, list) -> {
                final int resultCode = result.getResponseCode();
                Logger.d(TAG, "Querying purchases: result code: " + resultCode + " " + result.getDebugMessage());
                Logger.i(TAG, "Querying purchases: elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");

                final ArrayList<Purchase> validPurchases = new ArrayList<>();
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "Querying purchases size: " + list.size());
                    validPurchases.addAll(list);
                } else {
                    Logger.w(TAG, "Got an error response trying to query purchases");
                }

                onQueryPurchasesFinished(validPurchases);
            });
        });
    }

    /**
     *
     * Callback
     * When start connecting, use this callback too to process requests in queue
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener; the runnable runs only inside the OK branch,
        // before the response code is stored.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                final int responseCode = result.getResponseCode();
                Logger.d(TAG, "onBillingSetupFinished: " + responseCode + " " + result.getDebugMessage());
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored for every setup outcome, failures included.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeServiceRequest will start a new connection before running its
                // request.
                mIsServiceConnected = false;
            }
        });
    }

    // Runs the request now if connected, otherwise once the connection is set up
    private void executeServiceRequest(Runnable runnable) {
        // Example: after a disconnect the flag is false, so a purchase-flow request is handed to
        // startServiceConnection and runs only if setup returns OK; otherwise it is dropped.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>
     * Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Fails loudly while the key is still the placeholder instead of rejecting every purchase.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            // Delegates to Security.verifyPurchase; an IOException is logged and treated as an
            // invalid signature.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Logger.e(TAG, "Got an exception trying to validate a purchase", e);
            return false;
        }
    }
}
