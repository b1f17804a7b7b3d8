/*
 * Drives MainActivity through its code, trial, queue, update-check and engine-config paths, and
 * checks the dialogs, toasts, intents and views that result. Each test starts from Screen.start
 * with static state reset, and Screen.settle lets background answers reach the main looper after
 * each action. Static Bumper fields set what the engine reports and record the callback it was
 * handed.
 */
package com.IL.Koikatsu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xway.app.Bumper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CodeFlowTest {
    private MainActivity activity;

    /**
     * Types the code, clicks the button and settles, so the answer is on screen before the caller
     * asserts.
     */
    private void enter(String code, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.code_input)).setText(code);
        activity.findViewById(button).performClick();
        Screen.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String b64(String s) {
        // NO_WRAP keeps line breaks out of the encoded value, so it stays one comma-separated
        // config field.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void activationCodeIsRefusedAndAShortOneOpensTheHowToPage() throws Exception {
        activity = Screen.start();
        // A five-letter code comes back with status_error_5, and the code entry stays visible for
        // another try.
        enter("ABCDE", R.id.confirm_button);
        assertEquals(activity.getString(R.string.status_error_5), Screen.dialogMessage());
        assertTrue(activity.findViewById(R.id.input_container).isShown());

        enter("abc", R.id.confirm_button);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(3, page.getIntExtra("type", 0));
    }

    @Test
    public void upgradeCodeIsRefusedAndAShortOneIsToldTooShort() throws Exception {
        activity = Screen.start();
        // At the upgrade button a three-letter code only raises a too-short toast, where the
        // confirm button opened a page.
        enter("abc", R.id.upgrade_button);
        assertEquals(activity.getString(R.string.code_too_short), ShadowToast.getTextOfLatestToast());
        enter("ABCDE", R.id.upgrade_button);
        assertEquals(activity.getString(R.string.status_error_5), Screen.dialogMessage());
    }

    @Test
    public void trialWaitsForTheAnswerAndShowsWhatItMeans() throws Exception {
        activity = Screen.start();
        Button primary = activity.findViewById(R.id.primary_button);
        primary.performClick();
        // The button stays disabled while the trial request runs and is enabled again once its
        // answer arrives.
        assertFalse(primary.isEnabled());
        Screen.settle();
        assertTrue(primary.isEnabled());
        assertEquals(activity.getString(R.string.status_error_generic), Screen.dialogMessage());
    }

    @Test
    public void queueStartRetryAndUpdateRestartTheEngine() throws Exception {
        activity = Screen.start();
        Bumper.launchMode = 1;
        Bumper.queueCount = 3;
        for (int button : new int[]{R.id.primary_button, R.id.retry_button}) {
            // Cleared before each click, so assertSame shows that this click handed the activity
            // to the engine.
            Bumper.callback = null;
            activity.findViewById(button).performClick();
            assertSame(activity, Bumper.callback);
            Screen.settle();
            assertEquals("Queue: 3 waiting", text(R.id.queue_text));
            assertEquals(activity.getString(R.string.button_queue), text(R.id.primary_button));
        }
        activity.findViewById(R.id.update_button).performClick();
        // Update shows the main panel at once; after settling, the code entry is back.
        assertTrue(activity.findViewById(R.id.main_panel).isShown());
        Screen.settle();
        assertTrue(activity.findViewById(R.id.input_container).isShown());
    }

    @Test
    public void updateCheckShowsCheckingThenTheFailure() throws Exception {
        activity = Screen.start();
        Button check = activity.findViewById(R.id.check_button);
        check.performClick();
        assertEquals(activity.getString(R.string.checking), check.getText().toString());
        // While checking, the button reads checking and is disabled; after the failure it regains
        // its label and is enabled.
        assertFalse(check.isEnabled());
        Screen.settle();
        assertEquals(activity.getString(R.string.check_update_failed), Screen.dialogMessage());
        assertTrue(check.isEnabled());
        assertEquals(activity.getString(R.string.button_check_update), check.getText().toString());
    }

    @Test
    public void engineConfigSetsBodyMessageForcedUpdateAndStatus() throws Exception {
        activity = Screen.start();
        // Config fields are comma-separated key:base64 pairs; "junk" and "7" have no key and are
        // passed over. Key 1 sets the body URL, 3 a message, 4 the status text.
        assertEquals(Bumper.formatResult(0, ""), activity.onConfig(new String[]{
                "junk,7,1:" + b64("http://127.0.0.1/body") + ",3:" + b64("Hello") + ",4:" + b64("open")}));
        assertEquals("open", MainActivity.getStatusText());
        activity.findViewById(R.id.retry_button).performClick();
        Screen.settle();
        assertTrue(activity.findViewById(R.id.detail_button).isShown());
        Screen.call(activity, "handleResultCode", 9);
        Screen.settle();
        // anyMatch, since other dialogs may have opened first.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                "Hello".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));

        // Key 2 set to 1 makes result 9 ask for a required update instead of showing the message.
        activity.onConfig(new String[]{"2:1"});
        Screen.call(activity, "handleResultCode", 9);
        Screen.settle();
        assertEquals(activity.getString(R.string.update_required_message), Screen.dialogMessage());
    }

    @Test
    public void trialAnswerFormats() throws Exception {
        activity = Screen.start();
        // Each row pairs an engine answer with the dialog it must give: error carries a numeric
        // status, a non-number or empty answer is unknown.
        String[][] cases = {
                {"error:-5", activity.getString(R.string.status_error_5)},
                {"error:x", activity.getString(R.string.error_unknown)},
                {"", activity.getString(R.string.error_unknown)},
                {"success:abc", activity.getString(R.string.error_code_7)},
                {"success:ABCDE", activity.getString(R.string.status_error_5)},
        };
        for (String[] c : cases) {
            Screen.call(activity, "handleResultString", c[0]);
            Screen.settle();
            // The answer is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], Screen.dialogMessage());
        }
    }

    @Test
    public void activationNeededTriesTheTrialOncePerProcess() throws Exception {
        activity = Screen.start();
        int shown = ShadowDialog.getShownDialogs().size();
        // Launch already spent the once-per-process trial, so -3 adds no dialog and only shows the
        // code entry.
        Screen.call(activity, "handleResultCode", -3);
        Screen.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(activity.findViewById(R.id.input_container).isShown());

        Screen.setField(activity, "pendingStart", true);
        // With pendingStart set, result 3 disables the primary button until the generic error
        // comes back.
        Screen.call(activity, "handleStartResult", 3);
        assertFalse(activity.findViewById(R.id.primary_button).isEnabled());
        Screen.settle();
        assertEquals(activity.getString(R.string.status_error_generic), Screen.dialogMessage());
        // Repeated without setting pendingStart again, result 3 gives start_failed_message.
        Screen.call(activity, "handleStartResult", 3);
        Screen.settle();
        assertEquals(activity.getString(R.string.start_failed_message), Screen.dialogMessage());

        // With flags 1, result 3 hands the activity to the engine.
        Bumper.flags = 1;
        Bumper.callback = null;
        Screen.call(activity, "handleResultCode", 3);
        assertSame(activity, Bumper.callback);
    }
}
