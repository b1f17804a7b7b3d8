package com.xway.app;

/**
 * What the engine and the pages call on the launcher activity.
 */
public final class AppBridge {
    private AppBridge() {
    }

    /**
     * Implemented by the launcher activity. PowerWebView uses it only when its context is a Host.
     */
    public interface Host {
        /** Settings from the engine, "key:Base64 value" pairs separated by commas in args[0]. */
        String onConfig(String[] args);

        /** The engine asks for an app update: args[2] URL, args[3] size, args[4]/args[5] hashes. */
        String onApkUpdate(String[] args);

        /** Opens page type (a number) of the web root. */
        void openWebPage(String type);

        /** The address of the local web root. */
        String getBaseUrl();
    }
}
