package com.IL.Koikatsu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.xway.app.Bumper;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static final String CENTER = "ks2_webroot_base/center.html";

    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void buttonsAndNoticeDialogOpenTheirPagesFromTheWebRoot() throws Exception {
        MainActivity activity = Screen.start();
        int[][] buttons = {{R.id.help_button, 6}, {R.id.support_button, 2}, {R.id.policy_button, 7}};
        for (int[] b : buttons) {
            activity.findViewById(b[0]).performClick();
            assertEquals(b[1], next(activity, WebViewActivity.class).getIntExtra("type", 0));
        }
        Screen.call(activity, "handleResultCode", -24);
        Screen.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        Intent notice = next(activity, WebViewActivity.class);
        assertEquals(5, notice.getIntExtra("type", 0));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, notice).setup().get();
        assertEquals(WebRoot.getBaseUrl() + CENTER + "?type=5", shadowOf(firstWebView(page)).getLastLoadedUrl());

        activity.onConfig(new String[]{"1:" + Base64.encodeToString("http://127.0.0.1/body".getBytes(), Base64.NO_WRAP)});
        activity.findViewById(R.id.detail_button).performClick();
        assertEquals("http://127.0.0.1/body", next(activity, WebViewActivity.class).getStringExtra("body"));
    }

    private static PowerWebView firstWebView(Activity activity) {
        return (PowerWebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void noticeOverlayTakesPageRequestsAndCloses() throws Exception {
        MainActivity activity = Screen.start();
        Screen.call(activity, "showNoticeWebView", "http://127.0.0.1/notice.html");
        LinearLayout container = activity.findViewById(R.id.web_container);
        PowerWebView view = (PowerWebView) container.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (600 * density), view.getLayoutParams().width);
        assertEquals((int) (200 * density), view.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.logo_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_panel).getVisibility());

        WebBridge bridge = (WebBridge) shadowOf(view).getJavascriptInterface("bridge");
        bridge.navigate("next.html");
        bridge.request(7);
        File apk = new File(Bumper.getDownloadDir(activity), "game.apk");
        apk.createNewFile();
        bridge.install(apk.getPath());
        Screen.settle();
        assertEquals(WebRoot.getBaseUrl() + "next.html", shadowOf(view).getLastLoadedUrl());
        // the latest started first
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        assertEquals(7, next(activity, WebViewActivity.class).getIntExtra("type", 0));
        assertEquals("onInstallResult(0)", shadowOf(view).getLastEvaluatedJavascript());

        bridge.close();
        Screen.settle();
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_panel).getVisibility());
    }

    @Test
    public void noticePageContinuesWithTheAssetWhenClosedAndTheHelpPageNeedsAUrl() throws Exception {
        MainActivity activity = Screen.start();
        Screen.call(activity, "openFullWebViewForResult", "http://127.0.0.1/notice.html");
        Intent intent = next(activity, FullWebViewActivity.class);
        ActivityController<FullWebViewActivity> page = Robolectric.buildActivity(FullWebViewActivity.class, intent).setup();
        assertEquals("http://127.0.0.1/notice.html", shadowOf(firstWebView(page.get())).getLastLoadedUrl());
        page.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        assertTrue(page.get().isFinishing());

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        Screen.settle();
        // no game apk here: the asset step reports it
        assertEquals(activity.getString(R.string.error_code_11), Screen.dialogMessage());

        Screen.call(activity, "handleResultCode", -28);
        Screen.settle();
        assertEquals(activity.getString(R.string.error_code_7), Screen.dialogMessage());
    }

    @Test
    public void pageAsksForTheStartScreenOrTheGameOnce() throws Exception {
        ActivityController<MainActivity> main = Screen.launch();
        MainActivity activity = main.get();
        String[] actions = {"SwitchToGameStart", "StartGame"};
        for (String action : actions) {
            Intent intent = new Intent(activity, WebViewActivity.class).putExtra("type", 6);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            ((WebBridge) shadowOf(firstWebView(page)).getJavascriptInterface("bridge")).message(action);
            Screen.settle();
            assertTrue(page.isFinishing());
            assertEquals(action, MainActivity.pendingAction.name());
            main.pause().resume();
            assertSame(MainActivity.PendingAction.None, MainActivity.pendingAction);
            if (action.equals("SwitchToGameStart")) {
                assertTrue(activity.findViewById(R.id.update_button).isShown());
                assertTrue(activity.findViewById(R.id.notice_text).isShown());
            } else {
                assertTrue(activity.findViewById(R.id.main_panel).isShown());
            }
            Screen.settle();
        }
    }

    @Test
    public void webRootServesCenterPageOverHttp() throws Exception {
        Screen.start();
        try (InputStream in = new URL(WebRoot.getBaseUrl() + CENTER).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("bridge.message('StartGame')"));
        }
    }
}
