/*
 * Checks what MainActivity does for engine results 5, 6 and 9. Result 5 looks for a .bum entry in
 * the game apk, result 6 starts the player and keeps crash markers in the files folder, and result
 * 9 looks for other installed versions, which install registers with the package manager, before
 * opening the body page. The last test checks that MigrateActivity unpacks a zip only into
 * UserData.
 */
package com.IL.Koikatsu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.xway.app.Bumper;
import com.xway.unity.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * 32 hex characters used as the .bum entry name.
     */
    private static final String CODE = "0123456789abcdef0123456789abcdef";

    @Test
    public void bumAssetDirectlyUnderAssetsGoesToTheEngineInAnyCase() throws Exception {
        // The match ignores case: an upper-case "ASSETS/" path with a ".BUM" ending still reaches
        // the engine.
        MainActivity a = resultFive("assets/sub/" + CODE + ".bum", "ASSETS/" + CODE.toUpperCase() + ".BUM");
        assertSame(a, Bumper.callback);
        assertFalse(a.getString(R.string.error_code_11).equals(Screen.dialogMessage()));
        // fly's refusal (-3) brings back the code entry
        assertTrue(a.findViewById(R.id.input_container).isShown());
    }

    @Test
    public void bumAssetOnlyInASubfolderShowsError11() throws Exception {
        // A .bum entry only in a subfolder does not count, so error 11 shows and the code entry
        // stays hidden.
        MainActivity a = resultFive("assets/sub/" + CODE + ".bum", "assets/" + CODE + ".bin");
        assertEquals(a.getString(R.string.error_code_11), Screen.dialogMessage());
        assertFalse(a.findViewById(R.id.input_container).isShown());
    }

    @Test
    public void gameStartHandsUnityExtraToThePlayer() throws Exception {
        MainActivity a = Screen.launch(new Intent().putExtra("unity", "-hq")).get();
        Screen.call(a, "handleResultCode", 6);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), in.getComponent().getClassName());
        assertEquals("-hq", in.getStringExtra("unity"));
        // Starting the player finishes this activity and leaves the maycrash marker behind.
        assertTrue(a.isFinishing());
        assertTrue(new File(a.getFilesDir(), "maycrash").exists());
    }

    @Test
    public void crashMarkerOffersRepairThenNextStartGoesThroughOnce() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // shared storage, for an obb dir
        MainActivity a = Screen.start();
        File files = a.getFilesDir(), lib = new File(files, "lib/" + Bumper.getABIName());
        File[] gone = {new File(files, "load.dat"), new File(files, "version.dat"), new File(lib, "libmain.so"),
                new File(a.getObbDir(), "main.obb")};
        lib.mkdirs();
        for (File f : gone) f.createNewFile();
        File maycrash = new File(files, "maycrash"), cont = new File(files, "continue");
        maycrash.createNewFile();
        Screen.call(a, "handleResultCode", 6);
        // A maycrash marker left from the last start makes result 6 offer repair instead of
        // starting the player.
        assertEquals(a.getString(R.string.crash_message), Screen.dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Hiding the code entry first lets the isShown check after repair prove that repair
        // brought it back.
        Screen.call(a, "setScreenState", false);
        clickPositive();
        // Repair removes the list, the version file, the engine library and the obb, then writes
        // the continue marker.
        for (File f : gone) assertFalse(f.getPath(), f.exists());
        assertTrue(cont.exists());
        assertTrue(a.findViewById(R.id.input_container).isShown()); // the engine's new answer, -3

        Screen.call(a, "handleResultCode", 6);
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The continue marker lets one start through and is used up, and the player start sets
        // maycrash again.
        assertFalse(cont.exists());
        assertTrue(maycrash.exists());
    }

    @Test
    public void newerVersionIsOfferedThenThisAppsUninstall() throws Exception {
        MainActivity a = Screen.start();
        // versionCode 2 is taken as a newer version than this app, while 0 below is taken as an
        // older one.
        ComponentName c = install("com.IL.Koikatsu2.v2", 2);
        Screen.call(a, "handleResultCode", 9);
        assertEquals(a.getString(R.string.migration_message), Screen.dialogMessage());
        clickPositive();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(c, in.getComponent());
        // Mode 1 with the base URL hands this app's state to the newer version.
        assertEquals(1, in.getIntExtra("mode", 0));
        assertEquals(WebRoot.getBaseUrl(), in.getStringExtra("baseURL"));
        assertUninstallOffered(a, in, "com.IL.Koikatsu2");
        assertTrue(a.isFinishing());
    }

    @Test
    public void olderVersionIsAskedForDataThenItsUninstallOffered() throws Exception {
        MainActivity a = Screen.start();
        ComponentName c = install("com.IL.Koikatsu2.old", 0);
        Screen.call(a, "handleResultCode", 9);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(c, in.getComponent());
        // An older version is asked directly, without a dialog, and is told this app's package and
        // MigrateActivity.
        assertEquals(2, in.getIntExtra("mode", 0));
        assertEquals("com.IL.Koikatsu2", in.getStringExtra("package"));
        assertEquals(MigrateActivity.class.getName(), in.getStringExtra("className"));
        assertUninstallOffered(a, in, "com.IL.Koikatsu2.old");
    }

    @Test
    public void olderVersionIsNotAskedWhenGameAndUserDataExist() throws Exception {
        MainActivity a = Screen.start();
        install("com.IL.Koikatsu2.old", 0);
        new File(Bumper.getApkPath(a)).createNewFile();
        new File(a.getExternalFilesDir(null), "UserData").mkdirs();
        Screen.call(a, "handleResultCode", 9);
        // With the game apk and UserData both present, the older version is not asked.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutOtherVersionsTheBodyPageOpens() throws Exception {
        MainActivity a = Screen.start();
        String url = "http://x/body.html";
        a.onConfig(new String[]{"1:" + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP)});
        Screen.call(a, "handleResultCode", 9);
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), p.getComponent().getClassName());
        // Result 9 with no other version opens the body URL set by config key 1.
        assertEquals(url, p.getStringExtra("body"));
    }

    @Test
    public void migrateActivityUnpacksUserDataButNothingOutsideIt() throws Exception {
        File data = Screen.zip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.zip"), "save.dat", "../evil");
        Activity m = Robolectric.buildActivity(MigrateActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(data))).setup().get();
        File dir = m.getExternalFilesDir(null);
        assertEquals("save.dat", new String(Files.readAllBytes(new File(dir, "UserData/save.dat").toPath())));
        // "../evil" must not be written outside UserData, and the activity still answers
        // RESULT_OK.
        assertFalse(new File(dir, "evil").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
    }

    /** Result 5, with the game apk holding entries and the code entry hidden. */
    private static MainActivity resultFive(String... entries) throws Exception {
        MainActivity a = Screen.start();
        Screen.zip(new File(Bumper.getApkPath(a)), entries);
        // Hidden first, so the tests can tell whether the result brought the code entry back.
        Screen.call(a, "setScreenState", false);
        Screen.call(a, "handleResultCode", 5);
        Screen.settle();
        return a;
    }

    /** The other version answers OK; Uninstall then removes pkg. */
    private static void assertUninstallOffered(MainActivity a, Intent request, String pkg) throws Exception {
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        Screen.settle();
        assertEquals(a.getString(R.string.uninstall_message), Screen.dialogMessage());
        clickPositive();
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, d.getAction());
        assertEquals(Uri.parse("package:" + pkg), d.getData());
    }

    private static void clickPositive() throws Exception {
        // -1 is the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        Screen.settle();
    }

    /** pkg at version, with an activity answering ACTION. */
    private static ComponentName install(String pkg, int version) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        pm.installPackage(p);
        ComponentName c = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(c);
        // The intent filter lets the activity be found by LegacyAppScanner.ACTION.
        pm.addIntentFilterForActivity(c, new IntentFilter(LegacyAppScanner.ACTION));
        return c;
    }
}
