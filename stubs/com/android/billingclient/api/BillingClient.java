// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (not served here).
// It answers as a store where nothing was bought: the connection succeeds, product details come
// back for the ids asked, queries find no purchase and a billing flow ends with USER_CANCELED.
// Only a test's own call (addTestPurchase) puts a purchase in. Answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases a test put in, with the product type each was bought as. */
    private static final List<Object[]> testPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: puts a purchase in, as if it had been bought as the given product type.
     * Queries of that type find it, a billing flow for one of its products ends with it, and
     * consuming its token takes it out.
     */
    public static void addTestPurchase(String productType, Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(new Object[]{productType, purchase});
        }
    }

    /** For tests only: takes out every purchase a test put in. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = result();
        List<Purchase> found = new ArrayList<>();
        if (connected) {
            synchronized (testPurchases) {
                for (Object[] entry : testPurchases) {
                    if (entry[0].equals(params.productType)) {
                        found.add((Purchase) entry[1]);
                    }
                }
            }
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = result();
        List<ProductDetails> details = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(result, details));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = result();
        if (connected) {
            synchronized (testPurchases) {
                testPurchases.removeIf(entry -> ((Purchase) entry[1]).getPurchaseToken().equals(params.purchaseToken));
            }
        }
        handler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * The flow ends with the purchase a test put in for the product, else with USER_CANCELED and
     * no purchase. The outcome goes to the client's PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (!connected) {
            return result;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase bought = null;
        synchronized (testPurchases) {
            for (Object[] entry : testPurchases) {
                if (((Purchase) entry[1]).getProducts().contains(productId)) {
                    bought = (Purchase) entry[1];
                }
            }
        }
        if (bought != null) {
            List<Purchase> purchases = Collections.singletonList(bought);
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return result;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
