/*
 * Checks MainActivity's downloads against a local HTTP server that serves the byte arrays in the
 * served map. A file list is written to load.dat and result 4 asks for it to be fetched; tests
 * then poll until files are placed or an error dialog shows. Other tests call the download
 * callbacks directly to check placement, zip handling, progress text, the background service with
 * its notification, and the self-update check.
 */
package com.IL.Koikatsu2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xway.app.Bumper;
import com.xway.app.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Request path to body; a null body answers 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which serve reads back into each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // Length -1 sends headers with no body for a 404.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        main = Screen.start();
    }

    @After
    public void tearDown() throws Exception {
        // Settling first lets threads still running post their answers before the server goes
        // away.
        Screen.settle();
        server.stop(0);
    }

    @Test
    public void gameFilesArePlaced() throws Exception {
        byte[] exe = bytes(3000), apk = bytes(2048);
        // List lines are url,name,size,sha256 and two numbers; the confirm dialog names the total
        // size, 3000 + 2048 = 5048 bytes.
        String asked = confirm(serve("a", exe) + ",game.bin,3000," + sha(exe) + ",0,1\n"
                + serve("b", apk) + ",x.apk,2048," + sha(apk) + ",0,2\n");
        assertTrue(asked, asked.contains(MainActivity.formatSize(5048)));
        File placed = file("game.bin"), game = new File(Bumper.getApkPath(main));
        TextView text = main.findViewById(R.id.progress_text);
        // An emptied progress text marks the end of the download.
        until(() -> game.exists() && text.length() == 0);
        assertArrayEquals(exe, read(placed));
        assertTrue(placed.canExecute());
        // The entry ending in 2 lands at the game apk path, not under its own name x.apk.
        assertArrayEquals(apk, read(game));
        assertEquals(View.GONE, panel());
    }

    @Test
    public void failedCheckOrFetchShowsItsError() throws Exception {
        // The hash is of 100 zero bytes but the server sends 100 'x' bytes, so the check fails
        // with download_error_17 and nothing is kept.
        confirm(serve("f", bytes(100)) + ",f.bin,100," + sha(new byte[100]) + ",0,1");
        untilDialog(R.string.download_error_17);
        assertTrue(main.findViewById(R.id.upgrade_button).isShown());
        assertFalse(file("f.bin").exists());
        // A null body makes the server answer 404, which shows download_error_16.
        confirm(serve("gone", null) + ",f.bin,100,0,0,1");
        untilDialog(R.string.download_error_16);
    }

    @Test
    public void backgroundStartsTheService() throws Exception {
        main.onDownloadStart(1, 2048);
        main.onProgress(0, 100, 2048, 0);
        // A running download shows the permission button.
        idle();
        View button = main.findViewById(R.id.permission_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        press(button);
        assertEquals(main.getString(R.string.notification_permission_message), Screen.dialogMessage());
        // Neutral starts the service without asking for the permission.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertServiceStarted();
        press(button);
        click(AlertDialog.BUTTON_POSITIVE);
        // Positive asks for the permission first; the service starts only once the answer comes,
        // even a denial.
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        var asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertServiceStarted();

        var service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 0);
        // A created service registers itself with DownloadHelper, and its progress goes to
        // notification 1.
        assertSame(service.get(), DownloadHelper.service);
        service.get().updateProgress(100, 40);
        Bundle shown = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1).extras;
        assertEquals(100, shown.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(40, shown.getInt(Notification.EXTRA_PROGRESS));
        service.destroy();
    }

    @Test
    public void selfUpdateInstallsOnlyTheExpectedApk() throws Exception {
        byte[] apk = bytes(4096);
        // Only the first 32 hex digits of the SHA-256 are given as the expected hash.
        String url = serve("u.apk", apk), hash = sha(apk).substring(0, 32);
        // A size of 4095 against 4096 served bytes gives result -11 and no install.
        assertEquals(Bumper.formatResult(-11, ""), update(url, "4095", hash));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Bumper.formatResult(1, ""), update(url, "4096", hash));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(View.GONE, panel());
    }

    @Test
    public void archivesGiveTheNamedEntryOrUnpackInside() throws Exception {
        File one = Screen.zip(new File(Bumper.getDownloadDir(main), "one.zip"), "readme.txt", "game.bin");
        assertFalse(main.onFileDownloaded(item(1, 1, "other.bin"), one.getPath()));
        assertTrue(main.onFileDownloaded(item(1, 1, "game.bin"), one.getPath()));
        assertEquals("game.bin", new String(read(file("game.bin"))));
        // The named entry is extracted, made executable, and the zip removed; a list name absent
        // from the zip returns false.
        assertTrue(file("game.bin").canExecute());
        assertFalse(one.exists());

        File all = Screen.zip(new File(Bumper.getDownloadDir(main), "all.zip"), "UserData/", "UserData/save.txt", "../escape.txt");
        assertTrue(main.onFileDownloaded(item(2, 9, "all.zip"), all.getPath()));
        File ext = main.getExternalFilesDir(null);
        assertEquals("UserData/save.txt", new String(read(new File(ext, "UserData/save.txt"))));
        // The "../escape.txt" entry must not land outside the external files folder.
        assertFalse(new File(ext.getParentFile(), "escape.txt").exists());
        assertFalse(all.exists());
    }

    @Test
    public void progressCountsPlacedBytes() throws Exception {
        main.onDownloadStart(2, 2048);
        TextView text = main.findViewById(R.id.progress_text);
        File part = file("part");
        Files.write(part.toPath(), bytes(1024));
        assertTrue(main.onFileDownloaded(item(0, 1, "part.bin"), part.getPath()));
        main.onProgress(0, 1024, 1024, 0);
        idle();
        // The first figures count placed bytes, 1024 of 2048 = 50.00%, and the bar reads 5000 for
        // 50%.
        assertEquals("1.00KB/2.00KB,50.00%  (1.00KB,0Bytes/s)", text.getText().toString());
        assertEquals(5000, ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress());
        main.onProgress(1, 512, 1024, 0);
        idle();
        // The bracket adds the file in flight to the placed bytes: 1024 + 512 = 1.50KB, while the
        // placed share stays 50.00%.
        assertTrue(text.getText().toString().startsWith("1.00KB/2.00KB,50.00%  (1.50KB,"));
    }

    private String confirm(String list) throws Exception {
        // Result 4 reads the list from load.dat in the files folder.
        Files.write(file("load.dat").toPath(), list.getBytes());
        Screen.call(main, "handleResultCode", 4);
        Screen.settle();
        // The question is read before pressing positive closes its dialog.
        String asked = Screen.dialogMessage();
        click(AlertDialog.BUTTON_POSITIVE);
        return asked;
    }

    private String update(String url, String size, String hash) throws Exception {
        // onApkUpdate runs on its own thread so the test thread can keep idling the main looper
        // until the answer is ready.
        var answer = new FutureTask<String>(() -> main.onApkUpdate(new String[]{"", "", url, size, hash, hash}));
        new Thread(answer).start();
        until(answer::isDone);
        idle();
        return answer.get();
    }

    private void assertServiceStarted() {
        assertEquals(DownloadService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private void untilDialog(int message) throws Exception {
        until(() -> main.getString(message).equals(Screen.dialogMessage()));
    }

    private String serve(String name, byte[] body) {
        served.put("/" + name, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private File file(String name) {
        return new File(main.getFilesDir(), name);
    }

    private int panel() {
        return main.findViewById(R.id.progress_panel).getVisibility();
    }

    private static void click(int which) {
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
    }

    private static void press(View view) {
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] bytes(int size) {
        // All 'x' bytes, so content never matches a hash of zero bytes.
        return "x".repeat(size).getBytes();
    }

    private static String sha(byte[] data) throws Exception {
        // %064x pads back the leading zeros BigInteger drops, giving the full 64 hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private static DownloadTask.Item item(int mode, int kind, String name) {
        DownloadTask.Item item = new DownloadTask.Item();
        item.mode = mode;
        item.kind = kind;
        item.fileName = name;
        return item;
    }
}
