package com.xway.web;

import android.content.Context;
import android.webkit.WebView;

import com.xway.app.AppBridge;

/**
 * A WebView for the launcher's pages, with JavaScript and the page bridge.
 */
public class PowerWebView extends WebView {
    public PowerWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setClient(WebBridgeClient client) {
        setWebViewClient(client);
    }

    /** Loads url; a relative one is taken from the base URL of the host that context is. */
    public void load(Context context, String url) {
        // A URL without "://" counts as relative. Only a context that is an AppBridge.Host can
        // supply the base; otherwise the URL is loaded as it is.
        if (!url.contains("://") && context instanceof AppBridge.Host) {
            url = ((AppBridge.Host) context).getBaseUrl() + url;
        }
        loadUrl(url);
    }

    /** Asks the host that context is to open page type. */
    public void handleRequest(Context context, int type) {
        // Nothing happens when context is not a Host.
        if (context instanceof AppBridge.Host) {
            ((AppBridge.Host) context).openWebPage(String.valueOf(type));
        }
    }
}
