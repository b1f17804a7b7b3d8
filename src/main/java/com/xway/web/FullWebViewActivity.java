/*
 * Hosts a full-screen PowerWebView and acts as its WebBridge listener. Subclasses pick the first
 * URL by overriding getPageUrl and handle the bridge calls they need; the ones they leave alone do
 * nothing here.
 */
package com.xway.web;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the "body" URL full screen. Closing it, by the page or by back, returns RESULT_OK.
 */
public class FullWebViewActivity extends AppCompatActivity implements WebBridge.Listener {
    protected PowerWebView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new PowerWebView(this);
        setContentView(view);
        // The client is set before the first load, so that first page already goes through it.
        view.setClient(new WebBridgeClient(view, this, this));
        view.load(this, getPageUrl());
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("body");
    }

    @Override
    public void onNavigate(String data) {
        // A navigate request reloads this same view, and PowerWebView.load resolves a relative
        // URL.
        view.load(this, data);
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onInstall(String path, WebBridge.ResultCallback callback) {
    }

    @Override
    public void close() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequest(int req) {
    }

    @Override
    public void onMessage(String js) {
    }

    @Override
    public void onBackPressed() {
        // Back does not step through the page history. It closes the activity with RESULT_OK, the
        // same as the page's close.
        close();
    }
}
