package com.IL.Koikatsu2;

import android.content.Context;

import com.xway.app.Bumper;
import com.xway.app.DownloadTask;
import com.xway.app.TaskWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Downloads the game files that the engine lists in load.dat, and answers result codes for
 * MainActivity.handleResultCode: 7 asks the user to confirm the size, 8 asks the engine again,
 * -16 a file could not be fetched, -17 a file failed its check, -18 a file could not be placed.
 */
public class DownloadHelper {
    /** The running DownloadService, or null. */
    public static DownloadService service;
    /**
     * Static, so a list read through one instance is what confirmDownload on any other instance
     * works on. It is null before a list is read, after a read failure and after a finished
     * download.
     */
    private static DownloadTask task;

    /** Reads the file list: 7 when there is something to fetch, 8 when not, -16 when unreadable. */
    public int startDownload(Context context, Bumper.Callback callback) {
        try {
            task = DownloadTask.read(new File(context.getFilesDir(), "load.dat"));
        } catch (IOException e) {
            // Cleared so that getDownloadSize answers 0 and confirmDownload -16, rather than
            // working on a list read earlier.
            task = null;
            return -16;
        }
        ArrayList<String[]> list = new ArrayList<>();
        for (DownloadTask.Item item : task.items) {
            list.add(new String[]{item.fileName, String.valueOf(item.size)});
        }
        callback.onFileList(list);
        // An empty list answers 8, so the caller asks the engine again instead of confirming a
        // download of zero bytes.
        return task.items.isEmpty() ? 8 : 7;
    }

    public long getDownloadSize() {
        // Read once into a local, so a reset() between the check and the use cannot turn it null
        // midway.
        DownloadTask current = task;
        return current == null ? 0 : current.getTotalSize();
    }

    /** Downloads, checks and places every listed file. */
    public int confirmDownload(Context context, Bumper.Callback callback) {
        DownloadTask current = task;
        if (current == null) return -16;
        switch (new TaskWorker(current, Bumper.getDownloadDir(context), callback).run()) {
            case DONE:
                // Only a fully placed download clears the list. After a failure it stays, so
                // confirmDownload can run the same list again.
                task = null;
                return 8;
            case FETCH_FAILED:
                return -16;
            case CHECK_FAILED:
                return -17;
            default:
                return -18;
        }
    }

    /** Forgets the file list of a finished download. */
    public static void reset() {
        task = null;
    }
}
