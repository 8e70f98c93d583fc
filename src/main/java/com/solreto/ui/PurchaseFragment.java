/*
 * Shows the ways to get access to a Product passed in the arguments, and runs the Play Billing
 * purchase. Buttons and a flipper with BUTTONS and LOADING children, indexed by enum ordinal, form
 * the screen. Which buttons appear depends on the billing key string, config booleans, login
 * state, listeners and product fields. The purchase button queries the product details and
 * launches the billing flow. The billing client then reports to onPurchasesUpdated, each purchased
 * item is consumed, and the signed purchase data is sent to the server, whose answer arrives in
 * onResponse or onFailure. Server success, a redeemed voucher, a subscription success and a
 * submitted free read all end by calling PurchaseListener.onPurchaseFinished.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.AuthSession;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.solreto.models.ApiError;
import com.solreto.models.Product;
import com.solreto.network.PurchaseApi;
import com.solreto.network.RestClient;
import com.vocediferrara.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import java.util.Iterator;
import java.util.List;

import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

public class PurchaseFragment extends Fragment implements View.OnClickListener, Callback, VoucherDialogFragment.VoucherRedeemedListener, SubscriptionDialogFragment.SubscriptionSuccessListener, PurchasesUpdatedListener, FreeReadDialog.FreeReadListener {
    private enum ViewState {
        BUTTONS,
        LOADING
    }

    public interface PurchaseListener {
        void onPurchaseFinished();
        void onLoginRequested();
    }

    public interface PreviewListener {
        void onPreview();
    }

    /**
     * Built in onViewCreated with this fragment as the purchases listener, and closed in
     * onDestroy.
     */
    private BillingClient billingClient;
    private PurchaseListener listener;
    private PreviewListener previewListener;
    /**
     * Holds the most recent server verification call. When several purchases are verified, it
     * keeps only the last.
     */
    private Call call;
    private ViewFlipper flipper;
    private Product product;
    /**
     * This is 0 when the arguments carry no id, because getInt defaults to 0. The subscriptions
     * button needs a value above 0.
     */
    private int subscriptionPublicationId;

    private void consumePurchase(Purchase purchase) {
        // The loading view stays up until the server answers. Only an error or a failure switches
        // back to BUTTONS.
        flipper.setDisplayedChild(ViewState.LOADING.ordinal());

        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
            .build();
        // Verification starts from the consume callback whatever result code the consume reports.
        billingClient.consumeAsync(params, (billingResult, outToken) -> PurchaseFragment.this.verifyPurchase(purchase, billingResult, outToken));
    }

    /**
     * The server call's outcome arrives in onResponse or onFailure. billingResult and token are not read here.
     */
    private void verifyPurchase(Purchase purchase, BillingResult billingResult, String token) {
        PurchaseApi api = RestClient.createService(PurchaseApi.class);
        // The purchase's original JSON bytes are Base64-encoded with DEFAULT flags, which wrap
        // long output with line breaks. The signature is sent as given.
        String signedData = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
        // The magazine id is sent as a string, together with the encoded data.
        call = api.createGooglePurchase(String.valueOf(product.getMagazineId()), signedData, purchase.getSignature());
        call.enqueue(this);
    }

    private void startBillingFlow(BillingResult billingResult, List productsDetailsList) {
        // If no details come back for the product id, the purchase button does nothing further and
        // the user sees no change.
        if (productsDetailsList.isEmpty() || productsDetailsList.get(0) == null) {
            return;
        }
        // Only the first product details entry is used for the flow.
        ImmutableList params = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails((ProductDetails) productsDetailsList.get(0))
                .build()
        );
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(params)
            .build();
        // The result of the flow is not returned here. It reaches onPurchasesUpdated through the
        // listener set on the client.
        billingClient.launchBillingFlow(requireActivity(), flowParams);
    }

    private void openActionLink(Product.Action action, View view) {
        // The action's label becomes the web view title and its link the page to load.
        startActivity(WebViewActivity.intentForTitleUrl(getContext(), action.getLabel(), action.getLink()));
    }

    public static PurchaseFragment newInstance(Product product) {
        Bundle args = new Bundle();
        // Without a subscription id, getInt later returns 0, so the subscriptions button stays
        // hidden.
        args.putSerializable("PRODUCT", product);

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With an id of 5, for example, the subscriptions button can appear, and the dialog receives 5
     * with the magazine id.
     */
    public static PurchaseFragment newInstance(Product product, int subscriptionPublicationId) {
        Bundle args = new Bundle();
        args.putSerializable("PRODUCT", product);
        args.putInt("SUBSCRIPTION_PUBLICATION_ID", subscriptionPublicationId);

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showVoucherDialog() {
        VoucherDialogFragment dialog = new VoucherDialogFragment();
        // The voucher dialog reports back through onRedeemed.
        dialog.setListener(this);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        Objects.requireNonNull(fragmentManager);
        dialog.show(fragmentManager, "voucher");
    }

    private void showFreeReadDialog() {
        if (product == null) {
            return;
        }

        // The free-read button is shown only when this action is non-null, so it is normally set
        // when reached from a click.
        Product.Action action = product.getFreeReadAction();
        FreeReadDialog dialog = FreeReadDialog.newInstance(product.getMagazineId(), action.getTitle(),
                  action.getText(), action.getLink());
        // The dialog reports back through onFreeReadSubmitted.
        dialog.setListener(this);

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        Objects.requireNonNull(fragmentManager);
        dialog.show(fragmentManager, "freeRead");
    }

    private void showSubscriptionsDialog() {
        // Unlike the voucher and free-read dialogs, which use the activity's fragment manager,
        // this dialog uses the parent fragment manager.
        SubscriptionDialogFragment dialog = SubscriptionDialogFragment.
            newInstance(subscriptionPublicationId, product.getMagazineId());
        dialog.setSuccessListener(this);
        dialog.show(getParentFragmentManager(), "subscriptions");
    }

    private void queryProductDetails() {
        QueryProductDetailsParams.Product queryProduct = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(product.getGooglePlayId())
            .setProductType("inapp")
            .build();
        ImmutableList products = ImmutableList.of(
            queryProduct
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();
        // The details list goes to startBillingFlow, which uses only its first entry.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> PurchaseFragment.this.startBillingFlow(billingResult, productDetailsList));
    }

    /**
     * This is invoked by the billing client because of setListener(this). A purchase is consumed
     * only when the result code is OK and its getPurchaseState() is 1.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // A null purchase list ends handling at once.
        if (purchases == null) {
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Each qualifying purchase is consumed and verified separately. For two purchases, two
            // server calls start, and call keeps the second.
            Iterator iter = purchases.iterator();
            while (iter.hasNext()) {
                Purchase purchase = (Purchase) iter.next();
                if (purchase.getPurchaseState() == 1) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // The server answer can arrive after the fragment is detached. Stopping here avoids a
        // Toast and view change without an activity.
        if (call.isCanceled() || !isAdded()) {
            return;
        }

        Toast.makeText(getActivity(), R.string.error_no_connection_description, Toast.LENGTH_LONG).show();
        // Returning to the buttons lets the user try again.
        flipper.setDisplayedChild(ViewState.BUTTONS.ordinal());
    }

    @Override
    public void onFreeReadSubmitted() {
        if (listener != null) {
            listener.onPurchaseFinished();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // When isSuccessful() is true, only the listener is notified, and the flipper stays on the loading
        // view.
        if (response.isSuccessful()) {
            if (listener != null) {
                listener.onPurchaseFinished();
            }
        } else {
            if (isAdded()) {
                // The error body is parsed into an ApiError, and its message is shown to the user.
                ApiError error = RestClient.parseError(getContext(), response.errorBody());
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                flipper.setDisplayedChild(ViewState.BUTTONS.ordinal());
            }
        }
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void setPreviewListener(PreviewListener listener) {
        this.previewListener = listener;
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_purchase, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onRedeemed() {
        // A redeemed voucher counts as a finished purchase for the listener.
        if (listener != null) { listener.onPurchaseFinished(); }
    }

    @Override
    public void onSuccess() {
        if (listener != null) {
            listener.onPurchaseFinished();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // An empty key hides every billing-based option: the login info text, the subscriptions
        // button and the purchase layout.
        String billingPublicKey = getString(R.string.billing_public_key);

        product = (Product)requireArguments().getSerializable("PRODUCT");
        // This is 0 when newInstance(Product) was used.
        subscriptionPublicationId = requireArguments().getInt("SUBSCRIPTION_PUBLICATION_ID");

        flipper = view.findViewById(R.id.view_flipper);
        TextView titleTextView = view.findViewById(R.id.text_view_title);
        View coverView = view.findViewById(R.id.card_view_cover);
        ImageView imageView = view.findViewById(R.id.image_view_cover);
        TextView reasonTextView = view.findViewById(R.id.text_view_reason);

        reasonTextView.setText(product.getReason());

        // The login info appears only for a product that is neither free read nor priced. For
        // example, price 0 with free read off shows it.
        if (!billingPublicKey.isEmpty() && !product.getIsFreeRead() && product.getPrice() == 0) {
            view.findViewById(R.id.text_view_login_info).setVisibility(View.VISIBLE);
        }

        if (!billingPublicKey.isEmpty() && getResources().getBoolean(R.bool.enable_subscriptions) && subscriptionPublicationId > 0) {
            Button button = view.findViewById(R.id.button_subscriptions);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        // The login button appears only when no session is logged in, and its click goes to
        // onLoginRequested.
        if (!AuthSession.isLoggedIn(requireActivity())) {
            View button = view.findViewById(R.id.button_login);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        if (getResources().getBoolean(R.bool.enable_vouchers)) {
            Button button = view.findViewById(R.id.button_voucher);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        // A price of 0 hides the purchase layout even when billing is configured.
        if (!billingPublicKey.isEmpty() && product.getPrice() != 0) {
            Button button = view.findViewById(R.id.button_purchase);
            view.findViewById(R.id.layout_purchase).setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
            // The price fills the formatted button label. For example, a price of 3 is placed into
            // the prepare_magazine_purchase format string.
            button.setText(String.format(getString(R.string.prepare_magazine_purchase), product.getPrice()));
        }

        // The preview listener must be set before the view is created, or the preview button stays
        // hidden.
        if (previewListener != null) {
            View button = view.findViewById(R.id.button_preview);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        Product.Action action = product.getFreeReadAction();
        if (action != null) {
            Button button = view.findViewById(R.id.button_free_read);
            button.setText(action.getLabel());
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }

        List<Product.Action> actions = product.getActions();
        if (actions != null && actions.size() > 0) {
            ViewGroup layout = view.findViewById(R.id.layout_actions);
            for (Product.Action linkAction : actions) {
                // Free-read actions are skipped here because the dedicated free-read button above
                // handles them.
                if (linkAction.getType().equals("free_read")) {
                    continue;
                }
                // Each other action gets a full-width themed button that opens its link in the web
                // view.
                Button button = new Button(new ContextThemeWrapper(getContext(), R.style.AppTheme_Button));
                button.setText(linkAction.getLabel());
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                button.setOnClickListener(clickedView -> PurchaseFragment.this.openActionLink(linkAction, clickedView));
                layout.addView(button);
            }
            layout.setVisibility(View.VISIBLE);
        }

        // The cover card stays hidden when the product has no image URL.
        if (product.getImageUrl() != null) {
            coverView.setVisibility(View.VISIBLE);
            new Picasso.Builder(imageView.getContext())
                .build()
                .load(product.getImageUrl())
                .into(imageView);
        }

        titleTextView.setText(product.getTitle());

        // Pending purchases are enabled, and this fragment receives purchase updates.
        billingClient = BillingClient.newBuilder(requireActivity())
            .setListener(this)
            .enablePendingPurchases()
            .build();

        // After a successful setup, existing INAPP purchases with getPurchaseState() equal to 1 are consumed and
        // verified the same way as new ones. After a disconnect, the only action is a log entry.
        billingClient.startConnection(
            new BillingClientStateListener() {
                // This uses the same state-1 filter as onPurchasesUpdated, so purchases found at
                // startup go through consume and server verification.
                private void handlePurchases(BillingResult billingResult, List purchases) {
                    Iterator iter = purchases.iterator();
                    while (iter.hasNext()) {
                        Purchase purchase = (Purchase) iter.next();
                        if (purchase.getPurchaseState() == 1) {
                            consumePurchase(purchase);
                        }
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                        billingClient.queryPurchasesAsync(params, (result, purchases) -> handlePurchases(result, purchases));
                    } else {
                        Log.d("PurchaseFragment", "onBillingSetupFinished " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("PurchaseFragment", "onBillingServiceDisconnected");
                }
            }
        );
    }

    @Override
    public void onClick(View view) {
        // Preview and login clicks do nothing when their listener is null. Other ids match no
        // branch and are ignored.
        int viewId = view.getId();

        if (viewId == R.id.button_purchase) {
            queryProductDetails();
        } else if (viewId == R.id.button_voucher) {
            showVoucherDialog();
        } else if (viewId == R.id.button_preview && previewListener != null) {
            previewListener.onPreview();
        } else if (viewId == R.id.button_subscriptions) {
            showSubscriptionsDialog();
        } else if (viewId == R.id.button_login && listener != null) {
            listener.onLoginRequested();
        } else if (viewId == R.id.button_free_read) {
            showFreeReadDialog();
        }
    }
}
