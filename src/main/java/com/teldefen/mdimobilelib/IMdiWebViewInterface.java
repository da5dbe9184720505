package com.teldefen.mdimobilelib;

/**
 * What MdiWebViewController reports to the screen that owns the web view.
 */
public interface IMdiWebViewInterface {
    void onPageLoadStarted(MdiWebViewController controller, String url);

    void onPageLoadFinished(MdiWebViewController controller, String url);

    void onError(MdiWebViewController controller, int errorCode, String description, String failingUrl);

    void onCommandReceived(MdiWebViewController controller, String commandId, String[] args);

    boolean shouldOverrideUrlLoading(MdiWebViewController controller, String url);

    void autoAuthLoggedInUser(MdiWebViewController controller);

    boolean isUserLoggedIn();
}
