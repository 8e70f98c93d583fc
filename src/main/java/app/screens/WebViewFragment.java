/*
 * Hosts a WebView that loads a URL from the arguments and decides for each navigation whether to
 * stay in the page, open a native screen, or pass the URL to another app. onViewCreated reads URL,
 * CLEAR_COOKIES, INTERNAL and TYPE, then sets up settings, a chrome client and a web client, and
 * does the first load with headers, or loads an offline page when there is no network.
 * shouldOpenUrl routes links by a fixed order of checks, and the page-start and page-finish
 * callbacks update the progress bar and the optional WebPageListener. The lifecycle methods pass
 * pause, resume and destroy to the WebView, and webView is null once onDestroy has run.
 */
package app.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solreto.models.AuthToken;
import com.solreto.ui.PrepareMagazineActivity;
import com.vocediferrara.R;

import webview.WebPageListener;

import java.util.Objects;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AuthSession;

public class WebViewFragment extends Fragment {
  /**
   * onPageFinished uses this to ignore a second finish callback for the same URL. It changes only
   * when a different URL finishes.
   */
  private String loadedUrl  = null;
  private WebView webView;
  private TextToSpeech textToSpeech;
  private WebPageListener pageListener;

  /**
   * A no-op once webView has been nulled in onDestroy, so late calls after teardown are harmless.
   */
  private void evaluateJs(String script) {
    if (webView == null) {
      return;
    }
    webView.evaluateJavascript(script, null);
  }

  /**
   * Only valid while webView is set; after onDestroy it is null.
   */
  private String currentUrl() {
    return webView.getUrl();
  }

