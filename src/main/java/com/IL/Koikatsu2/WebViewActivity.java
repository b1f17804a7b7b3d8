package com.IL.Koikatsu2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.xway.app.Bumper;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;
import com.xway.web.WebBridgeClient;

/**
 * Shows page "type" of the web root's center.html (2 support, 3 how to get an activation code,
 * 5 notice, 6 help, 7 policy), or the "body" page when that extra is given. A page can send the
 * message "SwitchToGameStart" or "StartGame": that becomes MainActivity.pendingAction and the
 * page closes.
 */
public class WebViewActivity extends AppCompatActivity {
    private PowerWebView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new PowerWebView(this);
        setContentView(view);
        view.setClient(new WebBridgeClient(view, this, new WebBridge.Listener() {
            @Override
            public void onNavigate(String data) {
                view.load(WebViewActivity.this, data);
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onInstall(String path, WebBridge.ResultCallback callback) {
                Bumper.installApk(WebViewActivity.this, path, callback::onResult);
            }

            @Override
            public void close() {
                finish();
            }

            @Override
            public void onRequest(int req) {
                view.load(WebViewActivity.this, pageUrl(req));
            }

            @Override
            public void onMessage(String js) {
                for (MainActivity.PendingAction action : MainActivity.PendingAction.values()) {
                    if (action != MainActivity.PendingAction.None && action.name().equals(js)) {
                        MainActivity.pendingAction = action;
                        finish();
                    }
                }
            }
        }));
        String body = getIntent().getStringExtra("body");
        view.load(this, body != null ? body : pageUrl(getIntent().getIntExtra("type", 0)));
    }

    private static String pageUrl(int type) {
        return WebRoot.getBaseUrl() + "ks2_webroot_base/center.html?type=" + type;
    }
}
