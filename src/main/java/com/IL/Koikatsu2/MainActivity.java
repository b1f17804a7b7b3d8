/*
 * Drives the launcher screen. It binds the views, starts the Bumper flow in onCreate, and turns
 * each integer result that flow reports into a screen state, a dialog or another background call
 * through handleResultCode. Blocking Bumper, remote and download calls run on new threads and post
 * their result back with runOnUiThread, so most results reach handleResultCode on the UI thread.
 * As the download callback it moves or unzips each finished file into place and folds per-file
 * progress into the progress bar and the download service. It also installs APK updates, offers
 * migration from and uninstall of other installs, and launches the player activity behind two
 * crash marker files.
 */
package com.IL.Koikatsu2;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import c.c.a.k;

import com.bumptech.glide.Glide;
import com.xway.app.ActivityLauncher;
import com.xway.app.AppBridge;
import com.xway.app.AppColor;
import com.xway.app.AppDrawable;
import com.xway.app.AppId;
import com.xway.app.AppLayout;
import com.xway.app.AppMipmap;
import com.xway.app.AppString;
import com.xway.app.Bumper;
import com.xway.app.DownloadTask;
import com.xway.app.FileDownloader;
import com.xway.app.TaskWorker;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;
import com.xway.web.WebBridgeClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnFocusChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener, TextWatcher, Bumper.Callback, AppBridge.Host {

    /**
     * One helper serves the whole activity: runStartDownload (result 4), checkDownloadSize (result
     * 7) and runConfirmDownload (the size dialog's continue button) all call this same instance.
     */
    private final DownloadHelper helper = new DownloadHelper();
    // 启动器
    protected final ActivityLauncher<Intent, ActivityResult> activityLauncher = ActivityLauncher.register(this);
    /**
     * Request code for the full-screen notice page opened by openFullWebViewWithResult.
     * onActivityResult treats any return with this code as the signal to extract the bundled .bum
     * asset, whatever the resultCode.
     */
    private final int noticeRequestCode = 10008;
    /**
     * Static and public so another activity can set it before this one resumes. onResume reads it
     * once, resets it to None and then shows the ready state or starts a network retry.
     */
    public static PendingAction pendingAction = PendingAction.None;
    /**
     * Set only on the -3 path when no remote code is available. handleStartResult clears it the
     * first time SetActiveCode returns 3, and calls onStartClicked again instead of passing the 3
     * to handleResultCode.
     */
    private boolean pendingStart = false;
    /**
     * Static, so it lasts for the process and not for one activity instance. A recreated activity
     * that receives -3 again goes straight to the code entry screen.
     */
    private static boolean autoActivationTried = false;

    /**
     * The work that onResume performs once, read from the static pendingAction.
     */
    public enum PendingAction {None, SwitchToGameStart, StartGame }

    /**
     * Set from config key 4 in onConfig. It is static so getStatusText can return it without an
     * activity instance; it is null until that key arrives.
     */
    private static String statusText;
    /**
     * Set from config key 3. When non-null on result 9 it is shown once in a plain notice dialog
     * before the migration check.
     */
    private String messageText;
    /**
     * Set from config key 1. A non-empty value makes the detail button visible in each screen
     * state and is the page that openBodyPage passes to WebViewActivity.
     */
    private String bodyText;

    /**
     * Set by config key 2 whatever value comes with it, and never reset here. Once set, result 9
     * shows only the update-required dialog.
     */
    private boolean forceUpdate = false;

    // region UI widgets
    private LinearLayout rootLayout;
    private ImageButton backButton;
    private ImageView logoImage;

    private LinearLayout mainPanel;
    private TextView headerText;

    private LinearLayout inputContainer;
    /**
     * Holds both activation codes and upgrade codes; the hint set in setScreenState or
     * showEnterCodeState tells which one is expected.
     */
    private EditText codeInput;
    private ImageView clearButton;
    private LinearLayout webContainer;
    /**
     * Its background and text color follow whether the trimmed input is empty, in
     * afterTextChanged, but it is never disabled.
     */
    private Button confirmButton;
    private Button helpButton;
    private LinearLayout buttonRow1;
    /**
     * Its label switches between queue and start in setScreenState(true), depending on
     * Bumper.queueCount.
     */
    private Button primaryButton;
    private Button upgradeButton;
    private Button retryButton;
    private Button policyButton;
    private LinearLayout buttonRow2;
    private Button updateButton;
    private Button supportButton;
    /**
     * Shown on the first progress update of a download and hidden again by each screen state
     * change and by resetDownloadUi.
     */
    private Button permissionButton;
    private Button checkButton;
    private Button detailButton;
    private TextView noticeText;
    private LinearLayout queueLayout;
    private TextView queueText;
    private TextView versionText;

    private LinearLayout progressPanel;
    private TextView progressText;
    /**
     * Its maximum is set to 10000 before each download, so progress is kept in hundredths of a
     * percent.
     */
    private ZzHorizontalProgressBar progressBar;

    // 取一个动画的值
    private int savedWidth, savedHeight;

    // endregion

    private void handleCodeResult(int result) {
        // Lands the result of helper.startDownload. Like most of the one-line handlers below, it
        // only forwards to handleResultCode; each keeps a named landing point on the UI thread for
        // its background call.
        handleResultCode(result);
    }

    private void handleRetryAtNetwork(int result) {
        handleResultCode(result);
    }

    private void handleUpdateAppResult(int result) {
        handleResultCode(result);
    }

    private void handleFlyResult(int result) {
        handleResultCode(result);
    }

    private void handleDownloadResult(int result) {
        handleResultCode(result);
    }

    private void handleStartCode(int result) {
        handleResultCode(result);
    }

    private void handleRetryCode(int result) {
        handleResultCode(result);
    }

    private void handleDelayedResult(int result) {
        handleResultCode(result);
    }

    private void handleStartResult(int result) {
        // The one handler with its own rule: a 3 from SetActiveCode, while pendingStart is set,
        // restarts onStartClicked once. Every other result, and any 3 after that, goes to
        // handleResultCode.
        if (pendingStart && result == 3) {
            pendingStart = false;
            this.onStartClicked();
        } else {
            handleResultCode(result);
        }
    }

    private void handleSetActiveResult(int result) {
        handleResultCode(result);
    }

    private void handleActiveStatus(int result) {
        handleResultCode(result);
    }

    private void handleActiveResult(int result) {
        handleResultCode(result);
    }

    private void handleTryResult(String result) {
        // TryRequest answers with a string, not a code, so it is parsed in handleResultString
        // rather than handled directly.
        handleResultString(result);
    }

    private void handleFinishCode(int result) {
        handleResultCode(result);
    }

    private void runStartDownload() {
        // Runs on the worker thread started for result 4. helper.startDownload blocks, so only the
        // finished code is posted to the UI thread.
        int result = helper.startDownload(this, this);
        this.runOnUiThread(() -> handleCodeResult(result));
    }

    private void startRetryThread() {
        // The main panel is shown first so the code entry controls are hidden while the retry runs
        // in the background.
        this.setScreenState(false);
        // 使用 new Thread 执行 retryAtNetworkError
        new Thread(() -> retryAtNetworkError()).start();
    }

    private void retryAtNetworkError() {
        // Blocking call made on the thread from startRetryThread; its code comes back through
        // handleRetryAtNetwork.
        int result = Bumper.RetryAtNetworkError();
        this.runOnUiThread(() -> handleRetryAtNetwork(result));
    }

    private void runUpdateAppAsync() {
        // Runs on a worker thread started from one of the update dialogs; the blocking UpdateAPP
        // call must not run on the UI thread.
        int result = Bumper.UpdateAPP();
        this.runOnUiThread(() -> handleUpdateAppResult(result));
    }

    private void applyUpgradeCodeAsync(String code) {
        // The upgrade code shares handleStartCode with Bumper.Start, so both flows end in the same
        // result handling.
        int result = Bumper.SetUpgradeCode(code);
        this.runOnUiThread(() -> handleStartCode(result));
    }

    private void applyFlyCode(String code, byte[] bytes) {
        // The code is the 32 characters taken from the asset file name in extractBumAsset, and
        // bytes is that whole asset read into memory.
        int result = Bumper.fly(code, bytes);
        this.runOnUiThread(() -> handleFlyResult(result));
    }

    private void applyStartCode(String code) {
        // Used after a "success:" reply to TryRequest; its result goes through handleStartResult
        // so the pendingStart rule can apply.
        int result = Bumper.SetActiveCode(code);
        this.runOnUiThread(() -> handleStartResult(result));
    }

    private void applyActiveCode(String code) {
        // The three SetActiveCode helpers differ only in which forwarding handler receives the
        // result; all reach handleResultCode. This one serves the confirm button.
        int result = Bumper.SetActiveCode(code);
        this.runOnUiThread(() -> handleActiveResult(result));
    }

    private void applyActiveCodeAsync(String code) {
        // Used when promptRemoteCode fetched a code on result -27.
        int result = Bumper.SetActiveCode(code);
        this.runOnUiThread(() -> handleSetActiveResult(result));
    }

    private void retryNetworkOnUi() {
        // Started from the retry button of the network error dialog.
        int result = Bumper.RetryAtNetworkError();
        this.runOnUiThread(() -> handleRetryAtNetwork(result));
    }

    private void applyActiveCodeSync(String code) {
        // Used on the first -3, when the remote call supplied a code of five or more characters.
        int result = Bumper.SetActiveCode(code);
        this.runOnUiThread(() -> handleActiveStatus(result));
    }

    private void retryNetworkAndHandle() {
        // Started after result -21 has deleted init.dat; its result comes back through
        // handleDelayedResult.
        int result = Bumper.RetryAtNetworkError();
        this.runOnUiThread(() -> handleDelayedResult(result));
    }

    public boolean installIfPresentCheck(String path) {
        // Returns false when the file is missing, so installApk's own missing-file rule is only
        // reached on old platform versions.
        if (!new File(path).exists()) return false;
        return installApk(path);
    }

    /**
     * On Android N and later the APK is shared through a FileProvider content URI with the
     * authority packageName + ".FileProvider" and a read grant, because plain file URIs cannot be
     * passed to other apps there. Older versions use Uri.fromFile and return false if the file is
     * absent. Returns true once the install activity has been started, not when installation
     * completes.
     */
    private boolean installApk(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = androidx.core.content.FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".FileProvider", file);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (!file.exists()) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        return true;
    }

    /**
     * Removes the cached update APK that downloadApk writes into the download directory. Failures
     * are only printed, and the return value is always 0.
     */
    public int deleteTemporaryApk() {
        try {
            String apk = Bumper.getDownloadDir(this) + "/temporary.apk";
            File file = new File(apk);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Called for results -21 and -23 before the retry or the update-required dialog. A missing
     * file or a failed delete is ignored.
     */
    private void deleteInitFile() {
        try {
            File file = new File(getFilesDir() + "/init.dat");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the unit by thresholds of 1024 and 1048576 and appends it with no space: 500 gives
     * "500Bytes", 1536 gives "1.50KB", 157286400 gives "150.00MB". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    public static String formatSize(long size) {
        StringBuilder builder = new StringBuilder();
        String unit;
        if (size < 1024L) {
            builder.append(String.format("%d", size));
            unit = "Bytes";
        } else if (size < 1048576L) {
            builder.append(String.format("%.2f", size / 1024.0));
            unit = "KB";
        } else {
            builder.append(String.format("%.2f", size / 1048576.0));
            unit = "MB";
        }
        return builder.append(unit).toString();
    }

    /**
     * Guards the launch with two marker files in the files directory. A continue file, written by
     * cleanupAndRetry, is deleted and the player starts without a check, once. Otherwise the
     * player starts only if maycrash can be newly created; if it already exists from an earlier
     * call, the crash dialog is shown instead. An IOException while creating it launches anyway.
     */
    private void checkCrashMarker() {
        File file = getFilesDir();
        String baseDir = file.getAbsoluteFile() + "/";
        File cont = new File(baseDir + "continue");
        if (cont.exists()) {
            cont.delete();
            launchUnityPlayer();
            return;
        }
        try {
            cont = new File(baseDir + "maycrash");
            if (cont.createNewFile()) {
                launchUnityPlayer();
            } else {
                showCrashDialog();
            }
        } catch (IOException ignored) {
            launchUnityPlayer();
        }
    }

    /**
     * Native libraries under files/lib/<ABI> are added to the class loader first, and any failure
     * there is ignored. The incoming "unity" extra is passed through unchanged. CLEAR_TOP and
     * SINGLE_TOP reuse an existing player instance, and finish removes this launcher from the back
     * stack.
     */
    private void launchUnityPlayer() {
        String lib = getFilesDir() + "/lib/" + Bumper.getABIName();
        try {
            com.xway.unity.NativeLibraryInstaller.install(getClassLoader(), new File(lib));
        } catch (Throwable ignored) {
        }

        String unity = getIntent().getStringExtra("unity");
        Intent intent = new Intent(this, com.xway.unity.PlayerActivity.class);
        intent.putExtra("unity", unity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the thread from fetchNoticeAsync, the first time download progress arrives. A null
     * or empty reply from remote call 1012 shows nothing; otherwise the reply is loaded into the
     * inline web view on the UI thread.
     */
    private void fetchNoticeOverlay() {
        String noticeUrl = Bumper.RemoteCall(1012, "");
        if (noticeUrl != null) {
            if (noticeUrl.length() > 0) {
                runOnUiThread(() -> showNoticeWebView(noticeUrl));
            }
        }
    }

    /**
     * An empty or failing response skips the notice page and goes straight to extracting the
     * asset. Otherwise extraction waits for onActivityResult with noticeRequestCode.
     */
    private void fetchNoticePage() {
        try {
            String notice = Bumper.RemoteCall(1013, "");
            // A null reply and an empty reply take the same path: straight to extraction, with no
            // notice page.
            if (notice == null || notice.length() == 0) notice = "";
            if (notice.length() == 0) {
                extractBumAsset();
            } else {
                String url = notice;
                // The page opens with noticeRequestCode, so extraction resumes in onActivityResult
                // when the page closes.
                runOnUiThread(() -> openFullWebViewForResult(url));
            }
        } catch (Exception e) {
            extractBumAsset();
        }
    }

    /**
     * Runs on a worker thread for result -28. An empty reply or an exception from remote call 1014
     * shows error -7; showErrorCode posts its dialog through runOnUiThread, so calling it from
     * this thread works.
     */
    private void fetchHelpPage() {
        try {
            String url = Bumper.RemoteCall(1014, "");
            if (url == null || url.length() == 0) url = "";
            if (url.length() == 0) {
                showErrorCode(-7);
            } else {
                String target = url;
                runOnUiThread(() -> showFullWebPage(target));
            }
        } catch (Exception e) {
            showErrorCode(-7);
        }
    }

    private void fetchNoticeAsync() {
        // The remote call blocks, so it runs on a new thread; the result is posted back inside
        // fetchNoticeOverlay.
        new Thread(this::fetchNoticeOverlay).start();
    }

    /**
     * The crash dialog's retry button ignores the crash marker and launches the player anyway.
     */
    private void onCrashDialogNegative(DialogInterface dialog, int which) {
        launchUnityPlayer();
    }

    /**
     * Dialog overload: it only starts a thread that runs the blocking retry and posts the result
     * back.
     */
    private void retryAtNetworkError(DialogInterface dialog, int which) {
        new Thread(() -> retryNetworkOnUi()).start();
    }

    /**
     * The retry dialog's enter-code button switches to upgrade code entry.
     */
    private void onEnterCodeRetry(DialogInterface dialog, int which) {
        showEnterCodeState();
    }

    /**
     * The retry dialog's retry button restarts the whole Bumper flow.
     */
    private void onRetryDownload(DialogInterface dialog, int which) {
        startBumperAsync();
    }

    /**
     * Cancelling the retry dialog shows it again, so one of its buttons has to be chosen.
     */
    private void onRetryDialogCancel(DialogInterface dialog) {
        showRetryDialog();
    }

    /**
     * Called from handleResultCode for -27, so remote call 2 runs on the thread that delivered
     * that result. A reply of at least five characters is applied as an activation code on a new
     * thread; anything shorter, or null, is handled as -5.
     */
    private void promptRemoteCode() {
        String code = Bumper.RemoteCall(2, "");
        if (code != null && code.length() >= 5) {
            new Thread(() -> applyActiveCodeAsync(code)).start();
        } else {
            handleResultCode(-5);
        }
    }

    /**
     * With launchMode 1 and a non-empty queue, the button restarts the Bumper flow and waits for
     * its turn. Otherwise it asks for a code through TryRequest; the primary button stays disabled
     * until handleResultString enables it again, which stops repeated requests.
     */
    private void onStartClicked() {
        if (Bumper.launchMode == 1 && Bumper.queueCount > 0) {
            setScreenState(false);
            startBumperAsync();
        } else {
            primaryButton.setEnabled(false);
            new Thread(() -> requestTryResult()).start();
        }
    }

    private void requestTryResult() {
        // Blocking request on a worker thread; its string reply goes to handleTryResult on the UI
        // thread.
        String status = Bumper.TryRequest();
        this.runOnUiThread(() -> handleTryResult(status));
    }

    @Override  // OnGlobalLayoutListener
    public void onGlobalLayout() {
        ImageView logo = logoImage;
        Rect rect = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(rect);
        int screenHeight = rootLayout.getRootView().getHeight();
        int keypadHeight = screenHeight - rect.bottom;
        ValueAnimator animator;
        // The view tag is the collapsed flag: null means full size. Checking it stops repeated
        // layout passes from restarting the same animation.
        if (keypadHeight > 300 && logo.getTag() == null) {
            int height = logo.getHeight();
            int width = logo.getWidth();
            // The size is saved before collapsing because after the animation the layout params
            // hold 0 and could not be used to restore it.
            savedHeight = height;
            savedWidth = width;
            logo.setTag(true);
            animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(400).setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = logo.getLayoutParams();
                // Both dimensions scale with the animated value, so the logo shrinks from its full
                // size to 0 and fades out with the alpha at the same time.
                params.height = (int) (height * value);
                params.width = (int) (width * value);
                logo.requestLayout();
                logo.setAlpha(value);
            });
            if (animator.isRunning()) animator.cancel();
        } else if (keypadHeight < 300 && logo.getTag() != null) {
            // The expand branch reads the saved size, because the current layout params are 0
            // after collapsing.
            int height = savedHeight;
            int width = savedWidth;
            logo.setTag(null);
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(400).setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = logo.getLayoutParams();
                params.height = (int) (height * value);
                params.width = (int) (width * value);
                logo.requestLayout();
                logo.setAlpha(value);
            });
            if (animator.isRunning()) animator.cancel();
        } else {
            return;
        }
        animator.start();
    }

    /**
     * Looks up every widget once and routes all clicks to onClick, so onClick's id checks must
     * cover each view registered here. The version label is the installed versionName with ".167"
     * appended: "1.2" becomes "1.2.167", and if the package lookup fails "1.0.167" is shown.
     */
    private void bindViews() {
        rootLayout = findViewById(AppId.root_layout);
        backButton = findViewById(AppId.back_button);
        logoImage = findViewById(AppId.logo_image);
        inputContainer = findViewById(AppId.input_container);
        codeInput = findViewById(AppId.code_input);
        clearButton = findViewById(AppId.clear_button);
        webContainer = findViewById(AppId.web_container);
        confirmButton = findViewById(AppId.confirm_button);
        helpButton = findViewById(AppId.help_button);
        buttonRow1 = findViewById(AppId.button_row1);
        primaryButton = findViewById(AppId.primary_button);
        upgradeButton = findViewById(AppId.upgrade_button);
        retryButton = findViewById(AppId.retry_button);
        policyButton = findViewById(AppId.policy_button);
        buttonRow2 = findViewById(AppId.button_row2);
        updateButton = findViewById(AppId.update_button);
        supportButton = findViewById(AppId.support_button);
        permissionButton = findViewById(AppId.permission_button);
        checkButton = findViewById(AppId.check_button);
        detailButton = findViewById(AppId.detail_button);
        noticeText = findViewById(AppId.notice_text);
        queueLayout = findViewById(AppId.queue_layout);
        queueText = findViewById(AppId.queue_text);
        versionText = findViewById(AppId.version_text);

        String version = "1.0";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        version = version + ".167";
        versionText.setText(getString(AppString.version_label) + version);

        backButton.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        policyButton.setOnClickListener(this);
        primaryButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        permissionButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        // Each layout pass of the root calls onGlobalLayout, which is how keyboard show and hide
        // are detected.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        codeInput.setOnFocusChangeListener(this);
        codeInput.addTextChangedListener(this);

        mainPanel = findViewById(AppId.main_panel);
        ImageView headerImage = findViewById(AppId.header_image);
        // Glide loads the header image asynchronously; the screen states later clear or reload it
        // on the same view.
        Glide.with(this).load(AppDrawable.header_image).into(headerImage);
        headerText = findViewById(AppId.header_text);
        headerText.setText(getString(AppString.header_title));

        progressPanel = findViewById(AppId.progress_panel);
        progressText = findViewById(AppId.progress_text);
        progressBar = findViewById(AppId.progress_bar);
    }

    /**
     * The completion callback of Bumper.begin. The base center.html is extracted only if it is not
     * there yet, and any error is ignored, so the Bumper result is always posted to
     * handleFinishCode afterwards.
     */
    private void prepareWebRoot(int result) {
        try {
            if (!WebRoot.exists("ks2_webroot_base/center.html")) {
                WebRoot.extract("ks2_webroot_base/center.html", true);
            }
        } catch (Exception e) {
        }
        this.runOnUiThread(() -> handleFinishCode(result));
    }

    private void startBumper() {
        // Blocking start of the Bumper flow on the thread from startBumperAsync.
        int result = Bumper.Start();
        this.runOnUiThread(() -> handleStartCode(result));
    }

    /**
     * true shows the code entry screen (input, confirm, first button row, check and support, plus
     * the queue line when queueCount is above 0); false shows the main panel with the header. Both
     * hide the upgrade controls, notice, update and permission buttons and clear progressStarted.
     * Clearing it means the next progress update shows the permission button and fetches the
     * notice again.
     */
    private void setScreenState(boolean running) {
        closeKeyboard();
        if (running) {
            mainPanel.setVisibility(View.GONE);
            codeInput.setHint(AppString.hint_activation_code);
            inputContainer.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            buttonRow1.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            supportButton.setVisibility(View.VISIBLE);
            String body = bodyText;
            // The detail button only becomes visible here, never hidden; the false branch is what
            // hides it.
            if (body != null && body.length() > 0) {
                detailButton.setVisibility(View.VISIBLE);
            }
            if (Bumper.queueCount > 0) {
                queueLayout.setVisibility(View.VISIBLE);
                queueText.setText(String.format(getString(AppString.queue_format), Bumper.queueCount));
                primaryButton.setText(AppString.button_queue);
            } else {
                primaryButton.setText(AppString.button_start);
            }
            ImageView logo = findViewById(AppId.header_image);
            // Clearing the Glide request releases the header image while the main panel is hidden.
            Glide.with(this).clear(logo);
        } else {
            mainPanel.setVisibility(View.VISIBLE);
            headerText.setText(getString(AppString.header_title));
            ImageView logo = findViewById(AppId.header_image);
            Glide.with(this).load(AppDrawable.header_image).into(logo);
            inputContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            buttonRow1.setVisibility(View.GONE);
            checkButton.setVisibility(View.GONE);
            supportButton.setVisibility(View.GONE);
            detailButton.setVisibility(View.GONE);
            queueLayout.setVisibility(View.GONE);
        }
        upgradeButton.setVisibility(View.GONE);
        buttonRow2.setVisibility(View.GONE);
        noticeText.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        permissionButton.setVisibility(View.GONE);
        progressStarted = false;
    }

    private void showStartScreen() {
        setScreenState(true);
    }

    /**
     * Starts from the main panel state and then hides it again, so every control set by an earlier
     * state is reset before the upgrade-code entry controls are shown.
     */
    private void showEnterCodeState() {
        closeKeyboard();
        setScreenState(false);
        ImageView logo = findViewById(AppId.header_image);
        Glide.with(this).clear(logo);
        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
        codeInput.setHint(AppString.hint_upgrade_code);
        upgradeButton.setVisibility(View.VISIBLE);
        buttonRow2.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.GONE);
        permissionButton.setVisibility(View.GONE);
        noticeText.setVisibility(View.GONE);
        checkButton.setVisibility(View.VISIBLE);
        supportButton.setVisibility(View.VISIBLE);
        String body = bodyText;
        if (body != null && body.length() > 0) {
            detailButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a worker thread from the crash dialog's repair button. It writes the continue marker
     * first, so the next checkCrashMarker launches without asking. It then deletes load.dat,
     * version.dat, the native libraries for this ABI and every file in the OBB directory, clears
     * the Bumper state and returns the blocking network retry result.
     */
    private int cleanupAndRetry() {
        String base = getFilesDir().getAbsolutePath();
        try {
            new File(base + "/continue").createNewFile();
        } catch (IOException ignored) {
        }
        File target = new File(base + "/load.dat");
        if (target.exists()) target.delete();

        target = new File(base + "/version.dat");
        if (target.exists()) target.delete();

        File dir = new File(base + "/lib/" + Bumper.getABIName() + "/");
        if (dir.exists()) {
            // Only files directly inside the directory are deleted; the directory itself stays.
            for (File f : dir.listFiles()) f.delete();
        }
        dir = getObbDir();
        if (dir.exists()) {
            for (File f : dir.listFiles()) f.delete();
        }
        Bumper.clearState(this);
        return Bumper.RetryAtNetworkError();
    }

    private void cleanupAndRetryOnUi() {
        // Cleanup and retry block, so the result is posted back to the UI thread here.
        int result = cleanupAndRetry();
        this.runOnUiThread(() -> handleDownloadResult(result));
    }

    /**
     * With no focused view, a new unattached view supplies the window token. Any exception is
     * swallowed, so closing the keyboard never interrupts a state change.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            if (focus == null) focus = new View(this);
            IBinder binder = focus.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
        } catch (Exception ignored) {
        }
    }

    private void runUpdateApp(DialogInterface dialog, int which) {
        new Thread(() -> runUpdateAppAsync()).start();
    }

    /**
     * Codes shorter than five characters only show a toast and keep the current screen. Otherwise
     * the main panel is shown while SetUpgradeCode runs on a new thread.
     */
    private void submitUpgradeCode() {
        String code = codeInput.getText().toString();
        if (code.length() < 5) {
            Toast.makeText(this, getString(AppString.code_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        setScreenState(false);
        new Thread(() -> applyUpgradeCodeAsync(code)).start();
    }

    /**
     * A code shorter than five characters, including an empty field, is not treated as an error:
     * it shows the ready state and opens web page type 3.
     */
    private void submitCodeOrHelp() {
        String code = codeInput.getText().toString();
        if (code.length() < 5) {
            showReadyState();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 3);
            startActivity(intent);
        } else {
            setScreenState(false);
            new Thread(() -> applyActiveCode(code)).start();
        }
    }

    /**
     * Accepts "error:<int>" and "success:<code>". For example, "error:-13" goes to
     * handleResultCode(-13), the status error dialog and the start screen. "error:x", an empty
     * reply or any other prefix gives -1, which handleResultCode sends to the update dialog. A
     * success code shorter than five characters is -7.
     */
    private void handleResultString(String result) {
        // Re-enabled first, on every path, because onStartClicked disabled it before sending the
        // request.
        primaryButton.setEnabled(true);
        if (result == null || result.length() == 0) {
            handleResultCode(-1);
            return;
        }
        if (result.startsWith("error:")) {
            try {
                int code = Integer.parseInt(result.substring(6));
                handleResultCode(code);
            } catch (Exception e) {
                handleResultCode(-1);
            }
        } else if (result.startsWith("success:")) {
            String code = result.substring(8);
            if (code == null || code.length() < 5) {
                handleResultCode(-7);
                return;
            }
            setScreenState(false);
            new Thread(() -> applyStartCode(code)).start();
        }
        else {
            handleResultCode(-1);
        }
    }

    private void extractBumAsset() {
        String apk = Bumper.getApkPath(this);
        try {
            try (ZipFile zip = new ZipFile(apk)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName().toLowerCase();
                    if (!name.endsWith(".bum") || !name.startsWith("assets/")) continue;
                    if (name.substring(7).indexOf('/') >= 0) continue;

                    InputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = is.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    byte[] bytes = bos.toByteArray();
                    String code = name.substring(name.length() - 4 - 32, name.length() - 4).toLowerCase();
                    // The callback is registered before fly starts, so events it raises reach this
                    // activity.
                    Bumper.callback = this;
                    new Thread(() -> applyFlyCode(code, bytes)).start();
                    return;
                }
            }
        } catch (IOException ignored) {
        }
        showErrorCode(-11);
    }


    /**
     * Whatever the uninstaller returns, the body page is opened next.
     */
    private void onLaunchResult(ActivityResult result) {
        openBodyPage();
    }

    /**
     * This holds the size, received bytes and extra value last reported for each file index.
     */
    private class FileProgress {
        public long sizeBytes;
        public long receivedBytes;
        public long extra;
    }

    /**
     * Keyed by download index and touched only in updateDownloadProgress on the UI thread; each
     * index keeps its latest report.
     */
    private HashMap<Integer, FileProgress> fileProgress = new HashMap<>();
    /**
     * Makes the first progress update of a screen state show the permission button and fetch the
     * notice exactly once.
     */
    private boolean progressStarted = false;
    /**
     * The inline notice page; null when none is shown. removeWebView sets it back to null.
     */
    private PowerWebView webView = null;
    /**
     * The total size announced by onDownloadStart. updateDownloadProgress uses it as the lowest
     * value the progress denominator can take.
     */
    private long totalBytes = 0;
    /**
     * Bytes of files already placed by onFileDownloaded. That method runs on the download side
     * while the UI thread reads the value, hence the atomic.
     */
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Time of the last speed sample in milliseconds; 0 means no sample yet.
     */
    private long lastSpeedTime = 0;
    /**
     * Bytes counted at the last speed sample, placed plus in flight.
     */
    private long lastDownloaded = 0;
    /**
     * Last computed speed in bytes per second. It is kept unchanged when a sample shows no growth.
     */
    private long speedBytes = 0;

    /**
     * Unpacks every entry under path and returns the sum of the written file lengths, or -1 on any
     * exception. The 512 KiB buffer is reused for all entries. Entries whose canonical target is
     * outside the base directory, such as "../x", are skipped, so nothing is written outside path.
     */
    private long extractZip(ZipFile zip, String path) {
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();

            byte[] buf = new byte[16 * 1024 * 32];
            long totalLen = 0;
            String basePath = new File(path).getCanonicalPath() + File.separator;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                InputStream is = zip.getInputStream(entry);
                if (is == null) continue;

                File targetFile = new File(path + "/" + entry.getName());
                if (!targetFile.getCanonicalPath().startsWith(basePath)) {
                    is.close();
                    continue;
                }
                // A directory entry is made as a directory, never written as a file.
                if (entry.isDirectory()) {
                    is.close();
                    targetFile.mkdirs();
                    continue;
                }
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                int n;

                // Each entry is copied only up to its declared size. The loop ends when that size
                // is reached or the stream ends, whichever comes first. Both streams are closed,
                // and the output flushed, even when a read or write fails.
                int total = (int) entry.getSize();
                int totalReadLen = 0;
                try (is; BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                    while (totalReadLen < total && (n = is.read(buf, 0, buf.length)) >= 0) {
                        os.write(buf, 0, n);
                        totalReadLen += n;
                    }
                }
                // The sum uses the lengths on disk, which downloadedBytes then adds to after a
                // successful unzip.
                totalLen += targetFile.length();
            }
            return totalLen;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Copies one named entry to targetName after deleting any old file there, up to the entry's
     * declared size. It returns false if the entry is missing or any step throws, and true
     * otherwise.
     */
    private boolean extractEntry(ZipFile zip, String entryName, String targetName) {
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) return false;

            InputStream is = zip.getInputStream(entry);
            if (is == null) return false;

            File targetFile = new File(targetName);
            if (targetFile.exists()) {
                targetFile.delete();
            }
            byte[] buf = new byte[16 * 1024 * 32];
            int n;
            int total = (int) entry.getSize();
            int totalReadLen = 0;
            try (is; BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetName))) {
                while (totalReadLen < total && (n = is.read(buf, 0, buf.length)) >= 0) {
                    os.write(buf, 0, n);
                    totalReadLen += n;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Brings the logo and main panel back and detaches the inline web view. It is called from the
     * web page's close and from resetDownloadUi; with no web view it only restores visibility.
     */
    private void removeWebView() {
        logoImage.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webContainer.removeView(webView);
            webView = null;
        }
    }

    // mode: 0 直接移动文件, 1 从压缩包取出单个文件, 2 解压整个压缩包
    @Override
    public boolean onFileDownloaded(DownloadTask.Item item, String fn) {
        File targetFile;
        boolean renamed;
        switch (item.mode) {
            case 0: {
                if (item.kind == 1) {
                    String targetPath = getFilesDir() + "/" + item.fileName;
                    targetFile = new File(targetPath);
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                    // renameTo only succeeds within one filesystem, and its result becomes the
                    // return value of this method.
                    renamed = new File(fn).renameTo(targetFile);
                    if (renamed) {
                        targetFile.setExecutable(true);
                    }
                } else if (item.kind == 2) {
                    String path = Bumper.getApkPath(this);
                    targetFile = new File(path);
                    File srcFile = new File(fn);
                    renamed = srcFile.renameTo(targetFile);
                } else {
                    return true;
                }
                break;
            }
            case 1: {
                if (item.kind == 1) {
                    String targetPath = getFilesDir() + "/" + item.fileName;
                    File extractedFile = new File(targetPath);
                    if (extractedFile.exists()) {
                        extractedFile.delete();
                    }
                    try {
                        ZipFile zip = new ZipFile(fn);
                        try {
                            // The entry name is the last path part of item.fileName. A missing
                            // entry returns false and keeps the downloaded archive.
                            if (!extractEntry(zip, extractedFile.getName(), targetPath)) return false;
                            extractedFile.setExecutable(true);
                            downloadedBytes.addAndGet(extractedFile.length());
                            new File(fn).delete();
                        } finally {
                            zip.close();
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                // Mode 1 for kind 2 is not unpacked: the downloaded file itself is renamed over
                // the APK path.
                if (item.kind != 2) {
                    return true;
                }
                String path = Bumper.getApkPath(this);
                targetFile = new File(path);
                File srcFile = new File(fn);
                renamed = srcFile.renameTo(targetFile);
                break;
            }
            case 2: {
                if (item.kind == 9 || item.kind == 10) {
                    // getExternalFilesDir can return null, which throws here and ends in the catch
                    // with false.
                    String destDir = getExternalFilesDir(null).getAbsoluteFile() + "/";
                    try {
                        ZipFile zip = new ZipFile(new File(fn), ZipFile.OPEN_READ);
                        try {
                            long totalLen = extractZip(zip, destDir);
                            // A -1 from extractZip keeps the archive and adds nothing to the
                            // progress, but the method still returns true.
                            if (totalLen >= 0) {
                                downloadedBytes.addAndGet(totalLen);
                                new File(fn).delete();
                            }
                        } finally {
                            zip.close();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }
            default:
                // An unknown mode reports failure for the item.
                return false;
        }
        // Reached only after a rename in mode 0 or 1. The target's current length is added whether
        // or not the rename worked.
        downloadedBytes.addAndGet(targetFile.length());
        return renamed;
    }

    // 配置格式为 "键:Base64值"，以逗号分隔
    @Override
    public String onConfig(String[] args) {
        try {
            if (args.length > 0) {
                String[] pairs = args[0].split(",");
                for (int i = 0; i < pairs.length; i++) {
                    String[] parts = pairs[i].split(":");
                    if (parts.length <= 1) {
                        continue;
                    }
                    int key = Integer.parseInt(parts[0]);
                    try {
                        if (key == 1) {
                            bodyText = new String(Base64.decode(parts[1], Base64.DEFAULT), StandardCharsets.UTF_8);
                        } else if (key == 2) {
                            forceUpdate = true;
                        } else if (key == 3) {
                            messageText = new String(Base64.decode(parts[1], Base64.DEFAULT), StandardCharsets.UTF_8);
                        } else if (key == 4) {
                            statusText = new String(Base64.decode(parts[1], Base64.DEFAULT), StandardCharsets.UTF_8);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return Bumper.formatResult(0, "");
    }

    @Override
    public void onDownloadStart(int total, long totalLen) {
        // Each new download starts the placed-byte count from zero and records the announced total
        // for the progress denominator.
        downloadedBytes.set(0);
        totalBytes = totalLen;
        this.runOnUiThread(() -> showDownloadStart(total, totalLen));
    }

    @Override
    public void onItemProgress(DownloadTask.Item item, int index, int percent, int done, int total) {
    }

    @Override
    public String onApkUpdate(String[] args) {
        int result = downloadApk(args[2], args[4], args[5], Integer.parseInt(args[3]));
        return Bumper.formatResult(result, "");
    }

    @Override
    public void onItemState(DownloadTask.Item item, int index, int state) {
    }

    @Override
    public void onVerifying() {
        // Posted because the download callbacks can arrive off the UI thread.
        this.runOnUiThread(() -> showVerifying());
    }

    @Override
    public void onFileList(ArrayList<String[]> list) {
        // Only the number of entries is shown, not their contents.
        this.runOnUiThread(() -> showFileCount(list));
    }

    private void showWaitingText() {
        progressText.setText(AppString.waiting);
    }

    @Override
    public void onWaiting() {
        this.runOnUiThread(() -> showWaitingText());
    }

    @Override
    public void openWebPage(String type) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", Integer.parseInt(type));
        startActivity(intent);
    }

    @Override
    public void onItemResult(int index, DownloadTask.Item item, TaskWorker.Status status, int code) {
    }

    @Override
    public void onProgress(int index, long received, long size, long extra) {
        long totalLen = this.totalBytes;
        this.runOnUiThread(() -> updateDownloadProgress(index, size, received, extra, totalLen));
    }

    @Override
    public String getBaseUrl() {
        return WebRoot.getBaseUrl();
    }

    /**
     * Stops the download service, ignoring failures, then resets the progress panel, hides the
     * permission button and removes the inline web view.
     */
    private void resetDownloadUi() {
        try {
            Intent intent = new Intent(this, DownloadService.class);
            stopService(intent);
        } catch (Exception ignored) {
        }
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("");
        permissionButton.setVisibility(View.GONE);
        removeWebView();
    }

    @Override
    public void onDownloadFinished() {
        this.runOnUiThread(() -> resetDownloadUi());
    }

    /**
     * mode 1 launches another installed app; on RESULT_OK the user is offered the uninstall of
     * this app's own package, and the dialog's No finishes the activity.
     */
    private void onInstallResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) return;
        showUninstallDialog(getPackageName());
    }

    /**
     * The other app is told which mode to run in and the local web root URL. It goes through
     * activityLauncher so the result reaches onInstallResult.
     */
    private void launchLegacyApp(LegacyAppScanner.Candidate candidate, DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(candidate.activityInfo.packageName, candidate.activityInfo.name));
        intent.putExtra("mode", 1);
        intent.putExtra("baseURL", WebRoot.getBaseUrl());
        if (activityLauncher != null) {
            activityLauncher.launch(intent, this::onInstallResult);
        } else {
            this.startActivity(intent);
        }
    }

    /**
     * On RESULT_OK after a migration, the user is offered the uninstall of the source app;
     * otherwise nothing happens.
     */
    private void onMigrateResult(LegacyAppScanner.Candidate candidate, ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) return;
        showUninstallCandidateDialog(candidate.activityInfo.packageName);
    }

    /**
     * Install candidates take priority: a dialog for the first one that can be shown is displayed
     * and the method returns. Otherwise, if hasLegacyUserData holds, the first migrate candidate
     * that launches gets mode 2 plus this package and MigrateActivity's class name, so it can
     * start that activity here. With no launch, the body page opens. Two empty lists do nothing.
     */
    private void handleMigrationCandidates(ArrayList<LegacyAppScanner.Candidate> installCandidates,
                                           ArrayList<LegacyAppScanner.Candidate> migrateCandidates) {
        if (installCandidates.size() > 0) {
            for (LegacyAppScanner.Candidate candidate : installCandidates) {
                try {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(getString(AppString.migration_title))
                            .setIcon(AppMipmap.app_icon)
                            .setMessage(getString(AppString.migration_message))
                            .setPositiveButton(getString(AppString.button_migrate),
                                    (dialog, which) -> launchLegacyApp(candidate, dialog, which))
                            .setNegativeButton(getString(AppString.button_no),
                                    (dialog, which) -> {
                                    })
                            .create()
                            .show();
                    return;
                } catch (Exception ignored) {
                }
            }
        } else if (migrateCandidates.size() > 0) {
            if (hasLegacyUserData()) {
                for (LegacyAppScanner.Candidate candidate : migrateCandidates) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName(candidate.activityInfo.packageName, candidate.activityInfo.name));
                        intent.putExtra("mode", 2);
                        intent.putExtra("baseURL", WebRoot.getBaseUrl());
                        intent.putExtra("package", getPackageName());
                        intent.putExtra("className", MigrateActivity.class.getName());
                        if (activityLauncher != null) {
                            activityLauncher.launch(intent, (ActivityResult result) -> onMigrateResult(candidate, result));
                        } else {
                            this.startActivity(intent);
                        }
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
            openBodyPage();
        }
    }

    /**
     * Never returns null, so callers get an empty string before config key 4 arrives.
     */
    public static String getStatusText() {
        return statusText == null ? "" : statusText;
    }

    private boolean checkMigration() {
        // Result 9 relies on a false return here to open the body page directly instead of waiting
        // for the candidate lists.
        if (LegacyAppScanner.scan(this, this::handleMigrationCandidates)) {
            return true;
        }
        return false;
    }

    /**
     * True when the file at the APK path is missing, or when the external UserData path is not a
     * directory; false if any step throws. handleMigrationCandidates uses it to decide whether to
     * start a mode 2 migration.
     */
    private boolean hasLegacyUserData() {
        try {
            String path = Bumper.getApkPath(this);
            File file = new File(path);
            if (!file.exists()) {
                return true;
            }
            path = getExternalFilesDir(null).getAbsoluteFile() + "/" + "UserData";
            file = new File(path);
            return !file.isDirectory();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Restores the check button, which onClick disabled and relabelled. Only a negative result
     * shows the failure dialog; zero or positive results just restore it.
     */
    private void showCheckFailure(int result) {
        checkButton.setText(AppString.button_check_update);
        checkButton.setEnabled(true);
        if (result < 0) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(AppString.error_title))
                    .setIcon(AppMipmap.app_icon)
                    .setMessage(getString(AppString.check_update_failed))
                    .setPositiveButton(getString(AppString.button_ok), (dialog, which) -> {
                    })
                    .create()
                    .show();
        }
    }

    private void postCheckFailure(int result) {
        // The update check can report from another thread, so the result is posted to the UI
        // thread.
        runOnUiThread(() -> showCheckFailure(result));
    }

    /**
     * Does nothing without a body; the detail button and the migration fallbacks can call it
     * unconditionally.
     */
    private void openBodyPage() {
        String body = bodyText;
        if (body == null || body.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("body", bodyText);
        startActivity(intent);
    }

    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        runUpdateApp(dialog, which);
    }

    private void onUpdateDialogCancel(DialogInterface dialog) {
        showUpdateDialog();
    }

    /**
     * The error dialog's back button returns to the code entry screen.
     */
    private void onDialogBackToStart(DialogInterface dialog, int which) {
        setScreenState(true);
    }

    /**
     * Shows the ready state behind the page before opening web page type 5.
     */
    private void onDialogOpenWebView(DialogInterface dialog, int which) {
        showReadyState();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", 5);
        startActivity(intent);
    }

    /**
     * The maximum of 10000 makes each step a hundredth of a percent. The text shows the file count
     * and the total size from formatSize.
     */
    private void showDownloadStart(int total, long totalLen) {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        progressPanel.setVisibility(View.VISIBLE);
        headerText.setText(AppString.header_downloading);
        progressText.setText(String.format(getString(AppString.download_start_format), total, formatSize(totalLen)));
    }

    private void showFileCount(ArrayList<String[]> list) {
        progressText.setText(String.format(getString(AppString.file_count_format), list.size()));
    }

    private void startBumperAsync() {
        // The callback is set before the thread starts, so Bumper events reach this activity from
        // the first one on.
        Bumper.callback = this;
        new Thread(() -> startBumper()).start();
    }

    /**
     * The page is 600 by 200 dp with a -20 dp top margin, converted to pixels by the screen
     * density: at density 2.0 that is 1200 by 400 px and -40 px. It is inserted at index 0 of the
     * web container while the logo and main panel are hidden.
     */
    private void showInlineWebView(String url) {
        logoImage.setVisibility(View.GONE);
        mainPanel.setVisibility(View.GONE);
        webView = new PowerWebView(this);
        float scale = getResources().getDisplayMetrics().density;
        int w = (int) (600f * scale);
        int h = (int) (200f * scale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = (int) (-20f * scale);
        webView.setLayoutParams(lp);
        webContainer.addView(webView, 0);
        webView.setClient(new WebBridgeClient(webView, this, new WebBridge.Listener() {

            @Override
            public void onNavigate(String data) {
                // Navigation from the page is loaded into the same inline web view.
                webView.load(MainActivity.this, data);
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onInstall(String path, WebBridge.ResultCallback callback) {
                // APK installs requested by the page go through Bumper, and the result is handed
                // back to the page's callback when one was given.
                Bumper.installApk(MainActivity.this, path, res -> {
                    if (callback != null) {
                        callback.onResult(res);
                    }
                });
            }

            @Override
            public void close() {
                // The close request is posted to the UI thread because the bridge may call it from
                // elsewhere.
                MainActivity.this.runOnUiThread(MainActivity.this::removeWebView);
            }

            @Override
            public void onRequest(int req) {
                webView.handleRequest(MainActivity.this, req);
            }

            @Override
            public void onMessage(String js) {
            }
        }));
        webView.load(this, url);
    }

    private void onUninstallCandidateCancel(DialogInterface dialog, int which) {
        openBodyPage();
    }

    /**
     * Declining to uninstall this app after a legacy launch finishes the activity.
     */
    private void onUninstallCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void onUpdateAppClick(DialogInterface dialog, int which) {
        new Thread(() -> runUpdateAppAsync()).start();
    }

    /**
     * The permission dialog's skip button starts the service without asking.
     */
    private void onPermissionSkip(DialogInterface dialog, int which) {
        startDownloadService();
    }

    private void runConfirmDownload() {
        // Blocking call on the thread from the size dialog's continue button; its code comes back
        // through handleRetryCode.
        int result = helper.confirmDownload(this, this);
        this.runOnUiThread(() -> handleRetryCode(result));
    }

    private void onConfirmDownloadClick(DialogInterface dialog, int which) {
        new Thread(() -> runConfirmDownload()).start();
    }

    /**
     * The crash dialog's repair button runs the full cleanup on a new thread.
     */
    private void onRetryCleanupClick(DialogInterface dialog, int which) {
        new Thread(() -> cleanupAndRetryOnUi()).start();
    }

    private void onErrorDialogCancel(int result, DialogInterface dialog) {
        showDownloadError(result);
    }

    /**
     * The dialogs cannot be cancelled; these cancel listeners show the same dialog again with the
     * same value.
     */
    private void onDownloadSizeCancel(long totalBytes, DialogInterface dialog) {
        showDownloadSizeDialog(totalBytes);
    }

    private void onErrorCancel(int result, DialogInterface dialog) {
        showErrorCode(result);
    }

    /**
     * Counts down only after the UI is updated, so downloadApk continues once the progress panel
     * is visible.
     */
    private void resetDownloadProgress(CountDownLatch latch) {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        progressText.setText(getString(AppString.downloading_update));
        progressPanel.setVisibility(View.VISIBLE);
        latch.countDown();
    }

    private void resetProgressUi() {
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("");
    }

    /**
     * Reuses the cached temporary.apk when its size and hash match, starts the install and returns
     * 1. Otherwise it downloads the file again while blocking this thread on latches. It returns 1
     * or 0 from the install callback, and -11 when the download fails, cannot start, or the file
     * has the wrong size or hash.
     */
    private int downloadApk(String url, String hash1, String hash2, int size) {
        String path = Bumper.getDownloadDir(this) + "/temporary.apk";

        // 检测是否已经下载过，并且哈希校验
        File targetFile = new File(path);

        if (targetFile.exists()) {
            // 计算目标文件大小
            long fileSize = targetFile.length();
            if (fileSize == size) {
                String strongHash = Bumper.getStrongHash(targetFile.getAbsolutePath());
                // The cached file is accepted when its full hash equals either expected hash,
                // ignoring case; after a fresh download only the first 32 characters are compared.
                if ((strongHash.toLowerCase().compareTo(hash1.toLowerCase()) == 0) || (strongHash.toLowerCase().compareTo(hash2.toLowerCase()) == 0)) {
                    installIfPresentCheck(path);
                    return 1;
                }
            }
            // A cached file with the wrong size or hash is deleted before downloading again.
            targetFile.delete();
        }
        // Held in an array so the listener callbacks, running elsewhere, can write the outcome
        // that the waiting thread returns.
        int[] result = {-11};

        // 同步UI执行刷新
        CountDownLatch resetUIProgress = new CountDownLatch(1);
        this.runOnUiThread(() -> resetDownloadProgress(resetUIProgress));
        try {
            resetUIProgress.await();
        } catch (InterruptedException e) {
        }

        // 使用本地的下载器下载
        CountDownLatch latch = new CountDownLatch(1);
        // The listener ends every path with latch.countDown: error, missing file, wrong size,
        // wrong hash, or the install callback.
        if (!FileDownloader.download(url, path, 0, false, new FileDownloader.Listener() {

            // 更新下载进度的方法
            private void reportProgress(long nRead, long nTotal, long nSpeed) {
                // For 512000 read of 1048576 at 102400 per second this gives
                // "(500.00KB/1.00MB,48.83%,100.00KB/s)" and sets the bar to 4882 of 10000.
                String txt = String.format("(%s/%s,%.2f%%,%s/s)",
                        formatSize(nRead), formatSize(nTotal),
                        nRead > 0 ? nRead * 100d / nTotal : 0.0,
                        formatSize(nSpeed)
                );
                progressText.setText(txt);
                double ratio = (double) nRead / nTotal;
                progressBar.setProgress((int) (ratio * 10000));

            }

            private void finishProgress(CountDownLatch reset) {
                progressBar.setProgress(10000);
                progressText.setText(getString(AppString.download_complete));
                reset.countDown();
            }

            @Override
            public int onProgress(int requestID, long nTotal, long nRead, long nSpeed) {
                // Progress is posted to the UI thread and 0 is returned for every report.
                runOnUiThread(() -> reportProgress(nRead, nTotal, nSpeed));
                return 0;
            }

            @Override
            public void onComplete(int requestID) {
                // Waits until the UI shows the completed state, so the text is not left behind the
                // verification and install steps.
                CountDownLatch reset = new CountDownLatch(1);
                runOnUiThread(() -> finishProgress(reset));
                try {
                    reset.await();
                } catch (InterruptedException e) {
                }

                File targetFile = new File(path);
                if (!targetFile.exists()) {
                    latch.countDown();
                    return;
                }
                // 计算目标文件大小
                long fileSize = targetFile.length();
                // A size mismatch leaves the result at -11 and installs nothing.
                if (fileSize != size) {
                    latch.countDown();
                    return;
                }
                String strongHash = Bumper.getStrongHash(path);
                // A null hash fails this check instead of throwing.
                if ((null != strongHash) && ((strongHash.substring(0, 32).toLowerCase().compareTo(hash1.toLowerCase()) == 0) || (strongHash.substring(0, 32).toLowerCase().compareTo(hash2.toLowerCase()) == 0))) {
                    Bumper.installApk(MainActivity.this, path, ret -> {
                        // A negative install result gives 0; any other gives 1.
                        if (ret >= 0) {
                            result[0] = 1;
                        } else {
                            result[0] = 0;
                        }
                        latch.countDown();
                    });
                } else {
                    latch.countDown();
                }
            }

            @Override
            public void onError(int requestID, int code, String path) {
                result[0] = -11;
                latch.countDown();
            }
        })) {
            // When the download cannot start, no listener callback will count down, so the latch
            // is released here and -11 is returned.
            latch.countDown();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        // The panel is reset on every outcome before the result is returned.
        this.runOnUiThread(this::resetProgressUi);
        return result[0];
    }

    /**
     * The neutral button opens upgrade code entry, the positive button restarts the Bumper flow,
     * and cancelling shows this dialog again.
     */
    private void showRetryDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.notice_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.start_failed_message))
                .setNeutralButton(getString(AppString.button_enter_code),
                        (dialog, which) -> onEnterCodeRetry(dialog, which))
                .setPositiveButton(getString(AppString.button_retry),
                        (dialog, which) -> onRetryDownload(dialog, which))
                .setOnCancelListener(
                        (dialog) -> onRetryDialogCancel(dialog))
                .create()
                .show();
    }

    private void showVerifying() {
        progressText.setText(AppString.verifying);
    }

    // 显示进度条解析
    private void updateDownloadProgress(int index, long size, long received, long extra, long totalLen) {
        // The first update after a screen state change shows the permission button and fetches the
        // notice overlay.
        if (!progressStarted) {
            progressStarted = true;
            permissionButton.setVisibility(View.VISIBLE);
            fetchNoticeAsync();
        }
        // Each index keeps only its latest report, so the totals below are sums of current values
        // and not of increments.
        if (!fileProgress.containsKey(index)) {
            FileProgress info = new FileProgress();
            info.sizeBytes = size;
            info.receivedBytes = received;
            info.extra = extra;
            fileProgress.put(index, info);
        } else {
            FileProgress info = fileProgress.get(index);
            info.sizeBytes = size;
            info.receivedBytes = received;
            info.extra = extra;
        }
        long downloaded = downloadedBytes.get();
        long totalReceived = 0, totalSize = 0;
        for (FileProgress info : fileProgress.values()) {
            totalSize += info.sizeBytes;
            totalReceived += info.receivedBytes;
        }
        if (totalSize < totalLen) {
            totalSize = totalLen;
        }
        // The speed is sampled at most once per second from placed plus in-flight bytes: 3000000
        // more bytes after 1500 ms gives 2000000 per second. When the count did not grow, the
        // previous speed stays.
        long now = System.currentTimeMillis();
        if (lastSpeedTime == 0) {
            lastSpeedTime = now;
        } else {
            long time = now - lastSpeedTime;
            if (time >= 1000) {
                long transferred = downloaded + totalReceived;
                lastSpeedTime = now;
                if (transferred > lastDownloaded) {
                    long deltaBytes = transferred - lastDownloaded;
                    if (deltaBytes == 0) {
                        speedBytes = 0;
                    } else {
                        double deltaTime = time / 1000.0;
                        speedBytes = (long) (deltaBytes / deltaTime);
                    }
                }
                lastDownloaded = transferred;
            }
        }
        double progressSize = (double) downloaded / totalSize;
        progressBar.setProgress((int) (progressSize * 10000));
        String txt = String.format("%s/%s,%.2f%%  (%s,%s/s)",
                formatSize(downloaded), formatSize(totalSize),
                downloaded > 0 ? progressSize * 100 : 0.0,
                formatSize(totalReceived), formatSize(speedBytes)
        );
        progressText.setText(txt);
        try {
            DownloadService service = DownloadHelper.service;
            if (service != null) {
                // Both values are cast to int after dividing by 1000.
                service.updateProgress((int) (totalSize / 1000), (int) (downloaded / 1000));
            }
        } catch (Exception e) {
        }
    }

    /**
     * On Android O and later the service must start as a foreground service. The task is then sent
     * to the back through onBackPressed. Any exception is ignored.
     */
    private void startDownloadService() {
        try {
            Intent intent = new Intent(this, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            onBackPressed();
        } catch (Exception e) {
        }
    }

    /**
     * The central dispatcher for every numeric result. For 3 with launchMode other than 1, a clear
     * bit 0 in Bumper.flags shows the retry dialog; a set bit falls through into case 8 and
     * restarts Bumper. Non-negative codes continue the flow, negative ones show dialogs or
     * retries, and any unlisted code shows the update dialog.
     */
    private void handleResultCode(int result) {
        switch (result) {
            case 0:
                break;
            case 3:
                if (Bumper.launchMode != 1) {
                    if ((Bumper.flags & 1) == 0) {
                        showRetryDialog();
                        break;
                    }
                } else {
                    // In launch mode 1 a 3 shows the code entry screen, with the queue line when
                    // there is a queue.
                    showStartScreen();
                    break;
                }
            case 8:
                startBumperAsync();
                break;
            // The download runs on a new thread, with this activity set as the callback first.
            case 4:
                Bumper.callback = this;
                new Thread(() -> runStartDownload()).start();
                break;
            // The download state and cached update APK are cleared, then the notice page is
            // fetched; that step leads to extractBumAsset and Bumper.fly.
            case 5:
                DownloadHelper.reset();
                deleteTemporaryApk();
                Bumper.callback = this;
                new Thread(() -> fetchNoticePage()).start();
                break;
            // The player starts only after the crash marker check.
            case 6:
                checkCrashMarker();
                break;
            case 7:
                // Posted to the UI thread because the size dialog is built there.
                this.runOnUiThread(this::checkDownloadSize);
                break;
            case 9:
                try {
                    // When the config set forceUpdate, only the update-required dialog is shown,
                    // and the message, migration and ready steps are skipped.
                    if (forceUpdate) {
                        this.runOnUiThread(this::showUpdateRequiredDialog);
                        break;
                    }
                } catch (Exception ignored) {
                }
                // The message dialog does not block: the migration check and the ready state run
                // straight after it is shown.
                try {
                    if (messageText != null) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(getString(AppString.notice_title))
                                .setIcon(AppMipmap.app_icon)
                                .setMessage(messageText)
                                .setNegativeButton(getString(AppString.button_ok),
                                        (dialog, which) -> {
                                        })
                                .create()
                                .show();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (!checkMigration()) {
                        openBodyPage();
                    }
                } catch (Exception ignored) {
                }

                // The ready state is shown whatever the migration check did, behind any dialog or
                // page it opened.
                showReadyState();
                break;
            case -2:
                showErrorCode(result);
                break;
            case -3: {
                // autoActivationTried is static, so this automatic activation attempt runs at
                // most once per process. Any later -3 just shows the code entry screen.
                if (autoActivationTried) {
                    setScreenState(true);
                    break;
                }
                autoActivationTried = true;
                // The remote call runs on the thread that delivered -3. A code of at least five
                // characters is applied on a new thread; otherwise onStartClicked asks for one
                // with pendingStart set.
                String code = Bumper.RemoteCall(2, "");
                if (code != null && code.length() >= 5) {
                    new Thread(() -> applyActiveCodeSync(code)).start();
                    break;
                }
                pendingStart = true;
                onStartClicked();
                break;
            }
            // Status errors show their dialog and return to code entry.
            case -4:
            case -5:
            case -8:
            case -10:
            case -13:
            case -14:
            case -15:
                showStatusError(result);
                setScreenState(true);
                break;
            // Errors shown through showErrorCode, whose dialog offers back, network retry or exit,
            // over the main panel.
            case -6:
            case -11:
            case -7:
            case -25:
            case -26:
                showErrorCode(result);
                setScreenState(false);
                break;
            // Download errors show their dialog and switch to upgrade code entry.
            case -16:
            case -17:
            case -18:
                showDownloadError(result);
                showEnterCodeState();
                break;
            // init.dat is removed before the blocking network retry runs on a new thread.
            case -21:
                deleteInitFile();
                new Thread(() -> retryNetworkAndHandle()).start();
                break;
            case -22:
                showUpdateRequiredDialog();
                break;
            case -23:
                deleteInitFile();
                showUpdateRequiredDialog();
                break;
            // Posted to the UI thread, where the web notice dialog then opens page type 5.
            case -24:
                this.runOnUiThread(() -> showErrorForCode(result));
                break;
            case -27:
                promptRemoteCode();
                break;
            case -28:
                setScreenState(true);
                Bumper.callback = this;
                new Thread(() -> fetchHelpPage()).start();
                break;
            // Any code not listed, including the -1 that handleResultString uses for unparseable
            // replies, shows the update dialog.
            default:
                showUpdateDialog();
                break;
        }
    }

    private void showErrorForCode(int result) {
        showWebViewDialog(result);
    }

    /**
     * -4 shares its branch in handleResultCode but has no case here, so it gets the generic
     * message. The dialog has a single OK button.
     */
    private void showStatusError(int result) {
        String message = getString(AppString.status_error_generic);
        switch (result) {
            case -5:
                message = getString(AppString.status_error_5);
                break;
            case -8:
                message = getString(AppString.status_error_8);
                break;
            case -10:
                message = getString(AppString.status_error_10);
                break;
            case -13:
                message = getString(AppString.status_error_13);
                break;
            case -14:
                message = getString(AppString.status_error_14);
                break;
            case -15:
                message = getString(AppString.status_error_15);
                break;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.error_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(message)
                .setPositiveButton(getString(AppString.button_ok),
                        (dialog, which) -> {
                        })
                .create()
                .show();
    }

    /**
     * Hides every input control and shows the update, check, support and notice views, plus detail
     * when a body exists. The main panel and header image are hidden.
     */
    private void showReadyState() {
        ImageView logo = findViewById(AppId.header_image);
        Glide.with(this).clear(logo);
        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        buttonRow1.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
        buttonRow2.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        permissionButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.VISIBLE);
        supportButton.setVisibility(View.VISIBLE);
        noticeText.setVisibility(View.VISIBLE);
        String body = bodyText;
        if (body != null && body.length() > 0) {
            detailButton.setVisibility(View.VISIBLE);
        }
    }

    private void showNoticeWebView(String url) {
        showInlineWebView(url);
    }

    private void showFullWebPage(String url) {
        openFullWebView(url);
    }

    private void openFullWebViewForResult(String url) {
        openFullWebViewWithResult(url);
    }

    private void openFullWebView(String url) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", url);
        startActivity(intent);
    }

    /**
     * Opened for a result so onActivityResult can continue with extraction when the page is
     * closed.
     */
    private void openFullWebViewWithResult(String url) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", url);
        startActivityForResult(intent, noticeRequestCode);
    }

    /**
     * Picks the message for -6, -11, -7, -25 or -26, or the generic one, and posts the dialog to
     * the UI thread. That lets worker threads such as fetchHelpPage and extractBumAsset call it
     * directly.
     */
    private void showErrorCode(int result) {
        String message = getString(AppString.error_generic);
        switch (result) {
            case -6:
                message = getString(AppString.error_code_6);
                break;
            case -11:
                message = getString(AppString.error_code_11);
                break;
            case -7:
                message = getString(AppString.error_code_7);
                break;
            case -25:
                message = getString(AppString.error_code_25);
                break;
            case -26:
                message = getString(AppString.error_code_26);
                break;
        }
        String finalMessage = message;
        runOnUiThread(() -> showErrorDialog(finalMessage, result));
    }

    // 更新对话框
    private void showUpdateDialog() {
        // Exit calls System.exit(0), which ends the process without finishing the activities.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.error_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.error_unknown))
                .setPositiveButton(getString(AppString.button_update_app),
                        (dialog, which) -> onUpdateConfirmed(dialog, which))
                .setNegativeButton(getString(AppString.button_exit),
                        (dialog, which) -> System.exit(0))
                .setOnCancelListener(
                        (dialog) -> onUpdateDialogCancel(dialog))
                .create()
                .show();
    }

    /**
     * Shown when the maycrash marker already exists: repair cleans the installed files and
     * retries, and retry launches the player anyway.
     */
    private void showCrashDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.error_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.crash_message))
                .setPositiveButton(getString(AppString.button_repair),
                        (dialog, which) -> onRetryCleanupClick(dialog, which))
                .setNegativeButton(getString(AppString.button_retry),
                        (dialog, which) -> onCrashDialogNegative(dialog, which))
                .setOnCancelListener(
                        (dialog) -> this.onCrashDialogCancel(dialog))
                .create()
                .show();
    }

    private void onCrashDialogCancel(DialogInterface dialog) {
        showCrashDialog();
    }

    private void checkDownloadSize() {
        // The size comes from the same helper that later runs confirmDownload.
        showDownloadSizeDialog(helper.getDownloadSize());
    }

    private void showDownloadSizeDialog(long totalBytes) {
        // The "{0}" placeholder in the message is replaced by the formatted size; 157286400 bytes
        // shows as "150.00MB".
        String message = getString(AppString.download_size_message).replace("{0}", formatSize(totalBytes));
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.notice_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(message)
                .setPositiveButton(getString(AppString.button_continue),
                        (dialog, which) -> onConfirmDownloadClick(dialog, which))
                .setNegativeButton(getString(AppString.button_exit),
                        (dialog, which) -> System.exit(0))
                .setOnCancelListener(
                        (dialog) -> this.onDownloadSizeCancel(totalBytes, dialog))
                .create()
                .show();
    }

    /**
     * Maps -16, -17 and -18 to their own messages; any other code gets the generic one.
     */
    private void showDownloadError(int result) {
        String message = getString(AppString.error_generic);
        switch (result) {
            case -16:
                message = getString(AppString.download_error_16);
                break;
            case -17:
                message = getString(AppString.download_error_17);
                break;
            case -18:
                message = getString(AppString.download_error_18);
                break;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.error_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(message)
                .setPositiveButton(getString(AppString.button_ok),
                        (dialog, which) -> {
                        })
                .setOnCancelListener(
                        (dialog) -> onErrorDialogCancel(result, dialog))
                .create()
                .show();
    }

    /**
     * Back returns to code entry, retry network runs RetryAtNetworkError on a new thread, and exit
     * ends the process.
     */
    private void showErrorDialog(String message, int result) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.error_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(message)
                .setNeutralButton(getString(AppString.button_back),
                        (dialog, which) -> onDialogBackToStart(dialog, which))
                .setPositiveButton(getString(AppString.button_retry_network),
                        (dialog, which) -> retryAtNetworkError(dialog, which))
                .setNegativeButton(getString(AppString.button_exit),
                        (dialog, which) -> System.exit(0))
                .setOnCancelListener(
                        (dialog) -> onErrorCancel(result, dialog))
                .create()
                .show();
    }

    /**
     * The message and title are fixed; OK shows the ready state and opens web page type 5.
     */
    private void showWebViewDialog(int result) {
        String message = getString(AppString.web_notice_message);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.web_notice_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(message)
                .setPositiveButton(getString(AppString.button_ok),
                        (dialog, which) -> onDialogOpenWebView(dialog, which))
                .create()
                .show();
    }

    /**
     * Offers to remove the app that migration read from: Yes starts the uninstaller and then opens
     * the body page; No opens the body page directly.
     */
    private void showUninstallCandidateDialog(String packageName) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.uninstall_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.uninstall_message))
                .setPositiveButton(getString(AppString.button_uninstall),
                        (dialog, which) -> uninstallCandidate(packageName, dialog, which))
                .setNegativeButton(getString(AppString.button_no),
                        (dialog, which) -> onUninstallCandidateCancel(dialog, which))
                .create()
                .show();
    }

    private void uninstallCandidate(String packageName, DialogInterface dialog, int which) {
        try {
            Intent intent = createUninstallIntent(packageName);
            // If the uninstaller cannot be launched, the body page opens instead, so the flow
            // never stops here.
            activityLauncher.launch(intent, result -> onLaunchResult(result));
        } catch (Exception e) {
            openBodyPage();
        }
    }

    /**
     * ACTION_DELETE with a "package:" URI asks the system to uninstall that package.
     */
    public static Intent createUninstallIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    /**
     * Offers to remove this app itself after a legacy launch returned RESULT_OK; either answer
     * finishes this activity.
     */
    private void showUninstallDialog(String packageName) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.uninstall_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.uninstall_message))
                .setPositiveButton(getString(AppString.button_uninstall),
                        (dialog, which) -> startUninstall(packageName, dialog, which))
                .setNegativeButton(getString(AppString.button_no),
                        (dialog, which) -> onUninstallCancel(dialog, which))
                .create()
                .show();
    }

    private void startUninstall(String packageName, DialogInterface dialog, int which) {
        try {
            Intent intent = createUninstallIntent(packageName);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Shown for -22, -23 and when forceUpdate is set. Update runs UpdateAPP on a new thread; exit
     * ends the process.
     */
    private void showUpdateRequiredDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.update_required_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.update_required_message))
                .setPositiveButton(getString(AppString.button_update),
                        (dialog, which) -> onUpdateAppClick(dialog, which))
                .setNegativeButton(getString(AppString.button_exit),
                        (dialog, which) -> System.exit(0))
                .create()
                .show();
    }

    /**
     * Continue runs the request below, skip starts the service directly, and cancel closes the
     * dialog without starting it.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppString.notice_title))
                .setIcon(AppMipmap.app_icon)
                .setMessage(getString(AppString.notification_permission_message))
                .setPositiveButton(getString(AppString.button_continue),
                        (dialog, which) -> requestNotificationPermission(dialog, which))
                .setNeutralButton(getString(AppString.button_skip),
                        (dialog, which) -> onPermissionSkip(dialog, which))
                .setNegativeButton(getString(AppString.button_cancel),
                        (dialog, which) -> {
                        })
                .create()
                .show();
    }

    /**
     * Both methods of the listener passed here start the download service, so the service starts
     * whichever of them is called.
     */
    private void requestNotificationPermission(DialogInterface dialog, int which) {
        k.i(this).g("android.permission.NOTIFICATION_SERVICE")
                .h(new c.c.a.e_2() {
                    @Override
                    public void a(List<String> permissions, boolean userApproved) {
                        startDownloadService();
                    }

                    @Override
                    public void b(List<String> permissions, boolean userDenied) {
                        startDownloadService();
                    }
                });
    }

    private void checkNotificationPermission() {
        // When this check is false the dialog is posted to the UI thread; otherwise the service
        // starts directly.
        if (!k.d(this, "android.permission.NOTIFICATION_SERVICE")) {
            this.runOnUiThread(this::showPermissionDialog);
        } else {
            startDownloadService();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == noticeRequestCode) {
            extractBumAsset();
        } else {
            if (requestCode == 3001) {
                Bumper.onPermissionResult(this, resultCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(false);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppId.back_button) {
            finish();

        } else if (id == AppId.code_input) {
            codeInput.setFocusableInTouchMode(true);
            codeInput.requestFocus();

        } else if (id == AppId.clear_button) {
            codeInput.setText(null);

        } else if (id == AppId.confirm_button) {
            submitCodeOrHelp();

        } else if (id == AppId.help_button) {
            showReadyState();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 6);
            startActivity(intent);

        } else if (id == AppId.primary_button) {
            onStartClicked();

        } else if (id == AppId.upgrade_button) {
            submitUpgradeCode();

        } else if (id == AppId.retry_button) {
            setScreenState(false);
            startBumperAsync();

        } else if (id == AppId.policy_button) {
            showReadyState();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 7);
            startActivity(intent);

        } else if (id == AppId.update_button) {
            startRetryThread();
        } else if (id == AppId.support_button) {
            showReadyState();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);

        } else if (id == AppId.permission_button) {
            checkNotificationPermission();

        } else if (id == AppId.check_button) {
            checkButton.setEnabled(false);
            checkButton.setText(AppString.checking);
            Bumper.checkUpdate(this, result -> postCheckFailure(result));

        } else if (id == AppId.detail_button) {
            openBodyPage();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == AppId.code_input) {
            if (!hasFocus) return;
            inputContainer.setActivated(true);
        } else {
            if (!hasFocus) return;
            inputContainer.setActivated(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayout.activity_main);
        bindViews();
        Bumper.init(this);
        WebRoot.init(getBaseContext());
        try {
            WebRoot.attach(this);
        } catch (Exception ignored) {
        }
        try {
            WebRoot.start();
        } catch (Exception ignored) {
        }
        Bumper.begin(this, this, rescode -> prepareWebRoot(rescode));
    }


    @Override
    protected void onResume() {
            super.onResume();
            // The action runs once per request because it is reset to None before it is handled.
            switch (pendingAction) {
                case None:
                    break;
                case SwitchToGameStart:
                    pendingAction = PendingAction.None;
                    showReadyState();
                    break;
                case StartGame:
                    pendingAction = PendingAction.None;
                    startRetryThread();
                    break;
            }
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
        // The input is trimmed, so whitespace alone counts as empty, hides the clear button and
        // gives the confirm button its disabled look.
        String code = codeInput.getText().toString().trim();
        clearButton.setVisibility(code.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(code)) {
            confirmButton.setBackgroundResource(AppDrawable.button_enabled_bg);
            confirmButton.setTextColor(getResources().getColor(AppColor.button_text_enabled));
        } else {
            confirmButton.setBackgroundResource(AppDrawable.button_disabled_bg);
            confirmButton.setTextColor(getResources().getColor(AppColor.button_text_disabled));
        }
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

}
