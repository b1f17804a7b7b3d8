/*
 * Turns a comma-separated file list into Items, one for each non-blank line, and sums their
 * declared sizes. A single malformed line fails the whole read with an IOException, so a caller
 * gets every item or none.
 */
package com.xway.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The files of one download, read from a file list: one file a line,
 * url,fileName,size,sha256,mode,kind.
 */
public class DownloadTask {
    /** One file: where to fetch it, its size and hash, and how it is placed (mode, kind). */
    public static class Item {
        public String url;
        public String fileName;
        public long size;
        public String hash;
        public int mode;
        public int kind;
    }

    public final ArrayList<Item> items = new ArrayList<>();

    public static DownloadTask read(File list) throws IOException {
        DownloadTask task = new DownloadTask();
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed before splitting, so spaces around a line do not end up in the
                // url or the last field.
                if (line.trim().isEmpty()) continue;
                String[] fields = line.trim().split(",");
                // split drops trailing empty fields, so "u,a.bin,10,h,0," yields five fields and
                // is rejected. Fields after the sixth are ignored, and "u,a.bin,10,h,0,1" gives
                // size 10, mode 0, kind 1.
                if (fields.length < 6) throw new IOException("bad file list line: " + line);
                Item item = new Item();
                item.url = fields[0];
                item.fileName = fields[1];
                try {
                    item.size = Long.parseLong(fields[2]);
                    item.mode = Integer.parseInt(fields[4]);
                    item.kind = Integer.parseInt(fields[5]);
                } catch (NumberFormatException e) {
                    // A size, mode or kind that does not parse is reported as the same bad-line
                    // error, with the parse failure as its cause.
                    throw new IOException("bad file list line: " + line, e);
                }
                item.hash = fields[3];
                task.items.add(item);
            }
        }
        return task;
    }

    public long getTotalSize() {
        long total = 0;
        // These are the sizes declared in the list, not bytes on disk, and an empty list totals 0.
        for (Item item : items) total += item.size;
        return total;
    }
}
