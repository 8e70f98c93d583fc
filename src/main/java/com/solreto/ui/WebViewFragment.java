/*
 * Shows one URL in a WebView with JavaScript, DOM storage and multiple windows on, and routes
 * links the page opens to other apps or to new screens instead of loading them in place. Arguments
 * from newInstance give the URL, whether to clear cookies first, and whether to close the host
 * activity after opening a web link. The chrome client turns new-window requests into outside
 * views and script alerts and confirms into dialogs; the view client intercepts navigation in
 * handleUrlOverride, toggles the progress bar and reports each finished page's title to the
 * TitleListener. Without a network the offline page is loaded instead, and the WebView is paused,
 * resumed and destroyed along with the fragment.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.AuthSession;
import app.core.LocationHelper;

import com.vocediferrara.R;

import java.util.Objects;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends Fragment {

    /**
     * Receives the href of a tapped linked image, which WebView puts into the message's data
     * bundle under url, and opens it with ACTION_VIEW.
     */
    private static class UrlMessageHandler extends Handler {

        private final Context context;

        public UrlMessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.getData().get("url");
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        }
    }

    public static WebViewFragment newInstance(String url, boolean clearCookies, boolean close) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putBoolean("CLEAR_COOKIES", clearCookies);
        bundle.putBoolean("CLOSE", close);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public interface TitleListener {
        void onPageTitleChanged(String title);
    }

    private TitleListener titleListener;
    private WebView webView;

    /**
     * Counts a network that is still connecting as available; a missing ConnectivityManager or no
     * active network gives false.
     */
    private boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        if (connectivityManager == null) {
            return false;
        }

        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the shared CookieManager, not just this page's; null means no
        // completion callback.
        cookieManager.removeAllCookies(null);
    }

    public void setTitleListener(TitleListener listener) {
        this.titleListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        // Child views are detached before destroy, and the field is nulled so onPause and onResume
        // skip the WebView afterward.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        // Resumes the WebView before the fragment's own resume, the reverse of onPause, which
        // pauses it after.
        if (webView != null) {
            webView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        String url = requireArguments().getString("URL");
        boolean clearCookies = requireArguments().getBoolean("CLEAR_COOKIES", false);
        final boolean close = requireArguments().getBoolean("CLOSE", false);

        if (clearCookies) {
            this.clearCookies();
        }

        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        webView = view.findViewById(R.id.web_view);

        final WebSettings settings = webView.getSettings();
        settings.setNeedInitialFocus(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Multiple windows have to be on for onCreateWindow below to be called.
        settings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The hit-test result describes what the user last touched, which decides how the
                // new window's target is found.
                WebView.HitTestResult result = view.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // Linked images: the link target is delivered asynchronously to the handler
                    Handler handler = new UrlMessageHandler(getContext());
                    Message message = handler.obtainMessage();

                    // requestFocusNodeHref fills the message with the link and sends it to the
                    // handler, which opens it.
                    webView.requestFocusNodeHref(message);
                } else {
                    String data = result.getExtra();
                    Context context = view.getContext();

                    // A window opened by script without a tap on a link has no extra.
                    if (data != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                        context.startActivity(browserIntent);
                    }
                }

                // The default returns false, so no new WebView is made; the link is only opened
                // outside.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.alert_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.okay, (dialog, which) -> ignoreDialog(dialog, which))
                        .create()
                        .show();

                // The alert is confirmed at once, so the page's script carries on without waiting
                // for OK.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The page's confirm() waits until one of the three handlers below confirms or
                // cancels the result; back or a tap outside the dialog cancels it.
                new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.coupon_redeem)
                    .setMessage(message)
                    .setOnCancelListener(dialog -> cancelJsResult(result, dialog))
                    .setPositiveButton(R.string.okay, (dialog, which) -> confirmJsResult(result, dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> cancelJsResultWithButton(result, dialog, which))
                    .create()
                    .show();

                // Returning true tells WebView the dialog is handled here.
                return true;
            }

            private void cancelJsResult(JsResult jsResult, DialogInterface dialog) {
                jsResult.cancel();
            }

            private void ignoreDialog(DialogInterface dialog, int which) {
                // NOOP
            }

            private void confirmJsResult(JsResult jsResult, DialogInterface dialog, int which) {
                jsResult.confirm();
            }

            private void cancelJsResultWithButton(JsResult jsResult, DialogInterface dialog, int which) {
                jsResult.cancel();
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            private boolean handleUrlOverride(WebView view, String url, boolean isRedirect) {
                // Once detached, false lets WebView load the URL itself, since startActivity and
                // resources need an attached fragment.
                if (getView() == null || !isAdded()) {
                    return false;
                }

                // The pattern comes from a resource, and its group 1 has to capture the magazine
                // id as decimal digits, or parseInt throws.
                Pattern pattern = Pattern.compile(requireContext().getString(R.string.deep_linking_parsing_regex));
                Matcher matcher = pattern.matcher(url);

                // Checks run in order and the first match wins, so a mailto or tel link never
                // reaches the deep link or maps checks.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (matcher.find() && url.contains(getString(R.string.deep_linking_host))) {
                    int magazineId = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                    openPrepareMagazine(magazineId);
                    return true;
                } else if (url.contains("maps")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http")) {
                    boolean couponUses = url.contains("coupon_uses/");

                    // Server redirects load in place unless they lead to coupon_uses/, which
                    // always opens a new screen.
                    if (isRedirect && !couponUses) {
                        return false;
                    }

                    // A page title containing the deep linking host is dropped, leaving an empty
                    // toolbar title for the new screen.
                    String title = Objects.requireNonNull(view.getTitle()).contains(getString(R.string.deep_linking_host)) ? "" : view.getTitle();

                    // The new URL gets the locale and then the location appended, in that order.
                    String appendedUrl = LocationHelper.appendLocation(getContext(), AuthSession.buildUrlWithLocale(getContext(), url, true));

                    // For example, a link containing coupon_uses/ opens with view type 2 and close
                    // on, so the new screen has no toolbar or back and this activity finishes; any
                    // other http link uses view type 0 and finishes this one only when CLOSE was
                    // set. Type 1 makes the next screen use this same fragment class, with cookies
                    // cleared first.
                    int viewType = couponUses ? 2 : 0;
                    int type = 1;
                    startActivity(WebViewActivity.buildIntentWithClose(getContext(), title, appendedUrl, true, false, viewType, type, couponUses));

                    if (close || couponUses) {
                        requireActivity().finish();
                    }

                    return true;
                }

                // Anything else, e.g. an unknown scheme, is neither loaded nor opened.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrlOverride(view, url, request.isRedirect());
            }

            // Older callback without a redirect flag, so every URL is treated as a direct
            // navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlOverride(view, url, false);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Shows the WebView and hides the progress bar on every finished page, then
                // reports that page's title.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (titleListener != null) {
                    titleListener.onPageTitleChanged(view.getTitle());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a lost network loads the offline page; other errors leave the WebView as it
                // is.
                if (getView() == null || !isAdded()) {
                    return;
                }

                if (!isNetworkAvailable(requireContext())) {
                    webView.loadUrl(getString(R.string.webview_offline_location));
                }
            }
        });

        // Without a network the requested URL is never loaded and no headers are built.
        if (!isNetworkAvailable(requireActivity())) {
            if (isAdded()) {
                webView.loadUrl(getString(R.string.webview_offline_location));
            }

            return;
        }

        Map<String, String> headers = new HashMap<>();
        // Sends only the language code, e.g. it for an Italian locale, with no region.
        headers.put("Accept-Language", Locale.getDefault().getLanguage());

        if (isAdded()) {
            // These headers go only with this first load; pages the user follows later do not
            // carry them.
            headers.put("User-Agent", getString(R.string.app_key) + "-App");
        }

        // The URL argument is required; a missing one throws here.
        webView.loadUrl(Objects.requireNonNull(url), headers);
    }

    private void openPrepareMagazine(int magazineId) {
        // Reached from deep links whose captured id names the magazine to prepare.
        startActivity(PrepareMagazineActivity.newIntent(getContext(), magazineId));
    }
}