  /**
   * Returns false when the system service is missing; otherwise it needs an active network that is
   * both available and connected or connecting.
   */
  private boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }
    return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable()
        && manager.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  private boolean isStartHost(String url) {
    final String startUrl = requireArguments().getString("URL");
    if (startUrl == null) {
      return false;
    }
    final String host = Uri.parse(url).getHost();
    final String startHost = Uri.parse(startUrl).getHost();
    return host != null && host.equalsIgnoreCase(startHost);
  }

  /**
   * The hosting activity finishes even when no token can be parsed from the URL, so a failed login
   * also closes the screen.
   */
  private void finishExternalLogin(String url) {
    final AuthToken authToken = AuthSession.parseAuthToken(url);
    if (authToken != null) {
      AuthSession.saveAuthToken(requireActivity(), authToken);
    }
    requireActivity().finish();
  }

  /**
   * Always sets arguments, so requireArguments in onViewCreated cannot throw. Without TYPE,
   * onViewCreated uses -1, which turns off both the login-success branch and the title update.
   */
  public static WebViewFragment newInstance(String url, boolean clearCookies,
      boolean internal) {
    Bundle arguments = new Bundle();
    arguments.putString("URL", url);
    arguments.putBoolean("CLEAR_COOKIES", clearCookies);
    arguments.putBoolean("INTERNAL", internal);
    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * TYPE 2 turns on external-login handling in shouldOpenUrl, and TYPE 3 makes onPageFinished copy
   * the page title into the action bar.
   */
  public static WebViewFragment newInstance(String url, boolean clearCookies,
      boolean internal, int type) {
    Bundle arguments = new Bundle();
    arguments.putString("URL", url);
    arguments.putBoolean("CLEAR_COOKIES", clearCookies);
    arguments.putBoolean("INTERNAL", internal);
    arguments.putInt("TYPE", type);
    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  private void openArticle(int articleId) {
    startActivity(ArticleIntents.newIntent(requireContext(), articleId));
  }

  private void openMagazine(int magazineId) {
    startActivity(PrepareMagazineActivity.newIntent(getContext(), magazineId));
  }

  private void setTitleText(String title) {
    if (getActivity() instanceof AppCompatActivity) {
      // Throws if getSupportActionBar() returns null. Hosts that are not an AppCompatActivity are
      // skipped without error.
      Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle(title);
    }
  }

  /**
   * Removes every cookie in the app's WebView cookie store, not just this site's. The null
   * callback means the call does not wait for removal to finish.
   */
  public void clearCookies() {
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookies(null);
  }

  /**
   * These helpers use webView directly, so callers must only use them between onViewCreated and
   * onDestroy.
   */
  protected void goBack() {
    if (webView.canGoBack()) {
      webView.goBack();
    }
  }

  protected void goForward() {
    if (webView.canGoForward()) {
      webView.goForward();
    }
  }

  protected void loadUrl(String url) {
    webView.loadUrl(url);
  }

  protected void reloadPage() {
    this.webView.reload();
  }

  protected void setPageListener(WebPageListener pageListener) {
    this.pageListener = pageListener;
  }

  protected void shareUrl() {
    String url = currentUrl();
    // The WebView returns no URL before its first load; sharing is skipped in that case.
    if (url == null || url.isEmpty()) {
      return;
    }

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, url);
    intent.setType("text/plain");
    startActivity(Intent.createChooser(intent, null));
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_web_view, container, false);
  }

  @Override
  public void onDestroy() {
    // Child views are removed before destroy, and the field is cleared so evaluateJs turns later
    // calls into no-ops.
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
    if (textToSpeech != null) {
      textToSpeech.stop();
    }
  }

  @Override
  public void onResume() {
    if (webView != null) {
      webView.onResume();
    }
    // Tells the page that speech has ended, matching the speech stop in onPause.
    evaluateJs("TextToSpeechCallbacks.onEnd();");
    super.onResume();
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    final String url = requireArguments().getString("URL");
    final boolean clearCookies = requireArguments().getBoolean("CLEAR_COOKIES", false);
    final boolean internal = requireArguments().getBoolean("INTERNAL", false);
    // Defaults to -1 for fragments made with the three-argument newInstance.
    final int type = requireArguments().getInt("TYPE", -1);
    if (clearCookies) {
      clearCookies();
    }

    final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
    webView = view.findViewById(R.id.web_view);

    WebSettings webSettings = webView.getSettings();
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setNeedInitialFocus(false);
    webSettings.setSupportMultipleWindows(true);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // result.confirm() runs as soon as the dialog is shown, so the page's script carries on
        // without waiting for OK; the button only closes the dialog.
        new AlertDialog.Builder(view.getContext()).setTitle(R.string.alert_title).setMessage(message)
            .setPositiveButton(R.string.okay, (dialogInterface, i) -> dismissAlert(dialogInterface, i)).create()
            .show();
        result.confirm();
        return true;
      }

      private static void dismissAlert(DialogInterface dialogInterface, int i) {
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Guards against callbacks after the fragment has left its view or host, where
        // requireContext and getString would throw. An error while the network is up leaves the
        // page as it is; only an offline error switches to the offline page.
        if (getView() != null && isAdded()) {
          if (!isNetworkAvailable(requireContext())) {
            webView.loadUrl(getString(R.string.webview_offline_location));
          }
          if (pageListener != null) {
            pageListener.updateButtons(webView.canGoBack(), webView.canGoForward());
          }
        }
      }

      // Requests to the consent manager host get an empty page
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (request.getUrl() != null && request.getUrl().getHost() != null && request.getUrl()
            .getHost().equals("quantcast.mgr.consensu.org")) {
          Log.d("shouldInterceptRequest", request.getUrl().toString());
          return new WebResourceResponse("text/html", "utf-8",
              new ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d("SHIT URL Loading", url);
        // Both overrides go through shouldOpenUrl, so the request-based and string-based callbacks
        // route the same way. Returning true keeps the WebView from loading the URL itself.
        return shouldOpenUrl(view, request.getUrl().toString());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Login success URLs carry the auth token
        if (!url.contains("external_login/success")) {
          Log.d("SHIT URL Loading", url);
        }
        return shouldOpenUrl(view, url);
      }

      private boolean shouldOpenUrl(WebView view, String url) {
        // Once detached, the WebView is allowed to load the URL normally.
        if (getView() == null || !isAdded()) {
          return false;
        }

        // Both patterns are compiled from string resources on every navigation. Group 1 must hold
        // digits, or Integer.parseInt throws. Checks run in order: mailto, tel, magazine deep
        // link, article, external-login success, non-http, internal, external.
        Pattern pattern = Pattern.compile(
            requireContext().getString(R.string.deep_linking_parsing_regex));
        Matcher matcher = pattern.matcher(url);

        Pattern articlePattern = Pattern.compile(
            requireContext().getString(R.string.article_url_regex));
        Matcher articleMatcher = articlePattern.matcher(url);

        Intent intent = null;
        if (url.startsWith("mailto:")) {
          intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        } else if (url.startsWith("tel:")) {
          intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else if (matcher.find() && url.contains(getString(R.string.deep_linking_host))) {
          int magazineId = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
          openMagazine(magazineId);
          return true;
        } else if (articleMatcher.find()) {
          int articleId = Integer.parseInt(Objects.requireNonNull(articleMatcher.group(1)));
          openArticle(articleId);
          return true;
        } else if (type == 2
            && url.contains("external_login/success") && isStartHost(url)) {
          finishExternalLogin(url);
          return true;
        } else if (!url.startsWith("http")) {
          return true;
        } else if (internal) {
          if (url.contains("close_window=true")) {
            requireActivity().finish();
            return true;
          }
          return false;
        } else {
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // intent is non-null only for mailto, tel and the external-view branch; every branch that
        // reaches here returns true.
        if (intent != null) {
          startActivity(intent);
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (url == null) {
          return;
        }
        if (url.equals(loadedUrl)) {
          return;
        }
        loadedUrl = url;
        // Only TYPE 3 pages set the action bar title; fragments of other types leave it unchanged.
        if (type == 3) {
          setTitleText(view.getTitle());
        }
        // Scrolls each new page to the top, shows the WebView and hides the progress bar.
        view.scrollTo(0, 0);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        if (pageListener != null) {
          pageListener.updateButtons(webView.canGoBack(), webView.canGoForward());
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The bar shows again on every navigation and is hidden in onPageFinished only when a new
        // URL finishes.
        progressBar.setVisibility(View.VISIBLE);
        if (pageListener != null) {
          pageListener.showLoading();
        }
      }
    });

    if (isNetworkAvailable(requireActivity())) {
      // These headers go only with this first request. The language header is the bare language
      // code, for example "it" for an Italian locale, not a full tag.
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept-Language", Locale.getDefault().getLanguage());
      if (isAdded()) {
        headers.put("User-Agent", getString(R.string.app_key) + "-App");
      }
      webView.loadUrl(url, headers);
    } else if (isAdded()) {
      webView.loadUrl(getString(R.string.webview_offline_location));
    }
  }
}
