package webview;

/**
 * Told by a web page fragment when a page starts loading and when its history changes.
 */
public interface WebPageListener {

    void updateButtons(boolean canGoBack, boolean canGoForward);

    void showLoading();
}
