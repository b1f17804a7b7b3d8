/*
 * Installs a WebBridge on the given PowerWebView under the JavaScript name "bridge", and turns
 * page events into state codes for the same listener the bridge gets: loading when a page starts,
 * loaded when it finishes, failed on errors.
 */
package com.xway.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Puts the bridge on the pages of a PowerWebView and reports their loading state.
 */
public class WebBridgeClient extends WebViewClient {
    public static final int STATE_LOADING = 0;
    public static final int STATE_LOADED = 1;
    public static final int STATE_FAILED = -1;

    private final WebBridge.Listener listener;

    public WebBridgeClient(PowerWebView view, Context context, WebBridge.Listener listener) {
        this.listener = listener;
        view.addJavascriptInterface(new WebBridge(view, listener), "bridge");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.onStateChanged(STATE_LOADING);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onStateChanged(STATE_LOADED);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of subresources such as images are ignored, so only a failed main document
        // reports STATE_FAILED.
        if (request.isForMainFrame()) listener.onStateChanged(STATE_FAILED);
    }
}
