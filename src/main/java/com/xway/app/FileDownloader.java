package com.xway.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a listener.
 */
public final class FileDownloader {
    /** The server answered with an error status. */
    public static final int ERROR_HTTP = -1;
    /** Reading or writing failed. */
    public static final int ERROR_IO = -2;
    /** The listener asked to stop. */
    public static final int ERROR_CANCELLED = -3;

    private FileDownloader() {
    }

    public interface Listener {
        /** Bytes arrived: total is -1 when unknown, speed is in bytes a second. Non-zero stops. */
        int onProgress(int requestID, long total, long read, long speed);

        void onComplete(int requestID);

        void onError(int requestID, int code, String path);
    }

    /**
     * Downloads url to path, on the calling thread when wait is true, else on a thread of its own.
     * It returns false when it cannot start.
     */
    public static boolean download(String url, String path, int requestID, boolean wait, Listener listener) {
        URL target;
        try {
            // MalformedURLException is an IOException. A bad URL returns false without calling the
            // listener.
            target = new URL(url);
        } catch (IOException e) {
            return false;
        }
        Runnable task = () -> fetch(target, path, requestID, listener);
        if (wait) {
            task.run();
        } else {
            // Not waited for: the outcome arrives only through the listener, on that thread.
            new Thread(task).start();
        }
        return true;
    }

    private static void fetch(URL url, String path, int requestID, Listener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Any status outside 200 to 299 is reported as ERROR_HTTP.
            if (connection.getResponseCode() / 100 != 2) {
                listener.onError(requestID, ERROR_HTTP, path);
                return;
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            File file = new File(path);
            file.getParentFile().mkdirs();
            long start = System.currentTimeMillis();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    read += n;
                    // At least 1 ms, so the first chunk cannot divide by zero. For example, 131072
                    // bytes after 250 ms gives 524288 bytes a second.
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    if (listener.onProgress(requestID, total, read, read * 1000 / elapsed) != 0) {
                        // The partly written file stays on disk.
                        listener.onError(requestID, ERROR_CANCELLED, path);
                        return;
                    }
                }
            }
            // Reached only after the streams are closed, so a failing close reports ERROR_IO
            // instead.
            listener.onComplete(requestID);
        } catch (IOException e) {
            // Also reached when the output file cannot be created.
            listener.onError(requestID, ERROR_IO, path);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
