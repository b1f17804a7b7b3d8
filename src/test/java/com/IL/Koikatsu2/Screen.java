package com.IL.Koikatsu2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.xway.app.Bumper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests share: starting MainActivity as the app does, settling it, reading its dialogs. */
final class Screen {
    private Screen() {
    }

    /** MainActivity created and resumed, in a fresh process's state, with its threads settled. */
    static ActivityController<MainActivity> launch() throws Exception {
        return launch(null);
    }

    /** The same, started by intent, as the launcher starts it with its extras (null: the default one). */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // Statics outlive a test in the same JVM; cleared so each test starts as a fresh process
        // would, with the one trial untried.
        setStatic(MainActivity.class, "autoActivationTried", false);
        setStatic(MainActivity.class, "statusText", null);
        MainActivity.pendingAction = MainActivity.PendingAction.None;
        Bumper.launchMode = 0;
        Bumper.queueCount = 0;
        Bumper.flags = 0;
        Bumper.callback = null;
        DownloadHelper.reset();
        // FileProvider keeps each authority's folders for the process; each test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup creates, starts and resumes; a null intent gives the default launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    static MainActivity start() throws Exception {
        return launch().get();
    }

    /** Lets the activity's threads post their answers, and runs them on the main looper. */
    static void settle() throws InterruptedException {
        // 20 rounds of 25 ms, about half a second; later answers are missed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls a private method of target, as the engine's answer or the program would. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only name and argument count are matched, so the first overload with that count wins;
        // arguments must fit its parameter types.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The message of the dialog showing now, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog gives null, like no dialog.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A zip at file whose entries hold their own names; names ending in "/" are empty directories. */
    static File zip(File file, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries hold no data.
                if (!name.endsWith("/")) out.write(name.getBytes());
            }
        }
        return file;
    }
}
