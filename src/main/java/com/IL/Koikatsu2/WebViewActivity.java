package com.IL.Koikatsu2;

import com.xway.web.FullWebViewActivity;

/**
 * Shows page "type" of the web root's center.html (2 support, 3 how to get an activation code,
 * 5 notice, 6 help, 7 policy), or the "body" page when that extra is given. A page can send the
 * message "SwitchToGameStart" or "StartGame": that becomes MainActivity.pendingAction and the
 * page closes.
 */
public class WebViewActivity extends FullWebViewActivity {
    @Override
    protected String getPageUrl() {
        String body = getIntent().getStringExtra("body");
        if (body != null) return body;
        // Without the extra the type is 0. Before WebRoot.start the base URL is "", which leaves a
        // relative URL.
        return WebRoot.getBaseUrl() + "ks2_webroot_base/center.html?type=" + getIntent().getIntExtra("type", 0);
    }

    @Override
    public void onMessage(String js) {
        for (MainActivity.PendingAction action : MainActivity.PendingAction.values()) {
            // None can never be set from a page. The name must match exactly, including case.
            if (action != MainActivity.PendingAction.None && action.name().equals(js)) {
                MainActivity.pendingAction = action;
                finish();
            }
        }
    }
}
