package com.IL.Koikatsu2;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * The pages' web root: a folder in the app's files, filled from the app's assets, served over
 * HTTP on the loopback address at a free port.
 */
public final class WebRoot {
    /**
     * Holds the application context, so the static field keeps no activity alive.
     */
    private static Context context;
    private static File root;
    private static Server server;

    private WebRoot() {
    }

    /**
     * Must run before extract, exists or start, which all read root or context.
     */
    public static void init(Context base) {
        context = base.getApplicationContext();
        root = new File(context.getFilesDir(), "webroot");
        root.mkdirs();
    }

    /** Stops the server when the activity is destroyed. */
    public static void attach(Activity activity) {
        ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // The server is shared: the first attached activity to be destroyed stops it for every
            // caller.
            if (event == Lifecycle.Event.ON_DESTROY) stop();
        });
    }

    /** Starts the server; a running one is kept. */
    public static synchronized void start() throws IOException {
        // isAlive also catches a server that has stopped by itself; such a server is replaced.
        if (server != null && server.isAlive()) return;
        server = new Server();
        // true makes the listener thread a daemon, so it does not keep the process alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    private static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    public static boolean exists(String path) {
        // True only for a regular file, not for a folder.
        return new File(root, path).isFile();
    }

    /** Copies the asset at path into the web root; an existing file is kept unless overwrite. */
    public static void extract(String path, boolean overwrite) throws IOException {
        File target = new File(root, path);
        // Without overwrite, files extracted by an earlier run are kept, even if the asset has
        // changed.
        if (target.exists() && !overwrite) return;
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(path); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /** The server's address, ending in "/", or "" when it is not running. */
    public static synchronized String getBaseUrl() {
        if (server == null) return "";
        // Port 0 in the constructor lets the system pick a free port. The port can differ after
        // every start, so a base URL saved earlier may no longer work.
        return "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static class Server extends NanoHTTPD {
        Server() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                File file = new File(root, session.getUri()).getCanonicalFile();
                // Canonical paths resolve ".." and links, so a URI that leads out of root gets
                // 404. The separator keeps a sibling such as webrootX out. Folders, root included,
                // get 404 too.
                if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }
}
