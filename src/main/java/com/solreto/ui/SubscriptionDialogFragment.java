/*
 * Shows a dialog that loads subscription offers from the server, lists them, and starts a Play
 * Billing purchase for the one the user taps. onViewCreated builds and connects a BillingClient,
 * reads the publication and magazine ids from the arguments and calls loadSubscriptions. The
 * Retrofit reply lands in onResponse or onFailure, which switch a ViewFlipper between the loading,
 * list and notification pages. A tap runs purchaseSubscription, which queries owned subscriptions,
 * then product details, then launches the billing flow. Billing results reach onPurchasesUpdated,
 * sendPurchase reports each purchase to the server, and SubscriptionCallback notifies the success
 * listener and dismisses the dialog.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.OnItemClickListener;
import app.adapters.SubscriptionAdapter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.solreto.models.ApiError;
import com.solreto.models.Subscription;
import com.solreto.network.PurchaseApi;
import com.solreto.network.RestClient;
import com.solreto.widget.NotificationView;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Acts as its own Retrofit callback for the list request, the notification retry action, the
 * adapter click listener, the billing purchase listener and the button click listener, so all
 * these entry points share the fields below.
 */
public class SubscriptionDialogFragment extends DialogFragment implements Callback<ArrayList<Subscription>>,
    NotificationView.ActionListener, OnItemClickListener, PurchasesUpdatedListener,
    View.OnClickListener {

    /**
     * Pages are chosen by ViewState ordinal, so the flipper's children must be in the order
     * loading, list, notification.
     */
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private SubscriptionAdapter subscriptionAdapter;
    /**
     * Holds only the list request; purchase reports from sendPurchase are never stored here.
     */
    private Call<ArrayList<Subscription>> call;
    private SubscriptionSuccessListener successListener;
    /**
     * Read from the arguments in onViewCreated and used only to filter the list.
     */
    private Integer publicationId;
    /**
     * Passed unchanged to createInAppPurchase; it is null when the one-argument newInstance was
     * used.
     */
    private Integer magazineId;
    private BillingClient billingClient;

    /**
     * LOADING, MAIN and NOTIFICATION map to flipper children 0, 1 and 2, so reordering the
     * constants changes which page each call shows.
     */
    private enum ViewState {LOADING, MAIN, NOTIFICATION}

    interface SubscriptionSuccessListener {
        void onSuccess();
    }

    /**
     * Delegates with a null magazine id, which later reaches createInAppPurchase as null.
     */
    public static SubscriptionDialogFragment newInstance(final Integer publicationId) {
        return SubscriptionDialogFragment.newInstance(publicationId, null);
    }

    public static SubscriptionDialogFragment newInstance(final Integer publicationId,
        final Integer magazineId) {

        // The ids travel in the argument bundle, which the framework restores when it recreates
        // the fragment, and are read back in onViewCreated.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("PUBLICATION_ID", publicationId);
        bundle.putSerializable("MAGAZINE_ID", magazineId);

        final SubscriptionDialogFragment subscriptionDialogFragment =
            new SubscriptionDialogFragment();
        subscriptionDialogFragment.setArguments(bundle);

        return subscriptionDialogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        // The layout must contain the ids looked up in onViewCreated, or those lookups return null
        // and later calls fail.
        return inflater.inflate(R.layout.dialog_subscriptions, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling makes the pending list request end in onFailure with isCanceled true, where it is
        // ignored.
        if (this.call != null) {
            this.call.cancel();
        }

        // The client is only created in onViewCreated, so it is null here if the view was never
        // created.
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }
    }

    @Override
    public void onViewCreated(final View view,
        final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment is passed to the builder and implements onPurchasesUpdated, which receives the purchase
        // results.
        this.billingClient = BillingClient.newBuilder(this.requireActivity()).setListener(this)
            .enablePendingPurchases().build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult d) {
                final int responseCode = d.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // A null publication id disables filtering in onResponse.
        this.publicationId = (Integer) this.requireArguments().getSerializable("PUBLICATION_ID");
        this.magazineId = (Integer) this.requireArguments().getSerializable("MAGAZINE_ID");

        // The alternative-link and terms buttons share one check: both are made visible and wired
        // to onClick only when the alternative URL string resource is non-empty.
        if (!TextUtils.isEmpty(this.getString(R.string.subscription_alternative_url))) {
            final View alternativeURLButton = view.findViewById(R.id.button_alternative);
            alternativeURLButton.setVisibility(View.VISIBLE);
            alternativeURLButton.setOnClickListener(this);
            final View agbButton = view.findViewById(R.id.button_agb);
            agbButton.setVisibility(View.VISIBLE);
            agbButton.setOnClickListener(this);
        }

        this.viewFlipper = view.findViewById(R.id.view_flipper);
        this.notificationView = view.findViewById(R.id.notification_view);

        // Taps on list rows come back through onItemClick.
        this.subscriptionAdapter = new SubscriptionAdapter();
        this.subscriptionAdapter.setClickListener(this);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(this.subscriptionAdapter);

        // Must run after viewFlipper is assigned, because loadSubscriptions switches straight to
        // the loading page.
        this.loadSubscriptions();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(this.getString(R.string.subscriptions_title));
        return dialog;
    }

    @Override
    public void onAction() {
        this.loadSubscriptions();
    }

    @Override
    public void onFailure(final Call<ArrayList<Subscription>> call, final Throwable t) {
        if (call.isCanceled()) {
            return;
        }

        // A network failure shows the offline page with a retry action that calls onAction.
        this.notificationView.setTitle(R.string.notification_no_connection_title);
        this.notificationView.setDescription(R.string.notification_no_connection_description);
        this.notificationView.setAction(R.string.notification_no_connection_action, SubscriptionDialogFragment.this);
        this.notificationView.setIcon(R.drawable.ic_notification_offline);
        this.viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void onResponse(final Call<ArrayList<Subscription>> call, final Response<ArrayList<Subscription>> response) {

        // A non-2xx reply shows the server-error page with retry; a 2xx reply is filtered and then
        // shown.
        if (response.isSuccessful()) {
            final ArrayList<Subscription> subscriptions;

            if (publicationId != null) {
                // requireNonNull throws on a null body here, while without a publication id a null
                // body falls through to the empty page. With publication 7, items with ids [7, 9]
                // and [3] reduce to the first item only.
                subscriptions = SubscriptionDialogFragment.this.filterByPublication(this.publicationId,
                    Objects.requireNonNull(response.body()));
            } else {
                subscriptions = response.body();
            }

            // An empty list, or no items matching the publication, shows the empty page with no
            // retry action set here.
            if (subscriptions != null &&
                subscriptions.size() > 0) {
                this.subscriptionAdapter.addItems(subscriptions);
                this.viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                this.notificationView.setTitle(R.string.subscriptions_empty_title);
                this.notificationView.setDescription(R.string.subscriptions_empty_description);
                this.notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                this.viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            }
        } else {
            this.notificationView.setTitle(R.string.notification_server_error_title);
            this.notificationView.setDescription(R.string.notification_server_error_description);
            this.notificationView.setAction(R.string.notification_server_error_action, SubscriptionDialogFragment.this);
            this.notificationView.setIcon(R.drawable.ic_notification_server_error);
            this.viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onItemClick(final View view, final Object object) {
        // Objects of any other type are ignored, so the adapter can pass other row types without
        // starting a purchase.
        if (object instanceof Subscription) {
            this.purchaseSubscription((Subscription) object);
        }
    }

    private void loadSubscriptions() {
        // Only one list request is live at a time; the old one is cancelled so its late reply is
        // dropped in onFailure.
        if (this.call != null) {
            this.call.cancel();
        }
        // The loading page is shown before the request is queued, so a retry replaces the
        // notification page at once.
        this.viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        this.call = RestClient.createService(PurchaseApi.class).getInAppSubscriptions();
        this.call.enqueue(this);
    }

    /**
     * Keeps the input order; contains compares by equals, so the int is boxed and matched by value
     * against the stored ids.
     */
    private ArrayList<Subscription> filterByPublication(final int publicationId,
        final ArrayList<Subscription> subscriptions) {

        final ArrayList<Subscription> filtered = new ArrayList<>();

        for (final Subscription subscription : subscriptions) {
            if (subscription.getPublicationIds().contains(publicationId)) {
                filtered.add(subscription);
            }
        }

        return filtered;
    }

    public void setSuccessListener(final SubscriptionSuccessListener successListener) {
        this.successListener = successListener;
    }

    /**
     * The product query params are built now but used only after the owned-subscription query
     * returns, because they are passed through the lambda to onPurchasesQueried.
     */
    private void purchaseSubscription(final Subscription subscription) {
        final QueryProductDetailsParams.Product productParams = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subscription.getIdentifier())
            .setProductType("subs")
            .build();

        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.of(productParams))
            .build();

        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(),
                (billingResult, purchasesList) -> this.onPurchasesQueried(params, billingResult, purchasesList)
            );
    }

    private void onPurchasesQueried(QueryProductDetailsParams params, BillingResult ignored,
        List<Purchase> list) {
        // Collects the first product id of each auto-renewing purchase; launchBillingFlow uses
        // only the first entry.
        final ArrayList<String> tokens = new ArrayList<>();

        // Only purchases whose isAutoRenewing() is true contribute, each with the first entry of its getProducts() list.
        for (final Purchase purchase : list) {
            if (purchase.isAutoRenewing()) {
                tokens.add(purchase.getProducts().get(0));
            }
        }

        // The billing result of the purchases query is not checked; the collected list is captured
        // and carried into launchBillingFlow.
        this.billingClient.queryProductDetailsAsync(params, (billingResult, productDetails) -> this.launchBillingFlow(tokens, billingResult,
            productDetails));
    }

    private void launchBillingFlow(ArrayList<String> tokens,
        final BillingResult ignored, List<ProductDetails> productDetails) {
        // An empty or null first detail ends the purchase silently, with no message and no page
        // change.
        if (productDetails.isEmpty() || productDetails.get(0) == null) {
            return;
        }

        // Only the first product and its first offer are used; requireNonNull throws if getSubscriptionOfferDetails() is
        // null.
        final String offerToken = Objects.requireNonNull(productDetails.get(0).getSubscriptionOfferDetails())
            .get(0).getOfferToken();

        // Built with exactly one entry, for the first product returned.
        final ImmutableList productDetailsParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails.get(0))
            .setOfferToken(offerToken)
            .build());

        BillingFlowParams.Builder billingFlowParamsBuilder;

        // An existing auto-renewing subscription is replaced by the new one
        if (!tokens.isEmpty()) {
            // Only the first collected entry is passed as the old token, even when several
            // auto-renewing purchases were found.
            final BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(tokens.get(0))
                .setReplaceProrationMode(4);
            billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setSubscriptionUpdateParams(subscriptionUpdateParamsBuilder.build());
        } else {
            billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams);
        }

        final BillingFlowParams billingFlowParams = billingFlowParamsBuilder
            .build();
        // requireActivity throws if the fragment has been detached by the time the details query
        // returns.
        this.billingClient.launchBillingFlow(this.requireActivity(), billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(final BillingResult d, final List<Purchase> list) {
        // Any response code other than 0 returns here without contacting the server.
        if (d.getResponseCode() != 0) {
            return;
        }

        if (list == null) {
            return;
        }

        // Each purchase in the list is reported in its own request, and each reply runs a separate
        // SubscriptionCallback.
        for (final Purchase purchase : list) {
            this.sendPurchase(purchase);
        }
    }

    private void sendPurchase(final Purchase purchase) {
        // Only the first product id of the purchase is sent, together with its token, package name
        // and the possibly null magazineId.
        RestClient.createService(PurchaseApi.class).createInAppPurchase(purchase.getProducts().get(0), purchase.getPurchaseToken(),
            purchase.getPackageName(), this.magazineId).enqueue(new SubscriptionCallback());
    }

    /**
     * These calls are not stored in call, so they can complete after the view is gone; all UI work
     * is therefore gated on isAdded().
     */
    private class SubscriptionCallback implements Callback {
        @Override
        public void onResponse(final Call call,
            final Response response) {
            // On a 2xx reply the listener runs before the dismissal, so it runs even if the
            // fragment is no longer added.
            if (response.isSuccessful()) {
                // The listener is notified even when isAdded() is false; only the dismissal and the
                // view change depend on it.
                if (successListener != null) {
                    SubscriptionDialogFragment.this.successListener.onSuccess();
                }
                if (SubscriptionDialogFragment.this.isAdded()) {
                    dismiss();
                }
            } else {
                // The error body is parsed before the isAdded check, so it is parsed even when no
                // toast can be shown.
                final ApiError apiError =
                    RestClient.parseError(SubscriptionDialogFragment.this.getActivity(), response.errorBody());
                if (SubscriptionDialogFragment.this.isAdded()) {
                    Toast.makeText(SubscriptionDialogFragment.this.getActivity(), apiError.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
            }

            // Runs after both branches, so the list page returns whether the report succeeded or
            // failed, provided the fragment is still added.
            if (SubscriptionDialogFragment.this.isAdded()) {
                SubscriptionDialogFragment.this.viewFlipper.setDisplayedChild(
                    ViewState.MAIN.ordinal());
            }
        }

        @Override
        public void onFailure(final Call call, final Throwable t) {
            // A cancelled call returns here with no toast and no page change.
            if (call.isCanceled()) {
                return;
            }
            if (SubscriptionDialogFragment.this.isAdded()) {
                Toast.makeText(SubscriptionDialogFragment.this.getActivity(),
                    R.string.error_no_connection_description, Toast.LENGTH_LONG).show();
                SubscriptionDialogFragment.this.viewFlipper.setDisplayedChild(
                    ViewState.MAIN.ordinal());
            }
        }
    }

    @Override public void onClick(View view) {
        // The two ids are checked separately, but a view has only one id, so at most one branch
        // runs per tap.
        if (view.getId() == R.id.button_alternative) {
            // ACTION_VIEW hands the alternative URL to whichever app on the device handles it.
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(this.getString(R.string.subscription_alternative_url)));
            this.startActivity(browserIntent);
        }

        if (view.getId() == R.id.button_agb) {
            // The terms page opens inside the app's WebViewActivity with the settings title and
            // the terms URL string.
            final Intent intent = WebViewActivity.intentForTitleUrl(this.getContext(),
                this.getString(R.string.settings_about_agb),
                this.getString(R.string.agb_url));
            this.startActivity(intent);
        }
    }
}
