/*
 * Runs a task's items one at a time on the calling thread. Each item is fetched with
 * FileDownloader in wait mode, hashed with Bumper.getStrongHash, and then passed to
 * callback.onFileDownloaded to be placed. The first failure stops the run, and onDownloadFinished
 * is sent however the run ends.
 */
package com.xway.app;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the items of a task one after another into a folder, checks each against its hash
 * and hands it to the callback to be placed, reporting every step as a Bumper.Callback event.
 */
public class TaskWorker {
    /** An item's outcome; the first that is not DONE ends the run. */
    public enum Status { DONE, FETCH_FAILED, CHECK_FAILED, PLACE_FAILED }

    /**
     * The states sent to onItemState, in the order an item passes through them.
     */
    public static final int STATE_FETCHING = 1;
    public static final int STATE_CHECKING = 2;
    public static final int STATE_PLACING = 3;

    private final DownloadTask task;
    private final String dir;
    private final Bumper.Callback callback;

    public TaskWorker(DownloadTask task, String dir, Bumper.Callback callback) {
        this.task = task;
        this.dir = dir;
        this.callback = callback;
    }

    public Status run() {
        ArrayList<DownloadTask.Item> items = task.items;
        callback.onDownloadStart(items.size(), task.getTotalSize());
        callback.onWaiting();
        try {
            for (int i = 0; i < items.size(); i++) {
                DownloadTask.Item item = items.get(i);
                Status status = runItem(i, item);
                // Each item's outcome is reported before a failure stops the run, with 0 for DONE
                // and -1 for any other status.
                callback.onItemResult(i, item, status, status == Status.DONE ? 0 : -1);
                if (status != Status.DONE) return status;
            }
            return Status.DONE;
        } finally {
            // This also runs on an early return or an exception, so the callback always sees the
            // end of a run.
            callback.onDownloadFinished();
        }
    }

    private Status runItem(int index, DownloadTask.Item item) {
        String path = dir + "/" + item.fileName;
        // An array lets the listener set the flag. Because wait is true, download returns only
        // after the fetch ends, so the flag is settled before it is checked.
        boolean[] fetched = {false};
        callback.onItemState(item, index, STATE_FETCHING);
        boolean started = FileDownloader.download(item.url, path, index, true, new FileDownloader.Listener() {
            @Override
            public int onProgress(int requestID, long total, long read, long speed) {
                callback.onProgress(index, read, item.size, speed);
                // Math.max guards a declared size of 0. For example, read 512000 of size 1024000
                // gives 50 percent, 500 and 1000, in units of 1024 bytes.
                long size = Math.max(1, item.size);
                callback.onItemProgress(item, index, (int) (read * 100 / size), (int) (read / 1024), (int) (size / 1024));
                // The listener always returns 0, so it never asks the download to stop.
                return 0;
            }

            @Override
            public void onComplete(int requestID) {
                fetched[0] = true;
            }

            @Override
            public void onError(int requestID, int code, String path) {
            }
        });
        // started is false when the URL could not be parsed, and fetched stays false when onError
        // ran instead of onComplete.
        if (!started || !fetched[0]) return Status.FETCH_FAILED;

        callback.onItemState(item, index, STATE_CHECKING);
        callback.onVerifying();
        String hash = Bumper.getStrongHash(path);
        // The hash match ignores case. A file that fails the check, or cannot be hashed, is
        // deleted so it is never placed.
        if (hash == null || !hash.equalsIgnoreCase(item.hash)) {
            new File(path).delete();
            return Status.CHECK_FAILED;
        }
        callback.onItemState(item, index, STATE_PLACING);
        return callback.onFileDownloaded(item, path) ? Status.DONE : Status.PLACE_FAILED;
    }
}
