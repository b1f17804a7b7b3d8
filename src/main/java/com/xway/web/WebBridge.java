package com.xway.web;

import android.webkit.JavascriptInterface;

/**
 * The object a page calls as "bridge": it hands each call to the listener on the view's thread.
 */
public class WebBridge {
    public interface Listener {
        /** The page asks to load url. */
        void onNavigate(String data);

        /** The page's loading state: see WebBridgeClient. */
        void onStateChanged(int state);

        /** The page asks to install the apk at path; the result goes back through callback. */
        void onInstall(String path, ResultCallback callback);

        /** The page asks to be closed. */
        void close();

        /** The page asks to open page type req. */
        void onRequest(int req);

        /** A message from the page. */
        void onMessage(String js);
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    private final PowerWebView view;
    private final Listener listener;

    public WebBridge(PowerWebView view, Listener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * JavaScript calls arrive on a WebView background thread. Each one is posted to the view's
     * thread, where the listener may touch the UI.
     */
    @JavascriptInterface
    public void navigate(String url) {
        view.post(() -> listener.onNavigate(url));
    }

    @JavascriptInterface
    public void request(int type) {
        view.post(() -> listener.onRequest(type));
    }

    /** Installs the apk at path, then calls the page's onInstallResult(result). */
    @JavascriptInterface
    public void install(String path) {
        // The result may come back on any thread, so evaluateJavascript is posted to the view's
        // thread again. The page must define a global onInstallResult.
        view.post(() -> listener.onInstall(path, result ->
                view.post(() -> view.evaluateJavascript("onInstallResult(" + result + ")", null))));
    }

    @JavascriptInterface
    public void close() {
        view.post(listener::close);
    }

    @JavascriptInterface
    public void message(String text) {
        view.post(() -> listener.onMessage(text));
    }
}
